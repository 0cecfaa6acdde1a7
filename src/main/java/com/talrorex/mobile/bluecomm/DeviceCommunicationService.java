/*
 * Runs as an Android service that owns a recorder's two Bluetooth streams (command and data), a
 * console stream and an ADC stream, and reports their state to client Messengers. Clients send
 * numbered commands that MessageHandler handles on a background HandlerThread; these start or
 * cancel reader tasks, forward requests to the shared ConnectionTracker, or queue console packets.
 * Connection callbacks update the connected/connecting flags, then publishAllStates packs them
 * into one int and broadcasts only the groups that changed. Three locks guard the recorder,
 * console and ADC tasks. While a link is up the service stays in the foreground with a wake lock
 * and an idle watchdog, and it drops both once every task field is null.
 */
package com.talrorex.mobile.bluecomm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;

import com.talrorex.mobile.activities.JumpToConnectedActivity;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import unnamed.BinaryEncodable;
import unnamed.BleManagerHolder;
import unnamed.BluetoothCommandReader;
import unnamed.BluetoothConnectionThread;
import unnamed.BluetoothDataReader;
import unnamed.BluetoothWriter;
import unnamed.C1AdcChannels;
import unnamed.ChannelRegistry;
import unnamed.ChannelRegistryHolder;
import unnamed.CommandParser;
import unnamed.CommandReadThread;
import unnamed.ConnectionTracker;
import unnamed.DeviceInfoResponse;
import unnamed.DeviceStateTracker;
import unnamed.DeviceStateTrackerHolder;
import unnamed.FileCache;
import unnamed.Logger;
import unnamed.MessageListener;
import unnamed.NotificationHelper;
import unnamed.NoxMessageType;
import unnamed.PacketQueues;
import unnamed.ParserRegistry;
import unnamed.PutFileCommand;
import unnamed.QueueManager;
import unnamed.ResponseHandlerHolder;
import unnamed.ScalingDefaults;
import unnamed.ScalingProviders;
import unnamed.SerialPacket;
import unnamed.SessionResetter;
import unnamed.CommandHandler;
import unnamed.SignalRepositoryHolder;
import unnamed.StreamReader;
import unnamed.SyncStateListener;

public class DeviceCommunicationService extends Service {

	/*************************************************************************/
	/*************************************************************************/
	/*************************************************************************/
	/* Service variables                                                     */
	/*************************************************************************/
	/*************************************************************************/
	/*************************************************************************/

	public final ArrayList<Messenger> clients = new ArrayList<Messenger>();

	/**
	 * Command-stream reader for the recorder. It is non-null from connectRecorderDevice until
	 * stopAllStreamsLocked, and its presence gates every recorder bit in computeStateFlags and
	 * commands 106–117 in MessageHandler.
	 */
	public BluetoothCommandReader recorderStreamTask = null;
	/**
	 * Recorder data-stream reader, created in onCmdConnectionEstablished only after the command
	 * stream reports connected.
	 */
	public BluetoothDataReader deviceDataStreamTask = null;
	/**
	 * Loop that moves queued file chunks to the recorder controller; startStateReader replaces it
	 * and stopAllStreamsLocked stops it.
	 */
	public StateReaderThread stateReader = null;

	/**
	 * Raw state from the last DeviceInfoResponse, or 0 after a disconnect; bit 0 maps to flag 0x4
	 * and bit 1 to 0x8.
	 */
	public int recorderState = 0;
	/**
	 * A value of 2 sets flag 0x100, which disconnectRecorderDevice checks before it asks for
	 * impedance test level 1; teardown does not reset it.
	 */
	public int recorderMode = 0;

	/**
	 * Set by deviceCallback for the NoxCmd stream; together with the data pair below these decide
	 * flags 0x1 and 0x2.
	 */
	public boolean cmdConnected = false;
	public boolean cmdConnecting = false;

	public boolean dataConnected = false;
	public boolean dataConnecting = false;

	/**
	 * Mirrors of the three booleans passed to deviceCallback.setFlags, reported as flags 0x10,
	 * 0x20 and 0x40; pinFlagB also makes disconnectRecorderDevice tear down at once.
	 */
	public boolean pinFlagA = false;
	public boolean pinFlagB = false;
	public boolean pinFlagC = false;

	/**
	 * Holds only the low 16 bits of the flags last sent as what 2, so a change confined to console
	 * or ADC bits does not resend the recorder state.
	 */
	public int lastPublishedRecorderState = 0;

	/**
	 * Set in onCreate; wakeLock is the partial lock that enterForeground acquires and
	 * stopForegroundAndReleaseWakeLock releases.
	 */
	public PowerManager powerManager = null;
	public PowerManager.WakeLock wakeLock = null;

	/**
	 * Turned on by a received PIN or a non-empty CMD_A1_SET_PIN and cleared only by
	 * connectRecorderDevice; stopAllStreamsLocked leaves it as it is.
	 */
	public boolean hasPin = false;

	/**
	 * Guards the recorder tasks and flags. Where locks nest, consoleLock is taken first, then this
	 * one, then adcLock, as in killServiceIfNothingRunning.
	 */
	public final Object stateLock = new Object() {
	};

	/**
	 * Bound to the HandlerThread looper created in onCreate, so client commands run off the main
	 * thread and one at a time.
	 */
	public MessageHandler messageHandler;
	/**
	 * While false the idle watchdog never disconnects the recorder; command 301 sets it from arg1
	 * == 1.
	 */
	public boolean keepAliveEnabled = true;
	/**
	 * A System.nanoTime stamp, refreshed by commands 300 and 301 and by startIdleWatchdog.
	 */
	public long lastActivityNanos;

	/**
	 * Holds only bits 16–19 of the flags last sent as what 3.
	 */
	public int lastPublishedConsoleState = 0;
	/**
	 * Guarded by consoleLock; while non-null a further connectConsoleDevice call returns without
	 * connecting.
	 */
	public StreamReader consoleStreamTask = null;
	/**
	 * Stores the dataPort argument of connectRecorderDevice; it goes back to -1 once the data
	 * reader has been built from it.
	 */
	public int pendingCmdPort = -1;
	public boolean consoleConnected = false;
	public boolean consoleConnecting = false;

	/**
	 * Shared by the CommandParser given to the console reader and by the BluetoothWriter built in
	 * consoleCallback.writeTo.
	 */
	public final BlockingQueue<BinaryEncodable> consoleQueue = new LinkedBlockingQueue<BinaryEncodable>();
	/**
	 * Outermost lock; guards consoleStreamTask, consoleCmdManager and consoleCmdThread.
	 */
	public final Object consoleLock = new Object() {
	};

	/**
	 * Set together with consoleCmdManager under consoleLock in writeTo and cleared with it in
	 * killConsoleThreads, so one is null exactly when the other is.
	 */
	public Thread consoleCmdThread;
	public BluetoothWriter consoleCmdManager;
	/**
	 * Set true by connectConsoleDevice and set to isOnlineMode by connectRecorderDevice. When
	 * true, a command-stream drop stops all streams and disconnectRecorderDevice skips stopStream.
	 */
	public boolean consoleConnectRequested = false;

	/**
	 * Holds only bits 20–23 of the flags last sent as what 5.
	 */
	public int lastPublishedAdcState = 0;
	/**
	 * Guarded by adcLock; non-null blocks a second connectAdcDevice.
	 */
	public CommandReadThread adcStreamTask = null;
	public final Object adcLock = new Object() {
	};
	public boolean adcConnected = false;
	public boolean adcConnecting = false;

	/**
	 * Built once when the class loads, as a directory named noxtests under the external storage
	 * root.
	 */
	public static final File noxTestsDir = new File(String.format("%s/%s/", Environment.getExternalStorageDirectory().getAbsolutePath(), "noxtests"));

	/**
	 * Uses the looper of the thread that constructs the service, which for an Android Service is
	 * the main thread, so idleWatchdog runs there and not on the message handler's thread.
	 */
	public final Handler handler = new Handler();

	/*************************************************************************/
	/*************************************************************************/
	/*************************************************************************/
	/* Asynchronous callbacks                                                */
	/*************************************************************************/
	/*************************************************************************/
	/*************************************************************************/

	public final MessageListener adcCallback = new MessageListener() {
		// Handles a change on the ADC link; any other stream type is ignored with a warning. Both
		// flags false counts as a disconnect, which tears down the reader before the new state is
		// published.
		@Override
		public void onMessage(NoxMessageType type, boolean isConnecting, boolean isConnected, String deviceName, int address) {
			Logger.info("adcConnectionState, isConnecting: %b, isConnected: %b, port: %d",isConnecting, isConnected, address);
			if (type != NoxMessageType.NoxC1Adc) {
				Logger.warn("Invalid connection type (%s), not servicing callback", type.toString());
				return;
			}

			//if we're already running,
			//and we've been told we're not connecting or connected
			//(likely a disconnect)
			//reset state/status

			setAdcConnected(DeviceCommunicationService.this, isConnected);
			setAdcConnecting(DeviceCommunicationService.this,isConnecting);
			if (!isAdcConnected(DeviceCommunicationService.this) && !isAdcConnecting(DeviceCommunicationService.this)) {
				//are there any other threads alive?
				killC1Adc2(DeviceCommunicationService.this);
				// Must follow killC1Adc2, because anyConnectionActive reads adcStreamTask, which
				// that call has just nulled.
				killServiceIfNothingRunning();
			}

			publishStates(DeviceCommunicationService.this);
		}

		// The ADC link needs no writer, so the output stream handed over here is not kept.
		@Override
		public void writeTo(OutputStream outputStream) {
			Logger.info("onBluetoothConnected(), adc");
		}
	};

	/**
	 * onMessage tracks the console's connect flags, and writeTo starts the console writer thread
	 * on the output stream it is given.
	 */
	public final MessageListener consoleCallback = new MessageListener() {
		@Override
		public void onMessage(NoxMessageType type, boolean isConnecting, boolean isConnected, String deviceName, int address) {
			Logger.info("consoleConnectionState, isConnecting: %b, isConnected: %b, port: %d", isConnecting, isConnected, address);
			if (type != NoxMessageType.NoxConsole) {
				Logger.warn("Invalid connection type (%s), not servicing callback", type.toString());
				return;
			}

			// Read before the flags change, so the false-to-true edge below fires once per
			// connection; a repeated (false,true) report does not enter the foreground again.
			boolean wasConnected = isConsoleConnected(DeviceCommunicationService.this);

			setConsoleConnected(DeviceCommunicationService.this,isConnected);
			setConsoleConnecting(DeviceCommunicationService.this,isConnecting);

			if (!isConsoleConnected(DeviceCommunicationService.this) && !isConsoleConnecting(DeviceCommunicationService.this)) {
				// The reader is cancelled before the foreground check so that anyConnectionActive
				// sees consoleStreamTask as null.
				killConsole2(DeviceCommunicationService.this);
				killServiceIfNothingRunning();
			}

			if (!wasConnected && isConsoleConnected(DeviceCommunicationService.this)) {
				onConsoleConnectionEstablished(DeviceCommunicationService.this, deviceName, address);
			}

			publishStates(DeviceCommunicationService.this);
		}

		@Override
		public void writeTo(OutputStream outputStream) {
			Logger.info("onBluetoothConnected(), console");


			// Held so killConsoleThreads sees the writer and its thread either both set or both
			// unset.
			synchronized (consoleLock) {
				setConsoleCmdManager(DeviceCommunicationService.this, new BluetoothWriter(outputStream, consoleQueue, consoleMessageCallback));
				setConsoleThread(DeviceCommunicationService.this, new Thread(getConsoleCmdManager(DeviceCommunicationService.this), "consoleCmdManager"));
				getConsoleCmdThread(DeviceCommunicationService.this).start();
			}

		}
	};

	/**
	 * Broadcasts each packet the console writer reports as what 4, with arg1 = typeId, arg2 =
	 * index and the payload under "data"; a packet with index -1 is not sent. Any packet that is
	 * not a SerialPacket throws ClassCastException at the cast.
	 */
	public final BluetoothWriter.PacketListener consoleMessageCallback = new BluetoothWriter.PacketListener() {
		@Override
		public void onPacket(BinaryEncodable serialPacket) {

			SerialPacket packet = (SerialPacket) serialPacket;
			Logger.info("Received console msg, cmdType: %d", packet.typeId);

			if (packet.index != -1) {
				Bundle outData = new Bundle();
				outData.putByteArray("data", packet.payload);
				sendToClients(DeviceCommunicationService.this, 4, packet.typeId,packet.index, outData);
			}
		}
	};

	/**
	 * Shared by the recorder's command and data readers. onMessage splits on stream type, getCount
	 * reports the packed flags, setFlags stores the PIN state, and setTimestamp passes device time
	 * to the state tracker.
	 */
	public final SyncStateListener deviceCallback = new SyncStateListener() {
		@Override
		public void onMessage(NoxMessageType type, boolean isConnecting, boolean isConnected, String deviceName, int address) {

			if (type == NoxMessageType.NoxData) {
				Logger.info("setDeviceDataConnectionState, isConnecting: %b, isConnected: %b, port: %d", isConnecting, isConnected, address);

				// Captured before the update so the connect edge below is seen once.
				boolean wasConnected = isDataConnected(DeviceCommunicationService.this);
				setDataConnected(DeviceCommunicationService.this, isConnected);
				setDataConnecting(DeviceCommunicationService.this, isConnecting);

				// A live or pending data link only republishes. A full drop first clears recorder
				// state to (0,0), which publishes, then tears down every recorder task and resets
				// the shared buffers.
				if (isConnected || isConnecting){
					publishStates(DeviceCommunicationService.this);
				} else {
					updateRecorderState(DeviceCommunicationService.this, 0, 0);
					stopAllStreams(DeviceCommunicationService.this);
					killServiceIfNothingRunning();
				}

				if (!wasConnected && isConnected) {
					onDataConnectionEstablished(DeviceCommunicationService.this, deviceName, address);
				}

				return;
			}

			if (type == NoxMessageType.NoxCmd) {
				Logger.info("setDeviceCmdConnectionState, isConnecting: %b, isConnected: %b, port: %d", isConnecting, isConnected, address);

				boolean wasConnected = isCmdConnected(DeviceCommunicationService.this);
				setCmdConnected(DeviceCommunicationService.this,isConnected);
				setCmdConnecting(DeviceCommunicationService.this, isConnecting);

				// Unlike the data branch, a command-stream drop stops the streams only when
				// consoleConnectRequested is true; otherwise the tasks stay and only recorderState
				// and recorderMode are cleared.
				if (isConnected || isConnecting){
					publishStates(DeviceCommunicationService.this);
				} else {
					updateRecorderState(DeviceCommunicationService.this, 0, 0);

					if (isConsoleConnectRequested(DeviceCommunicationService.this)) {
						stopAllStreams(DeviceCommunicationService.this);
						killServiceIfNothingRunning();
					}
				}

				// The first connected report opens the data stream through
				// onCmdConnectionEstablished.
				if (!wasConnected && isConnected) {
					onCmdConnectionEstablished(deviceName, address);
				}
			}

		}

		@Override
		public int getCount() {
			return getStateFlags(DeviceCommunicationService.this);
		}

		@Override
		public void setFlags(boolean lightLevelLow, boolean pinReceived, boolean pinConfirmed) {
			Logger.info("setPinState(%b,%b)", pinReceived, pinConfirmed);

			// hasPin only ever turns on here; a later call with pinReceived false leaves it true.
			if (pinReceived) hasPin = true;
			setPinFlagA(DeviceCommunicationService.this, lightLevelLow);
			setPinFlagB(DeviceCommunicationService.this, pinReceived);
			setPinFlagC(DeviceCommunicationService.this, pinConfirmed);

			// Once authenticated, the device's serial and version are kept for the session screen.
			if (lightLevelLow) {
				// getVersion must return at least three numbers, read as major, minor and patch; a
				// shorter array throws before anything is saved. Mode 0 is Context.MODE_PRIVATE,
				// and apply() writes to disk in the background.
				int[] version = getRecorderController(DeviceCommunicationService.this).getVersion();
				getSharedPreferences("device.conn", 0)
						.edit()
						.putString("device.serial", getRecorderController(DeviceCommunicationService.this).getSerialNumber())
						.putInt("device.major",version[0])
						.putInt("device.minor",version[1])
						.putInt("device.patch",version[2])
						.apply();
			}

			publishStates(DeviceCommunicationService.this);
		}

		@Override
		public void setTimestamp(long timestampMicros) {
			// Device time in microseconds goes straight to the shared DeviceStateTracker.
			getConsoleController(DeviceCommunicationService.this).setDeviceTime(timestampMicros);
		}

		// The recorder streams need no output stream here, so the call does nothing.
		@Override
		public void writeTo(OutputStream out) {
		}
	};

	/**
	 * Copies a DeviceInfoResponse into the recorder fields: deviceId becomes recorderState and
	 * buildNumber becomes recorderMode. With a recorder task present, deviceId 2 and buildNumber 2
	 * give flags 0x8 and 0x100. A null response is ignored.
	 */
	private void onStateUpdate(DeviceInfoResponse response) {
		if (response != null) {
			setRecorderState3(response.deviceId, response.buildNumber);
		}
	}

	/**
	 * Added to consoleController in resetSessionData and removed in stopAllStreamsLocked, so it is
	 * attached from connectRecorderDevice until the next teardown.
	 */
	public final DeviceStateTracker.DeviceStateListener recorderStateListener = this::onStateUpdate;
	/**
	 * Ticks every second on the main-thread handler while any task field is non-null.
	 */
	public final Runnable idleWatchdog = new Runnable() {
		@Override
		public void run() {
			// Whole seconds since the last activity, truncated: 300.9 s gives 300, which does not
			// trip the check, while 301.0 s does.
			int idle = (int) ((System.nanoTime() - getLastActivityNanos(DeviceCommunicationService.this)) / 1000000000L);
			// lastActivityNanos is not refreshed here, so a session that stays idle calls
			// disconnectRecorderDevice again on every tick until the tasks are gone.
			if (isKeepAliveEnabled(DeviceCommunicationService.this) && idle > 300) {
				Logger.info("Idle watchdog killing service");
				disconnectRecorder3(DeviceCommunicationService.this);
			}

			// Reposts only while a task exists; otherwise it drops the foreground and stops until
			// enterForeground starts it again.
			if (hasActiveConnections(DeviceCommunicationService.this)) {
				getHandler(DeviceCommunicationService.this).postDelayed(idleWatchdog, 1000L);
			} else {
				killServiceIfNothingRunning();
				Logger.info("Nothing running, stopping idle watchdog");
			}
		}
	};
	/**
	 * Shared instances fetched from their holders; each connect and teardown resets or flushes
	 * these same objects. MessageHandler takes recorder from the same holder.
	 */
	public final CommandHandler dataStreamManager = SignalRepositoryHolder.getInstance();
	public final ScalingDefaults bufferManager = ScalingProviders.getInstance();
	public final ChannelRegistry dataBuffer = ChannelRegistryHolder.getInstance();
	public final PacketQueues dataProcessor = QueueManager.getInstance();
	public final ConnectionTracker recorderController = ResponseHandlerHolder.getInstance();
	public final DeviceStateTracker consoleController = DeviceStateTrackerHolder.getInstance();
	public final FileCache stateTracker = BleManagerHolder.getInstance();

	/**
	 * Each bind gets a new Messenger around the one messageHandler, so every client's commands are
	 * queued on the same background thread.
	 */
	@Override
	public IBinder onBind(Intent intent) {

		Logger.info("onBind()");
		return new Messenger(messageHandler).getBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// A dedicated looper thread keeps blocking work, such as the joins in the kill methods,
		// off the main thread.
		HandlerThread thread = new HandlerThread(
				"AcmeHealthBackgroundService");
		thread.start();

		messageHandler = new MessageHandler(thread.getLooper(), this);

		powerManager = (PowerManager) getSystemService(
				Context.POWER_SERVICE);
	}

	/**
	 * Stops the recorder tasks, then the console and ADC threads, removes any pending watchdog
	 * tick, ends the message thread, and drops the foreground and the wake lock.
	 */
	@Override
	public void onDestroy() {

		Logger.debug("OnDestroy");

		super.onDestroy();
		stopAllStreamsLocked();
		killConsoleThreads();
		killC1AdcThread();
		handler.removeCallbacks(idleWatchdog);
		// Looper.quit discards client messages not yet handled.
		messageHandler.getLooper().quit();
		stopForegroundAndReleaseWakeLock();
	}

	/**
	 * Detaches the ADC reader under adcLock and cancels it, then waits for it after the lock is
	 * released.
	 */
	public final void killC1AdcThread() {
		CommandReadThread reader;
		synchronized (adcLock) {
			Logger.warn("BTCONSOLE: killC1Adc()");

			reader = adcStreamTask;
			adcStreamTask = null;
			Logger.warn("BTCONSOLE: Nulling c1AdcStreamTask");

			if (reader != null) {
				reader.cancel();
			}
		}

		// The wait is capped at 3000 ms; an interrupt is only logged, so the method can return
		// while the reader still runs.
		if (reader != null) {
			try {
				Logger.warn("BTCONSOLE: Calling join() on adc thread");
				reader.join(3000);
			} catch (InterruptedException e) {
				Logger.warn("BTCONSOLE: Could not finish join() on adc thread");
			}
		}
	}

	/**
	 * Takes consoleLock then stateLock, moves reader, writer and thread into locals, clears the
	 * fields and asks both to stop. It then waits outside both locks, up to 3000 ms for the reader
	 * and with no limit for the writer's thread.
	 */
	public final void killConsoleThreads() {
		StreamReader reader;
		BluetoothWriter writer;
		Thread thread;
		synchronized (consoleLock) {
			synchronized (stateLock) {
				Logger.warn("BTCONSOLE: killConsole()");
				reader = consoleStreamTask;
				writer = consoleCmdManager;
				thread = consoleCmdThread;

				consoleStreamTask = null;
				Logger.warn("BTCONSOLE: Nulling consoleStreamTask");

				consoleCmdManager = null;
				consoleCmdThread = null;

				if (reader != null) {
					reader.cancel();
				}

				if (writer != null) {
					writer.stop();
				}
			}
		}

		if (reader != null) {
			try {
				Logger.warn("BTCONSOLE: Calling join() on console thread");
				reader.join(3000);
			} catch (InterruptedException e) {
				Logger.warn("BTCONSOLE: Could not finish join() on console thread");
			}
			Logger.warn("BTCONSOLE: Nulling consoleStreamTask");
		}

		if (writer != null) {
			try {
				Logger.warn("BTCONSOLE: Calling join() on consoleCmdManager thread");
				// thread is non-null whenever writer is, because both fields were set and cleared
				// together under consoleLock.
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Full recorder teardown under stateLock: cancels both readers, stops the chunk loop, clears
	 * the recorder flags and resets the shared instances. Console and ADC tasks are untouched,
	 * hasPin and recorderMode are kept, and nothing is broadcast here.
	 */
	public final void stopAllStreamsLocked() {
		synchronized (stateLock) {

			if (recorderStreamTask != null) {
				try {
					// The pause runs while stateLock is held, so other users of the lock wait at
					// least 200 ms for each live reader.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				recorderStreamTask.cancel();
				recorderStreamTask = null;
			}

			if (deviceDataStreamTask != null) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				deviceDataStreamTask.cancel();
				deviceDataStreamTask = null;
			}

			if (stateReader != null) {
				// The chunk loop is asked to stop but not waited for.
				stateReader.requestStop();
				stateReader = null;
			}

			SessionResetter.reset();

			recorderState = 0;
			cmdConnected = cmdConnecting = false;
			dataConnected = dataConnecting = false;
			pinFlagA = pinFlagB = pinFlagC = false;

			// Undoes resetSessionData: stops the parser threads it starts and removes the listener
			// it adds.
			ParserRegistry.stopThreads();
			dataStreamManager.reset();
			bufferManager.reset();

			stateTracker.flushAll();

			dataProcessor.clearAll();
			recorderController.reset();

			consoleController.removeListener(recorderStateListener);
		}
	}

	public final void stopForegroundAndReleaseWakeLock() {

		Logger.info("killService()");

		synchronized (consoleLock) {
			synchronized (stateLock) {

				Logger.info("stopForeground()");
				// stopForeground(true) also removes the foreground notification.
				stopForeground(true);

				// Null check and nulling make a second call a no-op for the wake lock.
				if (wakeLock != null) {
					wakeLock.release();
					wakeLock = null;
					Logger.info("Releasing wake lock");
				}
			}
		}
	}

	/**
	 * When every task field is null it broadcasts the final state, leaves the foreground and
	 * releases the wake lock; the service object itself is not stopped here.
	 */
	public final void killServiceIfNothingRunning() {

		synchronized (consoleLock) {
			synchronized (stateLock) {
				synchronized (adcLock) {
					// Holding all three locks means no console, ADC or data task can be created
					// between this check and the teardown.
					if (!anyConnectionActive()) {
						Logger.info("killServiceIfNothingRunning(): going ahead with killing service");

						publishAllStates();
						stopForegroundAndReleaseWakeLock();

						Logger.info("killServiceIfNothingRunning(): service should be dead now");
					} else {
						Logger.info("killServiceIfNothingRunning(): did not kill, consoleStreamTask==null: %b, deviceCmdStreamTask==null: %b, deviceDataStreamTask==null: %b",
								(consoleStreamTask == null),
								(recorderStreamTask == null),
								(deviceDataStreamTask == null));
					}
				}
			}
		}
	}

	/**
	 * Compares fresh flags against the three last-published groups and broadcasts only the groups
	 * that changed, each with the owning task's address under "msg" when a task exists.
	 */
	public final void publishAllStates() {

		Bundle outData = null;
		int stateFlags = computeStateFlags();

		// Compares only the low 16 bits by forcing the upper half to ones on both sides; 0x20002
		// against a stored 0x0002 counts as unchanged.
		if (((stateFlags | 0xFFFF0000) != (lastPublishedRecorderState | 0xFFFF0000))) {
			Logger.debug("[BUG1x] Was not streaming: %b, is streaming: %b - was not recording: %b, is recording %b",
					(lastPublishedRecorderState & 8) == 0,
					(stateFlags & 8) > 0,
					(lastPublishedRecorderState & 4) == 0,
					(stateFlags & 4) > 0
			);
			// Flushes buffered data only when streaming (0x8) or recording (0x4) turns on: a
			// stored 0x2 and new 0xA flush, while 0xA back to 0x2 does not.
			if (((lastPublishedRecorderState & 8) == 0 && (stateFlags & 8) > 0) ||
					((lastPublishedRecorderState & 4) == 0 && (stateFlags & 4) > 0)) {
				Logger.debug("[BUGXX] Appstate changed, flushing all data, new state: 0x%X", stateFlags);

				dataStreamManager.flush(false);
				bufferManager.reset();
				dataBuffer.clear();
				recorderController.flushBuffers();
			}

			BluetoothConnectionThread deviceCmdStreamTask = this.recorderStreamTask;
			String deviceAddress = (deviceCmdStreamTask != null) ? deviceCmdStreamTask.address : null;

			if (deviceAddress != null) {
				outData = new Bundle();
				outData.putString("msg", deviceAddress);
			}

			Logger.info("Publishing recorder state, current state 0x%08X", stateFlags);
			// arg1 carries the full flag word, so clients see every group even though only the
			// recorder group triggered this send.
			broadcastMessage(2, stateFlags, -1, outData);
			lastPublishedRecorderState = stateFlags & 0x0000FFFF;

			outData = null;
		}

		// A console change such as 0x10000 (connecting) to 0x20000 (connected) is sent as what 3.
		if ((stateFlags & 0x000F0000) != lastPublishedConsoleState) {

			BluetoothConnectionThread task = this.consoleStreamTask;
			String deviceAddress = (task != null) ? task.address : null;

			if (deviceAddress != null) {
				outData = new Bundle();
				outData.putString("msg", deviceAddress);
			}

			Logger.info("Publishing console state, current state 0x%08X", stateFlags);
			broadcastMessage(3, stateFlags, -1, outData);
			lastPublishedConsoleState = stateFlags & 0x000F0000;

			outData = null;
		}

		// ADC bits 20–23 are compared and sent as what 5 in the same way.
		if ((stateFlags & 0x00F00000) != lastPublishedAdcState) {

			BluetoothConnectionThread task = this.adcStreamTask;
			String deviceAddress = (task != null) ? task.address : null;

			if (deviceAddress != null) {
				outData = new Bundle();
				outData.putString("msg", deviceAddress);
			}

			Logger.info("Publishing c1 adc state, current state 0x%08X", stateFlags);
			broadcastMessage(5, stateFlags, -1, outData);
			lastPublishedAdcState = stateFlags & 0x00F00000;
		}
	}


	/**
	 * Static accessors like this one let the callbacks and the static MessageHandler reach
	 * instance fields; each setter returns the value it assigns.
	 */
	private static Thread setConsoleThread(DeviceCommunicationService x, Thread arg1) {
		return x.consoleCmdThread = arg1;
	}


	/**
	 * Walks the list from the end, so removing a client whose send throws RemoteException does not
	 * skip the next one. Each client gets its own Message, and all share one Bundle. This class
	 * sends what 2, 3, 4 and 5 this way and what 1 through sendMessageToClient.
	 */
	public final void broadcastMessage(int what, int arg1, int arg2, Bundle outData) {
		synchronized (clients) {
			for (int i = clients.size() - 1; i >= 0; --i) {
				try {
					Message msg = Message.obtain(null, what);
					msg.setData(outData);
					msg.arg1 = arg1;
					msg.arg2 = arg2;
					clients.get(i).send(msg);
				} catch (RemoteException e) {
					clients.remove(i);
				}
			}
		}
	}

	/**
	 * Unlike broadcastMessage, a failed send only prints the trace and leaves the client
	 * registered.
	 */
	public final void sendMessageToClient(Messenger client, int what, int arg1, int arg2, Bundle outData) {
		Message msg = Message.obtain(null, what);
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.setData(outData);

		try {
			client.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}


	static boolean isKeepAliveEnabled(DeviceCommunicationService x) {
		return x.keepAliveEnabled;
	}


	/**
	 * Looks only at task fields, so a link that is still connecting counts as active.
	 */
	public final boolean anyConnectionActive() {
		return consoleStreamTask != null || recorderStreamTask != null || deviceDataStreamTask != null || adcStreamTask != null;
	}

	private static StreamReader getConsoleStreamTask(DeviceCommunicationService x) {
		return x.consoleStreamTask;
	}

	private static long getLastActivityNanos(DeviceCommunicationService x) {
		return x.lastActivityNanos;
	}

	/**
	 * Always republishes: (0,0) clears flags 0x4, 0x8 and 0x100 in one call.
	 */
	public final void setRecorderState3(int state, int mode) {
		recorderState = state;
		recorderMode = mode;
		Logger.info("setRecorderState(%d, %d)", state, mode);
		publishAllStates();
	}

	private static boolean isDataConnected(DeviceCommunicationService x) {
		return x.dataConnected;
	}

	private static boolean setAdcConnected(DeviceCommunicationService x, boolean arg1) {
		return x.adcConnected = arg1;
	}

	private static boolean isAdcConnecting(DeviceCommunicationService x) {
		return x.adcConnecting;
	}

	private static CommandReadThread getAdcStreamTask(DeviceCommunicationService x) {
		return x.adcStreamTask;
	}

	private static boolean setDataConnected(DeviceCommunicationService x, boolean arg1) {
		return x.dataConnected = arg1;
	}

	private static boolean setDataConnecting(DeviceCommunicationService x, boolean arg1) {
		return x.dataConnecting = arg1;
	}

	private static boolean setCmdConnected(DeviceCommunicationService x, boolean arg1) {
		return x.cmdConnected = arg1;
	}

	private static boolean setCmdConnecting(DeviceCommunicationService x, boolean arg1) {
		return x.cmdConnecting = arg1;
	}

	private static boolean isCmdConnected(DeviceCommunicationService x) {
		return x.cmdConnected;
	}

	private static FileCache getStateTracker(DeviceCommunicationService x) {
		return x.stateTracker;
	}

	private static DeviceStateTracker getConsoleController(DeviceCommunicationService x) {
		return x.consoleController;
	}

	private static ConnectionTracker getRecorderController(DeviceCommunicationService x) {
		return x.recorderController;
	}

	private static boolean isAdcConnected(DeviceCommunicationService x) {
		return x.adcConnected;
	}

	private static int getStateFlags(DeviceCommunicationService x) {
		return x.computeStateFlags();
	}

	private static void updateRecorderState(DeviceCommunicationService x, int arg1, int arg2) {
		x.setRecorderState3(arg1, arg2);
	}

	private static Handler getHandler(DeviceCommunicationService x) {
		return x.handler;
	}

	private static ArrayList getClients(DeviceCommunicationService x) {
		return x.clients;
	}

	private static void connectAdc(DeviceCommunicationService x, String arg1, int arg2, C1AdcChannels[] arg3) {
		x.connectAdcDevice(arg1, arg2, arg3);
	}

	private static void connectRecorder(DeviceCommunicationService x, String arg1, int arg2, int arg3, boolean arg4) {
		x.connectRecorderDevice(arg1, arg2, arg3, arg4);
	}

	private static boolean setPinFlagA(DeviceCommunicationService x, boolean arg1) {
		return x.pinFlagA = arg1;
	}

	private static boolean setKeepAliveEnabled(DeviceCommunicationService x, boolean arg1) {
		return x.keepAliveEnabled = arg1;
	}

	private static void touchActivity(DeviceCommunicationService x) {
		x.recordActivityTime();
	}

	private static void stopAllStreams(DeviceCommunicationService x) {
		x.stopAllStreamsLocked();
	}

	private static BluetoothCommandReader getRecorderStreamTask(DeviceCommunicationService device) {
		return device.recorderStreamTask;
	}

	private static void onConsoleConnectionEstablished(DeviceCommunicationService x, String arg1, int arg2) {
		x.onConsoleEstablished(arg1, arg2);
	}

	private static boolean isConsoleConnected(DeviceCommunicationService x) {
		return x.consoleConnected;
	}

	private static void sendToClients(DeviceCommunicationService service, int msgType, int arg1, int arg2, Bundle data) {
		service.broadcastMessage(msgType, arg1, arg2, data);
	}

	private static boolean setConsoleConnected(DeviceCommunicationService x, boolean arg1) {
		return x.consoleConnected = arg1;
	}

	private static boolean setAdcConnecting(DeviceCommunicationService x, boolean arg1) {
		return x.adcConnecting = arg1;
	}

	private static void killConsole2(DeviceCommunicationService x) {
		x.killConsoleThreads();
	}

	private static boolean isConsoleConnecting(DeviceCommunicationService x) {
		return x.consoleConnecting;
	}

	private static void sendToMessenger(DeviceCommunicationService service, Messenger client, int msgType, int arg1, int arg2, Bundle data) {
		service.sendMessageToClient(client, msgType, arg1, arg2, data);
	}

	private static void publishStates(DeviceCommunicationService x) {
		x.publishAllStates();
	}

	private static void connectConsole(DeviceCommunicationService x, String arg1) {
		x.connectConsoleDevice(arg1);
	}

	private static BluetoothWriter setConsoleCmdManager(DeviceCommunicationService x, BluetoothWriter arg1) {
		return x.consoleCmdManager = arg1;
	}

	private static void disconnectRecorder3(DeviceCommunicationService x) {
		x.disconnectRecorderDevice();
	}

	private static void onDataConnectionEstablished(DeviceCommunicationService x, String arg1, int arg2) {
		x.onDataConnectionEstablishedNotify(arg1, arg2);
	}

	private static boolean setPinFlagB(DeviceCommunicationService x, boolean arg1) {
		return x.pinFlagB = arg1;
	}

	private static boolean isConsoleConnectRequested(DeviceCommunicationService x) {
		return x.consoleConnectRequested;
	}

	private static boolean setPinFlagC(DeviceCommunicationService x, boolean arg1) {
		return x.pinFlagC = arg1;
	}

	private static boolean hasActiveConnections(DeviceCommunicationService x) {
		return x.anyConnectionActive();
	}

	private static boolean setHasPin(DeviceCommunicationService x, boolean arg1) {
		return x.hasPin = arg1;
	}

	private static BluetoothWriter getConsoleCmdManager(DeviceCommunicationService x) {
		return x.consoleCmdManager;
	}

	private static void killServiceIfNothingRunning(DeviceCommunicationService x) {
		x.killServiceIfNothingRunning();
	}

	private static void killC1Adc2(DeviceCommunicationService x) {
		x.killC1AdcThread();
	}

	private static boolean setConsoleConnecting(DeviceCommunicationService x, boolean arg1) {
		return x.consoleConnecting = arg1;
	}


	private static Thread getConsoleCmdThread(DeviceCommunicationService x) {
		return x.consoleCmdThread;
	}

	/**
	 * A console link alone is enough to enter the foreground; the recorder needs both of its
	 * streams.
	 */
	public final void onConsoleEstablished(String deviceName, int address) {
		Logger.info("consoleConnectionEstablished(%s, %d), consoleConnected: %b, consoleConnecting: %b", deviceName, address, consoleConnected, consoleConnecting);

		enterForeground();
	}

	/**
	 * Rejects a malformed address before any state changes.
	 */
	public final void connectConsoleDevice(String address) {

		if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			Logger.warn("Device address was invalid (%s)", address);
			return;
		}

		// Set before the duplicate check, so it becomes true even when an existing console task
		// makes the call return early.
		consoleConnectRequested = true;

		synchronized (consoleLock) {
			if (consoleStreamTask != null) {
				Logger.error("Not connecting console, consoleStreamTask not null!!");
				return;
			}

			// The reader gets consoleCallback, whose writeTo later builds the writer over this
			// same consoleQueue.
			consoleStreamTask = new StreamReader(address, consoleCallback, new CommandParser(consoleQueue));
			Logger.info("BTCONSOLE: Connecting via console");
			consoleStreamTask.start();
		}
	}

	public final void connectAdcDevice(String address, int samplesPerSecond, C1AdcChannels[] channelInfo) {

		if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			Logger.warn("Device address was invalid (%s)", address);
			return;
		}
		// Channel assignments are applied before the duplicate check, so they take effect even
		// when an ADC task is already running and the call returns.
		for (C1AdcChannels channel : channelInfo) {
			dataStreamManager.applyChannelAssignment(channel);
		}
		synchronized (adcLock) {
			if (adcStreamTask != null) {
				Logger.error("Not connecting adc, c1AdcStreamTask not null!!");
				return;
			}
			adcStreamTask = new CommandReadThread(address, samplesPerSecond,
					adcCallback,
					dataStreamManager, consoleController);
			Logger.info("BTCONSOLE: Connecting via adc %d", samplesPerSecond);
			adcStreamTask.start();
		}
	}

	/**
	 * Opens the data stream only while no data reader exists and the command reader is still
	 * present. It starts the chunk loop first, then builds the data reader from the reported
	 * deviceName and the stored data port.
	 */
	public final void onCmdConnectionEstablished(String deviceName, int address) {
		Logger.info("cmdConnectionEstablished(%s, %d), cmdConn: %b, dataConn: %b", deviceName, address, cmdConnected, dataConnected);

		synchronized (stateLock) {
			if (deviceDataStreamTask == null && recorderStreamTask != null) {
				startStateReader();
				deviceDataStreamTask = new BluetoothDataReader(deviceName, pendingCmdPort, deviceCallback);
				pendingCmdPort = -1;
				deviceDataStreamTask.start();
			}
		}
	}

	/**
	 * Any old loop is asked to stop and not waited for before the new one starts.
	 */
	public final void startStateReader() {
		if (stateReader != null) {
			stateReader.requestStop();
		}

		stateReader = new StateReaderThread();
		stateReader.start();
	}

	public final void onDataConnectionEstablishedNotify(final String deviceName, final int address) {
		Logger.info("dataConnectionEstablished(%s, %d), cmdConn: %b, dataConn: %b", deviceName, address, cmdConnected, dataConnected);

		// The recorder counts as up only with both streams connected, so the foreground starts on
		// whichever connects second.
		if (cmdConnected && dataConnected) {
			enterForeground();
		}
	}

	/**
	 * The unlocked check only avoids work; killC1AdcThread reads the field again under adcLock.
	 */
	public final void killAdcIfRunning() {
		if (adcStreamTask != null) {
			Logger.info("Killing C1 ADC stream");
			killC1AdcThread();
			killServiceIfNothingRunning();
		}
	}

	/**
	 * Always ends by checking the ADC link too, so one call can stop both.
	 */
	public final void killConsoleIfRunning() {
		if (consoleStreamTask != null) {
			Logger.info("Killing console stream since a1 stream was disconnected");
			killConsoleThreads();
			killServiceIfNothingRunning();
		}
		killAdcIfRunning();
	}

	/**
	 * Either tears the recorder session down at once, or asks the device to end it while the local
	 * tasks stay.
	 */
	public final void disconnectRecorderDevice() {
		Logger.info("disconnectRecorder()");

		BluetoothConnectionThread task = recorderStreamTask;

		if (task != null) {

			// Immediate teardown happens when the command stream is not connected, when pinFlagB
			// is set, or when the reader's address equals this fixed address; otherwise the
			// readers are not cancelled here.
			if (!cmdConnected || pinFlagB || "9E:8B:10:11:00:11".equals(task.address)) {
				Logger.info("disconnectRecorder(): immediate kill");
				stopAllStreamsLocked();
				killServiceIfNothingRunning();
			} else {
				Logger.info("disconnectRecorder(): delayed kill");

				// Flag 0x100 comes from recorderMode == 2; in that mode the impedance test level
				// is set to 1 before the disconnect.
				if ((computeStateFlags() & 0x00000100) > 0) {
					recorderController.setImpedanceTestLevel(1);
				}

				// In online mode the stream is left running when the disconnect is sent.
				if (!consoleConnectRequested) {
					recorderController.stopStream();
				}

				recorderController.disconnect();
			}
		}

		// Runs whether or not a recorder task existed, so a recorder disconnect request also ends
		// the console and ADC links.
		killConsoleIfRunning();
	}

	/**
	 * Packs link state into one int: bits 0–8 recorder, 16–17 console, 20–21 ADC. Each group is
	 * filled only while its task is non-null, so flags left from a torn-down link are not
	 * reported. Both recorder streams up, recorderState 2, pinFlagB set and console connected give
	 * 0x2 | 0x8 | 0x20 | 0x20000 = 0x2002A.
	 */
	public final int computeStateFlags() {
		int flags = 0;

		if (recorderStreamTask != null) {
			// 0x1 means the recorder link is in progress: either stream is connecting, or the
			// command stream is up while data is not. Both 0x1 and 0x2 can appear, as when both
			// are connected and cmdConnecting is still true.
			if (cmdConnecting || dataConnecting || (cmdConnected && !dataConnected))
				flags |= 0x1;
			if (cmdConnected && dataConnected) flags |= 0x2;
			if ((recorderState & 0x01) > 0) flags |= 0x4;
			if ((recorderState & 0x02) > 0) flags |= 0x8;
			if (pinFlagA) flags |= 0x10;
			if (pinFlagB) flags |= 0x20;
			if (pinFlagC) flags |= 0x40;
			if (hasPin) flags |= 0x80;
			if (recorderMode == 2) flags |= 0x100;
		}

		if (consoleStreamTask != null) {
			if (consoleConnecting) flags |= 0x10000;
			if (consoleConnected) flags |= 0x20000;
		}

		if (adcStreamTask != null) {
			if (adcConnecting) flags |= 0x100000;
			if (adcConnected) flags |= 0x200000;
		}

		return flags;
	}

	public final void recordActivityTime() {
		lastActivityNanos = System.nanoTime();
	}

	/**
	 * A new partial wake lock is made only when none is held; each call still posts the
	 * notification again and restarts the watchdog, which also counts as activity.
	 */
	public final void enterForeground() {

		final Context context = getApplicationContext();

		final Intent notificationIntent = new Intent(context, JumpToConnectedActivity.class);
		// Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
		// updates it instead of adding another.
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Android 8.0 (API 26) and later need a notification channel before startForeground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundWithChannel(context, contentIntent);
		} else {
			startForegroundLegacy(context, contentIntent);
		}

		if (wakeLock == null || !wakeLock.isHeld()) {
			wakeLock = powerManager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "bluetooth-wakelock");
			wakeLock.acquire();
			Logger.info("Acquiring wake lock");
		}

		startIdleWatchdog();
	}

	public final void startForegroundWithChannel(Context context, PendingIntent contentIntent) {

		String notificationChannel = "com.talrorex.mobile";
		String notificationChannelName = "Acme Health Service";

		// Created on every call; creating a channel whose id already exists leaves the user's
		// changes to it in place.
		NotificationChannel channel = new NotificationChannel(notificationChannel,
				notificationChannelName,
				NotificationManager.IMPORTANCE_NONE);
		channel.setLightColor(Color.BLUE);

		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		manager.createNotificationChannel(channel);

		Notification notification = new NotificationHelper.NotificationBuilder(context, notificationChannel)
				.setOngoing(true)
				.setSmallIcon(com.talrorex.mobile.us.R.drawable.notification_icon)
				.setAutoCancel(false)
				.setTicker(context.getString(com.talrorex.mobile.us.R.string.notification_ticker))
				.setContentTitle(context.getString(com.talrorex.mobile.us.R.string.notification_title))
				.setContentText(context.getString(com.talrorex.mobile.us.R.string.notification_text))
				.setGroup("service")
				.setContentIntent(contentIntent)
				.build();

		startForeground(2 /* should never be 0 */, notification);
	}

	/**
	 * Pre-API 26 path: the same resources and tap target, built without a channel id.
	 */
	public final void startForegroundLegacy(Context context, PendingIntent contentIntent) {
		Notification notification;

		notification = new NotificationHelper.NotificationBuilder(context)
				.setSmallIcon(com.talrorex.mobile.us.R.drawable.notification_icon)
				.setAutoCancel(false)
				.setTicker(context.getString(com.talrorex.mobile.us.R.string.notification_ticker))
				.setContentTitle(context.getString(com.talrorex.mobile.us.R.string.notification_title))
				.setContentText(context.getString(com.talrorex.mobile.us.R.string.notification_text))
				.setContentIntent(contentIntent)
				.build();


		Logger.info("startServiceForeground(): startForeground");
		startForeground(2 /* should never be 0 */, notification);
	}

	public final void startIdleWatchdog() {

		// Clearing pending ticks first means repeated calls replace the scheduled tick instead of
		// adding another loop.
		handler.removeCallbacks(idleWatchdog);
		recordActivityTime();

		long delay = 1000L;
		handler.postDelayed(idleWatchdog, delay);

		Logger.info("Idle watchdog started with an interval of %d ms", delay);
	}

	/**
	 * After the address check, the previous recorder session is always torn down. The mode and
	 * session state are reset, and only the command reader starts; the data reader follows in
	 * onCmdConnectionEstablished.
	 */
	public final void connectRecorderDevice(String address, int dataPort, int cmdPort, boolean isOnlineMode) {

		if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			Logger.warn("Device address was invalid (%s)", address);
			return;
		}

		// Must run before resetSessionData so the listener is removed before it is added again and
		// the shared instances are reset in stop-then-start order.
		stopAllStreamsLocked();
		consoleConnectRequested = isOnlineMode;
		resetSessionData();
		hasPin = false;

		// the data stream is opened with this port once the command stream is up
		pendingCmdPort = dataPort;
		recorderStreamTask = new BluetoothCommandReader(address, cmdPort, deviceCallback);
		recorderStreamTask.start();
	}

	/**
	 * Counterpart of the reset block in stopAllStreamsLocked: attaches the state listener, clears
	 * shared buffers and starts the parser threads.
	 */
	public final void resetSessionData() {
		consoleController.addListener(recorderStateListener);
		dataStreamManager.reset();
		bufferManager.reset();
		dataProcessor.clearAll();
		recorderController.reset();
		stateTracker.flushAll();
		ParserRegistry.startThreads();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is ignored; START_STICKY asks the system to recreate the service after it is
		// killed.
		return START_STICKY;
	}

	/**
	 * Runs each client command on the HandlerThread looper, chosen by msg.what: 104–117 recorder,
	 * 150–152 console, 170–171 ADC, 200–201 attach and detach, 300–301 keepalive.
	 */
	public static final class MessageHandler extends Handler {

		public final DeviceCommunicationService service;
		public final ConnectionTracker recorder;

		public MessageHandler(Looper looper, DeviceCommunicationService service) {
			super(looper);
			this.service = service;
			this.recorder = ResponseHandlerHolder.getInstance();
		}

		@Override
		public void handleMessage(Message msg) {
			// Message.getData creates an empty Bundle when none was set, so inData is never null.
			Bundle inData = msg.getData();

			Logger.info("msg.what: %s", msg.what);
			int arg1;
			int arg2;
			String deviceAddress;
			String[] channelKeys;
			C1AdcChannels[] channels;

			switch (msg.what) {
				case 150:
					Logger.info("handlemessage: CMD_CONSOLE_CONNECT " + inData.getString("device"));
					connectConsole(service, inData.getString("device"));
					break;

				case 151:
					Logger.info("handlemessage: CMD_CONSOLE_DISCONNECT");
					killConsole2(service);
					killServiceIfNothingRunning(service);
					break;

				case 152:
					Logger.info("handlemessage: CMD_CONSOLE_ISSUE_CMD");
					// A command sent before the console writer exists is dropped; otherwise the
					// packet is queued to the writer rather than written here.
					BluetoothWriter writer = getConsoleCmdManager(service);
					Logger.info("is service.consoleCmdManager null: %b", (writer == null));
					if (writer == null) {
						break;
					}
					Bundle cmdData = msg.getData();
					if (cmdData.containsKey("data")) {
						SerialPacket sp = new SerialPacket(cmdData.getByteArray("data"));
						Logger.info("Received CMD_CONSOLE_ISSUE_CMD");

						writer.enqueueCommand(sp);
					} else {
						Logger.info("Got cmd message without data or cmdType");
					}
					break;

				case 200:
					Logger.info("handlemessage: CMD_CLIENT_ATTACH ");

					synchronized (getClients(service)) {
						// ArrayList allows duplicates, so a Messenger attached twice receives
						// every broadcast twice; one detach removes only one entry.
						getClients(service).add(msg.replyTo);
					}

					Bundle returnData = new Bundle();
					BluetoothConnectionThread task = getRecorderStreamTask(service);
					if (task != null) {
						returnData.putString("recorderAddress", task.address);
					}
					BluetoothConnectionThread task2 = getConsoleStreamTask(service);
					if (task2 != null) {
						returnData.putString("consoleAddress", task2.address);
					}
					BluetoothConnectionThread task3 = getAdcStreamTask(service);
					if (task3 != null) {
						returnData.putString("c1AdcAddress", task3.address);
					}

					// Only the attaching client gets what 1, carrying the current flags and
					// whichever task addresses exist.
					sendToMessenger(service, msg.replyTo, 1, getStateFlags(service), -1, returnData);
					break;

				case 201:
					Logger.info("handlemessage: CMD_CLIENT_DETACH");
					synchronized (getClients(service)) {
						getClients(service).remove(msg.replyTo);
					}
					break;

				case 301:
					Logger.info("handlemessage: CMD_SERVICE_KEEPALIVE_SET_ENABLED");

					// Each keepalive command counts as activity before its setting is applied.
					touchActivity(service);
					setKeepAliveEnabled(service, msg.arg1 == 1);
					Logger.info("set service keepalive: %b", (msg.arg1 == 1));
					break;

				case 300:
					Logger.info("handlemessage: CMD_SERVICE_KEEPALIVE");
					touchActivity(service);
					break;

				case 104:
					Logger.info("handlemessage: CMD_A1_CONNECT");
					arg1 = msg.arg1;
					arg2 = msg.arg2;
					deviceAddress = inData.getString("device");
					// A missing "isOnlineMode" key reads as false.
					boolean isOnlineMode = inData.getBoolean("isOnlineMode");

					// arg1 is the data port and arg2 the command port, in the order
					// connectRecorderDevice expects.
					connectRecorder(service, deviceAddress, arg1, arg2, isOnlineMode);
					break;

				case 105:
					Logger.info("handlemessage: CMD_A1_DISCONNECT");
					disconnectRecorder3(service);
					break;

				case 106:
					Logger.info("handlemessage: CMD_A1_STOPSTREAM");
					// Commands 106–117 are dropped without notice when no command reader exists.
					if (getRecorderStreamTask(service) != null) {
						recorder.stopStream();
					}
					break;

				case 107:
					Logger.info("handlemessage: CMD_A1_STARTSTREAM");
					if (getRecorderStreamTask(service) != null) {
						recorder.startStream();
					}
					break;

				case 108:
					Logger.info("handlemessage: CMD_A1_START_RECORDING");
					if (getRecorderStreamTask(service) != null) {
						recorder.startRecording();
					}
					break;

				case 109:
					Logger.info("handlemessage: CMD_A1_STOP_RECORDING");
					if (getRecorderStreamTask(service) != null) {
						recorder.stopRecording();
					}
					break;

				case 110:
					Logger.info("handlemessage: CMD_A1_GET_FILE");
					if (getRecorderStreamTask(service) != null) {
						String filename = inData.getString("filename");
						recorder.requestFile(filename);
					}
					break;

				case 112:
					Logger.info("handlemessage: CMD_A1_SEND_PIN");
					if (getRecorderStreamTask(service) != null) {
						String pin = inData.getString("pin");
						recorder.sendPin(pin);
					}
					break;

				case 111:
					Logger.info("handlemessage: CMD_A1_SCORE_BIOCAL_EVENT");
					if (getRecorderStreamTask(service) != null) {
						byte[] biocaldata = inData.getByteArray("msg");
						recorder.sendBiocalEvent(biocaldata);
					}
					break;

				case 113:
					Logger.info("handlemessage: CMD_A1_SET_PIN");
					if (getRecorderStreamTask(service) != null) {
						String pin = inData.getString("pin");
						recorder.setPin(pin);
						// An empty or missing pin sets hasPin false; "1234" sets it true, and the
						// new flag 0x80 is published at once.
						setHasPin(service, (pin != null && pin.length() > 0));
						publishStates(service);
					}
					break;

				case 115:
					Logger.info("handlemessage:  CMD_A1_SYNC_CLOCK");
					if (getRecorderStreamTask(service) != null) {
						recorder.syncClock();
					}
					break;

				case 116:
					Logger.info("handlemessage: CMD_A1_SET_FRIENDLYNAME");
					if (getRecorderStreamTask(service) != null) {
						String name = inData.getString("friendlyname");
						recorder.setFriendlyName(name);
					}
					break;
				case 117:
					Logger.info("handlemessage: CMD_A1_SET_IMPEDANCETEST_LEVEL");
					if (getRecorderStreamTask(service) != null) {
						arg1 = msg.arg1;
						recorder.setImpedanceTestLevel(arg1);
					}
					break;
				case 170:
					Logger.info("handlemessage: CMD_ADC_CONNECT");
					arg1 = msg.arg1;
					channelKeys = inData.getStringArray("adcChannelInfoKeys");
					// Without the key list nothing connects and no reply is sent.
					if (channelKeys == null) {
						Logger.warn("null in adc channelinfo key data");
						return;
					}
					channels = new C1AdcChannels[channelKeys.length];
					for (int i = 0; i < channelKeys.length; i++) {
						byte[] array = inData.getByteArray(channelKeys[i]);
						// A missing byte array is skipped, leaving that slot of channels null.
						if (array == null) {
							Logger.warn("null in adc channelinfo data");
							continue;
						}
						channels[i] = new C1AdcChannels(array);
					}

					/* now connect */
					deviceAddress = inData.getString("device");
					// arg1 is passed on as samplesPerSecond.
					connectAdc(service, deviceAddress, arg1, channels);
					break;
				case 171:
					Logger.info("handlemessage: CMD_ADC_DISCONNECT");
					killC1Adc2(service);
					killServiceIfNothingRunning(service);
					break;
			}
		}
	}

	/**
	 * Inner thread that fetches the chunk queue again on each pass and hands every queued command
	 * to the recorder controller, about every 200 ms.
	 */
	public class StateReaderThread extends Thread {

		public volatile boolean running = true;

		public StateReaderThread() {
			super("StateReaderThread");
		}

		/**
		 * The interrupt cuts a pending sleep short, so the loop ends within one pass.
		 */
		public void requestStop() {
			running = false;
			interrupt();
		}

		@Override
		public void run() {
			// The flag starts out true, so a requestStop that arrives before this method runs
			// still takes effect.

			BlockingQueue<PutFileCommand> queue;
			PutFileCommand queueReader;

			while (running) {
				queue = getStateTracker(DeviceCommunicationService.this).getChunkQueue();
				while ((queueReader = queue.poll()) != null) {
					getRecorderController(DeviceCommunicationService.this).handleCommand(queueReader);
				}

				try {
					// An interrupt lands here and is ignored; the loop test then sees running
					// false and exits.
					sleep(200);
				} catch (InterruptedException e) {
				}
			}
		}
	}



}
