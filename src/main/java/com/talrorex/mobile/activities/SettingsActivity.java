/*
 * Hosts SettingsFragment under a fixed tag and serves as the listener for the single-choice,
 * confirm and text-input dialogs, passing each callback on to that fragment when it is present. A
 * DeviceServiceClient is bound in onCreate and its session is stopped and unbound in onDestroy.
 * While the activity is resumed, a Handler loop calls sendReset once a second. Device state
 * callbacks go through applyState, which returns to DeviceListActivity once a recorder that was
 * seen active reports no state flags at all.
 */
package com.talrorex.mobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import com.talrorex.mobile.us.R;

import unnamed.ConfirmDialogFragment;
import unnamed.DeviceServiceClient;
import unnamed.SettingsFragment;
import unnamed.SingleChoiceDialogFragment;
import unnamed.TextInputDialogFragment2;

public class SettingsActivity extends FragmentActivity
  implements SingleChoiceDialogFragment.PositiveClickedListener, ConfirmDialogFragment.DialogButtonListener,
  TextInputDialogFragment2.TextDialogListener {
  /**
   * The same tag is used to add the fragment in onCreate and to look it up when dialog callbacks
   * are forwarded.
   */
  public final String fragmentTag = "fragment_tag_settings";
  public DeviceServiceClient connection;
  public final Handler handler = new Handler();
  /**
   * Gates the periodic loop: onPause clears it and removes pending posts, so the task stops
   * re-posting itself.
   */
  public boolean resumed;
  /**
   * Latches to true once flag 0x2 is seen and is never reset, so a later state of 0 means the
   * device went from active to gone.
   */
  public boolean navigated;
  public final DeviceServiceClient.DeviceCallback listener = new DeviceServiceClient.DeviceCallback() {
    @Override
    public void onStateChanged(int stateFlags, String address) {
      super.onStateChanged(stateFlags, address);
      applyState(address, stateFlags);
    }

    @Override
    public void onDevicesConnected(int stateFlags, String recorder, String console, String c1Adc) {
      super.onDevicesConnected(stateFlags, recorder, console, c1Adc);
      applyState(recorder, stateFlags);
    }
  };
  /**
   * Example: flags 0x2 set navigated, and a later callback with 0 disconnects and opens
   * DeviceListActivity. A 0 that arrives before any 0x2 is ignored, so an initial empty state does
   * not leave this screen. The recorder argument is not read.
   */
  public final void applyState(String recorder, int stateFlags) {
    // 0x2: recorder connected and active
    if ((stateFlags & 2) > 0) {
      navigated = true;
    }

    if (navigated && stateFlags == 0) {
      connection.disconnectDevice();
      var i = new Intent(this, DeviceListActivity.class);
      startActivity(i);
      finish();
    }
  }
  public final Runnable periodicTask = new Runnable() {
    @Override
    public void run() {
    if (resumed) {
      connection.sendReset();
      // Re-posts itself every 1000 ms; the resumed check above ends the chain after onPause.
      handler.postDelayed(this, 1000);
    }
    }
  };
  @Override
  public void onItemChosen(int requestCode, String tag, int indexSelected) {
    // The cast throws if the tagged fragment does not implement this listener. When no fragment
    // has the tag, the event is dropped.
    var fragment = (SingleChoiceDialogFragment.PositiveClickedListener)getSupportFragmentManager().findFragmentByTag(fragmentTag);
    if (fragment != null) {
      fragment.onItemChosen(requestCode, tag, indexSelected);
    }
  }
  @Override
  public void onTextEntered(int requestCode, String tag, String value) {
    var fragment = (TextInputDialogFragment2.TextDialogListener)getSupportFragmentManager().findFragmentByTag(fragmentTag);
    if (fragment != null) {
      fragment.onTextEntered(requestCode, tag, value);
    }
  }
  /**
   * Cancellation is not forwarded to the fragment.
   */
  @Override
  public void onTextCancelled(int requestCode, String tag) {
  }
  @Override
  public void onNeutralClicked(int requestCode, String tag, Bundle options) {
    var fragment = (ConfirmDialogFragment.DialogButtonListener)getSupportFragmentManager().findFragmentByTag(fragmentTag);
    if (fragment != null) {
      fragment.onNeutralClicked(requestCode, tag, options);
    }
  }
  @Override
  public void onNegativeClicked(int requestCode, String tag, Bundle options) {
    var fragment = (ConfirmDialogFragment.DialogButtonListener)getSupportFragmentManager().findFragmentByTag(fragmentTag);
    if (fragment != null) {
      fragment.onNegativeClicked(requestCode, tag, options);
    }
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fragment_frame);
    var actionBar = getActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    connection = new DeviceServiceClient(getApplicationContext(), listener);
    // Binding happens on every create, including recreation, while the fragment is added only on a
    // fresh start.
    connection.bindToService();

    // On recreation the fragment manager restores SettingsFragment itself, so adding it again
    // would put a second fragment under the same tag.
    if (savedInstanceState != null) {
      return;
    }
    var fm = getSupportFragmentManager();
    var ft = fm.beginTransaction();
    var fragment = new SettingsFragment();
    ft.add(R.id.activityfragment_main_frame, fragment, fragmentTag);
    ft.commit();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with bindToService in onCreate.
    connection.stopSessionAndUnbind();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    resumed = false;
    // Removing the posted task as well as clearing resumed stops a run already queued from sending
    // one more reset.
    handler.removeCallbacks(periodicTask);
  }

  @Override
  public void onResume() {
    super.onResume();
    resumed = true;
    // Runs the first sendReset immediately; after that the task schedules itself.
    handler.post(periodicTask);
  }

  @Override
  public void onPositiveClicked(int requestCode, String tag, Bundle options) {
    var fragment = (ConfirmDialogFragment.DialogButtonListener)getSupportFragmentManager().findFragmentByTag(fragmentTag);
    if (fragment != null) {
      fragment.onPositiveClicked(requestCode, tag, options);
    }
  }
}
