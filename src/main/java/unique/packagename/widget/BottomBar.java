/*
 * A button bar whose layout, button ids and press handling come from a BottomBarEventHandler.
 * Before a handler is set, it inflates bottom_bar with no buttons wired. setEventHandler stores
 * the handler and reruns setupLayout. That inflates the handler's layout, registers its buttons
 * and then calls onSetupBottomBar. Detaching from the window drops the handler.
 */
package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;

import unique.packagename.R;

public class BottomBar extends ButtonGroupView 
{
    public interface BottomBarEventHandler
    {
        int getBottomBarLayoutId();
        int[] getBottomBarButtonsId();

        void onSetupBottomBar(BottomBar bottomBar);
        void bottomBarButtonPressed(Button btn);
    }

	private BottomBarEventHandler mEventHandler;

	public BottomBar(Context context)
	{
		super(context);
		init(context);
	}
	
	public BottomBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
    {

    }

	/**
	 * Unlike the base class, this runs actionUp even on a cancelled button, and only then notifies
	 * the handler.
	 */
	@Override
	protected void onButtonUp(Button btn)
	{
		// since there is no default action for this we have to get default one!
		btn.actionUp();

		if ( mEventHandler != null )
		{
		    mEventHandler.bottomBarButtonPressed(btn);
		}
	}

	@Override
	public void setupLayout()
    {
	    super.setupLayout();

        if ( mEventHandler != null )
        {
	        mEventHandler.onSetupBottomBar(this);
        }
    }

    @Override
    protected int getLayoutId()
    {
        // The superclass constructor calls this before any handler can be set, so the first
        // inflate always uses bottom_bar.
        return ( mEventHandler != null )?(mEventHandler.getBottomBarLayoutId()):(R.layout.bottom_bar);
    }

    @Override
    protected int[] getButtonsIds()
    {
        return ( mEventHandler != null )?(mEventHandler.getBottomBarButtonsId()):(null);
    }

    public void setEventHandler(BottomBarEventHandler eventHandler)
    {
        mEventHandler = eventHandler;

        setupLayout();
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        mEventHandler = null;
    }

}
