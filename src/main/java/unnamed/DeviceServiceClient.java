/*
 * Client side of a Messenger link to a bound Android service, either the LE or the classic one,
 * chosen by a stored preference. Each command method packs its arguments into a Bundle and hands a
 * numeric code to sendCommand. sendCommand sends at once when bound; otherwise it queues the
 * command and binds. When serviceConnection reports the connection, it sends code 200, flushes the
 * queue in order and, if connectLe or connectClassic left reconnectPending set, calls
 * connectDevice. Replies arrive through ReplyHandler, which maps message codes 1 to 5 onto
 * DeviceCallback methods. The connected and serviceMessenger fields are shared state, changed by
 * the connection callbacks, stopSessionAndUnbind and the connect methods.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.talrorex.mobile.bluecomm.DeviceCommunicationService;
import com.talrorex.mobile.bluecomm.DeviceLeCommService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceServiceClient {
	/**
	 * Set by connectLe and connectClassic and consumed once in onServiceConnected, which then
	 * connects to deviceAddress.
	 */
	public boolean reconnectPending = false;
	public String deviceAddress;
	public Messenger serviceMessenger;
	/**
	 * Attached as replyTo to every command sent with wantsReply, so the service's answers reach
	 * ReplyHandler and the callback.
	 */
	public final Messenger replyReplyMessengerPlaceholder;
	/**
	 * Commands issued while not connected, kept in call order with duplicates. onServiceConnected
	 * sends them and then clears the list.
	 */
	public final ArrayList<PendingCommand> pendingCommands = new ArrayList<PendingCommand>();
	/**
	 * Decides whether sendCommand sends or queues. It is true only from onServiceConnected until
	 * onServiceDisconnected, stopSessionAndUnbind or a connect method clears it.
	 */
	public boolean connected = false;
	public final Context context;

	/**
	 * The default methods keep the latest values sent by the service in public fields. Subclasses
	 * override them to react and can call super to keep the fields updated. onConsoleResponse does
	 * nothing unless overridden.
	 */
	public static abstract class DeviceCallback {
		public int state = 0;
		public String recorderAddress = null;
		public String consoleAddress = null;
		public String c1AdcAddress = null;
		public boolean addressesKnown = false;
		public void onDevicesConnected(int state, String recorderAddress, String consoleAddress, String c1AdcAddress) {
			this.state = state;
			this.recorderAddress = recorderAddress;
			this.consoleAddress = consoleAddress;
			this.c1AdcAddress = c1AdcAddress;
			// addressesKnown is set only here, so it turns true after the first devices-connected
			// reply and is never reset by this class.
			this.addressesKnown = true;
		}
		public void onError(int state, String errorMessage) {
			this.state = state;
			this.c1AdcAddress = errorMessage;
		}
		public void onStateChanged(int state, String message) {
			Logger.debug("Set service state: %d", state);
			this.state = state;
			this.recorderAddress = message;
		}
		public void onConsoleStatus(int state, String message) {
			this.state = state;
			this.consoleAddress = message;
		}
		public void onConsoleResponse(int currentState, int targetState, JSONObject response) {
			
		}
	}


	public DeviceServiceClient(final Context context, final DeviceCallback callback) {
		// ReplyHandler uses Handler's no-argument constructor, which takes the Looper of the
		// constructing thread, so construct this client on a thread that has one, such as the main
		// thread.
		replyReplyMessengerPlaceholder = new Messenger(new ReplyHandler(callback));
		this.context = context;
		// Reads the flag that connectLe and connectClassic persist, so a new instance binds to the
		// same service type as before. An absent flag selects the classic service.
		useLe = context.getSharedPreferences("conn.meta", Context.MODE_PRIVATE).getBoolean("conn.meta.isble", false);
	}

	public void bindToService() {
		// Starting the service before binding keeps it running after an unbind, until stopService
		// is called. bindToService can run many times before a connection exists, because
		// sendCommand calls it for each queued command.
		Intent i = new Intent(context, useLe?DeviceLeCommService.class:DeviceCommunicationService.class);
		context.startService(i);
		context.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Each wrapper below fixes a command code, passes -1 for unused arguments and always asks for
	 * a reply.
	 */
	public void startConsole(String consoleAddress) {
		Bundle b = new Bundle();
		b.putString("device", consoleAddress);
		sendCommand(150, -1, -1, b, true);
	}

	public void disconnectConsole() {
		Logger.debug("consoleDisconnect called");
		sendCommand(151, -1, -1, null, true);
	}

	public void stopService() {
		Intent i = new Intent(context, useLe?DeviceLeCommService.class:DeviceCommunicationService.class);
		// Only stops the service. A service that is still bound keeps running until it is also
		// unbound, for example through stopSessionAndUnbind.
		context.stopService(i);
	}
	
	public void stopSessionAndUnbind() {
		if (connected) {
			// Sent while connected is still true, so it goes straight to the service instead of
			// being queued. When not connected the method does nothing and any queued commands
			// stay queued.
			sendCommand(201, -1, -1, null, true);
			context.unbindService(serviceConnection);
			serviceMessenger = null;
			connected = false;
		}
	}
	
	public boolean useLe;
	
	public void connectLe(String address, int deviceSerial) {
		useLe = true;
		// HEADER_MARK is static, so switching transport changes it for every PutFileCommand in the
		// process.
		PutFileCommand.HEADER_MARK = 0x800;
		context.getSharedPreferences("conn.meta", Context.MODE_PRIVATE)
			.edit()
			.putBoolean("conn.meta.isble", true)
			.putInt("conn.meta.serial", deviceSerial).apply();
		try {
			// unbindService throws IllegalArgumentException when nothing is bound, which is the
			// normal case on the first connect.
			context.unbindService(serviceConnection);
		} catch (IllegalArgumentException e) {
			Logger.debug("connectLe: service was not bound");
		}
		// Clearing the link before rebinding makes commands issued in the meantime queue rather
		// than go to the old messenger. onServiceConnected then connects to address with arguments
		// 1, 2 and offline mode.
		serviceMessenger = null;
		connected = false;
		reconnectPending = true;
		deviceAddress = address;
		bindToService();
	}
	
	public void connectClassic(String address) {
		useLe = false;
		PutFileCommand.HEADER_MARK = 0xdb;
		// Unlike connectLe, no serial is stored, so connectDevice later sends whatever serial was
		// saved earlier, or -1.
		context.getSharedPreferences("conn.meta", Context.MODE_PRIVATE)
		.edit()
		.putBoolean("conn.meta.isble", false).apply();
		try {
			context.unbindService(serviceConnection);
		} catch (IllegalArgumentException e) {
			Logger.debug("connectClassic: service was not bound");
		}
		serviceMessenger = null;
		connected = false;
		reconnectPending = true;
		deviceAddress = address;
		bindToService();
	}

	public void connectDevice(String address, int channelsMigrated, int recChannelsMigrated, boolean onlineMode) {
		Bundle b = new Bundle();
		b.putString("device", address);
		b.putBoolean("isOnlineMode", onlineMode);
		// -1 when connectLe has never stored a serial.
		b.putInt("deviceSerial", context.getSharedPreferences("conn.meta", Context.MODE_PRIVATE).getInt("conn.meta.serial", -1));
		sendCommand(104, channelsMigrated, recChannelsMigrated, b, true);
	}

	public void disconnectDevice() {
		sendCommand(105, -1, -1, null, true);
	}

	public void startRecording() {
		sendCommand(108, -1, -1, null, true);
	}

	public void stopRecording() {
		sendCommand(109, -1, -1, null, true);
	}

	public void startImpedanceTest() {
		// Start and stop share code 117. arg1 selects the action: 2 here and 1 in
		// stopImpedanceTest.
		sendCommand(117, 2, -1, null, true);
	}

	public void stopImpedanceTest() {
		sendCommand(117, 1, -1, null, true);
	}

	public void startStreaming() {
		sendCommand(107, -1, -1, null, true);
	}


	public void setNewPin(String pin) {
		Bundle b = new Bundle();
		b.putString("pin", pin);
		sendCommand(113, -1, -1, b, true);
	}

	/**
	 * Sets the friendly name in the device.
	 *
	 * @param friendlyName the new friendly name
	 */
	public void setFriendlyName(String friendlyName) {
		Bundle b = new Bundle();
		b.putString("friendlyname", friendlyName);
		sendCommand(116, -1, -1, b, true);
	}


	public void sendPin(String pin) {
		Bundle b = new Bundle();
		b.putString("pin", pin);
		sendCommand(112, -1, -1, b, true);
	}

	public void sendReset() {
		sendCommand(300, -1, -1, null, true);
	}

	public void syncClock() {
		sendCommand(115, -1, -1, null, true);
	}

	public void setDebugMode(boolean value) {
		// arg1 is 1 or 0 from value, and arg2 is always 0.
		sendCommand(301, value ? 1 : 0, 0, null, true);
	}

	public void stopStreaming() {
		sendCommand(106, -1, -1, null, true);
	}

	public void sendAdcChannelInfo(String deviceAddress, int recorderAdcChannels, C1AdcChannels[] c1AdcInfo) { 
		Bundle params = new Bundle();
		ArrayList<String> keyList = new ArrayList<String>(); 
		// Each channel's bytes go under its channelId as a string key, and the list of keys is
		// sent as well so the receiver can find them. For example, ids 3 and 7 give entries "3"
		// and "7" plus adcChannelInfoKeys ["3","7"]. A repeated id overwrites the earlier bytes
		// but appears twice in the key list.
		for (C1AdcChannels channels : c1AdcInfo) {
			final String key = String.valueOf(channels.channelInfo.channelId);
			keyList.add(key);
			params.putByteArray(key, channels.toBytes());
		}
		String[] keys = new String[keyList.size()];
		keyList.toArray(keys);
		params.putStringArray("adcChannelInfoKeys", keys);
		params.putString("device", deviceAddress);
		sendCommand(170, recorderAdcChannels, -1, params, true);
	}

	/**
	 * Issue a command to the console.
	 *
	 * @param data the data to issue
	 */
	public void issueConsoleCommand(SerialPacket data) {
		Bundle b = new Bundle();
		Logger.info("Issuing console command");
		b.putByteArray("data", data.toBytes());
		sendCommand(152, -1, -1, b, true);
	}

	public void sendMessageBytes(byte[] msg) {
		Bundle b = new Bundle();
		b.putByteArray("msg", msg);
		sendCommand(111, -1, -1, b, true);
	}

	public void getFile(String fileName) {
		Logger.info("get file: %s", fileName);
		Bundle b = new Bundle();
		b.putString("filename", fileName);
		sendCommand(110, -1, -1, b, true);
	}

	/**
	 * When connected, the command goes out as a pooled Message carrying the Bundle and both args.
	 * A RemoteException is only printed, so that command is lost. When not connected, the command
	 * is queued and a bind is requested again.
	 */
	public final void sendCommand(int what, int arg1, int arg2, Bundle b, boolean wantsReply) {
		if (connected) {
			Message msg = Message.obtain(null, what);
			msg.setData(b);
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			if (wantsReply) {
				msg.replyTo = replyReplyMessengerPlaceholder;
			}
			try {
				serviceMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}	else {
			// Not bound yet: queue the command and bind to the service
			pendingCommands.add(new PendingCommand(what, arg1, arg2, b, wantsReply));
			bindToService();
		}
	}

	/**
	 * Runs on the Looper of the thread that built it and dispatches on msg.what. Codes other than
	 * 1 to 5 are ignored, and so is every message when callback is null.
	 */
	public static class ReplyHandler extends Handler {

		public final DeviceCallback callback;

		public ReplyHandler(DeviceCallback callback2) {
			this.callback = callback2;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4: {
				if (callback != null) {
					// The payload is UTF-8 JSON. Missing data is logged and dropped, and malformed
					// JSON is printed and dropped, so onConsoleResponse sees only parsed objects.
					byte[] data = msg.getData().getByteArray("data");
					if (data == null) {
						Logger.error("C1 console response was null");
						return;
					}
					try {
						final JSONObject jsonObject = new JSONObject(new String(data, Charsets.Utf8));
						callback.onConsoleResponse(msg.arg1, msg.arg2, jsonObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			}
			case 3: {
				if (callback != null) {
					callback.onConsoleStatus(msg.arg1, msg.getData().getString("msg"));
				}
				break;
			}
			case 2: {
				if (callback != null) {
					callback.onStateChanged(msg.arg1, msg.getData().getString("msg"));
				}
				break;
			}
			case 1: {
				if (callback != null) {
					callback.onDevicesConnected(msg.arg1, (String) msg.getData().get("recorderAddress"), (String)msg.getData().get("consoleAddress"), (String)msg.getData().get("c1AdcAddress"));
				}
				break;
			}
			case 5: {
				if (callback != null) {
					callback.onError(msg.arg1, msg.getData().getString("msg"));
				}
				break;
			}
			}
		}
	}

	public final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			serviceMessenger = new Messenger(service);
			// connected must be true before these sends; otherwise sendCommand would queue them
			// again and rebind instead of sending.
			connected = true;
			sendCommand(200, -1, -1, null, true);
			// Send the commands queued while the service was not bound
			for (PendingCommand pc : pendingCommands) {
				sendCommand(pc.what, pc.arg1, pc.arg2, pc.data, pc.wantsReply);
			}
			pendingCommands.clear();
			// The reconnect runs after the queue is flushed, so connectDevice goes out last.
			if (reconnectPending) {
				reconnectPending = false;
				connectDevice(deviceAddress, 1, 2, false);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the local link is cleared. Commands issued until the next onServiceConnected
			// are queued and trigger a new bind.
			serviceMessenger = null;
			connected = false;
		}
	};

	/**
	 * Holds the sendCommand arguments until connection. The Bundle reference is kept as given, so
	 * later changes to it show up when the command is sent.
	 */
	public static class PendingCommand {
		public PendingCommand(int what, int arg1, int arg2, Bundle data, boolean wantsReply) {
			this.what = what;
			this.arg1 = arg1;
			this.arg2 = arg2;
			this.data = data;
			this.wantsReply = wantsReply;
		}
		public int what = -1;
		public int arg1;
		public int arg2;
		public Bundle data;
		public boolean wantsReply;
	}
}
