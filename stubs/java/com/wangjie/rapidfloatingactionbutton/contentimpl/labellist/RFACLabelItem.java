// Stand-in for the floating label menu library's
// com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RFACLabelItem (not served by the registry):
// one entry of the menu (label, icon, colours) and the caller's value for it.
package com.wangjie.rapidfloatingactionbutton.contentimpl.labellist;

import android.graphics.Color;

public class RFACLabelItem<T> {
    String label;
    int labelColor = Color.DKGRAY;
    int resId;
    int iconNormalColor = Color.GRAY;
    int iconPressedColor = Color.DKGRAY;
    private T wrapper;

    public RFACLabelItem<T> setLabel(String label) {
        this.label = label;
        return this;
    }

    public RFACLabelItem<T> setLabelColor(int labelColor) {
        this.labelColor = labelColor;
        return this;
    }

    public RFACLabelItem<T> setResId(int resId) {
        this.resId = resId;
        return this;
    }

    public RFACLabelItem<T> setIconNormalColor(int iconNormalColor) {
        this.iconNormalColor = iconNormalColor;
        return this;
    }

    public RFACLabelItem<T> setIconPressedColor(int iconPressedColor) {
        this.iconPressedColor = iconPressedColor;
        return this;
    }

    public RFACLabelItem<T> setWrapper(T wrapper) {
        this.wrapper = wrapper;
        return this;
    }

    public T getWrapper() {
        return wrapper;
    }
}
