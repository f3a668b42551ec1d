package com.valnevia.video.view.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;

import com.valnevia.video.R;
import com.valnevia.video.utility.Constants;
import com.valnevia.video.view.home.fragments.HomeFragment;
import com.valnevia.video.view.home.fragments.RetryDialog;

/**
 * The launcher. Stores the device metrics, hosts HomeFragment, and hands it the results of the
 * activities it starts and the answer of RetryDialog.
 */
public class HomeActivity extends FragmentActivity implements RetryDialog.RetryDialogListener {

    private HomeFragment homeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // VideoText and the editor scale by these, so they are set before the fragment is made.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Constants.DEVICE_DENSITY = metrics.density;
        Constants.DEVICE_WIDTH = metrics.widthPixels;
        Constants.DEVICE_HEIGHT = metrics.heightPixels;

        if (savedInstanceState == null) {
            homeFragment = new HomeFragment();
            getSupportFragmentManager().beginTransaction()
                                       .add(R.id.container, homeFragment)
                                       .commit();
        } else {
            homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    /**
     * HomeFragment starts its requests from this activity, so their results arrive here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        homeFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void retryOptionSelected(boolean retry) {
        homeFragment.retryOptionSelected(retry);
    }
}
