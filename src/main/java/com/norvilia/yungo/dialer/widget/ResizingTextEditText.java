/*
 * Keeps an editable field's text shrunk to fit its width. The constructor fixes a maximum, which
 * is the inflated text size, and a minimum. Each text or size change reruns ViewUtil.resizeText,
 * which first resets the text to the maximum, so text that gets shorter grows back.
 */
package com.norvilia.yungo.dialer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.norvilia.yungo.R;
import com.norvilia.yungo.dialer.util.ViewUtil;

public class ResizingTextEditText extends AppCompatEditText {

    private final int mOriginalTextSize;
    private final int mMinTextSize;

    public ResizingTextEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // The original text size also serves as the fallback for the minimum text size

        mOriginalTextSize = (int) getTextSize();

        // Without resizing_text_min_size the minimum equals the maximum, so resizeText computes
        // max(40, 40 * scale) and 40 px stays 40 px. recycle must come after the last read.
        TypedArray typedArray =
                context.obtainStyledAttributes(attributeSet, R.styleable.ResizingText);
        mMinTextSize = (int) typedArray.getDimension(R.styleable.ResizingText_resizing_text_min_size, mOriginalTextSize);
        typedArray.recycle();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        ViewUtil.resizeText(this, mOriginalTextSize, mMinTextSize);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // This call is needed because resizeText returns unchanged while the width is 0. Text set
        // before layout is first fitted here, once the view has a width.
        ViewUtil.resizeText(this, mOriginalTextSize, mMinTextSize);
    }
}
