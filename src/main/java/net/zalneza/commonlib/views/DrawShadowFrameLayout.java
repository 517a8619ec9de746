/*
 * The layout paints a shadow drawable, taken from the android:drawable attribute, over its
 * children after they have drawn. The shadow spans the view's full width and starts at a settable
 * top offset. onSizeChanged records the width and the drawable's intrinsic height, and
 * updateShadowBounds combines them with shadowTopOffset into the drawable's bounds;
 * setShadowTopOffset reapplies those bounds. setShadowVisible switches the shadow on or off and
 * can run a one-second alpha fade through shadowAlphaProperty. willNotDraw stays true whenever
 * there is nothing to paint.
 */
package net.zalneza.commonlib.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.util.Property;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import app.main.R;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A FrameLayout that paints a shadow drawable on top of its children. The shadow spans the full
 * width, with its top at shadowTopOffset and its height the drawable's intrinsic height. It can
 * fade in or out through shadowAlphaProperty.
 */
public final class DrawShadowFrameLayout extends FrameLayout {

    /**
     * Used by the animator in setShadowVisible. The setter stores the new alpha, then passes the
     * view to ViewCompat.postInvalidateOnAnimation.
     */
    public static final Property<DrawShadowFrameLayout, Float> shadowAlphaProperty = new Property<DrawShadowFrameLayout, Float>(float.class, "shadowAlpha") {

        @Override
        public Float get(DrawShadowFrameLayout v) {
            return v.shadowAlpha;
        }

        @Override
        public void set(DrawShadowFrameLayout v, Float value) {
            v.shadowAlpha = value.floatValue();
            ViewCompat.postInvalidateOnAnimation(v);
        }
    };
    public static final Companion Companion = new Companion(null);
    public final Drawable shadowDrawable;
    /**
     * The same object as shadowDrawable when that drawable is a nine-patch, otherwise null; draw
     * applies shadowAlpha only through this reference.
     */
    public NinePatchDrawable ninePatchDrawable;
    public boolean shadowVisible;
    public int shadowWidth;
    public int shadowHeight;
    public int shadowTopOffset;
    /**
     * Ranges from 0 to 1 and is scaled to a 0–255 paint alpha in draw; it starts at 1 so a shadow
     * shown without a fade is fully opaque.
     */
    public float shadowAlpha = 1f;
    /**
     * Holds the fade in progress, if any, so that a later setShadowVisible call can cancel it.
     */
    public ObjectAnimator shadowAnimator;

    public DrawShadowFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        boolean willNotDraw;
        // Reads the DrawShadowFrameLayout styleable with no default style; the TypedArray must be
        // recycled once both values have been read.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.DrawShadowFrameLayout, 0, 0);
        this.shadowDrawable = attributes.getDrawable(R.styleable.DrawShadowFrameLayout_android_drawable);
        Drawable drawable = this.shadowDrawable;
        if (drawable != null) {
            // The callback lets the drawable ask this view to redraw when its own state changes.
            drawable.setCallback(this);
            if (drawable instanceof NinePatchDrawable) {
                this.ninePatchDrawable = (NinePatchDrawable) drawable;
            }
        }
        // The shadow is visible unless the layout sets android:visible to false.
        this.shadowVisible = attributes.getBoolean(R.styleable.DrawShadowFrameLayout_android_visible, true);
        // Drawing stays enabled only when the shadow is visible and a drawable exists, so the
        // framework can skip this view's own drawing in every other case.
        if (this.shadowVisible) {
            if (this.shadowDrawable == null) {
                willNotDraw = true;
            } else {
                willNotDraw = false;
            }
        } else {
            willNotDraw = true;
        }
        setWillNotDraw(willNotDraw);
        attributes.recycle();
    }

    public /* synthetic */ DrawShadowFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        // Bit 2 of mask replaces attrs with null, and bit 4 replaces defStyleAttr with 0.
        this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    public DrawShadowFrameLayout(Context context, AttributeSet attrs) {
        // Mask 4 replaces defStyleAttr with 0, while attrs is passed through unchanged.
        this(context, attrs, 0, 4, null);
    }

    public final void setShadowVisible(boolean visible, boolean animate) {
        boolean willNotDraw;
        this.shadowVisible = visible;
        ObjectAnimator objectAnimator = this.shadowAnimator;
        // A running fade is cancelled first, so two animators never write shadowAlpha at the same
        // time.
        if (objectAnimator != null) {
            objectAnimator.cancel();
        }
        this.shadowAnimator = null;
        if (animate && this.shadowDrawable != null) {
            // Showing animates alpha from 0 to 1 and hiding animates it from 1 to 0. With no
            // drawable there is nothing to paint, so no animator is created.
            this.shadowAnimator = ObjectAnimator.ofFloat(this, shadowAlphaProperty, (float) (visible ? 0 : 1), (float) (visible ? 1 : 0));
            this.shadowAnimator.setDuration(1000);
            this.shadowAnimator.start();
        }
        ViewCompat.postInvalidateOnAnimation(this);
        // This applies the same rule as the constructor: the view draws only when the shadow is
        // visible and a drawable exists.
        if (!this.shadowVisible) {
            willNotDraw = true;
        } else {
            willNotDraw = this.shadowDrawable == null;
        }
        setWillNotDraw(willNotDraw);
    }

    public final void updateShadowBounds() {
        Drawable drawable = this.shadowDrawable;
        if (drawable != null) {
            drawable.setBounds(0, this.shadowTopOffset, this.shadowWidth, this.shadowTopOffset + this.shadowHeight);
        }
    }

    @Override // android.view.View
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.shadowWidth = w;
        Drawable drawable = this.shadowDrawable;
        // The shadow's height is the drawable's intrinsic height, or 0 without a drawable. For
        // example, w=1080 and an intrinsic height of 12 give bounds (0, offset, 1080, offset + 12).
        this.shadowHeight = drawable == null ? 0 : drawable.getIntrinsicHeight();
        updateShadowBounds();
    }

    @Override // android.view.ViewGroup, android.view.View
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (this.shadowDrawable != null && this.shadowVisible) {
            NinePatchDrawable ninePatch = this.ninePatchDrawable;
            if (ninePatch != null) {
                // The float alpha is truncated to an int, so 0.5 × 255 = 127.5 becomes 127.
                ninePatch.getPaint().setAlpha((int) (this.shadowAlpha * 255.0f));
            }
            // The shadow is drawn after super.draw so that it lies on top of the children.
            this.shadowDrawable.draw(canvas);
        }
    }

    public final void setShadowTopOffset(int topOffset) {
        this.shadowTopOffset = topOffset;
        // Only the top offset changes here; the width and height keep the values from the last
        // onSizeChanged, and both are 0 before the first layout.
        updateShadowBounds();
        ViewCompat.postInvalidateOnAnimation(this);
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
