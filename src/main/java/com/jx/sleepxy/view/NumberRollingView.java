/*
 * TextView that counts from 0 to a given number over one second, setting the text on every
 * animation frame.
 */
package com.jx.sleepxy.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 数字滚动显示：从 0 滚动到给定的数
 */
public class NumberRollingView extends TextView {

    private static final long DURATION = 1000;

    public NumberRollingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startNumAnim(String num) {
        // num must parse as an int, otherwise NumberFormatException is thrown; a negative number
        // counts down to it.
        ValueAnimator animator = ValueAnimator.ofInt(0, Integer.parseInt(num));
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setText(String.valueOf(animation.getAnimatedValue()));
            }
        });
        animator.start();
    }
}
