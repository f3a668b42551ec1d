/*
 * Presents a login form that rejects an empty login ID or password, hides the keyboard, swaps the
 * button for a progress spinner and passes the credentials to DataController.loginUser with itself
 * as the callback. On success the returned user is stored in Constants.CURRENT_USER and the
 * hosting activity finishes with RESULT_OK. On error the message is shown as a toast and the
 * button returns so the user can try again. The spinner and button are kept in fields because both
 * callbacks toggle them after onCreateView has run.
 */
package com.valnevia.video.view.login.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valnevia.video.R;
import com.valnevia.video.controller.DataController;
import com.valnevia.video.model.User;
import com.valnevia.video.provider.DataProvider;
import com.valnevia.video.utility.Constants;

/**
 * Implements DataCallbackLogin so that loginSuccessful and dataError receive the outcome of the
 * request started by the login button.
 */
public class LoginFragment extends Fragment implements DataProvider.DataCallbackLogin {
    private final String TAG = "LoginFragment";

    private Uri submitUri;

    private ProgressBar loginProgress;
    private Button loginButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        // The activity must be launched with extras, since getExtras() returns null for an intent
        // that carries none and this call would then throw.
        submitUri = getActivity().getIntent().getExtras().getParcelable(Constants.EXTRA_SUBMIT_URI);

        final EditText loginId = (EditText) rootView.findViewById(R.id.loginId);
        final EditText password = (EditText) rootView.findViewById(R.id.password);
        loginProgress = (ProgressBar) rootView.findViewById(R.id.loginProgress);
        loginButton = (Button) rootView.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an exactly empty string is rejected here, so input of just spaces still
                // goes on to the login request.
                if (loginId.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please enter a Login ID", Toast.LENGTH_LONG).show();
                } else if (password.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please enter a Password", Toast.LENGTH_LONG).show();
                } else {
                    // getCurrentFocus is null when no view holds focus, and its window token is
                    // needed to hide the keyboard, so that step is skipped then.
                    if (getActivity().getCurrentFocus() != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    }
                    // Hiding the button while the request runs keeps a second tap from starting
                    // another login; dataError shows it again.
                    loginProgress.setVisibility(View.VISIBLE);
                    loginButton.setVisibility(View.GONE);

                    DataController.loginUser(loginId.getText().toString(), password.getText().toString(), LoginFragment.this);
                }
            }
        });

        return rootView;
    }

    @Override
    public void loginSuccessful(final User clerk) {
        // A detached fragment ignores the result, and the UI work is posted to the main thread so
        // this callback may be invoked from any thread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The shared current user is set before finishing, so the activity that
                    // started login can read it once it receives RESULT_OK.
                    Constants.CURRENT_USER = clerk;
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            });
        }
    }

    @Override
    public void dataError(final String error) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                    loginProgress.setVisibility(View.GONE);
                    loginButton.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
