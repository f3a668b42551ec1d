package com.valnevia.video.view.login;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.valnevia.video.R;
import com.valnevia.video.view.login.fragments.LoginFragment;

/**
 * Hosts LoginFragment, which reads the video uri from this activity's intent and finishes it with
 * RESULT_OK once the user is logged in.
 */
public class LoginActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                                       .add(R.id.container, new LoginFragment())
                                       .commit();
        }
    }
}
