// Stand-in for sephiroth's Tooltip: a PopupWindow with the text (styled by the style id, at most maxWidth
// wide) just under the anchor; touching it closes it. No arrow, overlay or timer.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class Tooltip {
    public enum Gravity {
        BOTTOM
    }

    public static class ClosePolicy {
        public static final ClosePolicy TOUCH_INSIDE_CONSUME = new ClosePolicy();
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipView(context, builder);
    }

    public static class Builder {
        private View anchor;
        private int maxWidth;
        private int styleId;

        public Builder(int id) {
        }

        public Builder anchor(View view, Gravity gravity) {
            anchor = view;
            return this;
        }

        public Builder closePolicy(ClosePolicy policy, long milliseconds) {
            return this;
        }

        public Builder fitToScreen(boolean value) {
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder withOverlay(boolean value) {
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder toggleArrow(boolean show) {
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static class TooltipView {
        private final View anchor;
        private final TextView textView;
        private final PopupWindow popup;

        TooltipView(Context context, Builder builder) {
            anchor = builder.anchor;
            textView = new TextView(context, null, 0, builder.styleId);
            if (builder.maxWidth > 0) {
                textView.setMaxWidth(builder.maxWidth);
            }
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });
            popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        public void setText(CharSequence text) {
            textView.setText(text);
        }

        public void show() {
            popup.showAsDropDown(anchor);
        }

        public void hide() {
            popup.dismiss();
        }
    }
}
