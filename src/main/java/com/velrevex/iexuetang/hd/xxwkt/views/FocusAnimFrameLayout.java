/*
 * Scales the layout up to 1.1 while it is focused and back to 1 when it is not, animated over 200
 * ms.
 */
package com.velrevex.iexuetang.hd.xxwkt.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A header tab that grows while it has the focus.
 */
public class FocusAnimFrameLayout extends FrameLayout {

    private static final float FOCUSED_SCALE = 1.1f;

    public FocusAnimFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void playAnimation(boolean hasFocus) {
        // For example, a 100 px wide tab is drawn 110 px wide while focused. The animation starts
        // from the scale it currently has, so quick focus changes do not jump.
        float scale = hasFocus ? FOCUSED_SCALE : 1f;
        animate().scaleX(scale).scaleY(scale).setDuration(200).start();
    }
}
