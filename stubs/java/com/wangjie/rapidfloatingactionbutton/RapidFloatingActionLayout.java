// Stand-in for the floating label menu library's com.wangjie.rapidfloatingactionbutton.RapidFloatingActionLayout
// (not served by the registry): the frame around the screen content and the button; it shows the opened
// menu over a dimmed screen, just above the button. A tap on the dimmed part closes it.
package com.wangjie.rapidfloatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class RapidFloatingActionLayout extends FrameLayout {
    private View shown;

    public RapidFloatingActionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    boolean isContentShown() {
        return shown != null;
    }

    void showContent(View content, View button) {
        int[] mine = new int[2];
        int[] its = new int[2];
        getLocationInWindow(mine);
        button.getLocationInWindow(its);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
        params.bottomMargin = mine[1] + getHeight() - its[1];
        params.rightMargin = mine[0] + getWidth() - its[0] - button.getWidth();
        FrameLayout overlay = new FrameLayout(getContext());
        overlay.setBackgroundColor(0x99000000);
        overlay.setOnClickListener(v -> hideContent());
        overlay.addView(content, params);
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        shown = overlay;
    }

    void hideContent() {
        removeView(shown);
        shown = null;
    }
}
