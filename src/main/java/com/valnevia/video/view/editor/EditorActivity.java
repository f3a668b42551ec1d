package com.valnevia.video.view.editor;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.valnevia.video.R;
import com.valnevia.video.view.editor.fragments.EditorFragment;
import com.valnevia.video.view.editor.fragments.SongDialog;

/**
 * Hosts the editor fragment and passes the song picked in SongDialog on to it. SongDialog casts
 * its activity to SongDialogListener, so this class must keep implementing that interface.
 */
public class EditorActivity extends FragmentActivity implements SongDialog.SongDialogListener {

    private EditorFragment editorFragment;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        
        editorFragment = new EditorFragment();
        
        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Add the editor fragment to the activity
            // using a fragment transaction.
            
            getFragmentManager().beginTransaction()
                                .add(R.id.container, editorFragment)
                                .commit();
        } else {
            editorFragment = (EditorFragment) getFragmentManager().findFragmentById(R.id.container);
        }
    }
    
    /**
     * SongDialog calls this when OK is pressed. songIndex is a position in Constants.songsList,
     * and row 0 is the one that plays no preview.
     */
    @Override
    public void songSelected(int songIndex) {
        editorFragment.updateSelectedMusic(songIndex);
    }
}
