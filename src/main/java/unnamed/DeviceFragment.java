/*
 * A settings-style screen showing the state of a connected recording device: battery, clock,
 * recording counts and duration, schedules, template, signals, sensors, serial and firmware. On
 * resume it asks the BLE manager for three files, and the fetch callback parses them into
 * settings, deviceInfo and templates. refreshItems then turns those fields, plus shared singletons
 * (state tracker, signal repository, channel registry), into row subtitles keyed by string ids.
 * refreshItems runs on each fetch event, on each listener callback and every 500 ms from
 * PeriodicRefresh. It only does anything once onActivityCreated has built the adapter and its
 * rows.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talrorex.mobile.NoxApplication;
import com.talrorex.mobile.activities.A1SessionActivity;
import com.talrorex.mobile.us.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

import unnamed.DeviceServiceClient.DeviceCallback;
import unnamed.FetchFileTask.FetchFileListener;
import unnamed.FileCache.FileState;
import unnamed.DeviceSettings.AutoRecordingSetup;
import unnamed.DeviceSettings.TemplateException;
import unnamed.SettingsAdapter.SettingsItem;

public class DeviceFragment extends ConnectDeviceFragment {

	/**
	 * Rebuilds every row subtitle from the current fields, then notifies the adapter once at the
	 * end. Rows that populateItems adds only conditionally (planned_time, bt_address) are
	 * null-checked; the other keys are looked up without a check.
	 */
	public final void refreshItems() {
		// refreshItems can be called by the listener or the fetch callback before
		// onActivityCreated builds the adapter, so nothing is touched until then.
		if (adapter != null) {
			SettingsItem recorderAddress = adapter.findItem("bt_address");
			if (recorderAddress != null)
				recorderAddress.subtitle = ByteUtils.formatAddress(listener.recorderAddress);

			if (settings != null) {
				AutoRecordingSetup[] schedules = settings.getStartTimes();

				SettingsItem item = adapter.findItem("planned_time");
				if (item != null) {
					// An empty schedule array or a first entry without a start time shows the "no
					// recording scheduled" text instead of a list.
					if (schedules.length == 0 || schedules[0].startTime == null) {
						item.subtitle = context.getString(R.string.no_recording_scheduled);
					} else {
						// The current wall-clock time is converted into device time, so it can be
						// compared with schedule times in the device's own clock.
						Calendar deviceTime = ByteUtils.toCalendar(DeviceStateTrackerHolder.getInstance().convertToDeviceTime(System.currentTimeMillis()));
						List<String> scheduleLines = new ArrayList<String>();

						for (AutoRecordingSetup s : schedules) {
							// Only schedules strictly after the device's "now" are listed, one per
							// line. If every schedule is already past, the subtitle ends up an
							// empty string rather than the "none scheduled" text.
							if (s.startTime != null && s.startTime.after(deviceTime))
								scheduleLines.add(String.format("- %s, %s", ByteUtils.formatDate(context, s.startTime), ByteUtils.formatTime(context, s.startTime)));
						}

						item.subtitle = TextUtils.join("\n", scheduleLines);
					}
				}

				String templateId = settings.getTemplateId();
				if (templateId != null) {
					for (DeviceSettings template : templates) {
						if (templateId.equals(template.getTemplateId())) {
							// The comparison runs on an object reparsed from the serialized
							// settings, not on settings itself. Its schedules are cleared and the
							// recording id is taken from the template, so neither can make the
							// template look modified.
							DeviceSettings deviceCopy = DeviceSettings.parseConfig(context, settings.serialize());
							deviceCopy.clearSchedules();
							deviceCopy.setRecordingId(template.getRecordingId());

							boolean modified = !deviceCopy.isSameAs(template);
							adapter.findItem("recording_template").subtitle = DeviceConfigFragment.describeDevice(context, template, modified);
						}
					}
				}
			}

			Sensor[] allSignals = SignalRepositoryHolder.getInstance().getAllSensors();

			// Holds the sensors already shown in the EEG/EOG or EMG lines, so the "other" line
			// lists only what neither prefix filter returned.
			Set<Sensor> fullyMatched = new HashSet<Sensor>();
			StringBuilder sb = new StringBuilder();

			Sensor[] eegEogSignals = SignalType.filterByPrefix(new String[]{ "EEG", "EOG" }, allSignals);
			if (eegEogSignals.length > 0) {
				// Each group line is added only when the group is non-empty. With no sensors at
				// all, the subtitle is an empty string.
				sb.append(context.getString(R.string.signals_eeg_label, TextUtils.join(", ", signalNames(eegEogSignals))));
				sb.append("\n");

				fullyMatched.addAll(Arrays.asList(eegEogSignals));
			}

			Sensor[] emgSignals = SignalType.filterByPrefix(new String[]{ "EMG" }, allSignals);
			if (emgSignals.length > 0) {
				sb.append(context.getString(R.string.signals_emg_label, TextUtils.join(", ", signalNames(emgSignals))));
				sb.append("\n");

				fullyMatched.addAll(Arrays.asList(emgSignals));
			}

			List<Sensor> otherSignalsList = new ArrayList<Sensor>();
			for (Sensor s : allSignals)
				if (!fullyMatched.contains(s))
					otherSignalsList.add(s);

			Sensor[] otherSignals = otherSignalsList.toArray(new Sensor[otherSignalsList.size()]);
			if (otherSignals.length > 0)
				sb.append(context.getString(R.string.signals_other_label, TextUtils.join(", ", signalNames(otherSignals))));

			adapter.findItem("signals").subtitle = sb.toString();

			ChannelRegistry registry = ChannelRegistryHolder.getInstance();
			int[] channelIds = registry.getChannelIds();
			List<String> channelNames = new ArrayList<String>(channelIds.length);
			// Each registered channel id is resolved to its device, and the device type is shown
			// through its display name.
			for (int id : channelIds) {
				Device device = registry.getChannel(id);
				channelNames.add(DeviceSettings.getDeviceDisplayName(context, device.deviceType));
			}

			adapter.findItem("connected_sensors").subtitle = channelNames.size() > 0 ? TextUtils.join(", ", channelNames) : context.getString(R.string.none);

			DeviceStateTracker state = DeviceStateTrackerHolder.getInstance();
			DeviceInfoResponse info = state.getLastState();
			if (info != null) {
				// Without parsed settings the battery type is unknown, so the row shows only
				// "unknown".
				if (settings == null)
					adapter.findItem("battery_status").subtitle = context.getString(R.string.unknown);
				else {
					String chargeLevel;

					if ("NiMH".equals(settings.getBatteryType()) || "Alkaline".equals(settings.getBatteryType())) {
						// For NiMH or Alkaline, majorVersion is bucketed: 67 and above is high, 34
						// to 66 is medium, below 34 is low. For example, 50 gives "medium (NiMH)".
						if (info.majorVersion >= 67)
							chargeLevel = context.getString(R.string.high);
						else if (info.majorVersion >= 34)
							chargeLevel = context.getString(R.string.medium);
						else
							chargeLevel = context.getString(R.string.low);
					} else {
						// For any other battery type, a positive value shows "unknown" and zero or
						// a negative value shows "low".
						if (info.majorVersion > 0)
							chargeLevel = context.getString(R.string.unknown);
						else
							chargeLevel = context.getString(R.string.low);
					}

					adapter.findItem("battery_status").subtitle = String.format(Locale.US, "%s (%s)", chargeLevel, settings.getBatteryType());
				}

				long deviceTimeNow = state.convertToDeviceTime(System.currentTimeMillis());
				// elapsed microseconds, converted to whole seconds
				long elapsedUsecs = (info.serialNumber - info.timestamp + (1000L * deviceTimeNow - info.serialNumber));
				int recordingDuration = (int) (elapsedUsecs / 1000000L);

				SettingsItem recordingDurationItem = adapter.findItem("recording_duration");
				if (recordingDurationItem != null)
					recordingDurationItem.subtitle = ByteUtils.formatDuration(context, recordingDuration);

				// The status field of the last device state is shown as the number of recordings.
				adapter.findItem("num_recordings").subtitle = String.valueOf(info.status);

				SettingsItem timeItem = adapter.findItem("device_time");
				if (timeItem != null) {
					Calendar deviceTime = ByteUtils.toCalendar(deviceTimeNow);
					timeItem.subtitle = String.format("%s, %s", ByteUtils.formatDate(context, deviceTime), ByteUtils.formatClock(deviceTime));
				}

				// This overwrites the duration written a few lines above. The duration is kept
				// only when bit value 4 of the listener state is set and the device reports a
				// positive timestamp; otherwise the "no recording running" text replaces it.
				if ((listener.state & 4) > 0 && info.timestamp > 0L) {
					adapter.findItem("recording_duration").subtitle = ByteUtils.formatDuration(context, recordingDuration);
				} else {
					adapter.findItem("recording_duration").subtitle = context.getString(R.string.no_recording_running);
				}
			}

			if (deviceInfo != null) {
				String serialNumber = deviceInfo.getSerialNumber();
				String firmwareVersion = deviceInfo.getFirmwareVersion();

				// Missing keys leave the previous subtitle in place, which is empty for a freshly
				// populated row.
				if (serialNumber != null)
					adapter.findItem("serial").subtitle = serialNumber;

				if (firmwareVersion != null)
					adapter.findItem("firmware_version").subtitle = firmwareVersion;
			}

			adapter.notifyDataSetChanged();
		}

		// The spinner follows the loading flag. This is checked separately from the adapter
		// because the views exist from onCreateView on, before the adapter does.
		if (waitingView != null && contentView != null) {
			waitingView.setVisibility(loading ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns the labels in the same order as the input array; an empty array gives an empty
	 * array.
	 */
	public static String[] signalNames(Sensor[] sensors) {
		String[] result = new String[sensors.length];
		for (int i = 0; i < sensors.length; i++)
			result[i] = sensors[i].getLabel();
		return result;
	}

	/**
	 * Names of the files fetched on each resume. onFetchFinished matches results by these exact
	 * names, not by position.
	 */
	public static final String[] fileNames = new String[]{
			"SETUP.INI", "DEVICE.INI", "RECTEMP.GZ" };

	/**
	 * Set in onAttach and used for every string lookup in refreshItems and populateItems.
	 */
	public Context context = null;

	public SettingsAdapter adapter = null;
	public ListView listView = null;
	public DeviceSettings settings = null;
	public ConfigParser deviceInfo = null;
	public View contentView = null;
	public View waitingView = null;
	public Handler handler = new Handler();
	/**
	 * Starts true so the waiting view shows until the first fetch finishes.
	 */
	public boolean loading = true;
	public DeviceSettings[] templates = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.fragment_device, container, false);
		listView = (ListView)v.findViewById(R.id.devicefragment_itemlist);
		contentView = v.findViewById(R.id.devicefragment_content);
		waitingView = v.findViewById(R.id.devicefragment_waiting);

		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.debug("onPause()");
		// Removing every queued runnable stops the PeriodicRefresh loop while the fragment is not
		// visible; onResume starts it again.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public DeviceCallback createScanListener() {
		// Hands the base class the same listener field, so device callbacks arrive here and
		// trigger refreshItems.
		return listener;
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.debug("onResume()");

		// Files are only requested when the base class has a scanner. Each file is first requested
		// from the BLE manager, then a FetchFileTask collects them and reports through
		// fileFetchCallback.
		if (bleScanner != null) {
			for (String file : fileNames)
				BleManagerHolder.getInstance().requestFile(bleScanner, file);

			commandTask = new FetchFileTask(fileNames, fileFetchCallback, BleManagerHolder.getInstance()).execute();
		}

		// Starts the 500 ms refresh loop; onPause cancels it.
		handler.post(new PeriodicRefresh());
	}

	/**
	 * Defines which rows exist and their lookup keys, which must match the keys refreshItems uses.
	 * Subtitles start empty and are filled by refreshItems.
	 */
	public final void populateItems() {
		List<SettingsItem> items = new ArrayList<SettingsItem>();
		A1SessionActivity activity = (A1SessionActivity) getActivity();
		boolean isOnlineMode = activity.isOnlineMode();

		items.add(new SettingsItem(context.getString(R.string.x_device_information, activity.getDeviceModel()), "devicename_header"));
		items.add(new SettingsItem(context.getString(R.string.device_battery_status), "", "battery_status"));
		items.add(new SettingsItem(context.getString(R.string.device_time), "", "device_time"));
		items.add(new SettingsItem(context.getString(R.string.device_number_of_recordings), "", "num_recordings"));
		items.add(new SettingsItem(context.getString(R.string.device_current_recording_duration), "", "recording_duration"));
		// In online mode there is no planned-start row, so refreshItems skips it through its null
		// check.
		if (!isOnlineMode)
			items.add(new SettingsItem(context.getString(R.string.device_planned_recording_start_time), "", "planned_time"));

		items.add(new SettingsItem(context.getString(R.string.device_recording_template), "", "recording_template"));
		items.add(new SettingsItem(context.getString(R.string.device_signals), "", "signals"));
		items.add(new SettingsItem(context.getString(R.string.device_connected_sensors), "", "connected_sensors"));
		items.add(new SettingsItem(context.getString(R.string.device_serial_number), "", "serial"));
		items.add(new SettingsItem(context.getString(R.string.device_firmware_version), "", "firmware_version"));

		if (ByteUtils.hasBluetooth(context)) {
			items.add(new SettingsItem(context.getString(R.string.device_bluetooth_address), "", "bt_address"));
		}

		adapter.setItems(items);
	}

	/**
	 * Receives the fetch lifecycle. It writes settings, deviceInfo and templates and toggles
	 * loading, then redraws through refreshItems.
	 */
	public final FetchFileListener fileFetchCallback = new FetchFileListener() {

		@Override
		public void onFetchStarted(String[] filenames) {
			loading = true;
			refreshItems();
		}

		@Override
		public void onFetchFinished(String[] filenames, byte[][] contents) {
			// This local application context shadows the context field for the rest of this
			// method, including the error dialog strings.
			Context context = NoxApplication.getAppContext();
			FileState state = null;

			// contents is read in parallel with filenames, and a null entry means that file was
			// not delivered.
			for (int i = 0; i < filenames.length; i++) {
				byte[] content = contents[i];
				String filename = filenames[i];

				if ("SETUP.INI".equals(filename)) {
					String text = content != null ? new String(content, Charsets.UTF_8) : null;
					if (text != null) {
						// A missing SETUP.INI still produces an empty DeviceSettings, so
						// refreshItems has an object to read. The file's fetch state is kept for
						// the error dialog.
						settings = DeviceSettings.parseConfig(context, text);
					} else {
						settings = new DeviceSettings(context);
						state = BleManagerHolder.getInstance().getFileState(filename);
					}
				} else if ("DEVICE.INI".equals(filename)) {
					String text = content != null ? new String(content, Charsets.UTF_8) : null;
					if (text != null) {
						// A missing DEVICE.INI is replaced by a parser over an empty string, so
						// lookups give no values instead of failing.
						deviceInfo = new ConfigParser(text);
					} else {
						deviceInfo = new ConfigParser("");
						state = BleManagerHolder.getInstance().getFileState(filename);
					}
				}
				else if ("RECTEMP.GZ".equals(filename)) {
					// A parse failure is only printed. templates then keeps whatever value it had,
					// and the built-in template below is used only if that value is null.
					if (content != null) {
						try {
							templates = DeviceSettings.parseGzipTemplates(NoxApplication.getAppContext(), content);
						} catch (IOException | XmlPullParserException | TemplateException e) {
							e.printStackTrace();
						}
					}

					if (templates == null) {
						Logger.error("Did not get recording templates from device, using default instead");

						// default generic template, if no other is available
						String gzipTemplate = "H4sIAAAAAAACA+2dW2+bSBzFvwrq06602NxtJOpV4jiutblYcbZK+7IaYOygcrG4pMl++p0B3yBu4q2hSul58swfPJdzZvCA5yesPx8DX3igceJF4ft3ckd6J9DQiVwvXLx/l6VzUTbe/TmwbqgTxTx4S4OlT1Ka7IkNrCsS0MEsJaFLYleYzsZWNw9Z61MmZwNDdzSq2q6o9RRF1KgyF4neN0RCXYnKkklor291d76wrWhyJnQH1oeT2Qf+eUsWCf88ow+eQ2+flnRwS/w4uqGPnRO5iFrdnaPWLM3cpzyZN22bZWUkTuwtU6ZCqf3CPIoFEtgZa0sUPwlZQjvCJHT8zKWJED16AU1p/IcwGo4F9i3B9wJbCKIHGtAw5ZVvi7WmcbSkcepx7XbTk5QGA+sv+jS4ih5Znf9cZn7qDaMwpA6r1OryQ1beztlTwk7unEaRT0nIVMob/5H4Get7nLHuFmmrWxS6LfqUpKyheW/3FDhLYyZvubwLL733sqBaZHe36aXM8J6wJvvb1Go8jO7G8nocXBCbxc+tbpGwZlEWr9y5IV+ZJdu89XfopYOPVjf/3LhenMFTq1qussCm8YBVUQ5Y51EckHQwCVPZsLqrnHWehQ73g5cwSU69ZeSTeCCx7m0yLH42LELsk+VuaLL04nwEFOHdgDUJltQloUOH99T5whtSiVgzh/h0II9Eqce6mGes6/k8oSkvbpUqDBldjjuzzObDh/ji+dqSGWHTgVl0w6eZIrFvlSKbvu/RXilrrzSgvdJG7ZUatFfL2ssNaK+2UXu5Bu21svaXTYivtUT80Vi8rENzvaJ5ExcbvUWa13GN6ZU1v25Cc6M9ml/XoblR0byJa0uvRZrXcW3plzUfqg1o3m+P5lyfozU3K5prDWhutkhzrQbNZalys9TEQOeVtEX18zpGuly9RW1iqMtyi1SvZaxXbk5HTfyQym25Pb0ei6M6fknlym3pqIklo6y2SPWj14yn0+pIH46bEP24myP5B4iudPSDZP9rfLzmlXF+QeepcEEXTQhvtEb4y3Hn1rM94nuJyMTqcNWOt6LyNObGW9w35kWvtV7ksh1rxontRgENT4ZlS1bhJh4PK2/FEOmbPwUdXdFNRdd6as80+wZzp/+aO7yizuXqvx5xEroZa/wD7WyE3GvToS7d3kcxeayaVESb8Ej9pTxa63iURSujzyoeFbXw5gsNzint7fuVX5Jet2erl/jS1JH/38x5wZXmJpHeRlNemCsHe3KSuV70MfKzgFZ+dfgBYX3kQEd2dwF80wvjzXvR7xiSph20EpiFUUw7o/CB+tGSzROu2rFXL8ehPmVtZn3/567syp1w8uglh8+QxcEzpPfmXZE6kiSZPUM31NdcGcfkwUufOncvzpHvc+RT2ZFPjTnSb6Mjnxpw5HPZkc+NOWK20ZHP9TgyjWmSZDGtLoyvSEJ8YX30cFec4INyffBeC+nncEaVdLmvS6bW002zpxz0g7+WThyy/mU+6eSKHnuvuS61uhq7JMmXxt2Sfwq3jjKL63isRxfFQ4XSk7IidKgtF3/fHbxj5u1PIfk1Cy6ywAv5145bE5/esmVvShaVFfEqKPxm+xlNoyi9/72JnUvyz+/DSinxdC3UkfcoIfGjxcuekPycRgxR2mNIoeRxbgzZDc/LXjywMxpxQm2PE1zFI69SxcbxVy5VxUmNuKG16EJVyPR/Delud9bPptNSpoxebGmIyRmHCS6p67GGda6i0AtVWZeuV8DCGovgdEWRmtHYYwtoVsDmalrQFlMvnHn/Ur4FcJ3kscKLHMNgRc5S1nTW8sHJYsGXJt4DH3W7B6xTkrl5x0yDL002WeuMpCQvlt2IbtLWlMTsroF1ImQlrTLWLI2Wp16a5GKt09a5H30dRmEaR/6Ayc5GxE6AfYfE6TAKAo5ndMv5E+dLEYqWpTM22dUJ08z3edN2TqqE9p+Yd5BvZt4XZ13Y9a9bsra7B645hLcRvnrpvXB7T+PAS3J45Bl/oxiSbarqXFSIqoqaa6giMU1ddG2nJ6tz07b5M6SfjL9JNz0GiwMWBywOWBywOGBxwOKAxQGLAxYHLA5YHLA4YHHA4oDFAYsDFgcszq/N4sjVTdXbx6U17kCUf9Q/F/J3/3PxOocwekxpHBJ/Gn2lcfH0kVW3J1o+M1eKb/p4Ht3ZxsAf1PMHzeLWgWLbyXV8/NYTIFdAroBcAbkCcgXkCsgVkCsgV0CugFwBuQJyBeQKyBWQKyBXQK6AXAG5AnIF5ArIFZArIFdAroBcAbkCcvVrIlc3dE5jygbabnq7UWMTWs/H54hNsen62aQu9r/vG1rdnXq6u/V/L/61B/fSTImYPVcSHcMxRY1QVbTVuSnKpqy5jtR3dUmpAfe6Dtk0ojVBXznEVg/GBdYKrBVYK7BWYK3AWoG1AmsF1gqsFVgrsFZgrcBagbUCawXWCqwVWCu89wgQDiAcQDiAcADhAMIBhAMIBxAOIBxAOIBwAOEAwgGEAwgHEA4gHEA4gHAA4QDCAYQDCAcQDiAcQDg/DMJp8H04/b7kUsWwRZuafVEz9Lloa31HpIoi9RXa122qv0lAov533gCWACwBWAKwBGAJwBKAJQBLAJYALAFYArAEYAnAEoAlAEsAlgAsAVgCL6bBi2nAxICJARMDJgZMDJgYMDFgYsDEgIkBEwMmBkwMmBgwMWBiwMSAiQETAyYGTAyYGDAxYGLAxICJARMDJqZOJuatv7DkeSwZ/AcdfIz4cM4AAA==";
						try {
							// The built-in Base64 text is decoded to gzip bytes and parsed with
							// the same method as a device-supplied file.
							byte[] compressed = Base64.decode(gzipTemplate.getBytes(Charsets.UTF_8), Base64.DEFAULT);
							templates = DeviceSettings.parseGzipTemplates(NoxApplication.getAppContext(), compressed);
						} catch (IOException | XmlPullParserException | TemplateException e) {
							e.printStackTrace();
						}
					}

					// If the fallback also fails, an empty array is stored, so refreshItems can
					// iterate templates without a null check.
					if (templates == null)
						templates = new DeviceSettings[0];
				}

			}

			// state holds the fetch state of the last file that came back empty, so at most one
			// dialog is shown per fetch, even if both INI files are missing.
			if (state != null) {
				int errorMessageId;

				// A file still in the Requested state is reported as a timeout, a Failed one as
				// not existing, and any other state as a generic failure.
				switch (state.state) {
					case Requested:
						errorMessageId = R.string.filefetch_timeout_text;
						break;
					case Failed:
						errorMessageId = R.string.filefetch_notexist_text;
						break;
					default:
						errorMessageId = R.string.filefetch_fail_text;
						break;
				}

				// The callback can arrive after the fragment has been detached. In that case
				// getActivity has no fragment manager to use, so the dialog is skipped.
				if (isAdded()) {
					ConfirmDialogFragment.newInstanceWithCancel(
							context.getString(R.string.filefetch_fail_title),
							context.getString(errorMessageId),
							-1,
							"notify_file_fetch_error",
							false
					).show(getActivity().getSupportFragmentManager(), "notify_file_fetch_error");
				}
			}

			// Cleared only after all files are handled, so refreshItems hides the spinner together
			// with the final data.
			loading = false;
			refreshItems();
		}
	};

	/**
	 * Re-posts itself every 500 ms while the fragment is added. Once it is detached, the chain
	 * stops on its next run.
	 */
	public class PeriodicRefresh implements Runnable {
		@Override
		public void run() {
			if (isAdded()) {
				refreshItems();
				handler.postDelayed(this, 500L);
			}
		}
	}

	public static DeviceFragment newInstance() {
		DeviceFragment df = new DeviceFragment();
		return df;
	}

	/**
	 * Lets the superclass handle each device event first, then redraws with the updated connection
	 * state and addresses.
	 */
	public final DeviceCallback listener = new DeviceCallback() {
		@Override
		public void onStateChanged(int newState, String address) {
			super.onStateChanged(newState, address);
			refreshItems();
		}

		@Override
		public void onDevicesConnected(int recorderHandle, String analogBoxHandle, String recorderAddress, String analogBoxAddress) {
			super.onDevicesConnected(recorderHandle, analogBoxHandle, recorderAddress, analogBoxAddress);
			refreshItems();
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.debug("onActivityCreated()");

		// The adapter is built here rather than in onCreateView. populateItems must run before
		// refreshItems because every subtitle is looked up by row key.
		adapter = new SettingsAdapter(getActivity(), 
				R.layout.cell_settingsitem,
				R.id.cell_settings_text,
				R.id.cell_settings_subtext,
				R.id.cell_settings_img,
				R.id.cell_settings_checkbox,
				R.layout.cell_settingsheader,
				R.id.cell_settingsheader_text,
				null);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter.itemClickListener);

		populateItems();
		refreshItems();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		this.context = context;

		// Only an A1SessionActivity host gets this fragment registered, under key 5.
		if (context instanceof A1SessionActivity) {
			A1SessionActivity activity = (A1SessionActivity)context;
			activity.registerFragment(5, this);
		}
	}
}
