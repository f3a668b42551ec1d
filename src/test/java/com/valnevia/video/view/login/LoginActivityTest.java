/*
 * Fills LoginActivity's form and checks its outcomes against the local server. The right login ID
 * and password finish the activity with RESULT_OK and set the current user and API key; empty
 * fields, a wrong password and an unreachable server each leave it open with a toast. setUp builds
 * the activity with a submit uri extra, as home does.
 */
package com.valnevia.video.view.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.valnevia.video.R;
import com.valnevia.video.utility.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.valnevia.video.TestSupport.startServer;
import static com.valnevia.video.TestSupport.unreachableServer;
import static com.valnevia.video.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        startServer();
        login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra(Constants.EXTRA_SUBMIT_URI, Uri.parse("file:///sdcard/video.mp4"))).setup().get();
    }

    /**
     * Fills both fields and clicks; the request completes asynchronously, so callers poll for its
     * outcome.
     */
    private void logIn(String loginId, String password) {
        ((EditText) login.findViewById(R.id.loginId)).setText(loginId);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    @Test
    public void theRightPasswordLogsTheClerkIn() throws Exception {
        logIn("clerk", "clerk-pass");

        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("tok-17-a4c2", Constants.CURRENT_USER.getClerk_token());
        assertTrue(Constants.CURRENT_USER.isCan_share());
        assertEquals("key-17-93be", Constants.API_KEY);
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() throws Exception {
        logIn("", "");
        assertEquals("Please enter a Login ID", ShadowToast.getTextOfLatestToast());
        logIn("clerk", "");
        assertEquals("Please enter a Password", ShadowToast.getTextOfLatestToast());

        logIn("clerk", "wrong");
        // The button is hidden while the request runs and shows again once the refusal arrives.
        assertEquals(View.GONE, login.findViewById(R.id.loginButton).getVisibility());
        waitFor(() -> "The login ID or password is not correct.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginButton).getVisibility());
        assertFalse(login.isFinishing());
        assertNull(Constants.CURRENT_USER);

        // A server that cannot be reached yields a data error, and no user is set.
        Constants.API_URL = unreachableServer();
        logIn("clerk", "clerk-pass");
        waitFor(() -> "Unable to retrieve data.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Constants.CURRENT_USER);
    }
}
