/*
 * Base TextWatcher that recolours an EditText and calls onValidText or onInValidText as the text
 * changes validity. Subclasses supply the rule, the field and the callbacks. Only onTextChanged
 * acts: it recolours and calls back when validity differs from the previous result, or whenever
 * the text is at most one character long.
 */
package unique.packagename.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import unique.packagename.R;

public abstract class CustomTextWatcher implements TextWatcher {

    public String invalidHintText = DEFAULT_HINT_MSG;
    /**
     * Validity from the previous onTextChanged; it starts false, so an invalid text longer than
     * one character gets no callback until some text has been valid.
     */
    private boolean wasTextValid;



    private Context mContext;

    public CustomTextWatcher(Context mContext) {
        this.mContext = mContext;
    }

    private static final String DEFAULT_HINT_MSG = "Something is wrong :)";
    private static final int DEFAULT_INVALID_COLOR = android.graphics.Color.RED;
    private static final int DEFAULT_VALID_COLOR = android.graphics.Color.BLACK;

    @Override
    public void afterTextChanged(Editable s) {
        /**
         *  implementation of this method is unnecessary
         */
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        /**
         *  implementation of this method is unnecessary
         */
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        boolean isValid;
        // Text counts as valid only when isTextValid accepts it and getEditText returns a field.
        if (isTextValid(s.toString()) && getEditText() != null) {
            isValid = true;
        } else {
            isValid = false;
        }

        // Skips repeat callbacks while validity is unchanged. A text of zero or one character
        // always passes, so clearing the field or typing its first character reapplies colour and
        // callback.
        if (s.length() > 1 && isValid == wasTextValid) {
            return;
        }

        if (isValid) {
            getEditText().setTextColor(getValidTextColor());
            onValidText();
            wasTextValid = true;
        } else {
            getEditText().setTextColor(getInvalidTextColor());
            onInValidText();
            wasTextValid = false;
        }
    }


    public abstract boolean isTextValid(String text);

    public abstract EditText getEditText();

    public abstract void onInValidText();

    public abstract void onValidText();

    /**
     * Both colours come from the text_watcher_default resources; subclasses may override these
     * getters to use other colours.
     */
    protected int getInvalidTextColor() {
        return this.mContext.getResources().getColor(R.color.text_watcher_default_invalid);
    }

    protected int getValidTextColor() {
        return this.mContext.getResources().getColor(R.color.text_watcher_default_valid);
    }
}
