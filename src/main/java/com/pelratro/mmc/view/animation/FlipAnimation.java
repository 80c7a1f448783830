/*
 * Rotates a view around its vertical centre line over 700 ms, easing in and out. The rotation runs
 * from 0 to 180 degrees, but from half-way on the angle is shifted back by 180, so the second face
 * starts edge-on and turns flat. At that point the two views swap visibility. reverse() swaps the
 * views and flips the direction, so it must be called before the animation starts.
 */
package com.pelratro.mmc.view.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a container over like a card around its vertical axis. Half-way, when the container is
 * edge-on, the from view is hidden and the to view shown.
 */
public class FlipAnimation extends Animation {

    private Camera camera;
    private View fromView;
    private View toView;
    private float centerX;
    private float centerY;
    private boolean forward = true;

    public FlipAnimation(View fromView, View toView) {
        this.fromView = fromView;
        this.toView = toView;
        // 700 ms in total, so each face turns for about 350 ms.
        setDuration(700);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Turns the other way and swaps the two views.
     */
    public void reverse() {
        // forward is never set back to true, so a reversed instance keeps turning this way.
        forward = false;
        View swap = toView;
        toView = fromView;
        fromView = swap;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The size is only known here, so the pivot for applyTransformation is worked out in this
        // method and not in the constructor.
        centerX = width / 2f;
        centerY = height / 2f;
        // A new Camera is made here rather than in the constructor, so nothing in it is used
        // before the first initialize.
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // 0 to 180 degrees; past half-way the second face is drawn, turned back by 180 degrees.
        float degrees = 180f * interpolatedTime;
        // Trace for a forward flip: at t=0.25 the angle is 45 and then -45; at t=0.75 it is
        // 135-180=-45 and then 45. Both ends of the jump at t=0.5 are edge-on (-90 and +90), so
        // the swap cannot be seen.
        if (interpolatedTime >= 0.5f) {
            degrees -= 180f;
            // Past half-way this runs on every frame; setting the same visibility again is
            // harmless.
            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
        }
        // The sign sets which way the card turns; reverse() clears forward, so the second flip
        // turns back the way the first came.
        if (forward) {
            degrees = -degrees;
        }
        Matrix matrix = t.getMatrix();
        // save/restore around the rotation keeps each frame's angle from adding to the last one.
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // Rotating about the origin and then shifting by the centre both ways makes the turn
        // happen around the middle of the view, not its left edge.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
