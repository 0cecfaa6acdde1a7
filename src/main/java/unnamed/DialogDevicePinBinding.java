/*
 * Binds the dialog_device_pin layout: it inflates the layout or takes an existing root, finds the
 * PIN EditText by id and holds both views. The one-argument inflate uses no parent. With
 * attachToParent, the view is inflated unattached and then added through addView.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talrorex.mobile.us.R;

public final class DialogDevicePinBinding {
  public final LinearLayout rootView;

  public final EditText pinEdit;

  public DialogDevicePinBinding(LinearLayout rootView, EditText pinEdit) {
    this.rootView = rootView;
    this.pinEdit = pinEdit;
  }

  public LinearLayout getRootView() {
    return rootView;
  }

  public static DialogDevicePinBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static DialogDevicePinBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_device_pin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the id if edit_pin is absent. The root is cast to
   * LinearLayout, so any other root type fails with ClassCastException.
   */
  public static DialogDevicePinBinding bind(View rootView) {
    EditText pinEdit = rootView.findViewById(R.id.edit_pin);
    if (pinEdit == null) {
      String missingId = rootView.getResources().getResourceName(R.id.edit_pin);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    return new DialogDevicePinBinding((LinearLayout) rootView, pinEdit);
  }
}
