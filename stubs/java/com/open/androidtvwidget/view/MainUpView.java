/*
 * Stand-in of stubs/ for the androidtvwidget library's MainUpView, which no registry serves: a view
 * laid over a list on which its effect bridge draws the focus frame. Only what the app calls.
 */
package com.open.androidtvwidget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.open.androidtvwidget.bridge.RecyclerViewBridge;

public class MainUpView extends View {

    private RecyclerViewBridge effectBridge;

    public MainUpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setEffectBridge(RecyclerViewBridge bridge) {
        effectBridge = bridge;
        bridge.attach(this);
        invalidate();
    }

    /**
     * Null until setEffectBridge is called. The library's MainUpView creates a default bridge of
     * its own.
     */
    public RecyclerViewBridge getEffectBridge() {
        return effectBridge;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (effectBridge != null)
            effectBridge.draw(canvas);
    }
}
