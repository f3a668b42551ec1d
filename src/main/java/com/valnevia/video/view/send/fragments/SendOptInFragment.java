/*
 * Collects the settings for an opt-in campaign tied to the video Uri from the launching activity,
 * validates them, and hands them to DataController for upload. onCreateView wires the form, shows
 * a thumbnail of the video and starts an asynchronous keyword fetch. The results come back through
 * the DataProvider.DataCallbackSubmit methods, which fill the spinner, answer a date check, report
 * upload progress, confirm completion or report an error. On send, the form is checked in a fixed
 * order. Unless the override box is ticked, the server date check must succeed before the upload
 * starts. Three progress dialog fields record which request is still waiting.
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
import android.graphics.Color;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valnevia.video.R;
import com.valnevia.video.UI.SpinnerHintAdapter;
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
import java.util.Locale;

public class SendOptInFragment extends Fragment implements DataProvider.DataCallbackSubmit {

    private final String TAG = "SendOptInFragment";

    private Spinner keywordSpinner;
    private Uri submitUri;

    /**
     * Server keywords, in the same order as the spinner rows; null until keywordsLoaded runs.
     * getSelectedKeywordId and the spinner's selection listener both read it.
     */
    private ArrayList<AppKeyWord> keyWords;

    /**
     * Each progress dialog field is non-null only while its request is outstanding. The code that
     * dismisses a dialog sets its field back to null, so a later dataError dismisses only the
     * dialogs still open.
     */
    private ProgressDialog keyWordProgress;
    private ProgressDialog uploadProgress;
    private ProgressDialog dateCheckProgress;

    private EditText campaignName, campaignStartDate, campaignEndDate, campaignText;
    private TextView campaignTextStatus;
    private CheckBox chkRedeemable, chkShareable, chkPublished, chkOptInOverride, chkBroadcast;
    private EditText broadcastDate, broadcastTime;
    /**
     * Display formats in the default locale: "h:mm aa" is 12-hour time with a marker, such as
     * "2:05 PM", and "M/d/yyyy" has no zero padding. submitOptIn converts both into the server
     * forms.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("h:mm aa");
    private SimpleDateFormat sdfDate = new SimpleDateFormat("M/d/yyyy");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View rootView = inflater.inflate(
                R.layout.fragment_optin, container, false);

        // The launching intent must carry extras with an EXTRA_SUBMIT_URI Uri. Without extras,
        // getExtras() returns null and this line throws.
        submitUri = getActivity().getIntent().getExtras().getParcelable(Constants.EXTRA_SUBMIT_URI);

        keywordSpinner =  (Spinner)rootView.findViewById(R.id.keywordSpinner);
        campaignStartDate =  (EditText)rootView.findViewById(R.id.startDate);
        campaignEndDate =  (EditText)rootView.findViewById(R.id.endDate);
        campaignName =  (EditText)rootView.findViewById(R.id.campaignName);
        campaignText =  (EditText)rootView.findViewById(R.id.campaignText);
        campaignTextStatus = (TextView)rootView.findViewById(R.id.campaignTextStatus);
        // Fills the length counter before any typing: "count" becomes 0 and "total" becomes the
        // configured maximum. The text watcher repeats the same substitution on every edit.
        campaignTextStatus.setText(getString(R.string.textLengthStatus).replace("count","0").replace("total",Integer.toString(Constants.SETTINGS.getMax_message_length())));

        chkRedeemable = (CheckBox)rootView.findViewById(R.id.chkRedeemable);

        chkShareable = (CheckBox)rootView.findViewById(R.id.chkShareable);

        // The box is hidden for users who cannot share, but submitOptIn still reads its checked
        // state.
        if(!Constants.CURRENT_USER.isCan_share())
            chkShareable.setVisibility(View.GONE);

        chkPublished = (CheckBox)rootView.findViewById(R.id.chkPublished);

        chkOptInOverride = (CheckBox)rootView.findViewById(R.id.chkOptInOverride);

        chkBroadcast = (CheckBox)rootView.findViewById(R.id.chkBroadcast);
        broadcastDate =  (EditText)rootView.findViewById(R.id.broadcastDate);
        broadcastTime =  (EditText)rootView.findViewById(R.id.broadcastTime);

        ImageView previewImage = (ImageView)rootView.findViewById(R.id.videoPreview);
        // A thumbnail is read from the file path first. If that fails, the last path segment is
        // taken as a MediaStore video id; a segment that is not numeric leaves no thumbnail.
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(submitUri.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
        if(thumb==null) {
            try {
                thumb = MediaStore.Video.Thumbnails.getThumbnail(getActivity().getContentResolver(), Long.parseLong(submitUri.getLastPathSegment()), MediaStore.Video.Thumbnails.MINI_KIND, new BitmapFactory.Options());
            } catch (NumberFormatException e) {
                Log.d(TAG, "no media id in " + submitUri);
            }
        }

        // When neither the file path nor the MediaStore id yields a thumbnail, the preview keeps
        // whatever the layout gives it.
        if(thumb!=null)
            previewImage.setImageBitmap(thumb);

        // Each picker field has two triggers: focus arriving by any route, and a finished tap
        // handled by the touch listener below.
        campaignStartDate.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                {
                    Log.d(TAG, "onFocusChange");
                    showDatePicker(campaignStartDate, Constants.TAG_SEND_DATE_CAMPAIGN_START);
                }
            }
        });

        // Returning true consumes every touch event, so the default EditText touch handling, such
        // as placing a cursor, does not run. The picker opens once per tap, on ACTION_UP.
        campaignStartDate.setOnTouchListener( new View.OnTouchListener() {
                      @Override
                      public boolean onTouch(View v, MotionEvent event) {
                          if (event.getAction() == MotionEvent.ACTION_UP) {
                              Log.d(TAG, "onTouch");
                              showDatePicker(campaignStartDate, Constants.TAG_SEND_DATE_CAMPAIGN_START);
                          }
                          return true;
                      }
                  }
        );

        campaignEndDate.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                {
                    Log.d(TAG, "onFocusChange");
                    showDatePicker(campaignEndDate, Constants.TAG_SEND_DATE_CAMPAIGN_END);
                }
            }
        });

        campaignEndDate.setOnTouchListener( new View.OnTouchListener() {
             @Override
             public boolean onTouch(View v, MotionEvent event) {
                 if (event.getAction() == MotionEvent.ACTION_UP) {
                     Log.d(TAG, "onTouch");
                     showDatePicker(campaignEndDate, Constants.TAG_SEND_DATE_CAMPAIGN_END);
                 }
                 return true;
             }
        }
        );

        // The time field follows the same pattern but opens the time picker, whose value uses the
        // "h:mm aa" format.
        broadcastTime.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                {
                    Log.d(TAG, "onFocusChange");
                    showTimePicker(broadcastTime, Constants.TAG_CAMPAIGN_SEND_TIME);

                }
            }
        });

        broadcastTime.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Log.d(TAG, "onTouch");
                    showTimePicker(broadcastTime, Constants.TAG_CAMPAIGN_SEND_TIME);
                }
                return true;
            }
        }
        );

        broadcastDate.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                {
                    Log.d(TAG, "onFocusChange");
                    showDatePicker(broadcastDate, Constants.TAG_SEND_DATE_CAMPAIGN_BROADCAST);
                }
            }
        });

        broadcastDate.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Log.d(TAG, "onTouch");
                    showDatePicker(broadcastDate, Constants.TAG_SEND_DATE_CAMPAIGN_BROADCAST);
                }
                return true;
            }
        }
        );

        // Broadcast date and time are visible only while the box is ticked. Hiding them keeps
        // their text, but validation and submitOptIn ignore that text when the box is clear.
        chkBroadcast.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            broadcastDate.setVisibility(EditText.VISIBLE);
                            broadcastTime.setVisibility(EditText.VISIBLE);
                        }
                        else
                        {
                            broadcastDate.setVisibility(EditText.GONE);
                            broadcastTime.setVisibility(EditText.GONE);
                        }
                    }
                });

        keywordSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(  AdapterView<?> parent, View view, int position, long id) {
                // The last entry is the "Select Keyword" hint, shown greyed out
                if(position == keyWords.size())
                    ((TextView)view).setTextColor(Color.rgb(133, 133, 133));
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // After each edit the counter is rebuilt from the current length. It switches to the error
        // colour only when the length exceeds the maximum: with a maximum of 160, 160 characters
        // stays normal and 161 turns red. The send checks use the same limit.
        campaignText.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
                campaignTextStatus.setText(getString(R.string.textLengthStatus).replace("count", Integer.toString(s.toString().length())).replace("total",Integer.toString(Constants.SETTINGS.getMax_message_length())));
                if(s.toString().length() > Constants.SETTINGS.getMax_message_length())
                    campaignTextStatus.setTextColor(getResources().getColor(R.color.textLengthStatusError));
                else
                    campaignTextStatus.setTextColor(getResources().getColor(R.color.textLengthStatus));
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void onTextChanged(CharSequence s, int start, int before, int count){}
        });

        Button sendButton =  (Button)rootView.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                // Checks run top to bottom and only the first failure shows a toast; nothing is
                // sent until all pass. "Empty" means exactly "", so a name of spaces passes. A
                // null keyword selection covers the spinner before keywords load, and the hint
                // text counts as no choice. Broadcast date and time are required only when
                // broadcasting is ticked.
                if(campaignName.getText().toString().equals(""))
                {
                    Toast.makeText(getActivity(), "Please enter a Campaign Name", Toast.LENGTH_LONG).show();
                }
                else if(campaignStartDate.getText().toString().equals(""))
                {
                    Toast.makeText(getActivity(), "Please enter a Campaign Start Date", Toast.LENGTH_LONG).show();
                }
                else if(campaignEndDate.getText().toString().equals(""))
                {
                    Toast.makeText(getActivity(), "Please enter a Campaign End Date", Toast.LENGTH_LONG).show();
                }
                else if(keywordSpinner.getSelectedItem() == null || keywordSpinner.getSelectedItem().toString().equals("Select Keyword"))
                {
                    Toast.makeText(getActivity(), "Please select a Keyword", Toast.LENGTH_LONG).show();
                }
                else if(campaignText.getText().toString().equals(""))
                {
                    Toast.makeText(getActivity(), "Please enter a Campaign Message", Toast.LENGTH_LONG).show();
                }
                else if(campaignText.getText().toString().length() > Constants.SETTINGS.getMax_message_length())
                {
                    Toast.makeText(getActivity(), String.format(getString(R.string.messageMaxLengthErrorMessage), Constants.SETTINGS.getMax_message_length()), Toast.LENGTH_LONG).show();
                }
                else if(chkBroadcast.isChecked() && broadcastDate.getText().toString().equals(""))
                {
                    Toast.makeText(getActivity(), "Please enter a Broadcast Date", Toast.LENGTH_LONG).show();
                }
                else if(chkBroadcast.isChecked() && broadcastTime.getText().toString().equals(""))
                {
                    Toast.makeText(getActivity(), "Please enter a Broadcast Time", Toast.LENGTH_LONG).show();
                }
                else
                {

                    // Resolved by matching the spinner's text against the loaded keyword list.
                    final String keyWordId = getSelectedKeywordId();

                    // Without the override, the server must confirm the dates first; its answer
                    // arrives in checkOptInDatesComplete, which performs the submission. With the
                    // override, the upload starts at once.
                    if(!chkOptInOverride.isChecked())
                    {
                        try{
                            // The dates are parsed with the display format. A ParseException skips
                            // the server call and is only logged.
                            dateCheckProgress = ProgressDialog.show(getActivity(), null,getString(R.string.progressCheckDates), false, true);
                            DataController.checkPublishDates(Constants.CURRENT_USER.getClerk_token(), keyWordId, sdfDate.parse(campaignStartDate.getText().toString()), sdfDate.parse(campaignEndDate.getText().toString()), SendOptInFragment.this);
                        }
                        catch (ParseException e1) {
                            e1.printStackTrace();
                        }

                    }
                    else
                        submitOptIn(keyWordId);

                }
            }

        });

        // The dialog is shown before the fetch so that keywordsLoaded or dataError can dismiss it.
        // The spinner has no adapter until the list arrives.
        keyWordProgress = ProgressDialog.show(getActivity(), null,getString(R.string.progressKeywords), false, true);

        DataController.getKeywords(this);

        return rootView;
    }

    /**
     * Returns the id of the first loaded keyword whose text equals the spinner selection, so with
     * duplicate texts the first one wins. With no match, as for the hint row, it returns "".
     * keyWords and the selection must both be non-null. The send checks ensure this, because a
     * selection exists only after keywordsLoaded has stored the list.
     */
    private String getSelectedKeywordId()
    {
        String keyWordId = "";

        for(AppKeyWord keyWord: keyWords)
        {
            if(keywordSpinner.getSelectedItem().toString().equals(keyWord.getKeyword()))
            {
                keyWordId = keyWord.getId();
                break;
            }
        }

        return keyWordId;
    }

    @Override
    public void keywordsLoaded(final ArrayList<AppKeyWord> keyWords) {

        // The list is stored before the activity check, so it is kept even if the fragment is
        // detached when it arrives.
        SendOptInFragment.this.keyWords = keyWords;

        // getActivity() is null while the fragment is detached, and the UI work is then skipped.
        // runOnUiThread makes the dialog and spinner changes run on the main thread, whichever
        // thread delivers the callback.
        if(getActivity()!=null)
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(keyWordProgress!=null) {
                        keyWordProgress.dismiss();
                        keyWordProgress = null;
                    }

                    // The hint is appended after every keyword. With three keywords it sits at
                    // index 3, which equals keyWords.size(), the position the selection listener
                    // greys out.
                    ArrayList<String> spinnerArray = new ArrayList<String>();
                    for(AppKeyWord keyWord: keyWords)
                    {
                        spinnerArray.add(keyWord.getKeyword());
                    }
                    spinnerArray.add("Select Keyword");

                    SpinnerHintAdapter dataAdapter = new SpinnerHintAdapter(getActivity(),R.layout.spinner_item,spinnerArray);
                    dataAdapter.setDropDownViewResource(R.layout.spinner_item);

                    keywordSpinner.setAdapter(dataAdapter);
                    // Starts on the hint row so the user must pick a keyword before the send
                    // checks pass.
                    keywordSpinner.setSelection(spinnerArray.size()-1);
                    keywordSpinner.invalidate();

                }
            });
        }
    }

    @Override
    public void checkOptInDatesComplete(boolean result) {

        if(getActivity()!=null)
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(dateCheckProgress !=null) {
                        dateCheckProgress.dismiss();
                        dateCheckProgress = null;
                    }

                }
            });
        }

        // The keyword is read from the spinner again, so a selection changed while the check ran
        // is the one sent. Dates that are not available send nothing.
        if(!result)
            return;
        String keyWordId = getSelectedKeywordId();
        submitOptIn(keyWordId);
    }

    /**
     * Builds the broadcast value and passes every form value to DataController.submitOptIn. It
     * then shows a non-cancelable horizontal progress dialog running from 0 to 100.
     */
    private void submitOptIn(String keyWordId)
    {
        try {

            SimpleDateFormat tempsdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat tempsdfTime = new SimpleDateFormat("HH:mm:ss", Locale.US);

            String broadcast_array;

            // A clear box gives "false". A ticked box gives "true", the date as yyyy-MM-dd and the
            // time as HH:mm:ss, joined by commas in Locale.US, so "2:05 PM" becomes "14:05:00".
            if(!chkBroadcast.isChecked())
                broadcast_array = Boolean.toString(chkBroadcast.isChecked());
            else
                broadcast_array = chkBroadcast.isChecked() + "," + tempsdfDate.format(sdfDate.parse(broadcastDate.getText().toString())) + "," + tempsdfTime.format(sdf.parse(broadcastTime.getText().toString()));


            // Start and end dates are parsed again from their display text. A ParseException here
            // or in the broadcast parsing skips the upload and the progress dialog, and is only
            // logged.
            DataController.submitOptIn(getActivity(), submitUri,Constants.CURRENT_USER.getClerk_token(), sdfDate.parse(campaignStartDate.getText().toString()), sdfDate.parse(campaignEndDate.getText().toString()), keyWordId, campaignName.getText().toString(), campaignText.getText().toString(), chkRedeemable.isChecked(), chkShareable.isChecked(), chkPublished.isChecked(), chkOptInOverride.isChecked(), broadcast_array, SendOptInFragment.this);

            if(getActivity()!=null)
            {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {


                        // The dialog is created on a posted runnable after the upload call
                        // returns. Progress reported before it exists finds a null field and is
                        // dropped by videoProgress.
                        uploadProgress = new ProgressDialog(getActivity());
                        uploadProgress.setCancelable(false);
                        uploadProgress.setMessage("Uploading...");
                        uploadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        uploadProgress.setProgress(0);
                        uploadProgress.setMax(100);
                        uploadProgress.show();

                    }
                });
            }

        } catch (ParseException e1) {
            e1.printStackTrace();
        }

    }

    @Override
    public void videoProgress(float percentComplete) {

        if(uploadProgress!=null)
        {
            // Converts a 0–1 fraction to a whole percent by truncation: 0.456 gives 45 and 1.0
            // gives 100.
            int percent =(int)(100*percentComplete);
            uploadProgress.setProgress( percent );

        }
    }

    @Override
    public void videoSubmitted()
    {

        // When the fragment is detached, nothing happens here: no dismissal, no notification and
        // no dialog.
        if(getActivity()!=null)
        {
            if(uploadProgress!=null) {
                uploadProgress.dismiss();
                uploadProgress = null;
            }

            Intent resultIntent = new Intent(getActivity(), HomeActivity.class);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one matching pending intent and
            // updates it. Tapping the notification opens HomeActivity.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            getActivity(),
                            0,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // The vibration pattern {500, 500} waits 500 ms and then vibrates for 500 ms, along
            // with the default notification sound.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getActivity())
                            .setSmallIcon(R.drawable.launch_icon)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.videoSubmitNotificationMessage))
                            .setContentIntent(resultPendingIntent)
                            .setSound(alarmSound)
                            .setVibrate(new long[] { 500, 500});

            NotificationManager mNotifyMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

            // The fixed id 1 means a later submission replaces this notification instead of adding
            // a second one.
            mNotifyMgr.notify(1, mBuilder.build());

            // The alert repeats the notification text. Its OK button sets RESULT_OK and finishes
            // the activity, so the screen closes only after the user confirms.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(getString(R.string.videoSubmitNotificationMessage));
                    builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();

                }
            });


        }

    }

    /**
     * A single error path serves all three requests. Whichever progress dialogs are still open are
     * dismissed, then the message appears in an alert whose OK button only closes it.
     */
    @Override
    public void dataError(final String error) {

        if(getActivity()!=null)
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(keyWordProgress !=null) {
                        keyWordProgress.dismiss();
                        keyWordProgress = null;
                    }

                    if(uploadProgress!=null) {
                        uploadProgress.dismiss();
                        uploadProgress = null;
                    }

                    if(dateCheckProgress !=null) {
                        dateCheckProgress.dismiss();
                        dateCheckProgress = null;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(error);
                    builder.setPositiveButton(getString(R.string.button_ok), null);
                    AlertDialog alert = builder.create();
                    alert.show();

                }
            });
        }

    }

    /**
     * Hides the soft keyboard, then opens the date picker under the given fragment tag. If the
     * field holds a parsable date, it is passed as ARG_YEAR, ARG_MONTH (zero-based Calendar.MONTH)
     * and ARG_DAY. Empty or unparsable text sends no arguments.
     */
    private void showDatePicker(EditText dateBox, String tag)
    {
        // getCurrentFocus can be null when no view holds focus. The keyboard is hidden only when a
        // focused view supplies a window token.
        if(getActivity().getCurrentFocus()!=null)
        {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }

        DatePickerDialogFragment picker = new DatePickerDialogFragment();
        Bundle args = new Bundle();

        if(!dateBox.getText().toString().equals("")) {
            Date selectedDate;
            try {
                selectedDate = sdfDate.parse(dateBox.getText().toString());
                Calendar c = Calendar.getInstance();
                c.setTime(selectedDate);
                args.putInt(Constants.ARG_YEAR, c.get(Calendar.YEAR));
                args.putInt(Constants.ARG_MONTH, c.get(Calendar.MONTH));
                args.putInt(Constants.ARG_DAY, c.get(Calendar.DAY_OF_MONTH));

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        picker.setArguments(args);
        picker.show(getFragmentManager(), tag);

    }

    /**
     * Same as showDatePicker for times. "2:05 PM" is passed as ARG_HOUR 14 (HOUR_OF_DAY, 0–23) and
     * ARG_MINUTE 5.
     */
    private void showTimePicker(EditText timeBox, String tag)
    {
        if(getActivity().getCurrentFocus()!=null)
        {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }

        TimePickerDialogFragment picker = new TimePickerDialogFragment();
        Bundle args = new Bundle();

        if(!timeBox.getText().toString().equals("")) {
            Date selectedDate;
            try {
                selectedDate = sdf.parse(timeBox.getText().toString());
                Calendar c = Calendar.getInstance();
                c.setTime(selectedDate);
                args.putInt(Constants.ARG_HOUR, c.get(Calendar.HOUR_OF_DAY));
                args.putInt(Constants.ARG_MINUTE, c.get(Calendar.MINUTE));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        picker.setArguments(args);
        picker.show(getFragmentManager(), tag);
    }

    /**
     * Writes the picked date as M/d/yyyy. showDatePicker, the date check and submitOptIn all parse
     * this format back, so a picked value round-trips.
     */
    public void startDateSelected(Calendar c)
    {
        Date newTime = c.getTime();
        campaignStartDate.setText(sdfDate.format(newTime));
    }

    /**
     * Same as startDateSelected, for the end date field.
     */
    public void endDateSelected(Calendar c)
    {
        Date newTime = c.getTime();
        campaignEndDate.setText(sdfDate.format(newTime));
    }

    /**
     * Same as startDateSelected, for the broadcast date that submitOptIn reformats as yyyy-MM-dd.
     */
    public void broadcastDateSelected(Calendar c)
    {
        Date newTime = c.getTime();
        broadcastDate.setText(sdfDate.format(newTime));
    }

    /**
     * Only the time of day from the calendar shows in the text. 14:05 is written as "2:05 PM",
     * which showTimePicker reads back as hour 14 and submitOptIn sends as "14:05:00".
     */
    public void broadcastTimeSelected(Calendar c)
    {
        Date newTime = c.getTime();
        broadcastTime.setText(sdf.format(newTime));
    }

}
