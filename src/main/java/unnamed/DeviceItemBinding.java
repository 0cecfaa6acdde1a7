package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrorex.mobile.us.R;

/**
 * View binding for the layout item_device, one row of the device list.
 */
public final class DeviceItemBinding {
  public final LinearLayout root;

  public final ImageView logoImage;

  public final TextView nameText;

  public final TextView serialText;

  public final TextView recorderSerialText;

  public final TextView statusText;

  public final ImageButton actionButton;

  public DeviceItemBinding(LinearLayout root, ImageView logoImage, TextView nameText,
      TextView serialText, TextView recorderSerialText, TextView statusText,
      ImageButton actionButton) {
    this.root = root;
    this.logoImage = logoImage;
    this.nameText = nameText;
    this.serialText = serialText;
    this.recorderSerialText = recorderSerialText;
    this.statusText = statusText;
    this.actionButton = actionButton;
  }

  public LinearLayout getRoot() {
    return root;
  }

  public static DeviceItemBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DeviceItemBinding bind(View rootView) {
    return new DeviceItemBinding((LinearLayout) rootView,
        rootView.findViewById(R.id.device_item_logo),
        rootView.findViewById(R.id.device_item_name),
        rootView.findViewById(R.id.device_item_serial),
        rootView.findViewById(R.id.device_item_recorder_serial),
        rootView.findViewById(R.id.device_item_status),
        rootView.findViewById(R.id.device_item_action));
  }
}
