/*
 * Edit text that drops focus when Back is pressed while the keyboard is up, and can send its error
 * messages to a separate TextView instead of the built-in error popup.
 */
package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

public class DefocusableEditText extends MainEditText {

    private TextView errorView;

    public DefocusableEditText(Context context) {
        super(context);
    }

    public DefocusableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DefocusableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Focus is cleared before the IME sees the key, and the event is still passed on
            // rather than consumed here.
            super.clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setErrorTextView(TextView textView) {
        errorView = textView;
    }

    @Override
    public void setError(CharSequence error) {
        // With no separate view set, the standard popup error is used; a null error on the
        // separate view just empties its text.
        if (errorView != null) {
            errorView.setText(error);
        } else {
            super.setError(error);
        }
    }
}
