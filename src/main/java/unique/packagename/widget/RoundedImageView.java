/*
 * Draws the image normally and then, if a colour resource has been set through setRoundedCorners,
 * strokes a rounded-rectangle border on top of it.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedImageView extends ImageView {

    /**
     * The default radius of 30 also sets the stroke width, which is radius / 3.
     */
    private int mRadius = 30;
    private int mColorId;

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A colour id of 0, the field's default, means no border is drawn.
        if (mColorId > 0) {
            // With radius 30 the stroke is 10 and the offset is 5. The rectangle reaches 5px past
            // every edge, so the outer half of the centred stroke falls off the canvas and a 5px
            // band shows inside.
            int strokeWidth = mRadius / 3;
            int offset = strokeWidth / 2;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(getResources().getColor(mColorId));

            RectF outerRectangle = new RectF(0 - offset, 0 - offset, canvas.getWidth() + offset, canvas.getHeight() + offset);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawRoundRect(outerRectangle, mRadius, mRadius, paint);
        }
    }

    /**
     * This does not call invalidate, so the new border appears on the next draw pass.
     */
    public void setRoundedCorners(int colorId, int radius) {
        mColorId = colorId;
        mRadius = radius;
    }
}
