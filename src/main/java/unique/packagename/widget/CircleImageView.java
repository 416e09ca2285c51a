/*
 * Draws the ImageView's normal content clipped to the largest circle centred in the view, then
 * strokes a white ring along the inside edge of that circle. Both the clip and the ring are
 * recomputed in every onDraw from the current size, so no size callback is needed.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn inside a circle, with a ring of borderWidth pixels around it (avatars).
 */
public class CircleImageView extends ImageView {

    /**
     * Ring width in raw pixels, not dp, so it covers less of the view on denser screens.
     */
    private static final int DEFAULT_BORDER_WIDTH = 2;

    private final Path mClip = new Path();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mBorderWidth = DEFAULT_BORDER_WIDTH;

    public CircleImageView(Context context) {
        super(context);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.WHITE);
    }

    public void setBorderWidth(int borderWidth) {
        if (borderWidth != mBorderWidth) {
            mBorderWidth = borderWidth;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is half the shorter side; for example, a 100x60 view gets a 30-pixel circle
        // centred at (50, 30).
        float radius = Math.min(cx, cy);
        mClip.reset();
        mClip.addCircle(cx, cy, radius, Path.Direction.CW);
        // save and restore limit the clip to the image, so the ring drawn below is not cut by it.
        canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        canvas.restore();
        // A width of 0 or less draws no ring at all.
        if (mBorderWidth > 0) {
            mBorderPaint.setStrokeWidth(mBorderWidth);
            // A stroke is centred on its path, so the radius is pulled in by half the width to
            // keep the whole ring inside the circle; for example, radius 30 and width 2 stroke at
            // 29, covering 28 to 30.
            canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
        }
    }
}
