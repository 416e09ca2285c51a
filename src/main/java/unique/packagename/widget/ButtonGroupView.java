/*
 * Base for a layout that inflates a layout chosen by a subclass and routes touch and long-click
 * events from its listed Button children to handlers that subclasses can override. Both
 * constructors call setupLayout, which clears the children, inflates the layout, then runs
 * initButtons to attach the shared listeners to each listed button. DOWN calls actionDown, UP
 * calls actionUp unless the button was cancelled, and CANCEL or OUTSIDE marks the button
 * cancelled. getButton finds each button once and caches it by id in mButtons.
 */
package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public abstract class ButtonGroupView extends LinearLayout 
{
	private OnTouchListener mOnTouchListener = new OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			Button btn = (Button)v;

			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					ButtonGroupView.this.onButtonDown(btn);
					break;

				case MotionEvent.ACTION_UP:
					ButtonGroupView.this.onButtonUp(btn);
					break;

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ButtonGroupView.this.onButtonCancel(btn);
					break;
			}

			// Returning false leaves the event unconsumed, so the button's own press, click and
			// long-click handling still runs.
			return false;
		}

	};

	private OnLongClickListener mOnLongClickListener = new OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v) 
		{
			return ButtonGroupView.this.onButtonLongClick((Button)v);
		}

	};
	
	/**
	 * Filled lazily by getButton and keyed by view id.
	 */
	private SparseArray<Button> mButtons = new SparseArray<Button>();

	public ButtonGroupView(Context context)
	{
		super(context);
		setupLayout();
	}

	public ButtonGroupView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setupLayout();
	}

	protected abstract int getLayoutId();

	protected abstract int [] getButtonsIds();

    public void setupLayout()
    {
        int layoutId = getLayoutId();

        // A layout id of 0 skips inflation and leaves the current children and listeners as they
        // are.
        if ( layoutId != 0 )
        {
            removeAllViewsInLayout();

            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            layoutInflater.inflate(layoutId, this);

            initButtons();
        }

    }

    @Override
    public void onDetachedFromWindow()
    {
        // Detaches listeners. Buttons stay cached in mButtons.
        unregisterFromButtonsEvents();
        super.onDetachedFromWindow();
    }

    private void registerForButtonsEvents(int buttonsId[])
    {
        Button btn;
        for ( int i = 0; i < buttonsId.length; i++ )
        {
            // getButton casts the view it finds to Button, so each listed id must name a Button in
            // this layout.
            btn = getButton(buttonsId[i]);
            btn.setOnTouchListener(mOnTouchListener);
            btn.setOnLongClickListener(mOnLongClickListener);
        }
    }

    private void unregisterFromButtonsEvents()
    {
        Button btn;
        for ( int i = 0; i < mButtons.size(); i++ )
        {
            btn = mButtons.valueAt(i);
            btn.setOnTouchListener(null);
            btn.setOnLongClickListener(null);
        }
    }

	public void cancelAllButtons(boolean cancel)
	{
		int [] buttonsId = getButtonsIds();
		if ( buttonsId == null )
		{
			return;
		}
		
		Button btn;
		for ( int i = 0; i < buttonsId.length; i++ )
		{
			// Looks each view up directly instead of going through the mButtons cache.
			btn = (Button)findViewById(buttonsId[i]);
			btn.actionCancel(cancel);
		}
	}

	public void initButtons()
	{
        // Clearing the cached buttons first means a button that has left the id list stops
        // receiving events.
        unregisterFromButtonsEvents();

	    int [] buttonsIds = getButtonsIds();
        if ( buttonsIds != null )
        {
            registerForButtonsEvents(buttonsIds);
        }
	}

	protected void onButtonDown(Button btn)
	{
		btn.actionDown();
	}

	protected void onButtonUp(Button btn)
	{
		if ( !btn.isCanceled() )
		{
			btn.actionUp();
		}
	}

	protected void onButtonCancel(Button btn)
	{
		btn.actionCancel(true);
	}

	protected boolean onButtonLongClick(Button btn)
	{
		return btn.actionLongClick();
	}

	protected Button getButton(int id)
	{
		// A cached null counts as a miss, so an id that is not found is searched for again on each
		// call.
		Button b = mButtons.get(id);
		if ( b == null ) 
		{
			b = (Button)findViewById(id);
			mButtons.put(id, b);
		}
		
		return b;
	}

}
