/*
 * Dialog fragment that shows a system time picker. It is filled from the title, hour and minute
 * saved by newInstance, and it passes the chosen time back to the hosting activity. The host must
 * implement TimeDialogListener, which onAttach checks; the tab number and click tag are returned
 * unchanged so the host can tell which control opened the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

/**
 * Shows a Time dialog with a given title, and the preset hour and minute.
 */
public class TimeDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * Keeping the values in the arguments Bundle, not in fields, lets them survive when the
     * fragment is re-created after a configuration change.
     */
    public static TimeDialogFragment newInstance(String title, int hour, int minute, int fragment_tabno, String click_tag) {
        Bundle arg = new Bundle();
        arg.putString("title", title);
        arg.putInt("hour", hour);
        arg.putInt("minute", minute);
        arg.putInt("fragment_tabno", fragment_tabno);
        arg.putString("click_tag", click_tag);
        TimeDialogFragment frag = new TimeDialogFragment();
        frag.setArguments(arg);
        return frag;
    }

    public interface TimeDialogListener {
        void onTimeSelected(int fragment_tabno, String click_tag, int hour, int minute);
    }

    public TimeDialogListener listener = null;

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener on detach drops the reference to the old activity, so it is not
        // kept alive after the fragment leaves it.
        listener = null;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arg = getArguments();
        // The picker uses 24-hour or AM/PM display to match the device's own time format setting.
        TimePickerDialog tpd = new  TimePickerDialog(getActivity(), this,
                arg.getInt("hour"), arg.getInt("minute"),
                DateFormat.is24HourFormat(getActivity()));

        tpd.setTitle(arg.getString("title"));
        return tpd;
    }


    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        // If the arguments lack an entry, the defaults are -1 for the tab number and null for the
        // click tag.
        listener.onTimeSelected(getArguments().getInt("fragment_tabno", -1),
                getArguments().getString("click_tag", null),
                hour, minute);


    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            listener = (TimeDialogListener) activity;
        } catch (final ClassCastException e) {
            // The hosting activity does not implement our listener, throw
            throw new ClassCastException(activity.toString() + " must implement TimeDialogPositiveClickedListener");
        }
    }
}
