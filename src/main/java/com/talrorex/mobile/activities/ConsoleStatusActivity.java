/*
 * Hosts the console status fragment, added under "fragment_tag_consolestatus" only on a fresh
 * start, on top of the connected-console base activity. The options menu drives three actions:
 * refresh asks the fragment to schedule a status poll, settings opens the configuration screen,
 * and disconnect shows a confirmation whose positive answer calls the base disconnectConsole. All
 * other dialog callbacks are accepted and ignored.
 */
package com.talrorex.mobile.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.talrorex.mobile.us.R;

import unnamed.ConfirmDialogFragment;
import unnamed.ConsoleFragment;
import unnamed.ConsoleStatusFragment;
import unnamed.Logger;
import unnamed.TextInputDialogFragment2.TextDialogListener;
import unnamed.ConfirmDialogFragment.DialogButtonListener;

/**
 * The ConsoleStatusActivity is a container for the ConsoleStatusFragment that will be displayed in it.
 */
public class ConsoleStatusActivity extends ConsoleConnectedActivity implements TextDialogListener, DialogButtonListener {

    /**
     * Null until onCreate finds it; while null the base updateUi leaves the overlay alone.
     */
    public View waitingView = null;

    @Override
    public View getWaitingView() {return waitingView;}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_console_session);

        waitingView = findViewById(R.id.console_session_waiting);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // A top-level screen, so both up navigation and the home button are turned off.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }
        else {
            Logger.error("ActionBar was null! Closing activity");
            finish();
        }

        // After recreation the fragment manager restores the status fragment under its tag, so it
        // is not added twice.
        if (savedInstanceState != null) {
            return;
        }

        // set up the ConsoleStatusFragment
        ConsoleStatusFragment csf = ConsoleStatusFragment.newInstance();

        getSupportFragmentManager().beginTransaction().add(R.id.console_session_fragment_container, csf, "fragment_tag_consolestatus").commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.console_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // force refresh of polling info
            case R.id.action_refresh:
                FragmentManager f = getSupportFragmentManager();
                // The lookup uses the same tag as onCreate; before the fragment is attached it
                // returns null and the refresh does nothing.
                ConsoleFragment csf = (ConsoleFragment)f.findFragmentByTag("fragment_tag_consolestatus");
                if (csf != null) {
                    csf.scheduleStatusPoll();
                }
                return true;
            // Open config activity as a child of this one
            case R.id.action_settings:
                // The configuration screen starts on top, leaving this activity in the back stack
                // to return to.
                Intent configIntent = new Intent(this, ConsoleConfigActivity.class);
                startActivity(configIntent);
                return true;
            case R.id.action_disconnect:
                // show confirmation dialog
                String awtext = getString(R.string.confirm_disconnect_text);
                // The dialog tag is the string that onPositiveClicked receives as due, linking the
                // confirmation to the disconnect.
                ConfirmDialogFragment cdf = ConfirmDialogFragment.newInstanceWithButtons(getString(R.string.confirm_disconnect_title), awtext, -1, "dialogtag_disconnect_confirm", R.string.yes, R.string.cancel, -1);
                cdf.show(getSupportFragmentManager(), "dialogtag_disconnect_confirm");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }



    /**
     * This screen opens no text dialogs of its own, so these callbacks do nothing.
     */
    @Override
    public void onTextEntered(int requestCode, String due, String value) {  }
    @Override
    public void onTextCancelled(int requestCode, String due) {  }

    @Override
    public void onNeutralClicked(int requestCode, String due, Bundle extras) {  }
    @Override
    public void onNegativeClicked(int requestCode, String due, Bundle extras) {  }

    /**
     * Only the disconnect confirmation acts; disconnectConsole then either disconnects with the
     * waiting overlay or finishes.
     */
    @Override
    public void onPositiveClicked(int requestCode, String due, Bundle extras) {
        if("dialogtag_disconnect_confirm".equals(due)){
            disconnectConsole();
        }
    }


}
