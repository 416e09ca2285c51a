/*
 * Adds pixel spacing around RecyclerView items. In grid mode every item gets the offset on all
 * four sides. In linear mode only the first item gets a left offset, so two neighbours share one
 * offset between them instead of two.
 */
package com.norvilia.yungo.view.rates;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

    private int mItemOffset;
    private boolean mLinearLayout;

    public ItemOffsetDecoration(int itemOffset, boolean isLinearLayout) {
        mItemOffset = itemOffset;
        mLinearLayout = isLinearLayout;
    }

    public ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId, boolean isLinearLayout) {
        // Converts the dimension resource to whole pixels before using the pixel constructor.
        this(context.getResources().getDimensionPixelSize(itemOffsetId), isLinearLayout);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        if (mLinearLayout) {
            // Position 0 keeps its left offset; every other position, including NO_POSITION (-1)
            // for a view being removed, gets 0 on the left.
            if(parent.getChildAdapterPosition(view) == 0)
                outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
            else
                outRect.set(0, mItemOffset, mItemOffset, mItemOffset);
        } else {
            outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
        }
    }
}
