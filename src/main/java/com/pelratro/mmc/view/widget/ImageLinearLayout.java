/*
 * Layout that also serves as a Picasso Target. The image Picasso loads, or the placeholder before
 * it or the error drawable after a failure, becomes the layout's background and is drawn behind
 * its children.
 */
package com.pelratro.mmc.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * LinearLayout that Picasso can load an image into: the placeholder, the loaded bitmap or the
 * error drawable becomes its background (the album cover behind the album header).
 */
public class ImageLinearLayout extends LinearLayout implements Target {

    public ImageLinearLayout(Context context) {
        super(context);
    }

    public ImageLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * setBackgroundDrawable is deprecated in favour of setBackground, which needs API 16, so the
     * deprecation warning is silenced on all three callbacks.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // Wrapping the bitmap with the view's Resources scales it for the screen density.
        setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        // A null error drawable leaves the layout with no background.
        setBackgroundDrawable(errorDrawable);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        setBackgroundDrawable(placeHolderDrawable);
    }
}
