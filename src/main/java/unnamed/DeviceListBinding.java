package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrorex.mobile.us.R;

/**
 * View binding for the layout fragment_device_list.
 */
public final class DeviceListBinding {
  public final LinearLayout root;

  public final TextView connectdeviceHeading;

  public final TextView connectdeviceMode;

  public final TextView connectdeviceNoDevicesFound;

  public final TextView connectdeviceScanningtext;

  public final LinearLayout connectdeviceScannningsection;

  public final RecyclerView deviceRecyclerview;

  public DeviceListBinding(LinearLayout root,
      TextView connectdeviceHeading, TextView connectdeviceMode,
      TextView connectdeviceNoDevicesFound, TextView connectdeviceScanningtext,
      LinearLayout connectdeviceScannningsection,
      RecyclerView deviceRecyclerview) {
    this.root = root;
    this.connectdeviceHeading = connectdeviceHeading;
    this.connectdeviceMode = connectdeviceMode;
    this.connectdeviceNoDevicesFound = connectdeviceNoDevicesFound;
    this.connectdeviceScanningtext = connectdeviceScanningtext;
    this.connectdeviceScannningsection = connectdeviceScannningsection;
    this.deviceRecyclerview = deviceRecyclerview;
  }

  public LinearLayout getRoot() {
    return root;
  }

  public static DeviceListBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflated against parent for its layout params but not attached; attaching happens only
    // through addView below when asked.
    View root = inflater.inflate(R.layout.fragment_device_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first view id not found under rootView.
   */
  public static DeviceListBinding bind(View rootView) {
    // Holds the id being looked up, so a break out of the block reports exactly that one.
    int id;
    missingId: {
      id = R.id.connectdevice_heading;
      TextView connectdeviceHeading = rootView.findViewById(id);
      if (connectdeviceHeading == null) {
        break missingId;
      }

      id = R.id.connectdevice_mode;
      TextView connectdeviceMode = rootView.findViewById(id);
      if (connectdeviceMode == null) {
        break missingId;
      }

      id = R.id.connectdevice_no_devices_found;
      TextView connectdeviceNoDevicesFound = rootView.findViewById(id);
      if (connectdeviceNoDevicesFound == null) {
        break missingId;
      }

      id = R.id.connectdevice_scanningtext;
      TextView connectdeviceScanningtext = rootView.findViewById(id);
      if (connectdeviceScanningtext == null) {
        break missingId;
      }

      id = R.id.connectdevice_scannningsection;
      LinearLayout connectdeviceScannningsection = rootView.findViewById(id);
      if (connectdeviceScannningsection == null) {
        break missingId;
      }

      id = R.id.device_recyclerview;
      RecyclerView deviceRecyclerview = rootView.findViewById(id);
      if (deviceRecyclerview == null) {
        break missingId;
      }

      // rootView must be a LinearLayout; any other root fails this cast with ClassCastException.
      return new DeviceListBinding((LinearLayout) rootView, connectdeviceHeading,
          connectdeviceMode, connectdeviceNoDevicesFound, connectdeviceScanningtext,
          connectdeviceScannningsection, deviceRecyclerview);
    }
    // Reached only through a break, when a lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
