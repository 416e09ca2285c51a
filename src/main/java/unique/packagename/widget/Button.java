/*
 * A button that vibrates and can play a sound when pressed. ButtonGroupView drives its actionDown,
 * actionUp, actionCancel and actionLongClick hooks. All instances share one Vibrator, set through
 * setVibrator; a static count of attached buttons clears it when the last one detaches. When the
 * button has no text, onSizeChanged pads the side holding the left or right compound drawable so
 * the icon sits centred.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.AttributeSet;

import com.jalvatra.util.Log;

public class Button extends android.widget.Button 
{
    public static final int DEFAULT_VIBRATION_TIME = 30;


    /**
     * Shared by every Button: null until setVibrator is called, and reset to null when the
     * attached count drops to zero.
     */
    private static Vibrator sVibrator;

    /**
     * Number of buttons currently attached to a window.
     */
    private static int sAttachedCount;
	
	private boolean mCancel;
	/**
	 * -1 means no sound; sound only plays for an index of 0 or more.
	 */
	private int mSoundIdx = -1;

	public Button(Context context) 
	{
		super(context);
	}

	public Button(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public Button(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		super.onSizeChanged(w, h, oldw, oldh);

		Drawable[] mDrawables = getCompoundDrawables();

		// Only icon-only buttons are padded, and the left drawable wins if both sides have one.
		// For example, width 100 with a 24-wide icon gives left padding (100-24)/2 = 38.
		if ( mDrawables[0] != null && length() <= 0)
		{
			setPadding((w - mDrawables[0].getIntrinsicWidth()) / 2, getPaddingTop(), getPaddingRight(), getPaddingBottom());
		}
		else if ( mDrawables[2] != null && length() <= 0) 
		{
			setPadding(getPaddingLeft(), getPaddingTop(), (w - mDrawables[2].getIntrinsicWidth()) / 2, getPaddingBottom());
		}
	}

	public void setSoundIndex(int index)
	{
		mSoundIdx = index;
	}
	
	protected void vibrate()
	{
	    Vibrator vibrator = getVibrator();
	    if ( vibrator != null )
        {
	        vibrator.vibrate(getVibrationTime());
        }
	}
	
	protected void sound()
	{
	    SoundPool soundPoll = getSoundPool();
	    // getSoundPool here returns null, so unless a subclass overrides it, this takes the else
	    // branch and only logs.
	    if ((soundPoll != null) && (mSoundIdx >= 0))
	    {
	        int succes = soundPoll.play(mSoundIdx, 1, 1, 1, 0, 1.0f);
    		Log.e("Button: sound played 0->failed, was: " + succes);        
	    }
		else {
			Log.e("Button error playing button sound " + soundPoll + mSoundIdx);        
		}
	}

	public void actionDown()
	{ 
		// Clears any earlier cancel so a new press starts out uncancelled.
		mCancel = false;
		
		vibrate();
		sound();
	}
	
	/**
	 * default is no action
	 */
	public void actionUp()
	{
		// no default action for here
	}

	public void actionCancel(boolean cancel)
	{
		mCancel = cancel;
	}

	public boolean isCanceled()
	{
		return mCancel;
	}

	/**
	 * Returning false leaves the long click unconsumed.
	 */
	public boolean actionLongClick()
	{
		return false;
	}

    public static void setVibrator(Vibrator vibrator)
    {
        sVibrator = vibrator;
    }

    public Vibrator getVibrator()
    {
        return  sVibrator;
    }

    public int getVibrationTime()
    {
        return DEFAULT_VIBRATION_TIME;
    }

    public SoundPool getSoundPool()
    {
        return null;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        sAttachedCount++;
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Drops the listeners that a group registered, so a detached button no longer calls back
        // into it.
        setOnTouchListener(null);
        setOnClickListener(null);
        setOnLongClickListener(null);

        // Detaching the last attached button clears the shared vibrator until setVibrator is
        // called again.
        if (--sAttachedCount <= 0)
        {
            sAttachedCount = 0;
            sVibrator = null;
        }
    }
}
