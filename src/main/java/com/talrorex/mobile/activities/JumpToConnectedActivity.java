/*
 * Waiting screen opened when a connection is already active: it binds to the device service and,
 * from its callbacks, opens the A1 session or console status screen, then finishes.
 * onDevicesConnected handles the first report. If an A1 address arrives without bit 0x10 in
 * targetType, waitingForLogin defers the decision to onStateChanged. The binding made in onCreate
 * is released in onDestroy.
 */
package com.talrorex.mobile.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talrorex.mobile.us.R;

import unnamed.ByteUtils;
import unnamed.DeviceServiceClient;
import unnamed.Logger;

public class JumpToConnectedActivity extends Activity {

    public DeviceServiceClient connection;
    /**
     * Set only while an A1 address has been reported without bit 0x10, so onStateChanged acts at
     * most once.
     */
    private boolean waitingForLogin = false;

    public final DeviceServiceClient.DeviceCallback connectionListener = new DeviceServiceClient.DeviceCallback() {

        @Override
        public void onDevicesConnected(int targetType, String address, String consoleAddress, String adcAddress) {
            super.onDevicesConnected(targetType, address, consoleAddress, adcAddress);

            // A non-null A1 address wins over the console address. A recorder still logging in
            // (no 0x10 yet) is opened from onStateChanged, as the device list waits for 0x10 too.
            if (address != null && (targetType & 0x10) == 0) {
                waitingForLogin = true;
                return;
            } else if (address != null) {
                Logger.debug("a1address null event");
                final Intent intents = ByteUtils.createA1Intent(JumpToConnectedActivity.this);
                startActivity(intents);
            } else if (consoleAddress != null) {
                Logger.debug("consoleAddress null event");
                startActivity(ByteUtils.createConsoleIntent(JumpToConnectedActivity.this));
            }
            JumpToConnectedActivity.this.finish();
        }

        @Override
        public void onStateChanged(int newState, String message) {
            super.onStateChanged(newState, message);
            // Example: newState 0x10 opens the A1 session, while 0x10000 has zero low 16 bits and
            // only closes the screen.
            if (waitingForLogin && ((newState & 0x10) != 0 || (newState & 0xFFFF) == 0)) {
                waitingForLogin = false;
                if ((newState & 0x10) != 0) {
                    startActivity(ByteUtils.createA1Intent(JumpToConnectedActivity.this));
                }
                JumpToConnectedActivity.this.finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waiting_layout);
        connection = new DeviceServiceClient(getApplicationContext() ,connectionListener);
        connection.bindToService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        connection.stopSessionAndUnbind();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.info("onPause()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info("onResume()");
    }
}
