package com.valnevia.video.view.home;

import android.support.v4.view.ViewPager;

import com.valnevia.video.R;
import com.valnevia.video.model.ApiSong;
import com.valnevia.video.utility.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;

import static com.valnevia.video.TestSupport.startServer;
import static com.valnevia.video.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() throws Exception {
        startServer();
    }

    @Test
    public void startLoadsSettingsAdsAndSongs() throws Exception {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final ViewPager pager = (ViewPager) home.findViewById(R.id.adPager);

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getAdapter().getCount() == 2 && Constants.songsList != null;
            }
        });
        assertEquals(60, Constants.SETTINGS.getMax_video_length());
        assertEquals(home.getResources().getDisplayMetrics().widthPixels, Constants.DEVICE_WIDTH);
        assertEquals("None", Constants.songsList.get(0).getName());
        for (final ApiSong song : Constants.songsList.subList(1, Constants.songsList.size())) {
            assertTrue(waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return song.getSavePath() != null && new File(song.getSavePath()).length() > 0
                            && new File(song.getSavePath()).getParentFile().equals(home.getCacheDir());
                }
            }));
        }
    }
}
