package com.valnevia.video.view.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valnevia.video.R;
import com.valnevia.video.utility.Constants;

/**
 * One page of the ad pager: shows the ad's bitmap, and a tap opens its link in a browser. The
 * placeholder page has no link and opens nothing.
 */
public class adFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView adImage = (ImageView) inflater.inflate(R.layout.fragment_ad, container, false);

        adImage.setImageBitmap(getArguments().getParcelable(Constants.ARG_AD_BITMAP));

        final String url = getArguments().getString(Constants.ARG_AD_URL);

        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (url != null) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        });

        return adImage;
    }
}
