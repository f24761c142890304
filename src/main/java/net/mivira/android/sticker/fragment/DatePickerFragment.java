/*
 * Wraps a DatePickerDialog preset from a Calendar that defaults to the current date, and forwards
 * the chosen date to the callback given to setup. setup has to run before the dialog is created
 * for its date to take effect; a null date keeps the current one.
 */
package net.mivira.android.sticker.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private Calendar calendar;
    private OnDateSetCallback listener;
    /**
     * Counts onDateSet calls and is never reset, so one instance reports a date at most once.
     */
    private int callCount = 0;

    public DatePickerFragment() {
        calendar = Calendar.getInstance();
    }

    public void setup(Calendar date, OnDateSetCallback callback) {
        if (date != null) {
            calendar = date;
        }
        listener = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, and onDateSet passes the month back in the same zero-based
        // form.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(getActivity(), android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        // Only the first call is reported to the callback
        if (callCount == 0 && listener != null)
            listener.onDateSelected(year, month, dayOfMonth);
        callCount++;
    }

    public interface OnDateSetCallback {
        void onDateSelected(int year, int month, int day);
    }
}
