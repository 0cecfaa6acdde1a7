/*
 * A confirmation dialog built from a fragment argument bundle: the static factories chain down to
 * newInstanceWithBundle, which packs the title, prompt, tab number, click tag, three button string
 * resource ids and an optional extra bundle. onAttach takes the host context as the button
 * listener, and onCreateDialog unpacks the arguments into an AlertDialog and loads the extra
 * bundle. The shared click listener then forwards each button press with the tab number, tag and
 * that bundle. A resource id of -1 leaves its button out, and onDestroyView drops the listener.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.talrorex.mobile.us.R;

public class ConfirmDialogFragment extends DialogFragment {
    public ConfirmDialogFragment() {
    }

    /**
     * @param title what is shown as title of the confirm dialog
     * @param prompt what is shown as the prompt message of the confirm dialog
     * @param hostTabNo what tab id that the dialog was spawned from
     * @param clickTag what tag to report if there was any button clicked
     * @return a new ConfirmDialogFragment
     */
    public static ConfirmDialogFragment newInstance(String title, String prompt,
                                             int hostTabNo, String clickTag) {

        // Delegates with cancellable set to true, so a cancel string id is passed along with OK.
        return newInstanceWithCancel(title, prompt, hostTabNo, clickTag, true);
    }


    public static ConfirmDialogFragment newInstanceWithButtons(String title, String prompt,
                                                        int hostTabNo, String clickTag,
                                                        int okResId, int cancelResId,
                                                        int neutralResId) {

        // Passes null for the extra bundle, so clicks from dialogs built here report a null bundle
        // to the listener.
        return newInstanceWithBundle(title, prompt, hostTabNo, clickTag,
                okResId, cancelResId, neutralResId,
                null);
    }
    public static ConfirmDialogFragment newInstanceWithBundle(String title, String prompt,
                                                       int hostTabNo, String clickTag,
                                                       int positiveResId, int negativeResId, int neutralResId,
                                                       Bundle bundle) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("prompt", prompt);
        args.putInt("fragment_tabno", hostTabNo);
        args.putString("click_tag", clickTag);
        args.putInt("positive_res_id", positiveResId);
        args.putInt("neutral_res_id", negativeResId);
        args.putInt("negative_res_id", neutralResId);

        // Without an extra bundle the key is absent, and onCreateDialog reads back null.
        if(bundle != null) {
            args.putBundle("click_bundle", bundle);
        }

        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        // Stored as fragment arguments so the values are available again in onCreateDialog and
        // clickListener, including after the framework recreates the fragment.
        fragment.setArguments(args);
        return fragment;
    }

    public static ConfirmDialogFragment newInstanceWithCancel(String title, String prompt,
                                                               int hostTabNo, String clickTag, boolean cancellable) {

        return newInstanceWithButtons(title, prompt, hostTabNo, clickTag,
                R.string.ok, cancellable ? R.string.cancel : -1, -1);
    }

    public interface DialogButtonListener {
        void onPositiveClicked(int tabNo, String clickTag, Bundle bundle);
        void onNeutralClicked(int tabNo, String clickTag, Bundle bundle);
        void onNegativeClicked(int tabNo, String clickTag, Bundle bundle);
    }

    /**
     * Set in onAttach and cleared in onDestroyView; clickListener calls it directly, so it has to
     * be non-null whenever a button can be pressed.
     */
    public DialogButtonListener listener = null;
    /**
     * Filled from the click_bundle argument in onCreateDialog and handed unchanged to every
     * listener callback.
     */
    public Bundle clickBundle = null;

    public final DialogInterface.OnClickListener clickListener = (dialogInterface, which) -> {
        // The tag and tab number are reread from the arguments on each click rather than cached.
        String tag = getArguments().getString("click_tag");

        int hostTabNo = getArguments().getInt("fragment_tabno");

        switch(which) {
            case Dialog.BUTTON_POSITIVE:
                listener.onPositiveClicked(hostTabNo, tag, clickBundle);
                break;
            case Dialog.BUTTON_NEUTRAL:
                listener.onNeutralClicked(hostTabNo, tag, clickBundle);
                break;
            case Dialog.BUTTON_NEGATIVE:
                listener.onNegativeClicked(hostTabNo, tag, clickBundle);
                break;
            // Any other which value is ignored.
            default:
                break;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        String title = args.getString("title");
        String prompt = args.getString("prompt");
        int positiveResId = args.getInt("positive_res_id");
        int neutralResId = args.getInt("neutral_res_id");
        int negativeResId = args.getInt("negative_res_id");
        // Must run before any click, since clickListener passes this field to the listener.
        clickBundle = args.getBundle("click_bundle");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Set the dialog title
        builder.setTitle(title)
                // Set the dialog message
                .setMessage(prompt)
                // Specify possible button clicks, set what they do with OnClickListener
                .setPositiveButton(positiveResId, clickListener);
        // -1 from the factories means no button; the positive button has no such check and is
        // always added.
        if(neutralResId > -1) {
            builder.setNeutralButton(neutralResId, clickListener);
        }
        if(negativeResId > -1) {
            builder.setNegativeButton(negativeResId, clickListener);
        }

        return builder.create();
    }

    /**
     * Checks that the implementing activity has implemented the proper listener
     * Stores the listener for future use
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            // The cast both checks and stores: a host that doesn't implement DialogButtonListener
            // fails here at attach time rather than at the first click.
            listener = (DialogButtonListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement DialogPositiveClickedListener");
        }
    }
}
