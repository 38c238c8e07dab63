/*
 * Yes/no dialog whose message and button labels come from its argument bundle under the three ARG_
 * keys, and whose button clicks are forwarded to the hosting activity. The activity must implement
 * YesNoDialogListener; it is bound in onAttach and dropped in onDetach.
 */
package co.ixmelix.bigchat.bigchat.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

public class YesNoDialogFragment extends DialogFragment {
    public static final String ARG_MESSAGE = "msg";
    public static final String ARG_POSITIVE_LABEL = "yesLabel";
    public static final String ARG_NEGATIVE_LABEL = "noLabel";

    public interface YesNoDialogListener {
        void onDialogPositiveClick(YesNoDialogFragment dialog);
        void onDialogNegativeClick(YesNoDialogFragment dialog);
    }

    private YesNoDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (YesNoDialogListener) activity;
        } catch (ClassCastException e) {
            // Rethrows with the activity's description, so the crash names the host that lacks the
            // interface.
            throw new ClassCastException(activity.toString()
                    + " must implement YesNoDialogListener");
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments must be set before show(). A missing key gives a null message or label.
        Bundle args = getArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(args.getString(ARG_POSITIVE_LABEL),
                        (dialog, id) -> mListener.onDialogPositiveClick(YesNoDialogFragment.this))
                .setNegativeButton(args.getString(ARG_NEGATIVE_LABEL),
                        (dialog, id) -> mListener.onDialogNegativeClick(YesNoDialogFragment.this));

        return builder.create();
    }
}
