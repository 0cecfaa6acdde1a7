/*
 * A dialog fragment offering a single-choice list, set up through the argument bundle that
 * newInstance builds: title, preselected position, items, tab number and click tag. The hosting
 * context must implement PositiveClickedListener, which onAttach checks. Pressing OK reports the
 * tab number, the tag and the checked position to that listener, and onDestroyView drops the
 * listener.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class SingleChoiceDialogFragment extends DialogFragment {
    public PositiveClickedListener listener = null;
    /**
     * Tapping an item does nothing by itself; the selection is read only when OK is pressed.
     */
    public final DialogInterface.OnClickListener noOpClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
        }
    };
    public DialogInterface.OnClickListener positiveClickListener = (dialogInterface, i) -> onPositiveClick(dialogInterface, i);

    public interface PositiveClickedListener {
        void onItemChosen(int i, String str, int i2);
    }

    private void onPositiveClick(DialogInterface dialogInterface, int which) {
        // The checked row comes from the dialog's list and is -1 when nothing is checked.
        int checkedItemPosition = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
        if (this.listener != null) {
            Bundle arguments = getArguments();
            String string = arguments.getString("click_tag");
            int i = arguments.getInt("fragment_tabno");
            this.listener.onItemChosen(i, string, checkedItemPosition);
            return;
        }
        // Reached when the listener was cleared in onDestroyView or never set.
        Logger.error("Activity not attached!");
    }

    public static SingleChoiceDialogFragment newInstance(String message, int pos, String[] options, int tabIndex, String tag) {
        Bundle bundle = new Bundle();
        bundle.putString("title", message);
        // The index preselected in the list.
        bundle.putInt("position", pos);
        bundle.putStringArray("items", options);
        bundle.putInt("fragment_tabno", tabIndex);
        bundle.putString("click_tag", tag);
        SingleChoiceDialogFragment singleChoiceDialogFragment = new SingleChoiceDialogFragment();
        singleChoiceDialogFragment.setArguments(bundle);
        return singleChoiceDialogFragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Falls back to 0 when the argument is missing.
        int i = arguments.getInt("position", 0);
        String[] stringArray = arguments.getStringArray("items");
        String string = arguments.getString("title");
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(string);
        builder.setSingleChoiceItems(stringArray, i, this.noOpClickListener);
        builder.setPositiveButton(getString(com.talrorex.mobile.us.R.string.ok), this.positiveClickListener);
        // Cancel has no listener, so it only dismisses the dialog without a callback.
        builder.setNegativeButton(getString(com.talrorex.mobile.us.R.string.cancel), null);
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails at attach with a message naming
            // it.
            this.listener = (PositiveClickedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement PositiveClickedListener");
        }
    }
}
