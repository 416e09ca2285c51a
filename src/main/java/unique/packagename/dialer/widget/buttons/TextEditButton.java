/*
 * A Button that edits a TextView given through setTextView, offering append, one-character
 * backspace and clear to subclasses. The text methods need a view set first, and the reference is
 * dropped on detach.
 */
package unique.packagename.dialer.widget.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import unique.packagename.widget.Button;

public class TextEditButton extends Button {
	private TextView mTextView;

	public TextEditButton(Context context) {
		super(context);
	}

	public TextEditButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextEditButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextView(TextView textView) {
		mTextView = textView;
	}
	
	public TextView getTextView() {
		return mTextView;
	}

	public void appendText(String text) {
		mTextView.append(text);
	}

	public void backspace() {
		String text = mTextView.getText().toString();
		// Empty text is left alone; removing the only character sets null rather than an empty
		// string.
		if (text.length() == 0) {
			return;
		}

		text = text.substring(0, text.length() - 1);

		if (text.length() <= 0) {
			mTextView.setText(null);
		} else {
			mTextView.setText(text);
		}
	}

	public void clearText() {
		mTextView.setText(null);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		mTextView = null;
	}
}
