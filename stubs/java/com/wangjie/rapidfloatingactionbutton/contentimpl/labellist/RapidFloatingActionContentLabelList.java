// Stand-in for the floating label menu library's
// com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RapidFloatingActionContentLabelList (not served
// by the registry): the opened menu, one row per item with its label and its round icon; a tap on either
// is passed to the listener with the item's position and the item.
package com.wangjie.rapidfloatingactionbutton.contentimpl.labellist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public class RapidFloatingActionContentLabelList {

    public interface OnRapidFloatingActionContentLabelListListener<T> {
        void onRFACItemLabelClick(int position, RFACLabelItem<T> item);

        void onRFACItemIconClick(int position, RFACLabelItem<T> item);
    }

    private OnRapidFloatingActionContentLabelListListener listener;
    private List<RFACLabelItem> items = new ArrayList<>();
    private int iconShadowColor = Color.TRANSPARENT;

    // The context is ignored in this stub, which is not itself a view; the library's class is a
    // view built from that context, while here each newView call builds a fresh set of rows from
    // the current items.
    public RapidFloatingActionContentLabelList(Context context) {
    }

    public void setOnRapidFloatingActionContentLabelListListener(OnRapidFloatingActionContentLabelListListener listener) {
        this.listener = listener;
    }

    public RapidFloatingActionContentLabelList setItems(List<RFACLabelItem> items) {
        this.items = items;
        return this;
    }

    public RapidFloatingActionContentLabelList setIconShadowColor(int iconShadowColor) {
        this.iconShadowColor = iconShadowColor;
        return this;
    }

    /** The rows of the menu, built with the screen's context. */
    public View newView(Context context) {
        int dp = Math.round(context.getResources().getDisplayMetrics().density);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setGravity(Gravity.END);
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            final RFACLabelItem item = items.get(i);
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, 4 * dp, 0, 4 * dp);

            TextView label = new TextView(context);
            label.setText(item.label);
            label.setTextColor(item.labelColor);
            GradientDrawable labelBackground = new GradientDrawable();
            labelBackground.setColor(Color.WHITE);
            labelBackground.setCornerRadius(4 * dp);
            label.setBackground(labelBackground);
            label.setPadding(8 * dp, 4 * dp, 8 * dp, 4 * dp);
            label.setOnClickListener(v -> listener.onRFACItemLabelClick(position, item));
            row.addView(label);

            ImageView icon = new ImageView(context);
            icon.setImageResource(item.resId);
            icon.setScaleType(ImageView.ScaleType.CENTER);
            StateListDrawable circle = new StateListDrawable();
            circle.addState(new int[]{android.R.attr.state_pressed}, circle(item.iconPressedColor, dp));
            circle.addState(new int[0], circle(item.iconNormalColor, dp));
            icon.setBackground(circle);
            icon.setOnClickListener(v -> listener.onRFACItemIconClick(position, item));
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(40 * dp, 40 * dp);
            iconParams.leftMargin = 8 * dp;
            row.addView(icon, iconParams);

            list.addView(row);
        }
        return list;
    }

    private GradientDrawable circle(int color, int dp) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        circle.setStroke(dp, iconShadowColor);
        return circle;
    }
}
