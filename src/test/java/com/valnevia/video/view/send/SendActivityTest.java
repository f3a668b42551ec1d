/*
 * Checks SendActivity against the server from startServer, with a clerk logged in and a two-second
 * 320x240 video made by ffmpeg. One test shows that each row of ChooseFragment swaps in its own
 * form. The other saves the activity's state, destroys it and clears the shared login values in
 * Constants, so that only the saved Bundle can bring those values back when the activity is
 * rebuilt.
 */
package com.valnevia.video.view.send;

import android.os.Bundle;

import com.valnevia.video.R;
import com.valnevia.video.utility.Constants;
import com.valnevia.video.view.send.fragments.ChooseFragment;
import com.valnevia.video.view.send.fragments.SendFragment;
import com.valnevia.video.view.send.fragments.SendOptInFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static android.os.Looper.getMainLooper;
import static com.valnevia.video.TestSupport.logIn;
import static com.valnevia.video.TestSupport.makeVideo;
import static com.valnevia.video.TestSupport.startSend;
import static com.valnevia.video.TestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SendActivityTest {

    private File video;

    @Before
    public void setUp() throws Exception {
        // Must come before logIn, because startServer waits out earlier requests and clears the
        // settings, user and key that the login then fills again.
        startServer();
        logIn("clerk", "clerk-pass");
        video = makeVideo(320, 240, 2);
    }

    @Test
    public void eachRowOpensItsForm() throws Exception {
        SendActivity send = startSend(video).get();
        assertTrue(send.getFragmentManager().findFragmentById(R.id.container) instanceof ChooseFragment);

        send.findViewById(R.id.broadcastForm).performClick();
        // The fragment transaction posted by the click only runs once the main looper idles.
        shadowOf(getMainLooper()).idle();
        assertTrue(send.getFragmentManager().findFragmentById(R.id.container) instanceof SendFragment);

        // A second activity starts again at ChooseFragment, so the opt-in row is reached without
        // going back from the broadcast form.
        send = startSend(video).get();
        send.findViewById(R.id.optInForm).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(send.getFragmentManager().findFragmentById(R.id.container) instanceof SendOptInFragment);
    }

    @Test
    public void aRecreatedSendActivityRestoresSettingsUserAndApiKey() throws Exception {
        ActivityController<SendActivity> controller = startSend(video);
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop().destroy();
        // With these cleared, as after the process dies, only the saved Bundle can restore them.
        Constants.SETTINGS = null;
        Constants.CURRENT_USER = null;
        Constants.API_KEY = null;

        Robolectric.buildActivity(SendActivity.class, controller.getIntent()).setup(state);

        assertEquals(160, Constants.SETTINGS.getMax_message_length());
        assertEquals("tok-17-a4c2", Constants.CURRENT_USER.getClerk_token());
        assertEquals("key-17-93be", Constants.API_KEY);
    }
}
