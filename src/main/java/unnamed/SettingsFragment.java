/*
 * Shows a settings list whose entries depend on the connection state and whose values come from
 * the "settings" shared preferences, the device state tracker and live diagnostics. The lifecycle
 * sets things up in order: onAttach stores appContext and the unit names, onCreate reads the mode
 * and registers the device listener, onCreateView inflates the list and overlay, and
 * onActivityCreated creates the adapter and builds the items. buildItems decides which entries
 * exist, while updateItemValues fills their subtitles and check marks. Connection callbacks,
 * device-state changes and a 600 ms loop started in onStart call these again. Taps open dialogs
 * keyed by item key, and the dialog callbacks write preferences or send values through the
 * inherited bleScanner, then refresh.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.talrorex.mobile.us.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import unnamed.SettingsAdapter.SettingsItem;

public class SettingsFragment extends ConnectDeviceFragment implements
		SingleChoiceDialogFragment.PositiveClickedListener,
		TextInputDialogFragment2.TextDialogListener, ConfirmDialogFragment.DialogButtonListener {

	/**
	 * The `*` quantifier means an empty string also matches and passes the friendly-name check.
	 */
	public static final Pattern ASCII_ONLY_PATTERN = Pattern.compile("^[\\p{ASCII}]*$");
	public static final DateFormat TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.GERMAN);

	public SettingsAdapter adapter = null;
	public Context appContext = null;
	public String[] unitNames = null;
	public ListView listView = null;
	public View waitingOverlay = null;
	/**
	 * When true, updateItemValues shows the waiting overlay; it is set after a friendly name is
	 * sent and cleared on the next device-state change.
	 */
	public boolean isWaiting = false;
	public final Handler handler = new Handler();
	/**
	 * Counts taps on the version entry; it is reset in onStart and after each toggle.
	 */
	public int retryCount = 0;
	/**
	 * Read only in onCreate, so it keeps that value for the fragment's lifetime even if the mode
	 * preference changes later.
	 */
	public boolean isOnlineMode = false;

	//region INNER CLASSES
	public class RefreshLoop implements Runnable {
		@Override
		public void run() {
			// Re-posts itself every 600 ms while isResumed() returns true. Once it returns false the loop
			// ends, and only the next onStart posts a new one.
			if (isResumed()) {
				requestRefresh(SettingsFragment.this);
				getHandler(SettingsFragment.this).postDelayed(this, 600L);
			}
		}
	}

	/**
	 * The tracker may call this from any thread, so the work is posted to the handler, which is
	 * bound to the thread that constructed the fragment.
	 */
	private void onDeviceChanged(DeviceInfoResponse deviceInfo) {
		handler.post(() -> resetWaitingAndRefresh());
	}

	/**
	 * Clearing isWaiting before refreshing hides the overlay shown while a friendly-name change
	 * was pending.
	 */
	private void resetWaitingAndRefresh() {
		isWaiting = false;
		updateItemValues();
	}
	//endregion

	//region FRAGMENT LIFECYCLE
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Removed again in onDestroy; without that, the tracker would keep calling into a
		// destroyed fragment.
		DeviceStateTrackerHolder.getInstance().addListener(deviceChangeListener);

		// appContext is already set here because onAttach runs before onCreate.
		isOnlineMode = ByteUtils.getBooleanSetting(appContext, "isinonlinemode");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_settings, container, false);
		listView = (ListView)view.findViewById(R.id.settingsfragment_list);
		waitingOverlay = view.findViewById(R.id.settingsfragment_waiting_overlay);

		// On first creation the adapter does not exist yet, so this call only updates the overlay
		// visibility and then returns early.
		updateItemValues();

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		DeviceStateTrackerHolder.getInstance().removeListener(deviceChangeListener);
	}

	@Override
	public DeviceServiceClient.DeviceCallback createScanListener() {
		return connectionListener;
	}

	@Override
	public void onStart() {
		super.onStart();

		requireActivity().invalidateOptionsMenu();
		// Starts the RefreshLoop, whose first run executes on the next handler turn.
		handler.post(new RefreshLoop());
		// Requests the file that readSetupIni later reads for the "debug_dumpsetup" entry.
		BleManagerHolder.getInstance().requestFile(bleScanner, "SETUP.INI");
		// Restarts the version-tap count every time the fragment becomes visible again.
		retryCount = 0;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Fills the values that buildItems left empty once the adapter exists.
		updateItemValues();
	}
	//endregion

	//region EVENTS
	public final SettingsAdapter.ItemEventListener itemListener = new SettingsAdapter.ItemEventListener() {

		@Override
		public boolean onItemClicked(SettingsItem item) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			DialogFragment frag = null;
			SharedPreferences sharedPref = getAppContext(SettingsFragment.this).getSharedPreferences("settings", Context.MODE_PRIVATE);

			if ("units_type".equals(item.key)) {
				String unitType = sharedPref.getString("units_type", "metric");
				// Any stored value other than "metric" selects index 1, which matches the
				// metric/imperial order of unitNames and the mapping in onItemChosen.
				int selIndex = unitType.equals("metric") ? 0 : 1;
				frag = SingleChoiceDialogFragment.newInstance(getAppContext(SettingsFragment.this).getString(R.string.settings_unittype), selIndex, getUnitNames(SettingsFragment.this), 20, item.key);
			}
			else if ("friendlyname".equals(item.key)) {
				// In online mode the name and PIN entries open no dialog; buildItems also shows
				// them disabled in that mode.
				if (isOnlineMode(SettingsFragment.this))
					return true;
				DeviceInfoResponse deviceInfo = DeviceStateTrackerHolder.getInstance().getLastState();
				// With no known device state, the dialog starts with an empty label.
				frag = TextInputDialogFragment2.createText(getAppContext(SettingsFragment.this).getString(R.string.settings_friendlyname), deviceInfo != null ?
						deviceInfo.label : "", 20, item.key);
			}
			else if ("devicepin".equals(item.key)) {
				if (isOnlineMode(SettingsFragment.this))
					return true;
				frag = TextInputDialogFragment2.create(getAppContext(SettingsFragment.this).getString(R.string.settings_device_pin), "", 3, 20, item.key);
			}
			else if ("debug_dumpstats".equals(item.key)) {
				// Debug values are shown inline; no dialog
			}
			else if ("debug_dumpsetup".equals(item.key)) {
				// Debug values are shown inline; no dialog
			}
			else if ("clear_passwords".equals(item.key)) {
				frag = ConfirmDialogFragment.newInstanceWithButtons(getString(R.string.dialog_confirm_clear_passwords),
						getString(R.string.dialog_confirm_clear_text),
						20, item.key, R.string.yes, R.string.cancel, -1);
			}
			else if ("version".equals(item.key)) {
				// Tapping the version entry more than 10 times toggles the demo device option
				if (incrementRetryCount(SettingsFragment.this) > 10) {
					// Reached on the 11th tap, because incrementRetryCount returns 1 through 10
					// for the first ten taps; the flag is then flipped and the count restarts.
					SharedPreferences.Editor editor = sharedPref.edit();
					boolean allowDemo = !sharedPref.getBoolean("allow_demo_device", false);

					editor.putBoolean("allow_demo_device", allowDemo);
					editor.apply();
					retryCount = 0;
					Toast.makeText(getAppContext(SettingsFragment.this), allowDemo ? "Demo device enabled, close/open app to refresh" : "Demo device disabled", Toast.LENGTH_SHORT).show();
				}
			} else if ("isinonlinemode".equals(item.key)) {
				// Index 1 is the online option, matching the whichIndex == 1 check in
				// onItemChosen.
				int selIndex = sharedPref.getBoolean("isinonlinemode", false) ? 1 : 0;
				String[] options = {
						getAppContext(SettingsFragment.this).getString(R.string.mode_ambulatory),
						getAppContext(SettingsFragment.this).getString(R.string.mode_online),
				};
				String[] details = {
						getAppContext(SettingsFragment.this).getString(R.string.mode_ambulatory_details),
						getAppContext(SettingsFragment.this).getString(R.string.mode_online_details)
				};
				frag = ListDialogFragment.newInstance(getAppContext(SettingsFragment.this).getString(R.string.settings_app_mode), selIndex, options, details, 0, item.key);
			}

			// Display dialog...
			if (frag != null) {
				// Every dialog uses the same fragment tag, and its result comes back through this
				// fragment's listener callbacks, matched by the item key passed as the tag.
				frag.show(fm, "tag_dialogfragment");
			}
			else {
				// Any key that leaves frag null reaches this warning, including the debug keys and
				// every version tap.
				Logger.warn("Missing dialog implementation for %s", item.key);
			}

			// The early returns in online mode give true, and every other path gives false.
			return false;
		}

		@Override
		public boolean onItemCheckedChanged(SettingsItem item, boolean isNewValue) {
			// Only these three switches are persisted; any other checkbox change is accepted
			// without being saved.
			if ("sync_device_clock".equals(item.key) || "debug_display_all_signals".equals(item.key) || "disconnectwhenidle".equals(item.key)) {
				ByteUtils.saveBooleanSetting(getAppContext(SettingsFragment.this), item.key, isNewValue);
			}
			return true;
		}
	};

	public final DeviceServiceClient.DeviceCallback connectionListener = new DeviceServiceClient.DeviceCallback() {

		@Override
		public void onStateChanged(int state, String nick) {
			super.onStateChanged(state, nick);

			// Rebuilding first matters because the entries that exist depend on the state bits;
			// the refresh then fills the new items, whose subtitles start empty.
			rebuildItems(SettingsFragment.this);
			requestRefresh(SettingsFragment.this);
		}

		@Override
		public void onDevicesConnected(int numDevices, String deviceName, String firmware, String accelerometer) {
			super.onDevicesConnected(numDevices, deviceName, firmware, accelerometer);

			rebuildItems(SettingsFragment.this);
			requestRefresh(SettingsFragment.this);
		}

	};

	/**
	 * Registered in onCreate and removed in onDestroy, so it must stay the same instance across
	 * both calls.
	 */
	public final DeviceStateTracker.DeviceStateListener deviceChangeListener = deviceInfo -> onDeviceChanged(deviceInfo);

	@Override
	@SuppressLint("StringFormatInvalid")
	public void onTextEntered(int reqCode, String tag, String textValue) {
		if ("friendlyname".equals(tag)) {
			// A non-ASCII name is never sent to the device; the user sees an error dialog that
			// includes the rejected text.
			if (ASCII_ONLY_PATTERN.matcher(textValue).matches()) {
				bleScanner.setFriendlyName(textValue);
				// The overlay stays visible until the device tracker reports a change, which runs
				// resetWaitingAndRefresh.
				isWaiting = true;
				this.updateItemValues();
			}
			else {
				ConfirmDialogFragment.newInstanceWithCancel(getString(R.string.dialog_bad_devicename),
						getString(R.string.dialog_bad_devicename_text, textValue), 20, "alertfragmenttag_bad_nick", false)
						.show(getActivity().getSupportFragmentManager(), "tag_dialogfragment");
			}
		} else if ("devicepin".equals(tag)) {
			// The PIN is sent as typed, without the ASCII check applied to names.
			bleScanner.setNewPin(textValue);
		}
	}

	@Override
	public void onTextCancelled(int reqCode, String tag) {}

	@Override
	public void onPositiveClicked(int reqCode, String tag, Bundle payLoad) {
		if ("clear_passwords".equals(tag)) {
			// Only the confirm dialog opened from the "clear_passwords" entry acts on a positive
			// click.
			ByteUtils.clearPasswords(appContext, true);
		}
	}

	@Override
	public void onNegativeClicked(int reqCode, String tag, Bundle payLoad) { }

	@Override
	public void onNeutralClicked(int reqCode, String tag, Bundle payLoad) { }
	//endregion

	public static Context getAppContext(SettingsFragment instance) {
		return instance.appContext;
	}

	public static Handler getHandler(SettingsFragment instance) {
		return instance.handler;
	}

	public static String[] getUnitNames(SettingsFragment instance) {
		return instance.unitNames;
	}

	public static boolean isOnlineMode(SettingsFragment instance) {
		return instance.isOnlineMode;
	}

	public static int incrementRetryCount(SettingsFragment instance) {
		// Pre-increment, so the caller gets the new count: the first tap after a reset returns 1.
		return ++instance.retryCount;
	}

	public static int setRetryCount(SettingsFragment instance, int value) {
		instance.retryCount = value;
		return value;
	}

	public static void rebuildItems(SettingsFragment instance) {
		instance.buildItems();
	}

	public static void requestRefresh(SettingsFragment instance) {
		instance.updateItemValues();
	}

	//region BUILD HELPERS
	@SuppressLint("StringFormatInvalid")
	public final void buildItems() {
		// A new list replaces all previous items, so any subtitle or check state set earlier is
		// lost until updateItemValues runs again.
		ArrayList<SettingsItem> items = new ArrayList<>();

		// General settings
		{
			items.add(new SettingsItem(appContext.getString(R.string.settings_unittype), "", "units_type"));
			items.add(new SettingsItem(appContext.getString(R.string.settings_sync_device_clock), appContext.getString(R.string.settings_sync_device_clock_text),
					false, "sync_device_clock", true));

			// The app-mode entry is shown only while bit 0x2 of the connection state is clear, and
			// the name and PIN entries only while it is set, so the two never appear together.
			if ((this.connectionListener.state & 2) == 0) {
				items.add(new SettingsItem(appContext.getString(R.string.settings_app_mode), "", "isinonlinemode"));
			}

			items.add(new SettingsItem(appContext.getString(R.string.settings_disconnect_when_inactive_title), appContext.getString(R.string.settings_disconnect_when_inactive_text, 5), false, "disconnectwhenidle", true));

			items.add(new SettingsItem(appContext.getString(R.string.settings_clear_passwords), "", "clear_passwords"));
		}

		// Device settings if connected
		if ((this.connectionListener.state & 2) > 0) {
			SettingsItem item = new SettingsItem(appContext.getString(R.string.settings_friendlyname), "", "friendlyname");
			// Disabled in online mode, which matches the early return in onItemClicked.
			item.setEnabled(!isOnlineMode);
			items.add(item);
			item = new SettingsItem(appContext.getString(R.string.settings_device_pin), "", "devicepin");
			item.setEnabled(!isOnlineMode);
			items.add(item);

			// Each debug entry added here gets its text rebuilt in updateItemValues on every
			// refresh, every 600 ms while resumed.
			if (ByteUtils.isDebugEnabled(appContext)) {
				items.add(new SettingsItem("Display all signals", "", false, "debug_display_all_signals"));
				items.add(new SettingsItem("Parser stats", "", "debug_dumpstats"));
				items.add(new SettingsItem("SETUP.INI", "", "debug_dumpsetup"));
				items.add(new SettingsItem("Serial ports", "", "debug_dumpspp"));
				items.add(new SettingsItem("Signals overview", "", "debug_dumpsignals"));
			}
		}

		// App info
		{
			items.add(new SettingsItem("Noxturnal App", "", "version"));
			items.add(new SettingsItem("", "", R.drawable.nox_medical_logo, "nox_medical_logo_img"));
			items.add(new SettingsItem("Example Devices Ltd.",
					"1 Example Street\n" +
					"000 Exampletown\n" +
					"Exampleland", "nox_medical_address"));
			items.add(new SettingsItem(appContext.getString(R.string.udi), "", "udi"));
		}

		// The adapter must already exist, so this runs only after onActivityCreated has created it.
		adapter.setItems(items);
	}
	//endregion

	public final String[] buildPacketStats() {
		ArrayList<String> output = new ArrayList<>();

		output.add("Packet count for CMD channel:");
		// Each parser contributes one line per packet type, with the type shown in hex.
		for (PacketParser.PacketCount pc : ParserRegistry.getDataParser().getPacketCounts()) {
			output.add(String.format(Locale.US, "[CMD] Type 0x%X count: %d", pc.type, pc.count));
		}
		output.add(String.format(Locale.US, "[CMD] Parser error count: %d", ParserRegistry.getDataParser().getResyncCount()));

		output.add("\n");

		output.add("Packet count for DATA channel:");
		for (PacketParser.PacketCount pc : ParserRegistry.getCmdParser().getPacketCounts()) {
			output.add(String.format(Locale.US, "[DATA] Type 0x%X count: %d", pc.type, pc.count));
		}
		output.add(String.format(Locale.US, "[DATA] Parser error count: %d", ParserRegistry.getCmdParser().getResyncCount()));

		output.add("\n");

		output.add("Got channel info for following channels:");
		// Lists each sensor's getCount value in hex; with no sensors this produces an empty line.
		Sensor[] sensors = SignalRepositoryHolder.getInstance().getSensors();
		String[] channels = new String[sensors.length];
		for (int idx = 0; idx < sensors.length; idx++) {
			channels[idx] = String.format("0x%X", sensors[idx].getCount());
		}
		// For example, counts 1 and 26 give "0x1, 0x1A".
		output.add(String.format("%s", TextUtils.join(", ", channels)));

		return output.toArray(new String[output.size()]);
	}

	public final String readSetupIni() {
		byte[] iniBytes = BleManagerHolder.getInstance().readFile("SETUP.INI");
		String iniStr = null;
		if (iniBytes != null) {
			// The file bytes are decoded as UTF-8.
			iniStr = new String(iniBytes, Charsets.Utf8);
		}
		// A null read, for example before the file requested in onStart has arrived, shows "No
		// config!".
		return iniStr != null ? iniStr : "No config!";
	}

	public final String buildSessionReport() {
		Sensor[] sensors = SignalRepositoryHolder.getInstance().getSensors();
		ArrayList<String> output = new ArrayList<>();
		for (Sensor channel : sensors) {

			ItemList sd = channel.getScale();
			// One "Sess" line is added for each entry in the sensor's scale list.
			int sessionCount = sd.getCount();
			int qual = channel.getIndex();

			// An index of -1 is shown as "N/A".
			output.add(String.format(Locale.US, "%s (Id: %d) - %s (type: %s), qual: %s", channel.getChannelCode(), channel.getCount(), channel.getLabel(),
					channel.getRange(), qual == -1 ? "N/A" : String.valueOf(qual)));

			for (int idx = 0; idx < sessionCount; idx++) {
				SampleReader session = sd.get(idx);
				String start = TIME_FORMAT.format(new Date(session.getSampleCount() / 1000L));
				String stop = TIME_FORMAT.format(new Date(session.getDuration() / 1000L));
				output.add(String.format(Locale.US, "Sess %d; lock: %s, start: %s, stop: %s, drift: %.2f, samplingRate: %.2f, tstamps: %d",
						idx, session.hasMore() ? "yes" : "no", start, stop, session.getMaxValue(), session.getCurrentSample(), session.getChannelCount()));
			}

			// A sensor with an empty list gets this note instead of any session lines.
			if (sessionCount == 0) {
				output.add("No sessions, missing timestamp?");
			}

			output.add("------------------------------------------------------");
		}

		// With no sensors the report is an empty string.
		return TextUtils.join("\n", output);
	}

	public final String buildSignalReport() {
		ChannelRegistry signalConnections = ChannelRegistryHolder.getInstance();
		int[] channels = signalConnections.getChannelIds();
		List<String> strList = new ArrayList<>();
		for (int c : channels) {
			Device channel = signalConnections.getChannel(c);
			// Ids without a registered channel are skipped.
			if (channel != null) {
				strList.add(String.format(Locale.US, "%s: channelId: %d, datatype: 0x%02X, type: %s, conn: %b", channel.name, channel.channelId, channel.dataType, channel.deviceType, signalConnections.isDeviceConnected(channel.deviceType)));
			}
		}
		return TextUtils.join("\n", strList);
	}

	public final void updateItemValues() {
		// The overlay is updated before the adapter check, so it works even before
		// onActivityCreated.
		if (this.waitingOverlay != null) {
			this.waitingOverlay.setVisibility(isWaiting ? View.VISIBLE : View.GONE);
		}

		// Also covers the call from onCreateView, which runs before onActivityCreated creates the
		// adapter.
		if (this.adapter == null) {
			return;
		}

		SharedPreferences sharedPref = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);

		String unitTypeStr = sharedPref.getString("units_type", "metric");
		SettingsItem unitTypeItem = this.adapter.findItem("units_type");
		// The unit, version, UDI, clock and idle entries are dereferenced without a null check
		// because buildItems always adds them; the adapter exists only after buildItems has run in
		// onActivityCreated.
		unitTypeItem.subtitle = UnitConverter.getUnitTypeName(appContext, unitTypeStr);

		PackageManager manager = appContext.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(appContext.getPackageName(), 0);
			String tag = String.format(Locale.US, "%s (%d)", info.versionName, info.versionCode);
			SettingsItem versionItem = this.adapter.findItem("version");
			versionItem.subtitle = appContext.getString(R.string.settings_version, tag);

			// Everything after the first hyphen is dropped and the rest is split on dots:
			// "2.5.13-rc1" gives parts 2, 5 and 13, which format as "020513". At least three
			// numeric parts are needed; other input throws exceptions that this catch does not
			// handle.
			String[] parts = info.versionName.split("\\-")[0].split("\\.");
			SettingsItem udiItem = this.adapter.findItem("udi");
			udiItem.subtitle = String.format(Locale.US, "(01)15694311111665(8012)%02d%02d%02d", Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the version and UDI subtitles keep their previous
			// values.
			e.printStackTrace();
		}

		// These entries exist only in some connection states, so they may be null and are checked
		// before use.
		SettingsItem nameItem = this.adapter.findItem("friendlyname");
		SettingsItem pinItem = this.adapter.findItem("devicepin");

		SettingsItem syncClockItem = this.adapter.findItem("sync_device_clock");
		syncClockItem.checked = sharedPref.getBoolean("sync_device_clock", true);

		SettingsItem appModeItem = this.adapter.findItem("isinonlinemode");
		// Null whenever bit 0x2 of the connection state is set, because buildItems then leaves
		// this entry out.
		if (appModeItem != null) {
			appModeItem.subtitle = sharedPref.getBoolean("isinonlinemode", false) ? appContext.getString(R.string.mode_online) : appContext.getString(R.string.mode_ambulatory);
		}

		SettingsItem disconnectItem = this.adapter.findItem("disconnectwhenidle");
		disconnectItem.checked = sharedPref.getBoolean("disconnectwhenidle", true);

		DeviceInfoResponse deviceInfo = DeviceStateTrackerHolder.getInstance().getLastState();
		// Without a device state from the tracker, the name and PIN subtitles stay as they were.
		if (nameItem != null && deviceInfo != null) {
			nameItem.subtitle = deviceInfo.label;
		}
		if (pinItem != null && deviceInfo != null) {
			// Bit 0x80 of the connection state selects the on or off text.
			pinItem.subtitle = getString(((this.connectionListener.state & 0x80) > 0) ? R.string.on : R.string.off);
		}

		SettingsItem debugAllSignals = this.adapter.findItem("debug_display_all_signals");
		if (debugAllSignals != null) {
			debugAllSignals.checked = sharedPref.getBoolean("debug_display_all_signals", false);
		}

		// These lookups are non-null only when debug mode was on and the device was connected at
		// the last buildItems.
		SettingsItem statsItem = this.adapter.findItem("debug_dumpstats");
		if (statsItem != null) {
			statsItem.subtitle = TextUtils.join("\n", buildPacketStats());
		}

		SettingsItem setupItem = this.adapter.findItem("debug_dumpsetup");
		if (setupItem != null) {
			setupItem.subtitle = readSetupIni();
		}

		SettingsItem reportItem1 = this.adapter.findItem("debug_dumpspp");
		if (reportItem1 != null) {
			reportItem1.subtitle = buildSignalReport();
		}

		SettingsItem reportItem2 = this.adapter.findItem("debug_dumpsignals");
		if (reportItem2 != null) {
			reportItem2.subtitle = buildSessionReport();
		}

		// Subtitles and check marks were changed on the existing items in place, so the list must
		// be told to redraw.
		this.adapter.notifyDataSetChanged();
	}

	//region DIALOG CALLBACKS
	@Override
	public void onItemChosen(int reqCode, String tag, int whichIndex) {
		SharedPreferences.Editor editor = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();

		if ("units_type".equals(tag)) {
			// Index 0 stores "metric" and any other index stores "imperial".
			editor.putString("units_type", whichIndex == 0 ? "metric" : "imperial");
		} else if ("isinonlinemode".equals(tag)) {
			// The mode is written through ByteUtils, and the editor from above carries no change
			// for this key.
			ByteUtils.saveBooleanSetting(appContext, "isinonlinemode", whichIndex == 1);
		}

		editor.apply();

		// Refreshes the subtitles right away so the list shows the new choice.
		updateItemValues();
	}
	//endregion

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);

		// listView must already have been set by onCreateView, and itemListener receives the item
		// taps forwarded through adapter.itemClickListener.
		adapter = new SettingsAdapter(getActivity(), R.layout.cell_settingsitem, R.id.cell_settings_text,
				R.id.cell_settings_subtext, R.id.cell_settings_img, R.id.cell_settings_checkbox, R.layout.cell_settingsheader,
				R.id.cell_settingsheader_text, itemListener);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter.itemClickListener);
		// Builds the items only; their values are filled by the next updateItemValues, in onResume
		// or the refresh loop.
		buildItems();
	}

	@Override
	public void onAttach(Context ctx) {
		super.onAttach(ctx);

		// The application context is kept rather than the activity.
		appContext = ctx.getApplicationContext();
		// The order is metric then imperial, which must match the selected index in onItemClicked
		// and the mapping in onItemChosen.
		unitNames = new String[] { UnitConverter.getUnitTypeName(appContext, "metric"), UnitConverter.getUnitTypeName(appContext, "imperial") };
	}
}
