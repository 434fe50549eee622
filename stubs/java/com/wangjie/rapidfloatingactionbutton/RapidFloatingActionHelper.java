// Stand-in for the floating label menu library's com.wangjie.rapidfloatingactionbutton.RapidFloatingActionHelper
// (not served by the registry): ties the button, the layout and the label list together.
package com.wangjie.rapidfloatingactionbutton;

import android.content.Context;

import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RapidFloatingActionContentLabelList;

public class RapidFloatingActionHelper {
    private final RapidFloatingActionLayout layout;
    private final RapidFloatingActionButton button;
    private final RapidFloatingActionContentLabelList content;

    public RapidFloatingActionHelper(Context context, RapidFloatingActionLayout layout,
                                     RapidFloatingActionButton button, RapidFloatingActionContentLabelList content) {
        this.layout = layout;
        this.button = button;
        this.content = content;
    }

    public RapidFloatingActionHelper build() {
        button.setOnClickListener(v -> toggleContent());
        return this;
    }

    /** Opens the label list, or closes it when it is open. */
    public void toggleContent() {
        if (layout.isContentShown()) {
            layout.hideContent();
        } else {
            layout.showContent(content.newView(layout.getContext()), button);
        }
    }
}
