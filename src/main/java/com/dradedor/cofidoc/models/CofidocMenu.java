/*
 * Holds a menu label and an int icon value, both set by the constructor.
 */
package com.dradedor.cofidoc.models;

public class CofidocMenu {

    public String menu;
    public int icon;

    public CofidocMenu(String menu, int icon){
        this.menu = menu;
        this.icon = icon;
    }
}
