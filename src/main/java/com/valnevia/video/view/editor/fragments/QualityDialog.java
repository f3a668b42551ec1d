/*
 * Shows a list of quality choices and reports the tapped one to the host activity through
 * QualityDialogListener. The activity is cast to that interface at click time, so a host that does
 * not implement it throws ClassCastException when a row is tapped.
 */
package com.valnevia.video.view.editor.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.valnevia.video.R;

public class QualityDialog extends DialogFragment {
    
    /**
     * Each constant matches the row it is reported for: row 0 gives Original and row 1 gives
     * Compressed.
     */
    public enum QualityTypes {
        Original,
        Compressed
    }
    
    public interface QualityDialogListener { public void qualitySelected(QualityTypes qualityType); }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.videoQualityTitle)
               .setItems(R.array.qualityOptions, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       
                       // which is the zero-based position in R.array.qualityOptions; any row past
                       // index 1 falls through the switch and reports nothing.
                       switch (which) {
                           case (0): {
                               
                               // A dialog no longer attached to an activity skips the callback
                               // instead of casting null.
                               if (getActivity() != null) {
                                   QualityDialogListener callback = (QualityDialogListener) getActivity();
                               
                                   if (callback != null) {
                                       callback.qualitySelected(QualityTypes.Original);
                                   }
                               }
                               
                               break;
                           }
                           case (1): {
                               
                               if (getActivity() != null) {
                                   QualityDialogListener callback = (QualityDialogListener) getActivity();
                                   
                                   if (callback != null) {
                                       callback.qualitySelected(QualityTypes.Compressed);
                                   }
                               }
                               
                               break;
                           }
                       }
                   }
               });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
