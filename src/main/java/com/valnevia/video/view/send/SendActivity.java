/*
 * Hosts the send flow: it first shows a chooser, then replaces it with the opt-in or broadcast
 * form the user picks, and routes date and time picker results to whichever form is on screen. The
 * chooser is added only on first creation. After recreation the fragment manager restores the
 * fragments, while this activity restores the static settings, current user and API key from the
 * bundle that onSaveInstanceState fills under the same three keys. Each picker result is matched
 * by the dialog's tag to a target fragment and method, and it is dropped when that fragment is not
 * present.
 */
package com.valnevia.video.view.send;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.valnevia.video.R;
import com.valnevia.video.utility.Constants;
import com.valnevia.video.view.send.fragments.ChooseFragment;
import com.valnevia.video.view.send.fragments.DatePickerDialogFragment;
import com.valnevia.video.view.send.fragments.SendFragment;
import com.valnevia.video.view.send.fragments.SendOptInFragment;
import com.valnevia.video.view.send.fragments.TimePickerDialogFragment;

import java.util.Calendar;

public class SendActivity extends Activity implements ChooseFragment.ChooseListener,
        TimePickerDialogFragment.TimePickerDialogFragmentListener,
        DatePickerDialogFragment.DatePickerDialogFragmentListener {
    private final String TAG = "SendActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_send);

        // On recreation nothing is added, because the fragment manager re-attaches the fragments
        // it saved, and adding here would stack a second chooser in the container.
        if (savedInstanceState != null) {
            Log.d(TAG, "restore saved state");
            //restore saved settings, current user and api key
            Constants.SETTINGS = savedInstanceState.getParcelable("settings");
            Constants.CURRENT_USER = savedInstanceState.getParcelable("user");
            Constants.API_KEY = savedInstanceState.getString("apikey");
        } else {
            getFragmentManager().beginTransaction().add(R.id.container, new ChooseFragment(), "chooseFragment").commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState");
        outState.putParcelable("settings", Constants.SETTINGS);
        outState.putParcelable("user", Constants.CURRENT_USER);
        outState.putString("apikey", Constants.API_KEY);
    }

    @Override
    public void timeSelected(Calendar time, String tag) {
        // Both forms are looked up by the tags chooseForm gives them, and because chooseForm
        // replaces the container, at most one of them is found.
        SendFragment sendFragment = (SendFragment) getFragmentManager().findFragmentByTag("SendFragment");
        SendOptInFragment optInFragment = (SendOptInFragment) getFragmentManager().findFragmentByTag("SendOptInFragment");

        // Tags other than these two are ignored. For example, a TAG_CAMPAIGN_SEND_TIME result that
        // arrives while the broadcast form is showing finds no opt-in fragment and does nothing.
        if (tag.equals(Constants.TAG_SEND_TIME)) {
            if (sendFragment != null) sendFragment.timeSelected(time);
        } else if (tag.equals(Constants.TAG_CAMPAIGN_SEND_TIME)) {
            if (optInFragment != null) optInFragment.broadcastTimeSelected(time);
        }
    }

    @Override
    public void dateSelected(Calendar date, String tag) {
        SendFragment sendFragment = (SendFragment) getFragmentManager().findFragmentByTag("SendFragment");
        SendOptInFragment optInFragment = (SendOptInFragment) getFragmentManager().findFragmentByTag("SendOptInFragment");

        // Three of the four date tags go to the opt-in form, which has campaign start, end and
        // broadcast dates, while the broadcast form takes a single date.
        if (tag.equals(Constants.TAG_SEND_DATE_BROADCAST)) {
            if (sendFragment != null) sendFragment.dateSelected(date);
        } else if (tag.equals(Constants.TAG_SEND_DATE_CAMPAIGN_START)) {
            if (optInFragment != null) optInFragment.startDateSelected(date);
        } else if (tag.equals(Constants.TAG_SEND_DATE_CAMPAIGN_END)) {
            if (optInFragment != null) optInFragment.endDateSelected(date);
        } else if (tag.equals(Constants.TAG_SEND_DATE_CAMPAIGN_BROADCAST)) {
            if (optInFragment != null) optInFragment.broadcastDateSelected(date);
        }
    }

    @Override
    public void chooseForm(FormTypes type) {
        // The only other value, BROADCAST, opens the broadcast form.
        if (type == FormTypes.OPT_IN) {
            // replace removes the chooser, and the tag given here is what timeSelected and
            // dateSelected search for. No back-stack entry is added, so Back leaves the activity
            // instead of returning to the chooser.
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, new SendOptInFragment(), "SendOptInFragment")
                    .commit();
        } else {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, new SendFragment(), "SendFragment")
                    .commit();
        }
    }

    public enum FormTypes {OPT_IN, BROADCAST}
}
