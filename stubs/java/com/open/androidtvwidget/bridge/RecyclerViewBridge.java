/*
 * Stand-in of stubs/ for the androidtvwidget library's RecyclerViewBridge, which no registry serves:
 * draws the up-rect drawable around the focused view, on the MainUpView that it is attached to.
 * Only what the app calls.
 */
package com.open.androidtvwidget.bridge;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.open.androidtvwidget.view.MainUpView;

public class RecyclerViewBridge {

    private MainUpView upView;
    private Drawable upRect;
    private RectF padding = new RectF();
    private boolean hidden;
    private View focusView;
    private float scale = 1;

    public void attach(MainUpView view) {
        upView = view;
    }

    public void setUpRectResource(int resId) {
        upRect = upView.getContext().getDrawable(resId);
        upView.invalidate();
    }

    public void setDrawUpRectPadding(RectF rectF) {
        padding = rectF;
        upView.invalidate();
    }

    /**
     * @param hide true hides the frame, false shows it around the focused view
     */
    public void setVisibleWidget(boolean hide) {
        hidden = hide;
        upView.invalidate();
    }

    /**
     * Only stores the scale, which enlarges the drawn frame. The focused view itself is never
     * scaled here, unlike the library's bridge, which animates the view to that scale.
     */
    public void setFocusView(View view, float scale) {
        focusView = view;
        this.scale = scale;
        upView.invalidate();
    }

    public void setUnFocusView(View view) {
        if (view != null && view == focusView)
            focusView = null;
        upView.invalidate();
    }

    public void draw(Canvas canvas) {
        if (hidden || focusView == null || upRect == null || !focusView.isAttachedToWindow())
            return;
        int[] focusAt = new int[2], upAt = new int[2];
        focusView.getLocationInWindow(focusAt);
        upView.getLocationInWindow(upAt);
        float growX = focusView.getWidth() * (scale - 1) / 2, growY = focusView.getHeight() * (scale - 1) / 2;
        int left = focusAt[0] - upAt[0];
        int top = focusAt[1] - upAt[1];
        upRect.setBounds(new Rect(Math.round(left - growX - padding.left), Math.round(top - growY - padding.top),
                Math.round(left + focusView.getWidth() + growX + padding.right), Math.round(top + focusView.getHeight() + growY + padding.bottom)));
        upRect.draw(canvas);
    }
}
