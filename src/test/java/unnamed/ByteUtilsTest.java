package unnamed;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.InvalidParameterException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ByteUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The oximeter address as DeviceConfigFragment stores, shows and checks it; the gateway as ConsoleConfigFragment sends it. */
    @Test
    public void addressesAreParsedToTheBareFormAndShownInPairs() {
        String stored = ByteUtils.parseAddress(" 7d:a4:00:05:1c:00 ");
        assertEquals("7DA400051C00", stored);
        String bare = ByteUtils.toBareAddress(stored);
        assertTrue(ByteUtils.isValidAddress(bare));
        assertEquals("7D.A4.00.05.1C.00", ByteUtils.formatAddress(bare, "."));
        assertEquals("7D:A4:00:05:1C:00", ByteUtils.formatAddress("7d.a4.00.05.1c.00"));

        assertFalse(ByteUtils.isValidAddress(ByteUtils.parseAddress("7D.A4.00.05.1C")));
        assertFalse(ByteUtils.isValidAddress(ByteUtils.parseAddress("7D.A4.00.05.1C.0G")));
        assertFalse(ByteUtils.isValidAddress(ByteUtils.toBareAddress(null)));

        assertEquals("192.168.1.10", ByteUtils.normalizeAddress(" 192.168.001.010"));
    }

    /** A PIN saved by DeviceListActivity and a console password hash saved by ConsoleConnectedActivity, each read back by address. */
    @Test
    public void credentialsAreKeptPerAddress() {
        String recorder = "9E:8B:10:11:00:11";
        String console = "00:11:22:33:44:55";
        ByteUtils.savePin(context, "1234", recorder, true);
        ByteUtils.storeConsolePassword(context, "hash", console, false);

        assertEquals("1234", ByteUtils.getStoredValue(context, recorder));
        assertEquals("1234", ByteUtils.getStoredValue(context, recorder.toLowerCase()));
        assertEquals("hash", ByteUtils.getUserHash(context, console));
        assertEquals("hash", ByteUtils.getDeviceId(context, console));

        ByteUtils.clearStoredValue(context, recorder);
        assertNull(ByteUtils.getStoredValue(context, recorder));
        assertEquals("hash", ByteUtils.getStoredValue(context, console));

        ByteUtils.clearPasswords(context, true);
        try {
            ByteUtils.getDeviceId(context, console);
            fail("no console id expected");
        } catch (InvalidParameterException expected) {
            // ConsoleFragment.getConsoleId reports this as no console
        }
    }

    /** NfcLaunchActivity writes the online mode; the settings screen, the session screen and the device list read it under their own names. */
    @Test
    public void aSettingWrittenUnderOneNameIsReadUnderTheOthers() {
        assertFalse(ByteUtils.getBooleanSetting(context, "isinonlinemode"));
        ByteUtils.putBoolean(context, "isinonlinemode", true);

        assertTrue(ByteUtils.getBooleanSetting(context, "isinonlinemode"));
        assertTrue(ByteUtils.readBooleanSetting(context, "isinonlinemode"));
        assertTrue(ByteUtils.getBoolean(context, "isinonlinemode"));
        assertTrue(context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("isinonlinemode", false));

        // The settings screen shows "disconnectwhenidle" on until it is switched off there.
        assertTrue(ByteUtils.getBooleanPref(context, "disconnectwhenidle"));
        ByteUtils.saveBooleanSetting(context, "disconnectwhenidle", false);
        assertFalse(ByteUtils.readBooleanSetting(context, "disconnectwhenidle"));
        assertFalse(ByteUtils.getBooleanPref(context, "disconnectwhenidle"));
    }
}
