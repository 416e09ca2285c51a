/*
 * A CheckedTextView that applies the app's Roboto Regular font, loaded once from assets and then
 * shared through a static field. setCustomFont works on any TextView and keeps that view's current
 * style when it has a typeface. All three constructors skip the font in the layout editor.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import unique.packagename.VippieApplication;

public class CheckedTextView extends android.widget.CheckedTextView 
{
	
	private static Typeface mTypeface;
	
	public CheckedTextView(Context context)
	{
		super(context);
				
		if (!this.isInEditMode()) 
		{
			init();
		}
	}
	
	public CheckedTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		if (!this.isInEditMode()) 
		{
			init();
		}
	}

	public CheckedTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		if (!this.isInEditMode())
		{
			init();
		}
	}
	
	public void init()
	{
		setCustomFont(this);
	}
	
	public static void setCustomFont(TextView tw)
	{
		getCustomTypeface();
		if (tw.getTypeface() != null)
		{
			// Passing the old style lets Android fake bold or italic when the font file lacks that
			// style.
			tw.setTypeface(mTypeface, tw.getTypeface().getStyle());
		}
		else
		{
			tw.setTypeface(mTypeface);
		}
	}
	public static Typeface getCustomTypeface()
	{
		// Loaded on the first call only; later calls reuse the same Typeface.
		if(mTypeface == null)
		{
		    mTypeface = Typeface.createFromAsset(VippieApplication.getAssetsManager(), "fonts/Roboto-Regular.ttf");
		}

		return mTypeface;
	}

	
}
