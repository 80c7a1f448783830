/*
 * Image button that only stores two values set and read by other code, a synced flag and a linked
 * TextView title; neither value changes how the button looks or behaves in the code shown.
 */
package com.pelratro.mmc.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.TextView;

public class ImageStatusButton extends ImageButton {

    private TextView title;

    private boolean synced;

    public ImageStatusButton(Context context) {
        super(context);
    }

    public ImageStatusButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public TextView getTitle() {
        return title;
    }

    public void setTitle(TextView title) {
        this.title = title;
    }
}
