/*
 * Shows a time picker that starts at the hour and minute from its arguments, or at the current
 * time. The picked time goes to the host activity as a Calendar on today's date, together with
 * this fragment's tag, so one host can tell its pickers apart.
 */
package com.valnevia.video.view.send.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.valnevia.video.utility.Constants;

import java.util.Calendar;

public class TimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the time from the arguments, or the current time if either part is missing. The hour
        // is 0-23, as in Calendar.HOUR_OF_DAY.
        final Bundle args = getArguments();
        int hour = args.getInt(Constants.ARG_HOUR, -1);
        int minute = args.getInt(Constants.ARG_MINUTE, -1);

        // Both parts fall back together: if the bundle holds only the hour, the picker still
        // starts at the current hour and minute.
        if (hour == -1 || minute == -1) {
            final Calendar c = Calendar.getInstance();
            hour = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
        }

        // The device setting picks 12- or 24-hour display, but the values passed in and out are
        // always 0-23 hours.
        return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The cast throws if the host does not implement the listener. A null activity means the
        // fragment is detached, and then the pick is dropped.
        TimePickerDialogFragmentListener callBack = (TimePickerDialogFragmentListener) getActivity();
        if (callBack != null) {
            // The picked hour and minute on today's date.
            Calendar newTime = Calendar.getInstance();
            // Only the hour and minute are replaced, so seconds and milliseconds keep the current
            // clock's values: picking 9:30 at 14:05:42 gives 09:30:42 today.
            newTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
            newTime.set(Calendar.MINUTE, minute);
            // The tag is the one given when the dialog was shown, which tells the host which field
            // asked.
            callBack.timeSelected(newTime, getTag());
        }
    }

    public interface TimePickerDialogFragmentListener {
        void timeSelected(Calendar time, String tag);
    }
}
