/*
 * Builds an alert titled with the app name and offers two buttons. Both buttons go through answer,
 * which reports to the hosting activity: true for Retry, false for Cancel.
 */
package com.valnevia.video.view.home.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.valnevia.video.R;

/**
 * Says that the app's data could not be loaded, and reports Retry (true) or Cancel (false) to the
 * host activity, which must implement RetryDialogListener.
 */
public class RetryDialog extends DialogFragment {

    /**
     * HomeActivity implements this and passes the answer on to HomeFragment.
     */
    public interface RetryDialogListener { public void retryOptionSelected(boolean retry); }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name)
               .setMessage(R.string.retryMessage)
               .setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       answer(true);
                   }
               }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       answer(false);
                   }
               });

        return builder.create();
    }

    private void answer(boolean retry) {
        // The cast throws ClassCastException if the host does not implement RetryDialogListener.
        // getActivity() is null once the fragment is detached, and in that case the answer is
        // dropped.
        RetryDialogListener callback = (RetryDialogListener) getActivity();

        if (callback != null) {
            callback.retryOptionSelected(retry);
        }
    }
}
