/*
 * A dialog fragment that asks for text in a TextInputDialog, set up by newInstance through
 * arguments: title, default text, input type, tab number and click tag. The host activity must
 * implement TextDialogClickedListener. Confirm and cancel from the dialog, and cancelling the
 * fragment's dialog, are each reported to it with the tab number and tag.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

public class TextInputDialogFragment extends DialogFragment {
    public TextDialogClickedListener listener = null;
    /**
     * Passes the dialog's confirm and cancel on to the host listener, reading the tab number and
     * tag from the arguments on each call.
     */
    public final TextInputDialog.TextInputListener textInputCallback = new TextInputDialog.TextInputListener() {
        @Override
        public void onConfirm(EditText view, String text, boolean isPositive) {
            Bundle arguments = getArguments();
            String string = arguments.getString("click_tag");
            int i = arguments.getInt("fragment_tabno");
            TextInputDialogFragment.this.listener.onTextDialogEntered(i, string, text, isPositive);
        }

        @Override
        public void onCancel(EditText view) {
            Bundle arguments = getArguments();
            String string = arguments.getString("click_tag");
            int i = arguments.getInt("fragment_tabno");
            TextInputDialogFragment.this.listener.onTextDialogCancelled(i, string);
        }
    };

    public interface TextDialogClickedListener {
        void onTextDialogCancelled(int i, String str);

        void onTextDialogEntered(int i, String str, String str2, boolean z);
    }

    public static TextInputDialogFragment newInstance(String message, String defChoice, int inputType, int tabIndex, String tag) {
        Bundle bundle = new Bundle();
        bundle.putString("title", message);
        bundle.putString("text", defChoice);
        // 128 is ORed into whatever type is given; with newTextInstance's 1, the stored type is 1
        // | 128 = 129.
        bundle.putInt("input_type", inputType | 128);
        bundle.putInt("fragment_tabno", tabIndex);
        bundle.putString("click_tag", tag);
        TextInputDialogFragment textInputDialogFragment = new TextInputDialogFragment();
        textInputDialogFragment.setArguments(bundle);
        return textInputDialogFragment;
    }

    public static TextInputDialogFragment newTextInstance(String title, String text, int tabIndex, String tag) {
        // Uses input type 1 before newInstance adds the 128 bit.
        return newInstance(title, text, 1, tabIndex, tag);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Delegates unchanged to DialogFragment.
        return super.onCreateView(layoutInflater, viewGroup, bundle);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        String string = arguments.getString("title");
        // The default text and the stored input type, including the 128 bit, come from the
        // arguments set by newInstance.
        AlertDialog dialog = new TextInputDialog(getContext(), this.textInputCallback, arguments.getString("text"), arguments.getInt("input_type"), true);
        dialog.setTitle(string);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Checked because onDestroyView clears the listener.
        if (this.listener != null) {
            Bundle arguments = getArguments();
            String string = arguments.getString("click_tag");
            int i = arguments.getInt("fragment_tabno");
            this.listener.onTextDialogCancelled(i, string);
        }
    }

    /**
     * Uses the Activity overload, so the cast checks the hosting activity.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            this.listener = (TextDialogClickedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement TextDialogClickedListener");
        }
    }
}
