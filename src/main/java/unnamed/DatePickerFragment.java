package unnamed;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

/**
 * DialogFragment for datepicker
 */

public class DatePickerFragment  extends DialogFragment
        implements DatePickerDialog.OnDateSetListener
{
    //Listener which has to be attached to activity, to get selected values
    public DateSelectedListener listener = null;

    /**
     * fragmentPosition and tag echo the values given to newInstance, letting one listener tell
     * several pickers apart; month arrives 1-based.
     */
    public interface DateSelectedListener {
        void onDateSelected(int fragmentPosition, String tag, int year, int month, int day);
    }

    //Return new instance of DatePickerFragment
    public static DatePickerFragment newInstance(String title, int year, int month, int day, int fragmentPositionInAct, String tag) {
        // Values go into the arguments bundle rather than fields, so they survive the framework
        // recreating the fragment.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);
        args.putInt("fragment_tabno", fragmentPositionInAct);
        args.putString("click_tag", tag);
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a detached activity; onAttach sets it
        // again.
        listener = null;
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Use the date passed in the arguments as the default date in the picker
        int year = args.getInt("year");
        // Arguments hold a 1-based month but DatePickerDialog takes a 0-based one, so stored 3
        // becomes 2; onDateSet adds the 1 back before reporting.
        int month = args.getInt("month") - 1;
        int day = args.getInt("day");

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
        dialog.setTitle(args.getString("title"));
        return dialog;
    }


    // Return selected info back to caller

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {

        // Return selected date to activity
        listener.onDateSelected(getArguments().getInt("fragment_tabno"), getArguments().getString("click_tag"), year, month + 1, day);
    }

    @Override
    public void onAttach(Context activity) {
        // make sure the activity implements callback interface
        super.onAttach(activity);
        try {
            // The host activity must implement DateSelectedListener, or attaching fails with
            // ClassCastException.
            listener = (DateSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement TimeDialogPositiveClickedListener");
        }
    }

}
