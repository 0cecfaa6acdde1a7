package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.talrorex.mobile.us.R;

public class TextInputDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public final TextInputListener listener;
	public final boolean rememberEnabled;
	public String text;
	public EditText input;
	public CheckBox rememberCheckBox;

	public TextInputDialog(final Context context,
	                       final TextInputListener listener, final String initialText,
	                       final int inputType, final boolean offerRemember) {
		// Theme 0 makes AlertDialog use the default alert dialog theme from the context.
		this(context, 0, listener, initialText, inputType, offerRemember);
	}

	/**
	 * Receives the result of the dialog.
	 */
	public interface TextInputListener {
		/**
		 * Called when the dialog is accepted.
		 *
		 * @param inputView    the text field of the dialog
		 * @param text         the entered text
		 * @param withRemember whether the remember option was offered and checked
		 */
		void onConfirm(EditText inputView, String text, boolean withRemember);

		/**
		 * Called when the dialog is cancelled.
		 *
		 * @param inputView the text field of the dialog
		 */
		void onCancel(EditText inputView);
	}

	public TextInputDialog(final Context context, final int theme,
	                          final TextInputListener listener, final String initialText,
	                          final int inputType, final boolean offerRemember) {
		super(context, theme);

		this.listener = listener;
		this.text = initialText;
		this.rememberEnabled = offerRemember;

		// No icon resource
		setIcon(0);

		// Create OK and Cancel buttons
		final Context alertCtx = getContext();
		// This dialog handles both buttons, and onClick tells them apart by the button id.
		setButton(DialogInterface.BUTTON_POSITIVE, alertCtx.getText(R.string.ok), this);
		setButton(DialogInterface.BUTTON_NEGATIVE,
				alertCtx.getText(R.string.cancel), this);

		// Inflate a view to set the contents of this dialog
		final LayoutInflater minflate = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = minflate.inflate(R.layout.dialog_text, null);
		input = (EditText) view.findViewById(R.id.textdialog_text);
		input.setText(this.text);
		input.setInputType(inputType);
		// The initial text starts selected, so typing replaces it.
		input.selectAll();

		View rememberContainer = view.findViewById(R.id.textdialog_offer_remember_container);
		if (!offerRemember) {
			rememberContainer.setVisibility(View.GONE);
		}
		rememberCheckBox = (CheckBox) view.findViewById(R.id.textdialog_checkbox);
		rememberCheckBox.setChecked(true);

		setView(view);
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// Without a listener, the buttons only dismiss the dialog.
		if (listener != null) {
			// Clear the input focus before notifying the listener
			input.clearFocus();

			if (which == BUTTON_POSITIVE) {
				// withRemember is true only when the option was offered and the box is still
				// checked.
				listener.onConfirm(input, input.getText().toString(), rememberEnabled && rememberCheckBox.isChecked());
			} else if (which == BUTTON_NEGATIVE) {
				listener.onCancel(input);
			}
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The keys must match those written in onSaveInstanceState.
		input.setText(savedInstanceState.getString("text"));
		rememberCheckBox.setChecked(savedInstanceState.getBoolean("remember"));
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle savedState = super.onSaveInstanceState();
		savedState.putString("text", input.getText().toString());
		savedState.putBoolean("remember", rememberCheckBox.isChecked());
		return savedState;
	}
}
