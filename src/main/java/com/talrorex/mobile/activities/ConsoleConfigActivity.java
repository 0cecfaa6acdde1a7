/*
 * Hosts the console configuration fragment inside the connected-console base activity, which
 * supplies the service binding, status polling and password prompt. The fragment is added under
 * the tag "fragment_tag_consoleconfig" only on a fresh start. Text-dialog and confirm-dialog
 * callbacks that reach the activity are passed on to whatever fragment holds that tag, and the
 * home arrow closes the screen.
 */
package com.talrorex.mobile.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.talrorex.mobile.us.R;

import unnamed.ConfirmDialogFragment.DialogButtonListener;
import unnamed.ConsoleConfigFragment;
import unnamed.Logger;
import unnamed.TextInputDialogFragment2.TextDialogListener;

public class ConsoleConfigActivity extends ConsoleConnectedActivity implements TextDialogListener, DialogButtonListener {

    /**
     * Null until onCreate finds it after setContentView; while null, the base updateUi skips
     * showing or hiding the waiting overlay.
     */
    public View waitingView = null;

    @Override
    public View getWaitingView() {return waitingView;}


    // TextDialog callback, forwarded to the config fragment
    @Override
    public void onTextEntered(int requestCode, String due, String value) {
        FragmentManager fm = getSupportFragmentManager();
        // The cast assumes the fragment under this tag implements TextDialogListener; if no
        // fragment is attached yet the lookup returns null and the callback is dropped.
        TextDialogListener tdl = (TextDialogListener)fm.findFragmentByTag("fragment_tag_consoleconfig");
        if (tdl!=null) {
            tdl.onTextEntered(requestCode, due, value);
        }
    }

    // TextDialog callback, forwarded to the config fragment
    @Override
    public void onTextCancelled(int requestCode, String due) {
        FragmentManager fm = getSupportFragmentManager();
        TextDialogListener confirmListener = (TextDialogListener)fm.findFragmentByTag("fragment_tag_consoleconfig");
        if (confirmListener!=null) {
            confirmListener.onTextCancelled(requestCode, due);
        }
    }

    /**
     * Button callbacks follow the same lookup-and-forward pattern, passing the request code,
     * dialog tag and extras through unchanged.
     */
    @Override
    public void onNeutralClicked(int requestCode, String due, Bundle extras) {
        FragmentManager fm = getSupportFragmentManager();
        DialogButtonListener confirmListener = (DialogButtonListener)fm.findFragmentByTag("fragment_tag_consoleconfig");
        if (confirmListener!=null) {
            confirmListener.onNeutralClicked(requestCode, due, extras);
        }
    }
    @Override
    public void onNegativeClicked(int requestCode, String due, Bundle extras) {
        FragmentManager fm = getSupportFragmentManager();
        DialogButtonListener confirmListener = (DialogButtonListener)fm.findFragmentByTag("fragment_tag_consoleconfig");
        if (confirmListener!=null) {
            confirmListener.onNegativeClicked(requestCode, due, extras);
        }
    }

    @Override
    public void onPositiveClicked(int requestCode, String due, Bundle extras) {
        FragmentManager fm = getSupportFragmentManager();
        DialogButtonListener confirmListener = (DialogButtonListener)fm.findFragmentByTag("fragment_tag_consoleconfig");
        if (confirmListener!=null) {
            confirmListener.onPositiveClicked(requestCode, due, extras);
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_console_session);

        waitingView = findViewById(R.id.console_session_waiting);

        // This reads the framework action bar, not a support one; finish() only schedules closing,
        // so the fragment setup below still runs when it is null.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        else {
            Logger.error("ActionBar was null! Closing activity");
            finish();
        }

        // On recreation the fragment manager restores the fragment under its tag, so adding
        // another here would create a duplicate.
        if (savedInstanceState != null) {
            return;
        }

        // set up the ConsoleConfigFragment
        ConsoleConfigFragment ccf = ConsoleConfigFragment.newInstance();

        // The tag must match the string used by every forwarding callback above, or they find
        // nothing.
        getSupportFragmentManager().beginTransaction().add(R.id.console_session_fragment_container, ccf, "fragment_tag_consoleconfig").commit();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow enabled in onCreate simply finishes this activity, returning to the one
        // that started it.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds nothing of its own; the menu stays as the superclass prepares it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

}
