/*
 * Stand-in for com.amulyakhare.textdrawable.TextDrawable (TextDrawable library, not served): a
 * rectangle or round shape in one colour with centred text, such as a contact's initials.
 */
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

public class TextDrawable extends ShapeDrawable {

    private final Paint textPaint;
    private final String text;
    private final int fontSize;

    private TextDrawable(Builder builder) {
        super(builder.shape);
        text = builder.text;
        fontSize = builder.fontSize;
        getPaint().setColor(builder.color);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(builder.textColor);
        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static IShapeBuilder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        int size = fontSize < 0 ? Math.min(r.width(), r.height()) / 2 : fontSize;
        textPaint.setTextSize(size);
        canvas.drawText(text, r.centerX(), r.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }

    /** A set font size makes room for two initials: twice that size across; none otherwise. */
    @Override
    public int getIntrinsicWidth() {
        return fontSize > 0 ? 2 * fontSize : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return getIntrinsicWidth();
    }

    public interface IConfigBuilder {
        IConfigBuilder fontSize(int size);

        IShapeBuilder endConfig();
    }

    public interface IShapeBuilder {
        IConfigBuilder beginConfig();

        TextDrawable buildRect(String text, int color);

        TextDrawable buildRound(String text, int color);
    }

    public static class Builder implements IConfigBuilder, IShapeBuilder {
        private String text = "";
        private int color = Color.GRAY;
        private final int textColor = Color.WHITE;
        private int fontSize = -1;
        private Shape shape = new RectShape();

        @Override
        public IConfigBuilder beginConfig() {
            return this;
        }

        @Override
        public IConfigBuilder fontSize(int size) {
            fontSize = size;
            return this;
        }

        @Override
        public IShapeBuilder endConfig() {
            return this;
        }

        @Override
        public TextDrawable buildRect(String text, int color) {
            return build(new RectShape(), text, color);
        }

        @Override
        public TextDrawable buildRound(String text, int color) {
            return build(new OvalShape(), text, color);
        }

        private TextDrawable build(Shape shape, String text, int color) {
            this.shape = shape;
            this.text = text == null ? "" : text;
            this.color = color;
            return new TextDrawable(this);
        }
    }
}
