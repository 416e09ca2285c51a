package unique.packagename.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unique.packagename.R;

/**
 * Dialog shell with a title, a close icon, an optional OK/Cancel row and a container for caller
 * layouts. The close icon and Cancel dismiss only while the dialog is showing and its Activity is
 * not finishing.
 */
public class CustomAlertDialog extends Dialog {

	private LinearLayout container;
	private Activity mApp;
	private TextView title;
    private ImageView dialog_exit;
    private LinearLayout actionsContainer;
    protected TextView buttonOK;
    protected TextView buttonCancel;

    public CustomAlertDialog(Activity app) {
        super(app, R.style.PasswordDialogTheme);
        mApp = app;
        init();
    }

    public CustomAlertDialog(Activity app, int theme) {
        super(app, theme);
        mApp = app;
        init();
    }

	private void init() {

		// Inflated with a null parent, so the root's own layout params are dropped; the window
		// size is set explicitly just below.
		View dialogLayoutParent = getLayoutInflater().inflate(
				R.layout.custom_dialog_container, null);
		super.setContentView(dialogLayoutParent);
		// Must follow setContentView: the dialog spans the full width but only takes the height
		// its content needs.
		super.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		container = (LinearLayout) dialogLayoutParent
				.findViewById(R.id.dialog_container);
        //dialog_exit
        dialog_exit = (ImageView) dialogLayoutParent.findViewById(R.id.message_notification_close_btn);
        dialog_exit.setOnClickListener(onDialogExitButton());
        //dialog_title
        title = (TextView) dialogLayoutParent.findViewById(R.id.dialog_title);
        //action_container_buttons(ok, cancel)
        actionsContainer = (LinearLayout) dialogLayoutParent.findViewById(R.id.custom_dialog_action_container);
        buttonOK = (TextView)dialogLayoutParent.findViewById(R.id.custom_dialog_ok);
        buttonCancel = (TextView)dialogLayoutParent.findViewById(R.id.custom_dialog_cancel);
        // Cancel shares the close behaviour. OK gets no listener here; callers attach one through
        // getOkButton.
        buttonCancel.setOnClickListener(onDialogExitButton());
	}

	/**
	 * Inflates the given layout in the container within the {@link Dialog} for
	 * free manipulation outside.
	 * 
	 * @param dialogId
	 * @return
	 */
	public View setView(int dialogId) {
		// attachToRoot is true, so this returns the container, not the inflated layout's root;
		// find child views from it.
		return getLayoutInflater().inflate(dialogId, container, true);
	}

	public View getLayout() {
		return container;
	}

	/**
	 * Sets a custom title for the dialog.
	 * 
	 * @param t
	 * @return
	 */
	protected Dialog setCustomTitle(String t) {
		if (title != null) {
			title.setText(t);
		}
		return this;
	}

	/**
	 * Sets a custom title using String resource for it.
	 * 
	 * @param t
	 * @return
	 */
	protected Dialog setCustomTitle(int t) {
		if (title != null) {
			title.setText(t);
		}
		return this;
	}

    /**
     * 
     * @return current dialog (this)
     */
    public Dialog showExitButton(boolean isVisible) {

        if (this.dialog_exit != null) {
            this.dialog_exit.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }

        return this;
    }

	private View.OnClickListener onDialogExitButton() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isDialogAvaiable()) {
					selfDismiss();
				}
			}
		};
	}

	/**
	 * Called by the close icon and Cancel; subclasses may override it to change what closing does.
	 */
	protected void selfDismiss() {
		this.dismiss();
	}

	/**
	 * The dialog can't be dismissed safely once the owning Activity is
	 * finishing, so that needs to be checked.
	 * 
	 * @return
	 */
	private boolean isDialogAvaiable() {
		return isShowing() && !mApp.isFinishing();
	}

    /**
     * Sets custom dialogs buttons visibility.
     *
     * @param visible
     */
    protected void setDialogActionsVisibility(boolean visible) {

		if (visible) {
			actionsContainer.setVisibility(View.VISIBLE);
		} else {
			actionsContainer.setVisibility(View.GONE);
		}
	}

    TextView getOkButton() {
        return buttonOK;
    }

    TextView getCancelButton() {
        return buttonCancel;
    }
}
