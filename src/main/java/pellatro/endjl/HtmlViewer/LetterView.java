package pellatro.endjl.HtmlViewer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;

// 右侧分组索引：顶部箭头回到开头，下面竖排各分组名
public class LetterView extends LinearLayout {
    private CharacterClickListener listener;

    public interface CharacterClickListener {
        void clickCharacter(String character);

        void clickArrow();
    }

    public LetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void setCharacterListener(CharacterClickListener listener) {
        this.listener = listener;
    }

    public void initView(JSONArray names) {
        removeAllViews();
        addItem("▲").setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.clickArrow();
            }
        });
        for (int i = 0; i < names.length(); i++) {
            final String name = names.optString(i);
            addItem(name).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.clickCharacter(name);
                }
            });
        }
    }

    private TextView addItem(String text) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextSize(12);
        tv.setTextColor(Color.DKGRAY);
        tv.setGravity(Gravity.CENTER);
        int pad = (int) (4 * getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        addView(tv);
        return tv;
    }
}
