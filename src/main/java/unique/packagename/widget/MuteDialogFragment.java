/*
 * Dialog that lets the user pick a mute period from a list and choose whether notifications stay
 * on, then reports OK or Cancel to a listener. The selections are only stored in fields, and the
 * listener reads them through getSelectedPeriod and isShowNotifications when its button callback
 * runs. The listener reference is dropped whenever the dialog is dismissed, cancelled or
 * destroyed, so it has to be set again before each show.
 */
package unique.packagename.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import unique.packagename.R;

public class MuteDialogFragment extends DialogFragment {

    private OnMuteDialogClickListener mListener;

    /**
     * Index into the mute_types string array of the last tapped row, or -1 while no row has been
     * tapped.
     */
    private int selectedPeriod = -1;

    private boolean isShowNotification = false;

    @Override
    public
    @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.mute_chat_label)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (mListener != null) {
                            // The id passed on is DialogInterface.BUTTON_POSITIVE or
                            // BUTTON_NEGATIVE, which lets one callback tell OK from Cancel. The
                            // listener runs before dismiss because onDismiss clears it.
                            mListener.onButtonClick(id);
                        }
                        dismiss();
                    }
                }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (mListener != null) {
                            mListener.onButtonClick(id);
                        }
                        dismiss();
                    }
                });

            // Inflated without a parent because the builder, not a container, hosts the view.
            View view = getActivity().getLayoutInflater().inflate(R.layout.mute_dialog, null);

            ListView mutePeriodsList = (ListView) view.findViewById(R.id.list_view);
            String[] values = getActivity().getResources().getStringArray(R.array.mute_types);
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<>(getActivity(), R.layout.mute_diaog_list_row, values);
            mutePeriodsList.setAdapter(adapter);

            mutePeriodsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                    // Each tap overwrites the previous choice, and the position follows the order
                    // of the mute_types array.
                    selectedPeriod = position;
                }
            });

            CheckBox notifications = (CheckBox) view.findViewById(R.id.checkBox);
            notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    isShowNotification = isChecked;
                }
            });

            builder.setView(view);

            final AlertDialog target = builder.create();
            // The buttons are recoloured in onShow because AlertDialog creates them only once the
            // dialog is shown, and getButton returns null before that.
            target.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    int color = getContext().getResources().getColor(R.color.yungo_purple);
                    target.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
                    target.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);

                }
            });

        return target;
    }

    public int getSelectedPeriod() {
        return selectedPeriod;
    }

    public boolean isShowNotifications() {
        return isShowNotification;
    }

    public void setOnMuteDialogClickListener(OnMuteDialogClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The reference is dropped on dismiss, cancel and destroy so that no later event reaches a
        // caller that may already be gone.
        mListener = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListener = null;
    }

    public interface OnMuteDialogClickListener {

        void onButtonClick(int button);
    }
}
