/*
 * Binds the views of the dialog_c1_connect layout: a title and four steps, each shown by a check
 * image and a progress bar, under a RelativeLayout root. inflate builds the layout and passes it
 * to bind. bind finds every view by id and either returns a binding holding them all or fails on
 * the first one missing. The fields are set once in the constructor and never change.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrorex.mobile.us.R;

public final class ConnectDeviceDialogBinding {
  public final RelativeLayout rootView;

  public final ImageView configuringDeviceCheck;

  public final ProgressBar configuringDeviceProgress;

  public final ImageView startingAppConnectionCheck;

  public final ProgressBar startingAppConnectionProgress;

  public final ImageView startingConnectionCheck;

  public final ProgressBar startingConnectionProgress;

  public final TextView title;

  public final ImageView wakeupCheck;

  public final ProgressBar wakeupProgress;

  public ConnectDeviceDialogBinding(RelativeLayout rootView,
      ImageView configuringDeviceCheck, ProgressBar configuringDeviceProgress,
      ImageView startingAppConnectionCheck,
      ProgressBar startingAppConnectionProgress,
      ImageView startingConnectionCheck,
      ProgressBar startingConnectionProgress, TextView title,
      ImageView wakeupCheck, ProgressBar wakeupProgress) {
    this.rootView = rootView;
    this.configuringDeviceCheck = configuringDeviceCheck;
    this.configuringDeviceProgress = configuringDeviceProgress;
    this.startingAppConnectionCheck = startingAppConnectionCheck;
    this.startingAppConnectionProgress = startingAppConnectionProgress;
    this.startingConnectionCheck = startingConnectionCheck;
    this.startingConnectionProgress = startingConnectionProgress;
    this.title = title;
    this.wakeupCheck = wakeupCheck;
    this.wakeupProgress = wakeupProgress;
  }

  public RelativeLayout getRoot() {
    return rootView;
  }

  public static ConnectDeviceDialogBinding inflate(LayoutInflater inflater) {
    // With a null parent, the inflater builds no layout params for the root view from the XML.
    return inflate(inflater, null, false);
  }

  public static ConnectDeviceDialogBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached, so the call returns the layout's own root rather than parent,
    // which bind needs; attaching is then done by hand.
    View root = inflater.inflate(R.layout.dialog_c1_connect, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  public static ConnectDeviceDialogBinding bind(View rootView) {
    // Holds the id of the current lookup, so after a break it names the view that was missing.
    int id;
    // Each failed lookup breaks out of this labeled block, which skips the return and reaches the
    // exception below.
    missingId: {
      id = R.id.connectdevice_configuring_device_check;
      ImageView configuringDeviceCheck = rootView.findViewById(id);
      if (configuringDeviceCheck == null) {
        break missingId;
      }

      id = R.id.connectdevice_configuring_device_check_progress;
      ProgressBar configuringDeviceProgress = rootView.findViewById(id);
      if (configuringDeviceProgress == null) {
        break missingId;
      }

      id = R.id.connectdevice_starting_app_connection;
      ImageView startingAppConnectionCheck = rootView.findViewById(id);
      if (startingAppConnectionCheck == null) {
        break missingId;
      }

      id = R.id.connectdevice_starting_app_connection_progress;
      ProgressBar startingAppConnectionProgress = rootView.findViewById(id);
      if (startingAppConnectionProgress == null) {
        break missingId;
      }

      id = R.id.connectdevice_startingconnection_check;
      ImageView startingConnectionCheck = rootView.findViewById(id);
      if (startingConnectionCheck == null) {
        break missingId;
      }

      id = R.id.connectdevice_startingconnection_check_progress;
      ProgressBar startingConnectionProgress = rootView.findViewById(id);
      if (startingConnectionProgress == null) {
        break missingId;
      }

      id = R.id.connectdevice_title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = R.id.connectdevice_wakeup_check;
      ImageView wakeupCheck = rootView.findViewById(id);
      if (wakeupCheck == null) {
        break missingId;
      }

      id = R.id.connectdevice_wakeup_check_progress;
      ProgressBar wakeupProgress = rootView.findViewById(id);
      if (wakeupProgress == null) {
        break missingId;
      }

      // The cast needs the root to be a RelativeLayout; any other type throws ClassCastException.
      return new ConnectDeviceDialogBinding((RelativeLayout) rootView, configuringDeviceCheck,
          configuringDeviceProgress, startingAppConnectionCheck, startingAppConnectionProgress,
          startingConnectionCheck, startingConnectionProgress, title, wakeupCheck, wakeupProgress);
    }
    // getResourceName gives the full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
