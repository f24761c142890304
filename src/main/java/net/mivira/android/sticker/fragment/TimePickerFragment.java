/*
 * Wraps a TimePickerDialog in 12-hour mode, preset from a Calendar that defaults to the current
 * time, and forwards each chosen time to the callback given to setup. setup has to run before the
 * dialog is created; a null time keeps the current one.
 */
package net.mivira.android.sticker.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private Calendar calendar;
    private OnTimeSetCallback listener;

    public TimePickerFragment() {
        calendar = Calendar.getInstance();
    }

    public void setup(Calendar time, OnTimeSetCallback callback) {
        if (time != null) {
            calendar = time;
        }
        listener = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // HOUR_OF_DAY runs from 0 to 23; the dialog shows it in 12-hour form because the last
        // argument is false, but onTimeSet still reports 0 to 23.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        return new TimePickerDialog(getActivity(), android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, this, hour, minute, false);
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        if (listener != null)
            listener.onTimeSelected(hourOfDay, minute);
    }

    public interface OnTimeSetCallback {
        void onTimeSelected(int hour, int minute);
    }
}
