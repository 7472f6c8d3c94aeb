package pellatro.endjl;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

// 讲解文字弹窗，显示在讲解按钮左边
public class JJPopWindow extends PopupWindow {
    private TextView textView;

    public JJPopWindow(Activity activity) {
        super(activity);
        float dp = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (8 * dp);
        textView = new TextView(activity);
        textView.setPadding(pad, pad, pad, pad);
        textView.setTextColor(Color.BLACK);
        textView.setMaxWidth((int) (240 * dp));
        setContentView(textView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0xFFFFFFE0));
    }

    public void showAtLeft(View anchor, String text) {
        textView.setText(text);
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        showAsDropDown(anchor, -textView.getMeasuredWidth(), -anchor.getHeight());
    }
}
