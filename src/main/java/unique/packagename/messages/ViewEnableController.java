/*
 * Keeps one view enabled only while every monitored EditText holds some non-whitespace text. A
 * single shared watcher is attached to each monitored field, and each text change, add or remove
 * re-checks all fields and sets the view's enabled flag. With no monitored fields the check
 * passes, so the view is enabled.
 */
package unique.packagename.messages;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ViewEnableController {
    private final Set<EditText> mObservedEditTextViews = new CopyOnWriteArraySet<>();

    private View mControlledView;
    private final TextWatcher mTextWatcher = new InputTextWatcher();

    public ViewEnableController(View view) {
        mControlledView = view;
    }

    /**
     * Re-checks at once, so a field that is already blank disables the view before any typing.
     */
    public void addMonitoredView(EditText editTextView) {
        editTextView.addTextChangedListener(mTextWatcher);
        mObservedEditTextViews.add(editTextView);

        updateState();
    }

    public void removeMonitoredView(EditText editTextView) {
        // Views that were never added are ignored, so their listeners and the view's state are
        // left untouched.
        if (mObservedEditTextViews.contains(editTextView)) {
            editTextView.removeTextChangedListener(mTextWatcher);
            mObservedEditTextViews.remove(editTextView);
            updateState();
        }
    }

    private void updateState() {
        boolean editTextViewsValid = checkEditTextViews();
        if (editTextViewsValid) {
            mControlledView.setEnabled(true);
        } else {
            mControlledView.setEnabled(false);
        }
    }

    /**
     * Validates EditText views.
     *
     * @return true - all views are filled. Otherwise - false
     */
    private boolean checkEditTextViews() {

        boolean valid = true;

        for (EditText observedView : mObservedEditTextViews) {
            String observedText = observedView.getText().toString();

            // Trimming makes a field of only spaces count as empty; the first such field ends the
            // loop.
            if (observedText.trim().equals("")) {
                valid = false;
                break;
            }
        }

        return valid;
    }

    private class InputTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Called once the characters have been replaced, so getText already holds the new
            // content when the fields are re-checked.
            updateState();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
