package com.jalnevo.view;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One row of the album list: its icon, its text and what a tap on it does.
 */
public class AlbumListRow {
    private Drawable icon;
    private String text;
    private View.OnClickListener onClickListener;

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
