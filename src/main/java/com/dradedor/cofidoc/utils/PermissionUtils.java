/*
 * Holds the dialog shown when the location permission is refused. The finish flag travels in the
 * fragment arguments. It is read when the dialog is built and acted on when the dialog is
 * dismissed, so a dialog recreated by the system still closes its activity.
 */
package com.dradedor.cofidoc.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.dradedor.cofidoc.R;

/**
 * Permission dialogs.
 */
public class PermissionUtils {

    /**
     * Tells that the location permission was denied; with finishActivity, the activity is closed
     * when the dialog goes away.
     */
    public static class PermissionDeniedDialog extends DialogFragment {

        private static final String ARGUMENT_FINISH_ACTIVITY = "finish";

        /**
         * Set only in onCreateDialog, which runs before the dialog can be dismissed; until then
         * the default false applies.
         */
        private boolean finishActivity = false;

        public static PermissionDeniedDialog newInstance(boolean finishActivity) {
            Bundle arguments = new Bundle();
            arguments.putBoolean(ARGUMENT_FINISH_ACTIVITY, finishActivity);

            PermissionDeniedDialog dialog = new PermissionDeniedDialog();
            dialog.setArguments(arguments);
            return dialog;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            finishActivity = requireArguments().getBoolean(ARGUMENT_FINISH_ACTIVITY);

            return new AlertDialog.Builder(requireActivity())
                    .setMessage(R.string.location_permission_denied)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }

        @Override
        public void onDismiss(@NonNull DialogInterface dialog) {
            super.onDismiss(dialog);
            // getActivity is null once the fragment is detached; in that case neither the toast
            // nor finish happens.
            if (finishActivity && getActivity() != null) {
                Toast.makeText(getActivity(), R.string.permission_required_toast, Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        }
    }
}
