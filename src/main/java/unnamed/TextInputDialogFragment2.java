/*
 * Shows a text entry dialog and reports the outcome to the hosting context, which must implement
 * TextDialogListener. create stores the title, text, input type, tab number and click tag in the
 * arguments bundle. onCreateDialog builds a TextInputDialog from them, and the confirm and cancel
 * paths read the tab number and click tag back to identify the request. callback is set in
 * onAttach and cleared in onDestroyView.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

public class TextInputDialogFragment2 extends DialogFragment
{
    // The activity which will be notified of button pressed events
    public TextDialogListener callback = null;

    //
    // Callback from the edittext dialog
    //
    public final TextInputDialog.TextInputListener listener = new TextInputDialog.TextInputListener()
    {
        // Passes the entered string on with the tab number and click tag taken from the arguments;
        // the EditText and boolean are not used.
        @Override
        public void onConfirm(EditText a_edittext, String a_string, boolean a_bool)
        {
            Bundle args = getArguments();
            String strClickTag = args.getString("click_tag");
            int nTabNo = args.getInt("fragment_tabno");
            callback.onTextEntered(nTabNo, strClickTag, a_string);
        }

        @Override
        public void onCancel(EditText a_edittext)
        {
            Bundle args = getArguments();
            String strClickTag = args.getString("click_tag");
            int nTabNo = args.getInt("fragment_tabno");
            callback.onTextCancelled(nTabNo, strClickTag);
        }
    };

    //
    // Create a new instance of the fragment with the given info
    //
    static public TextInputDialogFragment2 create(String a_strTitle, String a_strText, int a_nInputType, int a_nFragmentTabNo, String a_strClickTag)
    {
        // These keys are read back in onCreateDialog and in the callbacks, so renaming one means
        // changing every place that uses it.
        Bundle args = new Bundle();
        args.putString("title", a_strTitle);
        args.putString("text", a_strText);
        args.putInt("input_type", a_nInputType);
        args.putInt("fragment_tabno", a_nFragmentTabNo);
        args.putString("click_tag", a_strClickTag);

        TextInputDialogFragment2 fragment = new TextInputDialogFragment2();
        fragment.setArguments(args);

        return fragment;
    }

    //
    // Create a normal text entry dialog
    //
    static public TextInputDialogFragment2 createText(String a_strTitle, String a_strText, int a_nFragmentTabNo, String a_strClickTag)
    {
        // Uses the plain text input class.
        return create(a_strTitle, a_strText, InputType.TYPE_CLASS_TEXT, a_nFragmentTabNo, a_strClickTag);
    }

    @Override
    public View onCreateView(LayoutInflater a_inflater, ViewGroup a_parent, Bundle a_bundle)
    {
        // Adds nothing to the default view; the visible content comes from the dialog built in
        // onCreateDialog.
        View v = super.onCreateView(a_inflater, a_parent, a_bundle);

        return v;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The host reference is dropped once the view is gone, which is why onCancel checks for
        // null before using it.
        callback = null;
    }

    //
    // Called to create the dialog
    //
    @Override
    public Dialog onCreateDialog(Bundle a_savedInstanceState)
    {
        // Grab the arguments
        Bundle args = getArguments();
        String strTitle = args.getString("title");
        String strText = args.getString("text");
        int nInputType = args.getInt("input_type");

        // Text and input type come from the arguments, so the dialog is rebuilt the same way after
        // the fragment is recreated.
        AlertDialog dialog = new TextInputDialog(getActivity(), listener, strText, nInputType, false);
        dialog.setTitle(strTitle);

        if (dialog.getWindow() != null)
        {
            // Asks for the soft keyboard to be shown as soon as the dialog window appears.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface a_dialog)
    {
        // Called when the dialog is cancelled, for example with back or an outside touch; it sends
        // the same onTextCancelled report as the listener's cancel path.
        if (callback != null)
        {
            Bundle args = getArguments();
            String strClickTag = args.getString("click_tag");
            int nTabNo = args.getInt("fragment_tabno");
            callback.onTextCancelled(nTabNo, strClickTag);
        }
    }

    //
    // Called when the activity is available, so we make sure it implements the callback interface
    //
    @Override
    public void onAttach(Context a_context)
    {
        super.onAttach(a_context);

        try
        {
            // Fails at attach time if the host does not implement TextDialogListener, rather than
            // later when a result is delivered.
            callback = (TextDialogListener)a_context;
        }
        catch (ClassCastException e)
        {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(a_context.toString()
                    + " must implement TextDialogPositiveClickedListener");
        }
    }

    //
    // The interface implemented by parent activity that will be notified of the result
    //
    public interface TextDialogListener
    {
        /**
         * The tab number and click tag are the values given to create, letting one host tell
         * several dialogs apart.
         */
        public void onTextEntered(int a_nFragmentTabNo, String a_strClickTag, String a_strString);
        public void onTextCancelled(int a_nFragmentTabNo, String a_strClickTag);
    }
}
