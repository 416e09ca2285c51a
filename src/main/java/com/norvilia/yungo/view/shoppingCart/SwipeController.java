/*
 * An ItemTouchHelper callback that lets rows slide left but never completes a swipe, keeping at
 * most one row open with a delete button behind it. onChildDraw tracks which row is dragged and
 * whether it went past buttonWidth, and clearView leaves that row shifted when the gesture ends.
 * onDraw is not an ItemTouchHelper override and runs only when the host calls it; it computes
 * buttonWidth, paints the button and records where it lies. A touch listener, added on the first
 * onChildDraw for a list, uses that rectangle to tell a tap on the button from a tap elsewhere.
 */
package com.norvilia.yungo.view.shoppingCart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swiping a row to the left reveals a delete button at its right end; the row stays open when
 * swiped past the button's width. A tap on the button calls onRightClicked with the row's
 * position, a tap anywhere else closes the row. Rows are never swiped away. onDraw paints the
 * button under the open row.
 */
public class SwipeController extends ItemTouchHelper.Callback {

    /**
     * In dp; onDraw converts it to pixels, e.g. 96 × 3.0 = 288 px on a screen of density 3.
     */
    private static final float BUTTON_WIDTH_DP = 96;

    private final SwipeControllerActions buttonsActions;
    /**
     * RIGHT_VISIBLE only while currentItemViewHolder is dragged, or was left, past buttonWidth.
     */
    private ButtonsState buttonShowedState = ButtonsState.GONE;
    /**
     * The one row that is open or being swiped; null when none is.
     */
    private RecyclerView.ViewHolder currentItemViewHolder;
    /**
     * Where the button was last painted, set only while the row is fully open. When null, no tap
     * counts as a button tap.
     */
    private RectF buttonInstance;
    /**
     * In pixels; 0 until onDraw has run once.
     */
    private float buttonWidth;
    /**
     * Set by the ACTION_DOWN that landed on the button, so that only the matching ACTION_UP fires
     * the action.
     */
    private boolean buttonPressed;
    /**
     * The list the touch listener was added to, so the listener is added once per list.
     */
    private RecyclerView recyclerView;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SwipeController(SwipeControllerActions buttonsActions) {
        this.buttonsActions = buttonsActions;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // No drag directions, and left is the only swipe direction.
        return makeMovementFlags(0, ItemTouchHelper.LEFT);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // Rows are never reordered.
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // Never reached: the thresholds below keep every row from being swiped away.
    }

    @Override
    public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
        // No drag can pass this threshold, so a release never counts as a swipe.
        return Float.MAX_VALUE;
    }

    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
        // The same for flings: no speed counts as a swipe.
        return Float.MAX_VALUE;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Adds the touch listener the first time a given list is drawn; later calls with the same
        // list return at once.
        attach(recyclerView);
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            if (isCurrentlyActive) {
                // Starting to drag another row snaps the previous one shut, so only one stays
                // open.
                if (currentItemViewHolder != null && currentItemViewHolder != viewHolder) {
                    currentItemViewHolder.itemView.setTranslationX(0);
                }
                currentItemViewHolder = viewHolder;
                // With buttonWidth 288, dX = −300 gives RIGHT_VISIBLE, while dX = −200 gives GONE
                // and the row springs back on release.
                buttonShowedState = dX <= -buttonWidth ? ButtonsState.RIGHT_VISIBLE : ButtonsState.GONE;
            } else if (buttonShowedState == ButtonsState.RIGHT_VISIBLE && viewHolder == currentItemViewHolder) {
                // Released past the button: the row settles open instead of going back.
                dX = -buttonWidth;
            }
        }
        // The default shifts the row's view by dX, here possibly pinned at −buttonWidth.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // super.clearView resets the translation to 0; setting it again afterwards keeps the row
        // open once the gesture is over.
        if (buttonShowedState == ButtonsState.RIGHT_VISIBLE && viewHolder == currentItemViewHolder) {
            viewHolder.itemView.setTranslationX(-buttonWidth);
        }
    }

    /**
     * Paints the delete button in the space the open (or opening) row leaves at its right end.
     */
    public void onDraw(Canvas c, Context context) {
        // Recomputed on every draw; onChildDraw and clearView use the last value.
        buttonWidth = BUTTON_WIDTH_DP * context.getResources().getDisplayMetrics().density;
        buttonInstance = null;
        // Nothing is painted unless the tracked row is shifted left.
        if (currentItemViewHolder == null || currentItemViewHolder.itemView.getTranslationX() >= 0) {
            return;
        }
        View itemView = currentItemViewHolder.itemView;
        // The right-most buttonWidth of the row, at the row's height, which is uncovered as the
        // row slides left.
        RectF button = new RectF(itemView.getRight() - buttonWidth, itemView.getTop(),
                itemView.getRight(), itemView.getBottom());
        paint.setColor(Color.rgb(211, 47, 47));
        c.drawRect(button, paint);

        String text = "Delete";
        paint.setColor(Color.WHITE);
        paint.setTextSize(16 * context.getResources().getDisplayMetrics().scaledDensity);
        // Centers the text: x moves left by half its width. ascent is negative, so centerY −
        // (descent + ascent) / 2 puts the baseline where the glyphs sit centered vertically.
        c.drawText(text, button.centerX() - paint.measureText(text) / 2,
                button.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
        // While the row is only partly open the button is painted but not tappable.
        if (buttonShowedState == ButtonsState.RIGHT_VISIBLE) {
            buttonInstance = button;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void attach(RecyclerView recyclerView) {
        if (this.recyclerView == recyclerView) {
            return;
        }
        this.recyclerView = recyclerView;
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Only the first touch of a gesture, and only while a row is open, is examined;
                // all other touches pass through to the list.
                if (buttonShowedState != ButtonsState.RIGHT_VISIBLE || e.getActionMasked() != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                // e's coordinates are in the list's space, the same space as the item bounds the
                // rectangle was built from.
                buttonPressed = buttonInstance != null && buttonInstance.contains(e.getX(), e.getY());
                if (!buttonPressed) {
                    // A tap outside the button closes the row, and the touch still goes on to the
                    // list.
                    closeRow(rv);
                }
                // Returning true claims the gesture, so the rest of it, including ACTION_UP, comes
                // to onTouchEvent.
                return buttonPressed;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                if (e.getActionMasked() != MotionEvent.ACTION_UP || !buttonPressed) {
                    return;
                }
                buttonPressed = false;
                // Read before closeRow clears the holder. The position is NO_POSITION while the
                // row has no adapter position, and no action is taken then.
                int position = currentItemViewHolder.getAdapterPosition();
                closeRow(rv);
                if (position != RecyclerView.NO_POSITION) {
                    buttonsActions.onRightClicked(position);
                }
            }
        });
    }

    private void closeRow(RecyclerView rv) {
        if (currentItemViewHolder != null) {
            currentItemViewHolder.itemView.setTranslationX(0);
        }
        buttonShowedState = ButtonsState.GONE;
        currentItemViewHolder = null;
        buttonInstance = null;
        // Redraws, so onDraw finds no shifted row and paints no button.
        rv.invalidate();
    }
}
