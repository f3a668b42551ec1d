/*
 * Shows a thumbnail of the video named by the launching intent's submit URI, plus two rows that
 * let the user pick the opt-in or the broadcast form. A tap is handed to the hosting activity
 * through ChooseListener, which SendActivity implements by replacing this fragment with the chosen
 * form. The fragment keeps no state of its own, and its activity must be started with the submit
 * URI in its extras.
 */
package com.valnevia.video.view.send.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valnevia.video.R;
import com.valnevia.video.utility.Constants;
import com.valnevia.video.view.send.SendActivity;

public class ChooseFragment extends Fragment {
    private final String TAG = "ChooseFragment";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_choose, container, false);

        //set preview
        Uri submitUri = getActivity().getIntent().getExtras().getParcelable(Constants.EXTRA_SUBMIT_URI);
        ImageView previewImage = (ImageView) rootView.findViewById(R.id.videoPreview);
        // This first tries the URI path as a file path. If that yields nothing, the last path
        // segment is taken as a MediaStore video id; a segment that is not numeric gives no
        // thumbnail.
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(submitUri.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
        if (thumb == null) {
            try {
                thumb = MediaStore.Video.Thumbnails.getThumbnail(getActivity().getContentResolver(), Long.parseLong(submitUri.getLastPathSegment()), MediaStore.Video.Thumbnails.MINI_KIND, new BitmapFactory.Options());
            } catch (NumberFormatException e) {
                Log.d(TAG, "no media id in " + submitUri);
            }
        }
        // When neither lookup gives a bitmap, the ImageView keeps whatever the layout set.
        if (thumb != null) {
            previewImage.setImageBitmap(thumb);
        }

        RelativeLayout optInRow = (RelativeLayout) rootView.findViewById(R.id.optInForm);
        optInRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The instanceof check makes a host that does not implement ChooseListener ignore
                // the tap instead of throwing ClassCastException.
                if (getActivity() instanceof ChooseListener)
                    ((ChooseListener) getActivity()).chooseForm(SendActivity.FormTypes.OPT_IN);
            }
        });

        RelativeLayout broadcastRow = (RelativeLayout) rootView.findViewById(R.id.broadcastForm);
        broadcastRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof ChooseListener)
                    ((ChooseListener) getActivity()).chooseForm(SendActivity.FormTypes.BROADCAST);
            }
        });

        return rootView;
    }

    /**
     * Implemented by the host activity to swap in the form for the chosen type.
     */
    public interface ChooseListener {
        void chooseForm(SendActivity.FormTypes type);
    }
}
