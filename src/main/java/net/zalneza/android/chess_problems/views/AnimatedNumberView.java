/*
 * Shows a float as its nearest whole number and can animate from the current number to a new one.
 * setValue stores the value and rewrites the text at once. animateTo runs a ValueAnimation over
 * 700 ms with easing that slows toward the end. Each frame of that animation calls setValue, so
 * the value field always matches the number on screen, and a new animateTo starts from wherever
 * the last one had reached.
 */
package net.zalneza.android.chess_problems.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.TextView;

import kotlin.math.MathKt;

public final class AnimatedNumberView extends TextView {
    public float value;

    public AnimatedNumberView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        // Stores zero so the view shows "0" before any value is set.
        setValue(0f);
    }

    public AnimatedNumberView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public final float getValue() {
        return this.value;
    }

    public final void setValue(float value) {
        this.value = value;
        // Rounds to the nearest integer for display while keeping the fraction, so 41.6 shows
        // "42".
        setText(String.valueOf(MathKt.roundToInt(value)));
    }

    public final void animateTo(float value) {
        ValueAnimation animation = new ValueAnimation(this.value, value);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(700);
        startAnimation(animation);
    }

    public final class ValueAnimation extends Animation {

        public final float startValue;
        public final float endValue;

        public ValueAnimation(float startValue, float endValue) {
            this.startValue = startValue;
            this.endValue = endValue;
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear interpolation on the eased time: from 10 to 50 at interpolatedTime 0.5 gives
            // 30.
            setValue(startValue + (endValue - startValue) * interpolatedTime);
        }
    }

}
