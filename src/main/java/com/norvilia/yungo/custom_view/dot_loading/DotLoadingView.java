package com.norvilia.yungo.custom_view.dot_loading;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.norvilia.yungo.R;

/**
 * A row of dots over which a highlight runs while the view is shown: the highlighted dot is
 * larger and in endColor, the others fade back to startColor. Attributes (R.styleable.DotLoadingView):
 * amount of dots, animationDirection (right or left), duration of one pass in ms, startColor,
 * endColor.
 */
public class DotLoadingView extends View {

    private final int amount;
    private final int direction;
    private final int startColor;
    private final int endColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArgbEvaluator evaluator = new ArgbEvaluator();
    private final ValueAnimator animator;
    /** Position of the highlight, 0 to amount. */
    private float position;

    public DotLoadingView(Context context) {
        this(context, null);
    }

    public DotLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DotLoadingView);
        amount = Math.max(1, a.getInt(R.styleable.DotLoadingView_amount, 5));
        direction = a.getInt(R.styleable.DotLoadingView_animationDirection, 1);
        int duration = a.getInt(R.styleable.DotLoadingView_duration, 1500);
        startColor = a.getColor(R.styleable.DotLoadingView_startColor, ContextCompat.getColor(context, R.color.colorPrimary));
        endColor = a.getColor(R.styleable.DotLoadingView_endColor, ContextCompat.getColor(context, R.color.colorAccent));
        a.recycle();

        animator = ValueAnimator.ofFloat(0, amount);
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            position = (float) animation.getAnimatedValue();
            invalidate();
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = (float) getWidth() / amount;
        float radius = Math.min(cell / 4, getHeight() / 3f);
        for (int i = 0; i < amount; i++) {
            int dot = direction < 0 ? amount - 1 - i : i;
            // 1 on the highlighted dot, falling to 0 one dot away
            float near = Math.max(0, 1 - Math.abs(position - i - 0.5f));
            paint.setColor((int) evaluator.evaluate(near, startColor, endColor));
            canvas.drawCircle(cell * dot + cell / 2, getHeight() / 2f, radius * (1 + near / 2), paint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }

    /** Runs the animation only while the view is on screen. */
    private void updateAnimation() {
        if (animator == null) {
            return; // called from the super constructor
        }
        if (isAttachedToWindow() && isShown()) {
            if (!animator.isStarted()) {
                animator.start();
            }
        } else {
            animator.cancel();
        }
    }
}
