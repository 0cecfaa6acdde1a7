/*
 * Shows a TraceConfigDialog for a signal id. newInstance stores the id in the fragment arguments
 * so that it survives fragment recreation, and onCreateDialog reads it back.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

public class SignalDialogFragment extends DialogFragment
{
	public static SignalDialogFragment newInstance(int signalId)
	{
		Bundle args = new Bundle();
		args.putInt("signal_id", signalId);
		
		SignalDialogFragment dialogFragment = new SignalDialogFragment();
		
		dialogFragment.setArguments(args);
		
		return dialogFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Defers to the base class, so the content comes from the dialog built in onCreateDialog.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		
		// Needs the fragment to be created through newInstance; otherwise args is null.
		int signalId = args.getInt("signal_id");
		
		return new TraceConfigDialog(getActivity(), signalId);
	}
}
