/*
 * Stand-in for com.isseiaoki.simplecropview.CropImageView (SimpleCropView, not served): an
 * ImageView that shows its bitmap fitted to the view and, while cropping is enabled, a crop frame
 * over it. A drag near a corner resizes the frame (RATIO_FREE: any ratio), a drag inside moves it;
 * getCroppedBitmap cuts the frame out of the bitmap. A new image resets the frame to the whole
 * image.
 */
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    /**
     * SimpleCropView's CropMode also offers fixed ratios, fit-image and circle modes; this stub
     * has only RATIO_FREE, and the stored mode never shapes the frame.
     */
    public enum CropMode {
        RATIO_FREE
    }

    private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int LEFT_TOP = 2;
    private static final int RIGHT_TOP = 3;
    private static final int LEFT_BOTTOM = 4;
    private static final int RIGHT_BOTTOM = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF frame = new RectF();
    private final float density;
    private CropMode cropMode = CropMode.RATIO_FREE;
    private boolean cropEnabled = true;
    private int touchArea = NONE;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
        resetFrame();
    }

    public void setCropEnabled(boolean enabled) {
        cropEnabled = enabled;
        resetFrame();
    }

    public boolean getCropEnabled() {
        return cropEnabled;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetFrame();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetFrame();
    }

    /** The image's box in view pixels, or an empty box before layout or without a bitmap. */
    private RectF imageRect() {
        RectF r = new RectF();
        Drawable d = getDrawable();
        if (d != null && d.getIntrinsicWidth() > 0 && getWidth() > 0) {
            r.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            getImageMatrix().mapRect(r);
            r.offset(getPaddingLeft(), getPaddingTop());
        }
        return r;
    }

    private void resetFrame() {
        if (frame == null) {
            // called by the ImageView constructor, before the fields are set
            return;
        }
        frame.set(imageRect());
        invalidate();
    }

    /** The bitmap inside the frame, or null without a bitmap. */
    public Bitmap getCroppedBitmap() {
        // No rotation is applied, as this stub has no rotateImage; the cut is taken from the
        // bitmap as it is shown.
        Drawable d = getDrawable();
        if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) {
            return null;
        }
        Bitmap source = ((BitmapDrawable) d).getBitmap();
        RectF image = imageRect();
        if (image.isEmpty() || frame.isEmpty()) {
            return source;
        }
        Matrix toBitmap = new Matrix();
        toBitmap.setRectToRect(image, new RectF(0, 0, source.getWidth(), source.getHeight()), Matrix.ScaleToFit.FILL);
        RectF mapped = new RectF(frame);
        toBitmap.mapRect(mapped);
        Rect r = new Rect();
        mapped.round(r);
        if (!r.intersect(0, 0, source.getWidth(), source.getHeight()) || r.width() < 1 || r.height() < 1) {
            return source;
        }
        return Bitmap.createBitmap(source, r.left, r.top, r.width(), r.height());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!cropEnabled || frame.isEmpty()) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchArea = areaAt(x, y);
                lastX = x;
                lastY = y;
                return touchArea != NONE;
            case MotionEvent.ACTION_MOVE:
                if (touchArea != NONE) {
                    drag(x - lastX, y - lastY);
                    lastX = x;
                    lastY = y;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchArea = NONE;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private int areaAt(float x, float y) {
        // The corner touch area is a fixed 24 dp here, where SimpleCropView derives it from its
        // handle size and touch padding settings.
        float handle = 24 * density;
        if (near(x, y, frame.left, frame.top, handle)) {
            return LEFT_TOP;
        } else if (near(x, y, frame.right, frame.top, handle)) {
            return RIGHT_TOP;
        } else if (near(x, y, frame.left, frame.bottom, handle)) {
            return LEFT_BOTTOM;
        } else if (near(x, y, frame.right, frame.bottom, handle)) {
            return RIGHT_BOTTOM;
        }
        return frame.contains(x, y) ? MOVE : NONE;
    }

    private static boolean near(float x, float y, float px, float py, float radius) {
        return Math.abs(x - px) <= radius && Math.abs(y - py) <= radius;
    }

    private void drag(float dx, float dy) {
        RectF image = imageRect();
        // The smallest frame side is a fixed 32 dp, where SimpleCropView takes it from
        // setMinFrameSizeInDp.
        float min = 32 * density;
        switch (touchArea) {
            case MOVE:
                dx = Math.max(image.left - frame.left, Math.min(image.right - frame.right, dx));
                dy = Math.max(image.top - frame.top, Math.min(image.bottom - frame.bottom, dy));
                frame.offset(dx, dy);
                break;
            case LEFT_TOP:
                frame.left = Math.max(image.left, Math.min(frame.right - min, frame.left + dx));
                frame.top = Math.max(image.top, Math.min(frame.bottom - min, frame.top + dy));
                break;
            case RIGHT_TOP:
                frame.right = Math.min(image.right, Math.max(frame.left + min, frame.right + dx));
                frame.top = Math.max(image.top, Math.min(frame.bottom - min, frame.top + dy));
                break;
            case LEFT_BOTTOM:
                frame.left = Math.max(image.left, Math.min(frame.right - min, frame.left + dx));
                frame.bottom = Math.min(image.bottom, Math.max(frame.top + min, frame.bottom + dy));
                break;
            case RIGHT_BOTTOM:
                frame.right = Math.min(image.right, Math.max(frame.left + min, frame.right + dx));
                frame.bottom = Math.min(image.bottom, Math.max(frame.top + min, frame.bottom + dy));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!cropEnabled || frame.isEmpty()) {
            return;
        }
        RectF image = imageRect();
        paint.setStyle(Paint.Style.FILL);
        // Overlay colour, frame colour and handle size are fixed here and no guide lines are
        // drawn, while SimpleCropView makes each of these a setting.
        paint.setColor(0x99000000);
        canvas.drawRect(image.left, image.top, image.right, frame.top, paint);
        canvas.drawRect(image.left, frame.bottom, image.right, image.bottom, paint);
        canvas.drawRect(image.left, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, image.right, frame.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(Color.WHITE);
        canvas.drawRect(frame, paint);
        paint.setStyle(Paint.Style.FILL);
        float r = 6 * density;
        canvas.drawCircle(frame.left, frame.top, r, paint);
        canvas.drawCircle(frame.right, frame.top, r, paint);
        canvas.drawCircle(frame.left, frame.bottom, r, paint);
        canvas.drawCircle(frame.right, frame.bottom, r, paint);
    }
}
