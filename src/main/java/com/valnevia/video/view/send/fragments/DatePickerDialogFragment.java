/*
 * Shows a date picker dialog seeded from the date in its arguments and reports the chosen date,
 * together with the fragment's own tag, to the hosting activity. The tag lets a single listener
 * such as SendActivity tell which date field the result belongs to.
 */
package com.valnevia.video.view.send.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import com.valnevia.video.utility.Constants;

import java.util.Calendar;

public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the date from the arguments, or today's date if any part is missing
        final Bundle args = getArguments();
        // Arguments are required. Month is 0-based, as in Calendar.
        int month = args.getInt(Constants.ARG_MONTH, -1);
        int day = args.getInt(Constants.ARG_DAY, -1);
        int year = args.getInt(Constants.ARG_YEAR, -1);

        // A missing key reads as -1, so leaving out any one of the three makes all three fall back
        // to today instead of mixing supplied and current parts.
        if (month == -1 || day == -1 || year == -1) {
            final Calendar c = Calendar.getInstance();
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
            year = c.get(Calendar.YEAR);
        }

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The null check covers only a detached fragment; a host that does not implement the
        // listener makes this cast throw.
        DatePickerDialogFragmentListener callBack = (DatePickerDialogFragmentListener) getActivity();
        if (callBack != null) {
            // Starting from the current moment keeps the time of day, so only year, month and day
            // are replaced, and the result has the picked day with the current hour, minute,
            // second and millisecond.
            Calendar newTime = Calendar.getInstance();
            newTime.setTimeInMillis(System.currentTimeMillis());
            newTime.set(Calendar.YEAR, year);
            newTime.set(Calendar.MONTH, monthOfYear);
            newTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            callBack.dateSelected(newTime, getTag());
        }
    }

    public interface DatePickerDialogFragmentListener {
        void dateSelected(Calendar date, String tag);
    }
}
