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

	public final void refreshItems() {
		// refreshItems can be called by the listener or the fetch callback before
		// onActivityCreated builds the adapter, so nothing is touched until then.
		if (adapter != null) {
			// This item exists only when the device has Bluetooth, and planned_time only in
			// offline mode, so both are null-checked. The other keys are always added by
			// populateItems.
			SettingsItem recorderAddress = adapter.findItem("bt_address");
			if (recorderAddress != null)
				recorderAddress.subtitle = ByteUtils.formatAddress(listener.recorderAddress);

			if (settings != null) {
				AutoRecordingSetup[] schedules = settings.getStartTimes();

				SettingsItem item = adapter.findItem("planned_time");
				if (item != null) {
					// An empty schedule array, or a first entry with no start time, counts as
					// nothing scheduled. Otherwise only starts after the current device time are
					// listed, so if all have passed the subtitle becomes an empty string.
					if (schedules.length == 0 || schedules[0].startTime == null) {
						item.subtitle = context.getString(R.string.no_recording_scheduled);
					} else {
						// Start times are compared against the device clock, not the phone clock,
						// so the phone's own time setting does not hide or show entries.
						Calendar deviceTime = ByteUtils.toCalendar(DeviceStateTrackerHolder.getInstance().convertToDeviceTime(System.currentTimeMillis()));
						List<String> scheduleLines = new ArrayList<String>();

						for (AutoRecordingSetup s : schedules) {
							if (s.startTime != null && s.startTime.after(deviceTime))
								scheduleLines.add(String.format("- %s, %s", ByteUtils.formatDate(context, s.startTime), ByteUtils.formatTime(context, s.startTime)));
						}

						item.subtitle = TextUtils.join("\n", scheduleLines);
					}
				}

				String templateId = settings.getTemplateId();
				if (templateId != null) {
					// There is no break, so if several templates share the id, the last match sets
					// the subtitle.
					for (DeviceSettings template : templates) {
						if (templateId.equals(template.getTemplateId())) {
							// Comparison runs on a config rebuilt from the serialized device
							// settings, with schedules cleared and the template's recording id
							// copied in. Schedules and recording id therefore never mark the
							// template as modified.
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

			// Sensors already listed under EEG/EOG or EMG go into this set so they are left out of
			// the "other" group. Only the first two groups end with a newline.
			Set<Sensor> fullyMatched = new HashSet<Sensor>();
			StringBuilder sb = new StringBuilder();

			Sensor[] eegEogSignals = SignalType.filterByPrefix(new String[]{ "EEG", "EOG" }, allSignals);
			if (eegEogSignals.length > 0) {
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
			for (int id : channelIds) {
				Device device = registry.getChannel(id);
				channelNames.add(DeviceSettings.getDeviceDisplayName(context, device.deviceType));
			}

			// Shows "none" rather than an empty subtitle when no channels are registered.
			adapter.findItem("connected_sensors").subtitle = channelNames.size() > 0 ? TextUtils.join(", ", channelNames) : context.getString(R.string.none);

			DeviceStateTracker state = DeviceStateTrackerHolder.getInstance();
			DeviceInfoResponse info = state.getLastState();
			if (info != null) {
				// Without parsed settings the battery type is unknown, so no charge level is
				// derived.
				if (settings == null)
					adapter.findItem("battery_status").subtitle = context.getString(R.string.unknown);
				else {
					String chargeLevel;

					// For NiMH and Alkaline, majorVersion 67 or more is high, 34 to 66 is medium
					// and anything lower is low. Any other battery type gives unknown for a
					// positive value and low for zero or below.
					if ("NiMH".equals(settings.getBatteryType()) || "Alkaline".equals(settings.getBatteryType())) {
						if (info.majorVersion >= 67)
							chargeLevel = context.getString(R.string.high);
						else if (info.majorVersion >= 34)
							chargeLevel = context.getString(R.string.medium);
						else
							chargeLevel = context.getString(R.string.low);
					} else {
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
				// Only 1000 * deviceTimeNow - info.timestamp remains, because the serialNumber
				// terms cancel. The int cast truncates toward zero, so 90,500,000 µs gives 90
				// seconds.
				int recordingDuration = (int) (elapsedUsecs / 1000000L);

				SettingsItem recordingDurationItem = adapter.findItem("recording_duration");
				if (recordingDurationItem != null)
					recordingDurationItem.subtitle = ByteUtils.formatDuration(context, recordingDuration);

				adapter.findItem("num_recordings").subtitle = String.valueOf(info.status);

				SettingsItem timeItem = adapter.findItem("device_time");
				if (timeItem != null) {
					Calendar deviceTime = ByteUtils.toCalendar(deviceTimeNow);
					timeItem.subtitle = String.format("%s, %s", ByteUtils.formatDate(context, deviceTime), ByteUtils.formatClock(deviceTime));
				}

				// This replaces the duration subtitle set a few steps above. A duration is shown
				// only when bit 4 of the listener state is set and the device reports a positive
				// timestamp; otherwise a "no recording running" text is shown.
				if ((listener.state & 4) > 0 && info.timestamp > 0L) {
					adapter.findItem("recording_duration").subtitle = ByteUtils.formatDuration(context, recordingDuration);
				} else {
					adapter.findItem("recording_duration").subtitle = context.getString(R.string.no_recording_running);
				}
			}

			if (deviceInfo != null) {
				String serialNumber = deviceInfo.getSerialNumber();
				String firmwareVersion = deviceInfo.getFirmwareVersion();

				if (serialNumber != null)
					adapter.findItem("serial").subtitle = serialNumber;

				if (firmwareVersion != null)
					adapter.findItem("firmware_version").subtitle = firmwareVersion;
			}

			adapter.notifyDataSetChanged();
		}

		// The waiting view follows the loading flag: set when a fetch starts, cleared when it
		// finishes.
		if (waitingView != null && contentView != null) {
			waitingView.setVisibility(loading ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Labels come back in the same order as the sensors given, and an empty array gives an empty
	 * array.
	 */
	public static String[] signalNames(Sensor[] sensors) {
		String[] result = new String[sensors.length];
		for (int i = 0; i < sensors.length; i++)
			result[i] = sensors[i].getLabel();
		return result;
	}

	/**
	 * These names are requested on resume and matched by exact name in onFetchFinished. A name
	 * added here needs a matching branch there.
	 */
	public static final String[] fileNames = new String[]{
			"SETUP.INI", "DEVICE.INI", "RECTEMP.GZ" };

	public Context context = null;

	public SettingsAdapter adapter = null;
	public ListView listView = null;
	public DeviceSettings settings = null;
	public ConfigParser deviceInfo = null;
	public View contentView = null;
	public View waitingView = null;
	public Handler handler = new Handler();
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
	}

	@Override
	public DeviceCallback createScanListener() {
		return listener;
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.debug("onResume()");

		if (bleScanner != null) {
			// Each file is requested from the manager before the fetch task starts for the same
			// list.
			for (String file : fileNames)
				BleManagerHolder.getInstance().requestFile(bleScanner, file);

			commandTask = new FetchFileTask(fileNames, fileFetchCallback, BleManagerHolder.getInstance()).execute();
		}

		// Starts the self-rescheduling refresh loop.
		handler.post(new PeriodicRefresh());
	}

	public final void populateItems() {
		List<SettingsItem> items = new ArrayList<SettingsItem>();
		A1SessionActivity activity = (A1SessionActivity) getActivity();
		boolean isOnlineMode = activity.isOnlineMode();

		items.add(new SettingsItem(context.getString(R.string.x_device_information, activity.getDeviceModel()), "devicename_header"));
		items.add(new SettingsItem(context.getString(R.string.device_battery_status), "", "battery_status"));
		items.add(new SettingsItem(context.getString(R.string.device_time), "", "device_time"));
		items.add(new SettingsItem(context.getString(R.string.device_number_of_recordings), "", "num_recordings"));
		items.add(new SettingsItem(context.getString(R.string.device_current_recording_duration), "", "recording_duration"));
		// In online mode there is no planned start item, and refreshItems tolerates its absence.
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

	public final FetchFileListener fileFetchCallback = new FetchFileListener() {

		@Override
		public void onFetchStarted(String[] filenames) {
			loading = true;
			refreshItems();
		}

		@Override
		public void onFetchFinished(String[] filenames, byte[][] contents) {
			Context context = NoxApplication.getAppContext();
			// Only the last file that came back empty is kept here, so when several fail, the
			// dialog reports the last one in filename order.
			FileState state = null;

			for (int i = 0; i < filenames.length; i++) {
				byte[] content = contents[i];
				String filename = filenames[i];

				if ("SETUP.INI".equals(filename)) {
					// Missing content still leaves a usable object: an empty config or an empty
					// parser. The file's transfer state is kept for the error dialog.
					String text = content != null ? new String(content, Charsets.UTF_8) : null;
					if (text != null) {
						settings = DeviceSettings.parseConfig(context, text);
					} else {
						settings = new DeviceSettings(context);
						state = BleManagerHolder.getInstance().getFileState(filename);
					}
				} else if ("DEVICE.INI".equals(filename)) {
					String text = content != null ? new String(content, Charsets.UTF_8) : null;
					if (text != null) {
						deviceInfo = new ConfigParser(text);
					} else {
						deviceInfo = new ConfigParser("");
						state = BleManagerHolder.getInstance().getFileState(filename);
					}
				}
				else if ("RECTEMP.GZ".equals(filename)) {
					if (content != null) {
						try {
							templates = DeviceSettings.parseGzipTemplates(NoxApplication.getAppContext(), content);
						} catch (IOException | XmlPullParserException | TemplateException e) {
							e.printStackTrace();
						}
					}

					// If the device sent no templates or they failed to parse, the built-in
					// compressed default is used instead. If that also fails, an empty array
					// ensures refreshItems never loops over null.
					if (templates == null) {
						Logger.error("Did not get recording templates from device, using default instead");

						// default generic template, if no other is available
						String gzipTemplate = "H4sICIwqd1QC/3RtcGZpbGUA7Z1bb5tIHMW/CurTrrTY3G0k6lXiOK61uVhxtkr7shpg7KBysbikyX76nQHfIG7iraFK6XnyzB88l3Nm8IDnJ6w/HwNfeKBx4kXh+3dyR3on0NCJXC9cvH+XpXNRNt79ObBuqBPFPHhLg6VPUprsiQ2sKxLQwSwloUtiV5jOxlY3D1nrUyZnA0N3NKrarqj1FEXUqDIXid43REJdicqSSWivb3V3vrCtaHImdAfWh5PZB/55SxYJ/zyjD55Db5+WdHAVPV5S13OI3zmRi7jV3TluzdLMfcqTeeO2WVZK4sTeMmU6lHogzKNYIIGdsdZE8ZOQJbQjTELHz1yaCNGjF9CUxn8Io+FYYN8SfC+whSB6oAENU175tlhrGkdLGqceV283PUlpMLD+ok+8A6zOfy4zP/WGURhSh1VqdfkhK2/n7ClhJ3dOo8inJGQ65Y3/SPyMDm7jjHW3SFvdotBt0ackZQ3Ne7unwFkaM4HL5V146b2XBdUiu7tNL2WG94Q12d+mViNidDeW1yPhgtgsfm51i4Q1i7J45c4N+cos2eatv0MvHXy0uvnnxvfiDJ5a1XKVBTaNB6yKcsA6j+KApINJmMqG1V3lrPMsdLgfvIRJcuotI5/EA4l1b5Nh8bNhEWKfLHdDk6UX5yOgCO8GrEmwpC4JHTq8p84X3pBKxJqxIUkH8kiUeqyLeca6ns8TmvLiVqnCkNHluDPLbD58iC+ery2ZETYhmEU3fKIpEvtWKbLp+x7tlbL2SgPaK23UXqlBe7WsvdyA9mobtZdr0F4ra3/ZhPhaS8QfjcXLOjTXK5o3cbHRW6R5HdeYXlnz6yY0N9qj+XUdmhsVzZu4tvRapHkd15Z+WfOh2oDm/fZozvU5WnOzornWgOZmizTXatBclio3S00MdF5JW1Q/r2Oky9Vb1CaGuiy3SPVaxnrl5nTUxA+p3Jbb0+uxOKrjl1Su3JaOmlgyymqLVD96zXg6rY704bgJ0Y+7OZJ/gOhKRz9I9r/Gx2teGecXdJ4KF3TRhPBGa4S/HHduPdsjvpeITKwOV+14KypPY268xX1jXvRa60Uu27FmnNhuFNDwZFi2ZBVu4vGw8lYMkb75U9DRFd1UdK2n9kyzbzB3+q+5wyvqXK7+6xEnoZuxxj/QzkbIvTYd6tLtfRSTx6pJRbQJj9RfyqO1jkdZtDL6rOJRUQtvvtDgnNLevl/5Jel1e7Z6iS9NHfn/zZwXXGluEultNOWFuXKwJyeZ60UfIz8LaOVXhx8Q1kcOdGR3H8A3vTDevBf9jiFp2kErgVkYxbQzCh+oHy3ZPOGqHXv1chzqU9Zm1vd/7squ3Aknj15y+AxZHDxDem/eFakjSZLZM3RDfc2VcUwevPSpc/fiHPk+Rz6VHfnUmCP9NjryqQFHPpcd+dyYI2YbHflcjyPTmCZJFtPqwviKJMQX1kcPd8UJPijXB++1kH4OZ1RJl/u6ZGo93TR7ykE/+GvpxCHrX+aTTq7osfea61Krq7FLknxp3C35p3DrKLO4jsd6dFE8VCg9KStCh9py8ffdwTtm3v4Ukl+z4CILvJB/7bg18ektW/amZFFZEa+Cwm+2n9E0itL735vYuST//D6slBJP10IdeY8SEj9avOwJyc9pxBClPYYUSh7nxpDd8LzsxQM7oxEn1PY4wVU88ipVbBx/5VJVnNSIG1qLLlSFTP/XkO52Z/1sOi1lyvDFloeYnO3SEFdR6IWqrEvXK2BhjUVwvqJIzWjssQU0K2BzNS14i6kXzrx/Kd8CuE7yWOFFDmKwImcpazpr+eBkseBLE++Bj7rdA9Ypydy8Y6bBlyabrHVGUpIXy25EN2lrSmJ218A6EbKSVhlrlkbLUy9NcrHWaevcj74OozCNI3/AZGcjYifAvkPidBgFAcczuuX8ifOlCEXL0hmb7OqEaeb7vGk7J1VC+0/MO8g3M++Lsy7s+tctWdvdg9ccQtwIX730Xri9p3HgJTk88ozAUQzJNlV1LipEVUXNNVSRmKYuurbTk9W5adv8GdJPR+Ckmz6DxgGNAxoHNA5oHNA4oHFA44DGAY0DGgc0Dmgc0DigcUDjgMYBjQMa59emceTqturtA9Ma9yDKP+q/C/m7/7t4nUQYPaY0Dok/jb7SuHj6yKrbEy2fmSvFt308j+5sZOCP6vmjZnHrQLHx5Do+fvMJoCtAV4CuAF0BugJ0BegK0BWgK0BXgK4AXQG6AnQF6ArQFaArQFeArgBdAboCdAXoCtAVoCtAV4CuAF0Buvo1oasbOqcxZQNtN73dqLEJrefjc8Sm2HT9bFIX+9/3Da3uTj3d3fq/FwDbA3xppkTMniuJjuGYokaoKtrq3BRlU9ZcR+q7uqTUAnxdh2wi0ZqwrxxkqwfkAm0F2gq0FWgr0FagrUBbgbYCbQXaCrQVaCvQVqCtQFuBtgJtBdoKtBXefQQMBxgOMBxgOMBwgOEAwwGGAwwHGA4wHGA4wHCA4QDDAYYDDAcYDjAcYDjAcIDhAMMBhgMMBxgOMJwfhuE0+E6cfl9yqWLYok3NvqgZ+ly0tb4jUkWR+grt6zbV3ygiUf97b4BLAJcALgFcArgEcAngEsAlgEsAlwAuAVwCuARwCeASwCWASwCXAC6Bl9Pg5TSgYkDFgIoBFQMqBlQMqBhQMaBiQMWAigEVAyoGVAyoGFAxoGJAxYCKARUDKgZUDKgYUDGgYkDFgIoBFVMnFfPWX1ryPJYM/gMFvhK3eM4AAA==";
						try {
							byte[] compressed = Base64.decode(gzipTemplate.getBytes(Charsets.UTF_8), Base64.DEFAULT);
							templates = DeviceSettings.parseGzipTemplates(NoxApplication.getAppContext(), compressed);
						} catch (IOException | XmlPullParserException | TemplateException e) {
							e.printStackTrace();
						}
					}

					if (templates == null)
						templates = new DeviceSettings[0];
				}

			}

			if (state != null) {
				int errorMessageId;

				// Requested maps to the timeout message and Failed to "does not exist". Every
				// other state gets the generic failure text.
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

				// The dialog needs an attached activity, so it is skipped once the fragment is
				// detached.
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

			// Cleared only after every file is handled, so the waiting view stays up until all
			// results are in.
			loading = false;
			refreshItems();
		}
	};

	public class PeriodicRefresh implements Runnable {
		@Override
		public void run() {
			if (isAdded()) {
				refreshItems();
				// Repeats every 500 ms and stops on its own once the fragment is no longer added.
				handler.postDelayed(this, 500L);
			}
		}
	}

	public static DeviceFragment newInstance() {
		DeviceFragment df = new DeviceFragment();
		return df;
	}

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

		if (context instanceof A1SessionActivity) {
			A1SessionActivity activity = (A1SessionActivity)context;
			// Registration happens only when the host is an A1SessionActivity, under slot 5.
			activity.registerFragment(5, this);
		}
	}
}
