/*
 * Drives the setup of a new recording on a connected device: it fetches the device's current
 * SETUP.INI and RECTEMP.GZ, picks or builds a configuration, uploads it back with fresh subject
 * data, and reports the result in a dialog. The flow runs through a chain. A positive click on the
 * new-recording prompt starts a FetchFileTask, templateCallback turns the fetched bytes into a
 * DeviceSettings and calls saveSetup, and saveSetup queues both files and starts a
 * WaitForPutFileTask whose result reaches uploadCallback. The syncInProgress and
 * newRecordingRequested flags carry state across these asynchronous steps. The empty hook methods
 * are override points that the flow calls at fixed moments.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import com.talrorex.mobile.NoxApplication;
import com.talrorex.mobile.activities.A1SessionActivity;
import com.talrorex.mobile.us.R;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.xmlpull.v1.XmlPullParserException;

import unnamed.ConfirmDialogFragment.DialogButtonListener;
import unnamed.DeviceServiceClient.DeviceCallback;
import unnamed.FetchFileTask.FetchFileListener;
import unnamed.FileCache.FileState.TransferState;
import unnamed.WaitForPutFileTask.PutFileListener;

public class RecordingSetupFragment extends ConnectDeviceFragment implements DialogButtonListener {

	/**
	 * Set only by a positive click on "new_recording_prompt"; onResult reads it to pick the
	 * new-recording success text, then clears it.
	 */
	public boolean newRecordingRequested = false;
	/**
	 * True from the start of the template fetch, or of an upload, until uploadCallback.onResult;
	 * it stays true across the handoff from fetch to upload.
	 */
	public boolean syncInProgress = false;

	/**
	 * Captured in onAttach and never cleared, so saveSetup can still parse configs when the
	 * fragment is no longer added; activity calls there are guarded by isAdded() instead.
	 */
	public Context appContext;
	/**
	 * Holds the running upload task so that onDestroy can cancel it.
	 */
	public AsyncTask<Void, Void, TransferState[]> syncTask;
	
	public static enum SettingsEvent {
		SettingsChanged,
		SettingsClicked
	}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.appContext = context.getApplicationContext();
    }

	@Override
	public void onDestroy() {
		Logger.d("onDestroy");
		super.onDestroy();
		// cancel(true) lets AsyncTask interrupt the worker thread, so a pending upload wait does
		// not outlive the fragment.
		if (syncTask != null) {
			syncTask.cancel(true);
		}
	}
	
	/**
	 * Hands the scanner sessionListener, so device state and connection events reach this
	 * fragment's onStateChanged hook.
	 */
	@Override
	public DeviceCallback createScanListener() {
		return sessionListener;
	}


	/**
	 * Returns false and shows a dialog when an existing recording may not be edited. A positive
	 * click then prompts for a new recording; a negative click enables editing. Without the isResumed()
	 * check passing, it returns true and shows nothing.
	 */
	public boolean checkEditAllowed(int requestCode) {
		boolean query = false;
        if (isResumed() && !((A1SessionActivity)getActivity()).canEditExistingRecording()) {
            query = true;
            Context applicationContext = getActivity().getApplicationContext();
            ConfirmDialogFragment.newInstanceWithButtons(applicationContext.getString(R.string.previous_recording_exists_title),
                    applicationContext.getString(R.string.previous_recording_exists), requestCode,
                    "edit_disallowed", R.string.previous_recording_new_recording, R.string.cancel, R.string.previous_recording_edit_existing)
					.show(getActivity().getSupportFragmentManager(), "edit_disallowed");
		}
		return !query;
	}

	/**
	 * Writes setup back to the device as the start of a fresh recording, uploading SETUP.INI with
	 * its recording id reset and its auto-start times removed, plus a newly encrypted PATINF.NPF.
	 */
	public void saveSetup(final DeviceSettings setup) {
		ManagerHolder.getInstance().clear();
		if (isAdded()) {
			((A1SessionActivity)getActivity()).resetFragmentEdits();
			((A1SessionActivity)getActivity()).clearCheckedQuestions();
		}
		// The edits below are made on the object that parseConfig returns from setup's serialized
		// text, not on the setup argument.
		DeviceSettings clone = DeviceSettings.parseConfig(appContext, setup.serialize());
		clone.resetRecordingId();
		clone.setStartTimes(new DeviceSettings.AutoRecordingSetup[]{});
		// Flushes the manager before queuing, so the two uploads below are the ones the wait task
		// tracks.
		BleManagerHolder.getInstance().flushAll();
        BleManagerHolder.getInstance().uploadFile(clone.serialize().getBytes(Charsets.Utf8), "SETUP.INI");
		try {
			// The subject info is serialized to XML, encrypted, and stored as UTF-16LE text. Any
			// failure here is only printed, and the upload goes on.
			byte[] bytes = AesCipherUtil.encrypt(new SubjectInfo().toXmlString()).getBytes(Charsets.Utf16Le);
            BleManagerHolder.getInstance().uploadFile(bytes, "PATINF.NPF");
		} catch (XmlPullParserException | IOException | GeneralSecurityException e) {
			e.printStackTrace();
		}
		// The reset flag is passed through to the wait task, whose result can ask for a reset
		// through syncRequired.
		startUpload(new String[] { "PATINF.NPF", "SETUP.INI" }, true);
		onStateChanged();
	}

	/**
	 * Folds the per-file transfer states into one outcome, shows the matching dialog, and then
	 * fires the follow-up hooks.
	 */
	public final PutFileListener uploadCallback = new PutFileListener() {

		@Override
		public void onPreStart(String[] files) {
			syncInProgress = true;
		}

		@Override
		public void onResult(String[] files, TransferState[] files_result, boolean syncRequired) {
			// This stays NotStarted unless a Failed or Requested entry is found, so any other
			// non-Done state falls through to the generic failure text.
			TransferState result = TransferState.NotStarted;

			boolean successful = true;
			for (TransferState curResult : files_result) {
				if (curResult != TransferState.Done)
					successful = false; // if anything failed
				// The loop stops at the first Failed or Requested entry. For [Done, Requested,
				// Failed], successful is false and result is Requested, so the timeout text is
				// shown.
				if (curResult == TransferState.Failed || curResult == TransferState.Requested) {
					result = curResult;
					break;
				}
			}

			// An empty array leaves successful true, so it counts as Done.
			TransferState overall = successful ? TransferState.Done : result;
			int title = -1;
			int text = -1;
			switch (overall) {
				case Done:
					if (newRecordingRequested) {
						title = R.string.fileput_success_newrecording_title;
						text = R.string.fileput_success_newrecording_text;
					} else {
					    title = R.string.fileput_success_title;
						text = R.string.fileput_success_text;
					}
					break;
				case Requested:
					title = R.string.fileput_fail_title;
					text = R.string.fileput_timeout_text;
					break;
				default:
					title = R.string.fileput_fail_title;
					text = R.string.fileput_fail_text;
			}

            // Cleared before the dialog and hooks run, so isSyncInProgress reports false inside
            // onStateChanged.
            syncInProgress = false;
            // The switch always sets both ids, so only isResumed() decides whether the dialog is shown.
            if (title > -1 && text > -1 && isResumed()) {
                Context applicationContext = RecordingSetupFragment.this.getActivity().getApplicationContext();
                ConfirmDialogFragment.newInstanceWithCancel(applicationContext.getString(title), applicationContext.getString(text), -1, "notify_file_put_error", false)
                        .show(RecordingSetupFragment.this.getActivity().getSupportFragmentManager(), "notify_file_put_error");
            }

            // syncRequired comes from the wait task. Subclasses react through the onResetRequired
            // hook.
            if (syncRequired) {
                onResetRequired();
            }

        	onStateChanged();
        	onSyncComplete(files, files_result);
			// Cleared last, after the Done branch above has read it to choose its text.
			newRecordingRequested = false;
        }
	};

	public void onSyncComplete(String[] files, TransferState[] result) {
		// Clock sync can be turned off by the "sync_device_clock" preference, which defaults to
		// on. The clock command carries the local time zone.
		SharedPreferences sp = NoxApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
		if(sp.getBoolean("sync_device_clock", true))
			bleScanner.syncClock();
	}
	
	public void onResetRequired() {}
	
	/**
	 * execute() returns the task itself, which is kept in syncTask for cancellation.
	 */
	public void startUpload(String[] files, boolean reset) {
        this.syncTask = new WaitForPutFileTask(
                files, uploadCallback, reset, BleManagerHolder.getInstance()).execute();
	}

	/**
	 * Pairs the parsed templates with the exact bytes they were parsed from.
	 */
	public static class TemplatesResult {
		public final DeviceSettings[] templates;
		public final byte[] rawBytes;
		public TemplatesResult(DeviceSettings[] templates, byte[] rawBytes) {
			this.templates = templates;
			this.rawBytes = rawBytes;
		}
	}

	public static class SensorsResult {
		public final SensorConfig[] sensors;
		public final byte[] rawBytes;
		public SensorsResult(SensorConfig[] sensors, byte[] rawBytes) {
			this.sensors = sensors;
			this.rawBytes = rawBytes;
		}
	}
	
	/**
	 * Parses templates in three tiers: first the device bytes, then the embedded default data,
	 * then an empty result. rawBytes is the array that produced templates, or an empty array when
	 * neither source parsed.
	 */
	public static TemplatesResult loadTemplates(Context context, byte[] input) {
		DeviceSettings[] templates = null;
		if (input != null) {
			try {
				templates = DeviceSettings.parseGzipTemplates(context, input);
			} catch (IOException | DeviceSettings.TemplateException | XmlPullParserException e) {
				e.printStackTrace();
			}
		}
		// Reached when input was null, parsing threw, or parsing returned null.
		if (templates == null) {
			Logger.e("Did not get recording templates from device, using default instead");
			try {
				input = Base64
                        .decode("H4sICIwqd1QC/3RtcGZpbGUA7Z1bb5tIHMW/CurTrrTY3G0k6lXiOK61uVhxtkr7shpg7KBysbikyX76nQHfIG7iraFK6XnyzB88l3Nm8IDnJ6w/HwNfeKBx4kXh+3dyR3on0NCJXC9cvH+XpXNRNt79ObBuqBPFPHhLg6VPUprsiQ2sKxLQwSwloUtiV5jOxlY3D1nrUyZnA0N3NKrarqj1FEXUqDIXid43REJdicqSSWivb3V3vrCtaHImdAfWh5PZB/55SxYJ/zyjD55Db5+WdHAVPV5S13OI3zmRi7jV3TluzdLMfcqTeeO2WVZK4sTeMmU6lHogzKNYIIGdsdZE8ZOQJbQjTELHz1yaCNGjF9CUxn8Io+FYYN8SfC+whSB6oAENU175tlhrGkdLGqceV283PUlpMLD+ok+8A6zOfy4zP/WGURhSh1VqdfkhK2/n7ClhJ3dOo8inJGQ65Y3/SPyMDm7jjHW3SFvdotBt0ackZQ3Ne7unwFkaM4HL5V146b2XBdUiu7tNL2WG94Q12d+mViNidDeW1yPhgtgsfm51i4Q1i7J45c4N+cos2eatv0MvHXy0uvnnxvfiDJ5a1XKVBTaNB6yKcsA6j+KApINJmMqG1V3lrPMsdLgfvIRJcuotI5/EA4l1b5Nh8bNhEWKfLHdDk6UX5yOgCO8GrEmwpC4JHTq8p84X3pBKxJqxIUkH8kiUeqyLeca6ns8TmvLiVqnCkNHluDPLbD58iC+ery2ZETYhmEU3fKIpEvtWKbLp+x7tlbL2SgPaK23UXqlBe7WsvdyA9mobtZdr0F4ra3/ZhPhaS8QfjcXLOjTXK5o3cbHRW6R5HdeYXlnz6yY0N9qj+XUdmhsVzZu4tvRapHkd15Z+WfOh2oDm/fZozvU5WnOzornWgOZmizTXatBclio3S00MdF5JW1Q/r2Oky9Vb1CaGuiy3SPVaxnrl5nTUxA+p3Jbb0+uxOKrjl1Su3JaOmlgyymqLVD96zXg6rY704bgJ0Y+7OZJ/gOhKRz9I9r/Gx2teGecXdJ4KF3TRhPBGa4S/HHduPdsjvpeITKwOV+14KypPY268xX1jXvRa60Uu27FmnNhuFNDwZFi2ZBVu4vGw8lYMkb75U9DRFd1UdK2n9kyzbzB3+q+5wyvqXK7+6xEnoZuxxj/QzkbIvTYd6tLtfRSTx6pJRbQJj9RfyqO1jkdZtDL6rOJRUQtvvtDgnNLevl/5Jel1e7Z6iS9NHfn/zZwXXGluEultNOWFuXKwJyeZ60UfIz8LaOVXhx8Q1kcOdGR3H8A3vTDevBf9jiFp2kErgVkYxbQzCh+oHy3ZPOGqHXv1chzqU9Zm1vd/7squ3Aknj15y+AxZHDxDem/eFakjSZLZM3RDfc2VcUwevPSpc/fiHPk+Rz6VHfnUmCP9NjryqQFHPpcd+dyYI2YbHflcjyPTmCZJFtPqwviKJMQX1kcPd8UJPijXB++1kH4OZ1RJl/u6ZGo93TR7ykE/+GvpxCHrX+aTTq7osfea61Krq7FLknxp3C35p3DrKLO4jsd6dFE8VCg9KStCh9py8ffdwTtm3v4Ukl+z4CILvJB/7bg18ektW/amZFFZEa+Cwm+2n9E0itL735vYuST//D6slBJP10IdeY8SEj9avOwJyc9pxBClPYYUSh7nxpDd8LzsxQM7oxEn1PY4wVU88ipVbBx/5VJVnNSIG1qLLlSFTP/XkO52Z/1sOi1lyvDFloeYnO3SEFdR6IWqrEvXK2BhjUVwvqJIzWjssQU0K2BzNS14i6kXzrx/Kd8CuE7yWOFFDmKwImcpazpr+eBkseBLE++Bj7rdA9Ypydy8Y6bBlyabrHVGUpIXy25EN2lrSmJ218A6EbKSVhlrlkbLUy9NcrHWaevcj74OozCNI3/AZGcjYifAvkPidBgFAcczuuX8ifOlCEXL0hmb7OqEaeb7vGk7J1VC+0/MO8g3M++Lsy7s+tctWdvdg9ccQtwIX730Xri9p3HgJTk88ozAUQzJNlV1LipEVUXNNVSRmKYuurbTk9W5adv8GdJPR+Ckmz6DxgGNAxoHNA5oHNA4oHFA44DGAY0DGgc0Dmgc0DigcUDjgMaBzQOaBzQOaBxQOOAxgGNAxoHNA5oHNA4oHFA44DGAY0DGgc0Dmgc0DigcUDjgMYBjQMaBzQOaBzQOaBxQOOAxgGNAxoHNA5oHNA4oHFA44DGAY0DGgc0Dmgc0DigcUDjgMaBzQOaBzQOaBxQOOAxgGNAxoHNA5oHNA4oHFA44DGAY0DGgc0Dmgc0DigcUDjgMa".getBytes(Charsets.Ascii), 0);
				templates = DeviceSettings.parseGzipTemplates(context, input);
			} catch (IOException | XmlPullParserException | DeviceSettings.TemplateException e) {
				e.printStackTrace();
			}
		}
		// Both fields are reset together, so an empty template list is never paired with bytes
		// that failed to parse.
		if (templates == null) {
			templates = new  DeviceSettings[0];
			input = new byte[0];
		}
		return new TemplatesResult(templates, input);
	}

	/**
	 * Same three-tier fallback as loadTemplates, applied to the sensor list.
	 */
	public static SensorsResult loadSensors(Context context, byte[] input) {
		SensorConfig[] sensors = null;
		if (input != null) {
			try {
				sensors = SensorConfig.parseGzipXml(input);
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
			}
		}
		if (sensors == null) {
			Logger.e("Did not get sensors list from device, using default instead");
			try {
				input = Base64
                        .decode("H4sICJOzWFQC/3RtcGZpbGUA7Zrfc6IwEMf/Fcb3A+nDPaV0KtqOU3+Nen2PumrmIGESsHp//YXgD4Q41/bQUeFJ2F3WwPfjJllET2vfM1bABWH0sWab9ZoBdMpmhC4ea1E4/2H/rD05aARUMC52Bw7qYR+c58mM+UCNAYE/DFnKhlwcwoLxjTMEERCOQ3mMrL0VdTGh400Aym922QpkihBZezvq4Al42eSJEY2iiQpSVnMbg6ydGf2iJDQsB71EdBrKe4qPmzDHkReOsB948r6GcijOQx1ZOjvqEkr8yD8y9nBPjk/jkDezPhGtcaC2aJCAeZg7NrIOJ6jtBzDDdAruEqa/HTm0jAW11iFwir0B+wD+jr0I4iiN9ThSPZMeo5CJTZ5VWzRd9WXxpzxLCZaY0wbpf47WRI5369yfyae/hUILx7A9OBcaKnUGjDadRVL5FZQaDvvK4WiwcGl0YCFyaLS6r1okpN0ckwnBHhF5IlL5MjxIY4YA5x1Z6vMTHFQgnBmEVus1j0DrBAKxPau8Mh5rHst5TqHtOPrTQsvc9X8qXS+B0m8apd0TSr/plHYvrvRD8UqX4DfdgXlotDaQl7t/Qu6+Ru5DllxFn4c3W9LrJZFfTbuFTO2HdPmZ3bxpFkpQCoZksSygFqTSZCBQnqoaXDsBxZWDVD5NPbhtHEpQEKQy8Z4ee1/CIXVVloeUK8ODuyS0QuF6URgvgftsyqLAg+91iF489jEGP8hTcZw7A0baafawwF6fx/xUfaKCGbELYIRxvD5Pg/k4t7a/nIRUZFxl9eBKvjO0l3eqn+wsV1hcLRYDCpHP5nJi+B4VAw5CRBzyVKQzZ4tFylWtN651LmlwGSD8Ly08u1gIkOPUvHHYZbtsR/LCytv38bYp0SppFhWpvpGkvKcGZXlw2PYKCuVhm/OumlQlIELtCImQF59lI7rNrNuGKtd/bkLLs3JoupdZN1i7/zv9BXWxSsggJQAA".getBytes(Charsets.Ascii), 0);
				sensors = SensorConfig.parseGzipXml(input);
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
			}
		}
		if (sensors == null) {
			sensors = new SensorConfig[0];
			input = new byte[0];
		}
		return new SensorsResult(sensors, input);
	}



	/**
	 * Receives the fetched SETUP.INI and RECTEMP.GZ and turns them into the configuration passed
	 * to saveSetup.
	 */
	public final FetchFileListener templateCallback = new FetchFileListener() {

		@Override
		public void onFetchStarted(String[] files) {
			// syncInProgress is not cleared by this callback. It stays true until the upload that
			// saveSetup starts reports its result.
			syncInProgress = true;
			onStateChanged();
		}

		@Override
		public void onFetchFinished(String[] files, byte[][] values) {
			Context context = NoxApplication.getAppContext();
			
			DeviceSettings[] templates = new DeviceSettings[0];
			TemplatesResult templatesResult = null;
			// values is indexed in parallel with files. If RECTEMP.GZ is absent, loadTemplates is
			// never called, so templates stays empty and no embedded default is used.
			for (int i = 0; i < files.length; i++) {
				if ("RECTEMP.GZ".equals(files[i])) {
					templatesResult = loadTemplates(NoxApplication.getAppContext(), values[i]);
					break;
				}
			}
			if (templatesResult != null) {
				templates = templatesResult.templates;
			}
			
			DeviceSettings config = null;
			String setupIni = null;
			// When SETUP.INI is missing or does not parse, the first template is used, passed
			// through roundTrip.
			for (int i = 0; i < files.length; i++) {
				if ("SETUP.INI".equals(files[i])) {
					setupIni = values[i] != null ? new String(values[i], Charsets.Utf8) : null;
					if (setupIni != null) {
						config = DeviceSettings.parseConfig(context, setupIni);
					}
					if (config == null && templates.length > 0) {
						DeviceSettings template = templates[0];
						config = template.roundTrip(context);
					}
				}
			}
			// Used when there is no SETUP.INI entry at all, or when neither the file nor a
			// template produced a config.
			if (config == null) {
				config = new DeviceSettings(context);
				config.resetToDefaults(context);
			}
			// Every fetch ends in an upload, even when only defaults were available.
			saveSetup(config);
		}
	};
	
	/**
	 * Shows the yes/no prompt only while resumed; otherwise nothing happens. A "yes" reaches
	 * onPositiveClicked under the identifier "new_recording_prompt".
	 */
	public void promptNewRecording(int requestCode) {
        if (isResumed()) {
            Context applicationContext = requireActivity().getApplicationContext();
            ConfirmDialogFragment.newInstanceWithButtons(applicationContext.getString(R.string.new_recording_title),
                    applicationContext.getString(R.string.new_recording_text),
                    requestCode, "new_recording_prompt", R.string.yes, -1, R.string.no).show(getActivity().getSupportFragmentManager(), "new_recording_prompt");
        }
	}
	
	/**
	 * Default hooks for subclasses. This class calls onStateChanged, onEditStarted, onEditFinished
	 * and onResetRequired at fixed points in the flow.
	 */
	public boolean hasPendingChanges() {
		return false;
	}

	public void onPauseRecording() {}

	public void onNewRecordingStart() {}
	
	/**
	 * Ready only when the fragment is added, the host is not in online mode, the device is not
	 * recording, and the last reported status is 0. For example, state 6 has bit value 4 set, so
	 * the result is false.
	 */
	public boolean isReadyToRecord() {
		if (!isAdded())  {
            return false;
        }

		if(((A1SessionActivity)requireActivity()).isOnlineMode())
			return false;
		
		// bit 4 of the device state flags marks a running session
		boolean isRecording = (sessionListener.state & 4) > 0;
		DeviceInfoResponse response = DeviceStateTrackerHolder.getInstance().getLastState();
		// With no state received yet, the status counts as 0 and does not block recording.
		int sessionCount = response != null? response.status: 0;
		Logger.info("isRecording: " + isRecording + " sessionCount: " + sessionCount);
		return !isRecording && sessionCount == 0;
	}

	public boolean isSyncInProgress() {
		return syncInProgress;
	}
	
	public void onStateChanged() {}
	
	public void onEditStarted() {}

	public void onEditFinished() {}
	
	public void onSessionReady() {}

	/**
	 * Runs the base handling first, then forwards state changes and connection events to the
	 * fragment's onStateChanged hook.
	 */
	public DeviceCallback sessionListener = new DeviceCallback() {
		
		@Override
		public void onStateChanged(int oldState, String deviceId) {
			super.onStateChanged(oldState, deviceId);
			RecordingSetupFragment.this.onStateChanged();
		}

		@Override
		public void onDevicesConnected(int paired, String deviceName, String currentDevice,
										  String connectedDevice) {
			super.onDevicesConnected(paired, deviceName, currentDevice, connectedDevice);
			RecordingSetupFragment.this.onStateChanged();
		}
	};

	/**
	 * For "new_recording_prompt", asks the device for both files and waits for them;
	 * templateCallback then continues into saveSetup. For "edit_disallowed", chains into the
	 * new-recording prompt using the same requestCode.
	 */
	@Override
	public void onPositiveClicked(int requestCode, String identifier, Bundle bundle) {
		if ("new_recording_prompt".equals(identifier)) {
			newRecordingRequested = true;
			if (isAdded()) {
				((A1SessionActivity)requireActivity()).enableRecordingEdit();
			}
            // The requests are issued before FetchFileTask starts, so the task waits on files that
            // have already been requested.
            BleManagerHolder.getInstance().requestFile(bleScanner, "SETUP.INI");
            BleManagerHolder.getInstance().requestFile(bleScanner, "RECTEMP.GZ");
            commandTask = new FetchFileTask(new String[]{ "SETUP.INI", "RECTEMP.GZ" }, templateCallback, BleManagerHolder.getInstance()).execute();
		} else if ("edit_disallowed".equals(identifier)) {
			promptNewRecording(requestCode);
		}
	}

	/**
	 * Only the "edit_disallowed" dialog uses its negative button. It unlocks editing and then
	 * fires the state hook and the edit start and finish hooks, in that order.
	 */
	@Override
	public void onNegativeClicked(int requestCode, String identifier, Bundle bundle) {
		if ("edit_disallowed".equals(identifier) && isAdded()) {
			((A1SessionActivity)requireActivity()).enableRecordingEdit();
			onStateChanged();
			onEditStarted();
			onEditFinished();
		}
	}

	@Override
	public void onNeutralClicked(int requestCode, String identifier, Bundle bundle) {}
}
