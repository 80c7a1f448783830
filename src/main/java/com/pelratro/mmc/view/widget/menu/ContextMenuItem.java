/*
 * Fixed pair of a drawable resource id and a label, given in the constructor and never changed,
 * read by ContextMenuAdapter for each row.
 */
package com.pelratro.mmc.view.widget.menu;

/**
 * One entry of a long-press context menu: an icon (a drawable resource id) and its label.
 */
public class ContextMenuItem {

    private int icon;

    private String text;

    public ContextMenuItem(int icon, String text) {
        this.icon = icon;
        this.text = text;
    }

    public int getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }
}
