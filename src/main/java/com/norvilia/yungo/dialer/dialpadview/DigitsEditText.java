package com.norvilia.yungo.dialer.dialpadview;

import android.content.Context;
import android.util.AttributeSet;

import com.norvilia.yungo.dialer.widget.ResizingTextEditText;

/**
 * The dialled number. The dial pad is its keyboard, so no soft keyboard opens on focus. After a
 * text context menu action (paste, cut...) the listener hears of it with the menu item id, so the
 * dial pad can take the new text in.
 */
public class DigitsEditText extends ResizingTextEditText {

    public interface OnTextContextMenuClickListener {
        void onTextContextMenuClickListener(int id);
    }

    private OnTextContextMenuClickListener mOnTextContextMenuClickListener;

    public DigitsEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setShowSoftInputOnFocus(false);
    }

    public void setOnTextContextMenuClickListener(OnTextContextMenuClickListener listener) {
        mOnTextContextMenuClickListener = listener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean handled = super.onTextContextMenuItem(id);
        if (mOnTextContextMenuClickListener != null) {
            mOnTextContextMenuClickListener.onTextContextMenuClickListener(id);
        }
        return handled;
    }
}
