/*
 * Collects a broadcast's name, text, date, time, keyword choices and three flags for a video whose
 * URI arrives in the launching intent, then passes them to DataController.submitVideo. On creation
 * it shows a preview thumbnail, connects the date and time fields to picker dialogs, and requests
 * the keyword list behind a progress dialog. Picker results come back through timeSelected and
 * dateSelected, which write text that the send handler later parses with the same two formats.
 * Keyword, upload-progress, completion and error results arrive through the DataCallbackSubmit
 * methods, which share the two progress-dialog fields with the send handler.
 */
package com.valnevia.video.view.send.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valnevia.video.R;
import com.valnevia.video.controller.DataController;
import com.valnevia.video.model.AppKeyWord;
import com.valnevia.video.provider.DataProvider;
import com.valnevia.video.utility.Constants;
import com.valnevia.video.view.home.HomeActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The fragment is its own DataProvider callback, so keyword and upload results come back to this
 * instance; keywordsLoaded, dataError and the alert in videoSubmitted post their view work through
 * runOnUiThread.
 */
public class SendFragment extends Fragment implements DataProvider.DataCallbackSubmit {

    private final String TAG = "SendFragment";

    /**
     * Read once in onCreateView; used for the thumbnail and passed unchanged to submitVideo.
     */
    private Uri submitUri;

    private EditText broadcastTime;
    private EditText broadcastDate;
    private EditText broadcastName;
    private EditText broadcastText;
    private TextView broadcastTextStatus;
    private LinearLayout keywordContainer;
    /**
     * Holds one checkbox per loaded keyword, in load order, each tagged with its keyword id. It
     * stays empty until keywordsLoaded adds boxes, so a send before then stops at the keyword
     * check.
     */
    private ArrayList<CheckBox> keywords;

    private CheckBox chkRedeemable;
    private CheckBox chkShareable;
    private CheckBox chkPublished;

    /**
     * Formats the picked time into the field and parses it back on send, so both directions change
     * together; a time of 14:05 becomes "2:05" plus the locale's PM marker.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("h:mm aa");
    /**
     * Writes and reads the date field without zero padding, so month 3, day 7 starts "3/7/"
     * followed by the four-digit year.
     */
    private SimpleDateFormat sdfDate = new SimpleDateFormat("M/d/yyyy");

    /**
     * Each dialog field is non-null only while its request is pending and is set to null after
     * dismiss, so dataError and the success path never dismiss the same dialog twice and
     * videoProgress ignores updates once the upload dialog is gone.
     */
    private ProgressDialog keyWordProgress = null;
    private ProgressDialog uploadProgress = null;

    private View rootView;

    /**
     * The framework re-creates fragments through a public no-argument constructor, so this one
     * must stay.
     */
    public SendFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_send, container, false);

        // The launching intent must carry extras holding EXTRA_SUBMIT_URI. If the extras are
        // missing, this line throws.
        submitUri = getActivity().getIntent().getExtras().getParcelable(Constants.EXTRA_SUBMIT_URI);

        broadcastTime = (EditText)rootView.findViewById(R.id.broadcastTime);
        broadcastDate = (EditText)rootView.findViewById(R.id.broadcastDate);
        broadcastName = (EditText)rootView.findViewById(R.id.broadcastName);
        broadcastText = (EditText)rootView.findViewById(R.id.broadcastText);

        broadcastTextStatus = (TextView)rootView.findViewById(R.id.broadcastTextStatus);
        // Fills the status by replacing the literal words "count" and "total" in the resource
        // string; with a maximum of 160 the start state shows 0 and 160.
        broadcastTextStatus.setText(getString(R.string.textLengthStatus).replace("count", "0").replace("total", Integer.toString(Constants.SETTINGS.getMax_message_length())));

        keywordContainer = (LinearLayout)rootView.findViewById(R.id.keywordContainer);
        keywords = new ArrayList<>();

        chkRedeemable = (CheckBox)rootView.findViewById(R.id.chkRedeemable);

        chkShareable = (CheckBox)rootView.findViewById(R.id.chkShareable);
        // The shareable box is only hidden, not removed, so submitVideo still receives its checked
        // state.
        if(!Constants.CURRENT_USER.isCan_share()) {
            chkShareable.setVisibility(View.GONE);
        }

        chkPublished = (CheckBox)rootView.findViewById(R.id.chkPublished);

        ImageView previewImage = (ImageView)rootView.findViewById(R.id.videoPreview);
        // The file path is tried first. The MediaStore lookup runs only when this returns null,
        // and it needs the last path segment to be a numeric id, or there is no thumbnail.
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(submitUri.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
        if(thumbnail == null) {
            try {
                thumbnail = MediaStore.Video.Thumbnails.getThumbnail(getActivity().getContentResolver(), Long.parseLong(submitUri.getLastPathSegment()), MediaStore.Video.Thumbnails.MINI_KIND, new BitmapFactory.Options());
            } catch (NumberFormatException e) {
                Log.d(TAG, "no media id in " + submitUri);
            }
        }
        // When neither source yields a bitmap, the preview keeps whatever the layout gives it.
        if(thumbnail != null) {
            previewImage.setImageBitmap(thumbnail);
        }

        // Opens the picker when focus arrives without a touch, since the touch listener below
        // consumes every touch on this field.
        broadcastTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    Log.d(TAG, "onFocusChange");

                    showTimePicker();
                }
            }
        });

        broadcastTime.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    Log.d(TAG, "onTouch");

                    showTimePicker();
                }

                // Returning true consumes every touch event, so the field never shows a cursor or
                // keyboard from a tap; the picker opens only on ACTION_UP, once per tap.
                return true;
            }
        });

        // Same focus path as the time field, opening the date picker instead.
        broadcastDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    Log.d(TAG, "onFocusChange");

                    showDatePicker();
                }
            }
        });

        broadcastDate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    Log.d(TAG, "broadcastDate - onTouch");

                    showDatePicker();
                }

                return true;
            }
        });

        broadcastText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Recounts the whole text on every edit; with a maximum of 160, a 161-character
                // text switches the status to the error colour and deleting one character switches
                // it back.
                broadcastTextStatus.setText(getString(R.string.textLengthStatus).replace("count", Integer.toString(editable.toString().length())).replace("total", Integer.toString(Constants.SETTINGS.getMax_message_length())));

                if(editable.toString().length() > Constants.SETTINGS.getMax_message_length()) {
                    broadcastTextStatus.setTextColor(getResources().getColor(R.color.textLengthStatusError));
                } else {
                    broadcastTextStatus.setTextColor(getResources().getColor(R.color.textLengthStatus));
                }
            }
        });

        Button sendButton = (Button)rootView.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in this order and only the first failing one shows a toast; a field
                // holding only spaces passes, because only the empty string is rejected.
                if (broadcastName.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please enter a Broadcast Name", Toast.LENGTH_LONG).show();
                } else if (broadcastDate.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please enter a Broadcast Date", Toast.LENGTH_LONG).show();
                } else if (broadcastTime.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please enter a Broadcast Time", Toast.LENGTH_LONG).show();
                } else if (broadcastText.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "Please enter a Broadcast Text", Toast.LENGTH_LONG).show();
                } else if (broadcastText.getText().toString().length() > Constants.SETTINGS.getMax_message_length()) {
                    Toast.makeText(getActivity(), String.format(getString(R.string.messageMaxLengthErrorMessage), Constants.SETTINGS.getMax_message_length()), Toast.LENGTH_LONG).show();
                } else {
                    // Joins the tags of checked boxes in list order with a comma before every id
                    // but the first; checked ids 4 and 9 give "4,9".
                    String keywordArray = "";
                    for(CheckBox chkKeyword : keywords) {
                        if (chkKeyword.isChecked()) {
                            keywordArray = keywordArray + (keywordArray.equals("") ? "" : ",") + chkKeyword.getTag().toString();
                        }
                    }

                    // At least one keyword must be checked, which also blocks sending when no
                    // keywords loaded.
                    if (keywordArray.equals("")) {
                        Toast.makeText(getActivity(), getString(R.string.messageKeywordNotSelected), Toast.LENGTH_LONG).show();
                    } else {
                        try {
                            // Date and time are parsed separately and passed as two Date values;
                            // sdf.parse yields only a time of day on the default epoch day. A
                            // ParseException skips both the submit and the dialog and only prints
                            // a stack trace.
                            DataController.submitVideo(getActivity(),
                                    submitUri,
                                    Constants.CURRENT_USER.getClerk_token(),
                                    sdfDate.parse(broadcastDate.getText().toString()),
                                    sdf.parse(broadcastTime.getText().toString()),
                                    keywordArray,
                                    broadcastName.getText().toString(),
                                    broadcastText.getText().toString(),
                                    chkRedeemable.isChecked(),
                                    chkShareable.isChecked(),
                                    chkPublished.isChecked(),
                                    SendFragment.this);

                            // The upload dialog is not cancelable and is closed only by
                            // videoSubmitted or dataError; its range 0 to 100 matches the percent
                            // computed in videoProgress.
                            uploadProgress = new ProgressDialog(getActivity());
                            uploadProgress.setCancelable(false);
                            uploadProgress.setMessage("Uploading...");
                            uploadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            uploadProgress.setProgress(0);
                            uploadProgress.setMax(100);
                            uploadProgress.show();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // Arguments are title, message, indeterminate false and cancelable true, so the user can
        // dismiss the wait; the field stays set, and a later dismiss on the closed dialog is
        // harmless.
        keyWordProgress = ProgressDialog.show(getActivity(),
                null,
                getString(R.string.progressKeywords),
                false,
                true);

        // Requested after the dialog is shown so that keywordsLoaded or dataError has a dialog to
        // dismiss.
        DataController.getKeywords(this);

        return rootView;
    }

    /**
     * Seeds the time picker from the field: "2:05 PM" is parsed and stored as hour 14, minute 5 in
     * 24-hour form. An empty or unparseable field leaves the arguments without hour and minute
     * keys.
     */
    private void showTimePicker() {
        // Hides the soft keyboard first, but only when some view has focus, since the window token
        // comes from that view.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }

        TimePickerDialogFragment picker = new TimePickerDialogFragment();
        Bundle args = new Bundle();
        if(!broadcastTime.getText().toString().equals("")) {
            try {
                Date selectedDate = sdf.parse(broadcastTime.getText().toString());
                Calendar c = Calendar.getInstance();
                c.setTime(selectedDate);

                args.putInt(Constants.ARG_HOUR, c.get(Calendar.HOUR_OF_DAY));
                args.putInt(Constants.ARG_MINUTE, c.get(Calendar.MINUTE));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        picker.setArguments(args);
        picker.show(getFragmentManager(), Constants.TAG_SEND_TIME);
    }

    /**
     * Seeds the date picker from the field in the same way, storing year, zero-based month and
     * day, or no keys when the field is empty or unparseable.
     */
    private void showDatePicker() {
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }

        DatePickerDialogFragment picker = new DatePickerDialogFragment();
        Bundle args = new Bundle();
        if(!broadcastDate.getText().toString().equals("")) {
            try {
                Date selectedDate = sdfDate.parse(broadcastDate.getText().toString());
                Calendar c = Calendar.getInstance();
                c.setTime(selectedDate);

                args.putInt(Constants.ARG_YEAR, c.get(Calendar.YEAR));
                // Calendar.MONTH is zero-based, so "3/…" stores 2.
                args.putInt(Constants.ARG_MONTH, c.get(Calendar.MONTH));
                args.putInt(Constants.ARG_DAY, c.get(Calendar.DAY_OF_MONTH));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        picker.setArguments(args);
        picker.show(getFragmentManager(), Constants.TAG_SEND_DATE_BROADCAST);
    }

    /**
     * Receives the picked time and writes only its time of day; hour 9, minute 30 gives "9:30"
     * plus the AM marker, which the send handler and showTimePicker later parse back.
     */
    public void timeSelected(Calendar c) {
        Date newTime = c.getTime();
        broadcastTime.setText(sdf.format(newTime));
    }

    /**
     * Writes only the date part of the calendar as month/day/year, the format showDatePicker and
     * the send handler parse.
     */
    public void dateSelected(Calendar c) {
        Date newTime = c.getTime();
        broadcastDate.setText(sdfDate.format(newTime));
    }

    /**
     * If the fragment is no longer attached, the result is dropped, the progress dialog is not
     * dismissed and no boxes are added.
     */
    @Override
    public void keywordsLoaded(final ArrayList<AppKeyWord> keyWords) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (keyWordProgress != null) {
                        keyWordProgress.dismiss();
                        keyWordProgress = null;
                    }

                    // A null or empty list only closes the progress dialog, leaving no boxes, so
                    // every send then stops at the keyword check.
                    if (keyWords != null && keyWords.size() > 0) {
                        for(AppKeyWord keyWord : keyWords) {
                            // Inflated without a parent, so the layout parameters are built and
                            // set explicitly below.
                            CheckBox chkKeyword = (CheckBox)getActivity().getLayoutInflater().inflate(R.layout.checkbox_keyword, null);
                            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            // The margins are 15 dp and 6 dp. For example, a density of 1.5 gives
                            // 22 px and 9 px.
                            layout.setMargins((int)(Constants.DEVICE_DENSITY * 15), 0, 0, (int)(Constants.DEVICE_DENSITY * 6));
                            chkKeyword.setLayoutParams(layout);
                            chkKeyword.setText(keyWord.getKeyword());
                            // The id is stored as the tag; the send handler reads it back with
                            // toString when joining the selection.
                            chkKeyword.setTag(keyWord.getId());

                            keywords.add(chkKeyword);

                            keywordContainer.addView(chkKeyword);
                        }
                    }
                }
            });
        }
    }

    /**
     * Expects a fraction from 0 to 1 and truncates; 0.425 becomes 42 on the 0 to 100 bar. Calls
     * arriving after the dialog is cleared are ignored.
     */
    @Override
    public void videoProgress(float percentComplete) {
        if (uploadProgress != null) {
            final int percent = (int)(percentComplete * 100);
            uploadProgress.setProgress(percent);
        }
    }

    /**
     * On success the upload dialog is closed, a system notification is posted, and an alert is
     * shown whose OK button ends the activity.
     */
    @Override
    public void videoSubmitted() {
        if (getActivity() != null) {
            if (uploadProgress != null) {
                uploadProgress.dismiss();
                uploadProgress = null;
            }

            Intent resultIntent = new Intent(getActivity(), HomeActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across
            // submissions, updating it instead of creating another; tapping the notification opens
            // HomeActivity.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(getActivity(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(getActivity())
                            .setSmallIcon(R.drawable.launch_icon)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.videoSubmitNotificationMessage))
                            .setContentIntent(resultPendingIntent)
                            .setSound(alarmSound)
                            .setVibrate(new long[] { 500, 500 });

            NotificationManager mNotifyMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1 means a later submission replaces this notification rather than
            // adding a second one.
            mNotifyMgr.notify(1, mBuilder.build());

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(getString(R.string.videoSubmitNotificationMessage));
                    builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Reports RESULT_OK to whichever activity started this one, then
                            // closes the screen.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    });
                    builder.create().show();
                }
            });
        }
    }

    @Override
    public void checkOptInDatesComplete(boolean result) {

    }

    /**
     * One handler covers both keyword and upload failures by dismissing whichever dialog is still
     * pending; its OK button only closes the alert, leaving the form filled in for another try.
     */
    @Override
    public void dataError(final String error) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (keyWordProgress != null) {
                        keyWordProgress.dismiss();
                        keyWordProgress = null;
                    }
                    if (uploadProgress != null) {
                        uploadProgress.dismiss();
                        uploadProgress = null;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(error);
                    builder.setPositiveButton(getString(R.string.button_ok), null);
                    builder.create().show();
                }
            });
        }
    }
}
