/*
 * Lists the names in Constants.songsList as single-choice rows, plays a looping preview of the
 * tapped song, and on OK hands the chosen index to the host activity through SongDialogListener.
 * One MediaPlayer field is shared by every click handler and onCancel; each of them stops and
 * releases it before dropping the reference, so at most one preview plays at a time. The caller
 * must set an arguments bundle, whose "which" value is the row checked when the dialog opens.
 */
package com.valnevia.video.view.editor.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;

import com.valnevia.video.R;
import com.valnevia.video.model.ApiSong;
import com.valnevia.video.utility.Constants;

public class SongDialog extends DialogFragment {
    
    public interface SongDialogListener {public void songSelected(int pos);}
    
    /**
     * Position in Constants.songsList, which is what OK reports.
     */
    private int selectedIndex = 0;
    
    private MediaPlayer mediaPlayer;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        // Row positions equal list positions, so which in the click handler can be passed straight
        // to songsList.get.
        String[] songs = new String[Constants.songsList.size()];
        int index = 0;
        
        for (ApiSong song : Constants.songsList) {
            songs[index] = song.getName();
            index++;
        }
        
        // With "which" absent, row 0 starts checked; selectedIndex is reset here so OK without any
        // tap reports that starting row.
        int current = getArguments().getInt("which", 0);
        
        selectedIndex = current;
        
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.songSelectTitle)
               .setSingleChoiceItems(songs, current, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       
                       // The previous preview is released before a new one starts, so switching
                       // rows never leaves two players running.
                       if (mediaPlayer != null) {
                           mediaPlayer.stop();
                           mediaPlayer.release();
                           
                           mediaPlayer = null;
                       }
                       
                       selectedIndex = which;
                       
                       // Row 0 can be chosen but is never previewed.
                       if (which != 0) {
                           mediaPlayer = MediaPlayer.create(getActivity(), Uri.parse(Constants.songsList.get(which).getSavePath()));
                           
                           // MediaPlayer.create returns null when the path cannot be opened; the
                           // row still counts as selected and simply plays nothing.
                           if (mediaPlayer != null) {
                               mediaPlayer.setLooping(true);
                               mediaPlayer.start();
                           }
                       }
                   }
               }).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       if (mediaPlayer != null) {
                           mediaPlayer.stop();
                           mediaPlayer.release();
                           
                           mediaPlayer = null;
                       }
                       
                       SongDialogListener callback = (SongDialogListener)getActivity();
                       
                       if (callback != null) {
                           callback.songSelected(selectedIndex);
                       }
                   }
               }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                   
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       if (mediaPlayer != null) {
                           mediaPlayer.stop();
                           mediaPlayer.release();
                           
                           mediaPlayer = null;
                       }
                   }
               });

        // Create the AlertDialog object and return it
        return builder.create();
    }
    
    /**
     * The back key or a touch outside the dialog stops the preview as Cancel does.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            
            mediaPlayer = null;
        }
    }
}
