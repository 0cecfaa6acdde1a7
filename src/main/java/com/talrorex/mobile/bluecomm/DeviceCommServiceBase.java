/*
 * Base for a bound background service that talks to Bluetooth recording devices. Clients send
 * Messages through a Messenger whose handler runs on a dedicated HandlerThread, and ServiceHandler
 * maps each command code onto a method, leaving device-specific work abstract for subclasses.
 * getStateFlags packs the device and session fields into one int, and publishStates broadcasts the
 * recorder, console and c1 slices of it to registered clients only when that slice changed.
 * connectDevice resets state and registers a device-state listener, whose updates flow through
 * setRecorderState2 into publishStates. enterForeground and exitForeground manage the foreground
 * notification together with a partial wake lock.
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
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.talrorex.mobile.activities.JumpToConnectedActivity;
import com.talrorex.mobile.us.R;

import java.util.ArrayList;

import unnamed.BleManagerHolder;
import unnamed.ByteUtils;
import unnamed.ChannelRegistry;
import unnamed.ChannelRegistryHolder;
import unnamed.DeviceInfoResponse;
import unnamed.DeviceStateTracker;
import unnamed.DeviceStateTrackerHolder;
import unnamed.FileCache;
import unnamed.Logger;
import unnamed.ParserRegistry;
import unnamed.ScalingDefaults;
import unnamed.ScalingProviders;
import unnamed.SessionResetter;
import unnamed.CommandHandler;
import unnamed.SignalRepositoryHolder;

public abstract class DeviceCommServiceBase extends Service {
  public PowerManager powerManager = null;
  /**
   * Runs on the HandlerThread started in onCreate, so commands and the keep-alive timeout run one
   * at a time on that thread rather than on the main thread.
   */
  public static final class ServiceHandler extends Handler {
    public final DeviceCommServiceBase service;

    public ServiceHandler(Looper looper, DeviceCommServiceBase service) {
      super(looper);
      Logger.info("ServiceHandler instantiation");
      this.service = service;
    }
    @Override
    public void handleMessage(Message msg) {
      Bundle bundle = msg.getData();
      switch (msg.what) {
        // Registers the reply Messenger and answers it directly with reply code 1, the current
        // state flags and whichever of the three addresses are set, so a new client doesn't have
        // to wait for the next change broadcast.
        case 200: {
          service.clients.add(msg.replyTo);

          // respond with device addresses and state
          var data = new Bundle();
          if (service.recorderAddress != null) {
            data.putString("recorderAddress", service.recorderAddress);
          }
          if (service.consoleAddress != null) {
            data.putString("consoleAddress", service.consoleAddress);
          }
          if (service.c1Address != null) {
            data.putString("c1AdcAddress", service.c1Address);
          }
          service.sendMessage(msg.replyTo, 1, service.getStateFlags(), -1, data);
        }
        break;
        case 201: {
          Logger.info("handlemessage: CMD_CLIENT_DETACH ");
          service.clients.remove(msg.replyTo);
        }
        break;
        case 107: {
          Logger.info("handlemessage:  CMD_A1_STARTSTREAM");
          service.startStream();
        }
        break;
        case 106: {
          Logger.info("handlemessage:  CMD_A1_STOPSTREAM");
          service.stopStream();
        }
        break;
        case 108: {
          Logger.info("handlemessage:  CMD_A1_START_RECORDING");
          service.startRecording();
        }
        break;
        case 109: {
          Logger.info("handlemessage:  CMD_A1_STOP_RECORDING");
          service.stopRecording();
        }
        break;
        case 115: {
          Logger.info("handlemessage: CMD_A1_SYNC_CLOCK");
          service.syncClock();
        }
        break;
        case 117: {
          Logger.info("handlemessage: CMD_A1_SET_IMPEDANCETEST_LEVEL");
          int level = msg.arg1;
          service.setImpedanceTestLevel(level);
        }
        break;
        case 104: {
          Logger.info("handlemessage: CMD_A1_CONNECT ");
          int filterFlags = msg.arg1;
          int commandFlags = msg.arg2;
          // The device address and online flag come from the bundle, and the filter and command
          // flags come from arg1 and arg2. The base connectDevice doesn't read the two flag
          // values.
          var address = bundle.getString("device");
          boolean isOnline = bundle.getBoolean("isOnlineMode");
          service.connectDevice(address, filterFlags, commandFlags, isOnline);
        }
        break;
        case 105: {
          Logger.info("handlemessage: CMD_A1_DISCONNECT ");
          service.disconnectRecorder2();
        }
        break;
        case 110: {
          var filename = bundle.getString("filename");
          Logger.info("handlemessage:  CMD_A1_GET_FILE %s", filename);
          service.getFile(filename);
        }
        break;
        case 111: {
          byte[] data = bundle.getByteArray("msg");
          service.sendRaw(data);
        }
        break;
        case 116: {
          Logger.info("handlemessage: CMD_A1_SET_FRIENDLYNAME");
          var friendlyName = bundle.getString("friendlyname");
          service.setFriendlyName(friendlyName);
        }
        break;
        case 301: {
          Logger.info("handlemessage: CMD_SERVICE_KEEPALIVE_SET_ENABLED %d", msg.arg1);
          service.keepAliveEnabled = (msg.arg1 == 1) ? true : false;
        }
        // fall through: changing the setting also restarts the keep-alive timeout
        case 300: {
          // Each keep-alive stamps a new time. The delayed check closes the connection only if no
          // later keep-alive replaced the stamp and keep-alive is still enabled. Example:
          // keep-alives at 0 and 2 minutes make the first runnable's timestamp stale, so only the
          // second can close the connection, at 7 minutes.
          service.keepAliveTime = System.nanoTime();
          postDelayed(new Runnable() {
            final long timestamp = service.keepAliveTime;

            @Override
            public void run() {
              if (service.keepAliveTime == timestamp && service.keepAliveEnabled) {
                Logger.debug("Timeout occured, disconnecting");
                service.closeConnection();
              }
            }
          }, 5 * 60 * 1000);
        }
        break;
        default: {
          // Commands not handled here are left to the derived class
          service.handleCustomCommand(msg.what, bundle);
        }
      }
    }
  }
  /**
   * Registered client Messengers. Entries are added and removed on the handler thread, and
   * broadcast prunes any whose send fails.
   */
  public final ArrayList<Messenger> clients = new ArrayList<>();
  /**
   * In getStateFlags, recorderState bit 1 becomes flag 0x4 and bit 2 becomes 0x8, and a
   * recorderSubState of 2 becomes 0x100.
   */
  public int recorderState = 0;
  public int recorderSubState = 0;
  /**
   * The recorder, console and c1 slices of the flags last sent to clients; publishStates compares
   * against these so it sends only changes.
   */
  public int publishedRecorderState = 0;
  public int publishedConsoleState = 0;
  public int publishedC1State = 0;
  public String recorderAddress = null;
  public String consoleAddress = null;
  public String c1Address = null;
  public boolean connected = false;
  public boolean streamRequested = false;
  public boolean active = false;
  public boolean recordRequested = false;
  public boolean impedanceTest = false;
  public boolean sdCardReady = false;
  public boolean lowBattery = false;
  public boolean sensorFault = false;
  public boolean c1Streaming = false;
  public boolean c1Recording = false;
  public boolean consoleStreaming = false;
  public boolean consoleRecording = false;
  public boolean onlineMode = false;
  public PowerManager.WakeLock wakeLock = null;
  public boolean keepAliveEnabled = false;
  public Handler serviceHandler;
  public long keepAliveTime;
  /**
   * Registered in connectDevice and removed in resetState.
   */
  public final DeviceStateTracker.DeviceStateListener deviceStateListener = (deviceState) -> onDeviceStateChanged(deviceState);
  private void onDeviceStateChanged(DeviceInfoResponse state) {
    if (state != null) {
      Logger.info("new device state received!");
      // The response's deviceId becomes recorderState and its buildNumber the substate; a null
      // response is ignored.
      setRecorderState2(state.deviceId, state.buildNumber);
    }
  }
  /**
   * Always calls publishStates, which sends nothing if the packed flags have not changed.
   */
  public final void setRecorderState2(int state, int subState) {
    recorderState = state;
    recorderSubState = subState;
    Logger.info("setRecorderState(%d, %d)", state, subState);
    ByteUtils.logState(recorderState);
    publishStates();
  }
  public abstract void handleCustomCommand(int msg, Bundle bundle);
  public abstract void syncClock();
  public abstract void startStream();
  public abstract void stopStream();
  public abstract void startRecording();
  public abstract void stopRecording();
  public abstract void getFile(final String sessionFile);
  public abstract void setImpedanceTestLevel(final int level);
  public abstract void sendRaw(byte[] data);
  public abstract void closeConnection();
  public abstract void setFriendlyName(String name);

  /**
   * powerManager is set in onCreate, so this must run after it. A new wake lock is made only when
   * none is held, so repeated calls don't stack locks.
   */
  public void enterForeground() {
    Context context = getApplicationContext();

    PendingIntent contentIntent = PendingIntent.getActivity(context, 1,
      new Intent(context, JumpToConnectedActivity.class),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // Android O and later need a notification channel before startForeground.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startForegroundWithChannel(context, contentIntent);
    }
    else {
      startForegroundLegacy(context, contentIntent);
    }

    if (wakeLock == null || !wakeLock.isHeld()) {
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "noxturnal:bluetooth-wakelock");
      wakeLock.acquire();
      Logger.info("Acquiring wake lock");
    }
  }

  @RequiresApi(api = Build.VERSION_CODES.O)
  public final void startForegroundWithChannel(Context context, PendingIntent contentIntent) {
    NotificationChannel channel = new NotificationChannel("com.talrorex.mobile", "Acme Health Service",
      NotificationManager.IMPORTANCE_NONE);
    channel.setLightColor(Color.BLUE);
    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    manager.createNotificationChannel(channel);

    Notification notification = new NotificationCompat.Builder(context, "com.talrorex.mobile")
      .setOngoing(true).setSmallIcon(R.drawable.notification_icon).setAutoCancel(false)
      .setTicker(context.getString(R.string.notification_ticker)).setContentTitle(context.getString(R.string.notification_title))
      .setContentText(context.getString(R.string.notification_text)).setGroup("service")
      .setContentIntent(contentIntent).build();
    // Both paths use notification id 2, so the service shows a single foreground notification.
    startForeground(2, notification);
  }

  public final void startForegroundLegacy(Context context, PendingIntent contentIntent) {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    Notification notification = builder.setSmallIcon(R.drawable.notification_icon).setAutoCancel(false)
      .setTicker(context.getString(R.string.notification_ticker)).setContentTitle(context.getString(R.string.notification_title))
      .setContentText(context.getString(R.string.notification_text)).setContentIntent(contentIntent).build();
    Logger.info("startServiceForeground(): startForeground");
    startForeground(2, notification);
  }

  public void exitForeground() {
    Logger.info("stopForeground()");
    // Passing true also removes the notification; the wake lock is then released only if one
    // exists.
    stopForeground(true);

    if (wakeLock != null) {
      wakeLock.release();
      wakeLock = null;
      Logger.info("Releasing wake lock");
    }
  }

  /**
   * Closes the connection unless the recorder is both connected and active.
   */
  public void disconnectRecorder2() {
    Logger.info("disconnectRecorder()");
    if (!connected || !active)
      closeConnection();
  }
  /**
   * Clears the session flags and the shared singletons and detaches the state listener.
   * recorderAddress, consoleAddress and c1Address are kept, so connectDevice can overwrite the
   * recorder address afterwards.
   */
  public void resetState() {
    SessionResetter.clear();

    recorderState = 0;
    streamRequested = false;
    connected = false;
    recordRequested = false;
    active = false;
    sdCardReady = false;
    lowBattery = false;
    impedanceTest = false;
    sensorFault = false;

    // Publishes the cleared state: every recorder bit depends on a field cleared above, so the
    // recorder slice drops to 0 while the console and c1 slices are left as they were.
    setRecorderState2(0, 0);

    ParserRegistry.stopThreads();
    dataStore.reset();
    recorder.reset();
    sessionTracker.flushAll();
    ParserRegistry.stopThreads();
    connector.removeListener(deviceStateListener);
  }
  /**
   * Splits the flags into three masks: bits 0–15 for the recorder, bits 16–19 for the console and
   * bits 20–23 for c1. Each changed slice is broadcast with its own reply code (2, 3 or 5), with
   * the full flags in arg1 and the device address under "msg".
   */
  public void publishStates() {
    int stateFlags = getStateFlags();
    ByteUtils.logState(stateFlags);
    // 0x8: streaming, 0x4: recording
    int recorderFlags = stateFlags & 0xFFFF;
    if (recorderFlags != publishedRecorderState) {
      Logger.debug(String.format("[BUG1x] Was not streaming: %b, is streaming: %b - was not recording: %b, is recording %b",
        (publishedRecorderState & 8) == 0, (stateFlags & 8) > 0,
        (publishedRecorderState & 4) == 0, (stateFlags & 4) > 0));

      // Flush stored data when streaming or recording starts
      if ((stateFlags & 8) > 0
        && (publishedRecorderState & 8) == 0
        || (stateFlags & 4) > 0
        && (publishedRecorderState & 4) == 0) {
        // && binds tighter than ||, so this runs when either bit turns on. Example: going from
        // published 0x8 to 0xC flushes because recording started, while going from 0x8 to 0x0 does
        // not.
        Logger.debug("[BUGXX] Appstate changed, flushing all data, new state: 0x%X", stateFlags);
        dataStore.flush(false);
        recorder.reset();
        buffer.clear();
      }
      Bundle data = null;
      if (recorderAddress != null) {
        data = new Bundle();
        data.putString("msg", recorderAddress);
      }
      Logger.info("Publishing recorder state, current state 0x%08X", stateFlags);
      broadcast(2, stateFlags, -1, data);
      // Stored after the broadcast, so each change is sent once and later calls with the same
      // slice send nothing.
      publishedRecorderState = recorderFlags;
    }

    int consoleFlags = stateFlags & 0xF0000;
    if (consoleFlags != publishedConsoleState) {
      Bundle data = null;
      if (consoleAddress != null) {
        data = new Bundle();
        data.putString("msg", consoleAddress);
      }
      Logger.info("Publishing console state, current state 0x%08X", stateFlags);
      broadcast(3, stateFlags, -1, data);
      publishedConsoleState = consoleFlags;
    }

    int c1Flags = stateFlags & 0xF00000;
    if (c1Flags != publishedC1State) {
      Bundle data = null;
      if (c1Address != null) {
        data = new Bundle();
        data.putString("msg", c1Address);
      }
      Logger.info("Publishing c1 adc state, current state 0x%08X", stateFlags);
      broadcast(5, stateFlags, -1, data);
      publishedC1State = c1Flags;
    }
  }

  /**
   * Invalid addresses, including null, are rejected before any state is touched. Only state is set
   * here and no connection call is made; resetState detaches the listener and stops the parser
   * threads, and the later steps re-attach and restart them for the new device.
   */
  public void connectDevice(String address, int filterFlags, int commandFlags, boolean isOnlineMode) {
    if (BluetoothAdapter.checkBluetoothAddress(address) == false) {
      Logger.warn("Device address was invalid (%s)", address);
      return;
    }
    resetState();
    onlineMode = isOnlineMode;
    sensorFault = false;
    recorderAddress = address;
    connector.addListener(deviceStateListener);
    dataStore.reset();
    recorder.reset();
    sessionTracker.flushAll();
    ParserRegistry.startThreads();
  }
  /**
   * Example: a recorder address that is connected and active, with recorderState 3, gives 0x2 |
   * 0x4 | 0x8 = 0xE. Console and c1 bits appear only while their address is non-null, so with all
   * three addresses null the result is 0.
   */
  public final int getStateFlags() {
    int flags = 0;
    if (recorderAddress != null) {
      if (streamRequested || recordRequested || (connected && !active))
        flags |= 0x1;
      if (connected && active)
        flags |= 0x2;
      if ((recorderState & 1) > 0)
        flags |= 0x4;
      if ((recorderState & 2) > 0)
        flags |= 0x8;
      if (impedanceTest)
        flags |= 0x10;
      if (sdCardReady)
        flags |= 0x20;
      if (lowBattery)
        flags |= 0x40;
      if (sensorFault)
        flags |= 0x80;
      if (recorderSubState == 2)
        flags |= 0x100;
    }
    if (consoleAddress != null) {
      if (consoleRecording)
        flags |= 0x10000;
      if (consoleStreaming)
        flags |= 0x20000;
    }
    if (c1Address != null) {
      if (c1Recording)
        flags |= 0x100000;
      if (c1Streaming)
        flags |= 0x200000;
    }
    return flags;
  }

  /**
   * A RemoteException is only printed; unlike broadcast, this does not remove the Messenger from
   * clients.
   */
  public final void sendMessage(Messenger messenger, int replyCode, int arg1, int arg2, Bundle data) {
    Message msg = Message.obtain(null, replyCode);
    msg.arg1 = arg1;
    msg.arg2 = arg2;
    msg.setData(data);
    try {
      messenger.send(msg);
    }
    catch (RemoteException e) {
      e.printStackTrace();
    }
  }
  public final void broadcast(int replyCode, int arg1, int arg2, Bundle data) {
    for (int i = clients.size() - 1; i >= 0; i--) {
      try {
        // Each client gets its own Message object, but all of them share the same data Bundle.
        Message msg = Message.obtain(null, replyCode);
        msg.setData(data);
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        clients.get(i).send(msg);
      }
      catch (RemoteException e) {
        // The client is dead. Remove it from the list;
        // we are going through the list from back to front
        // so this is safe to do inside the loop.
        clients.remove(i);
      }
    }
  }
  @Override
  public void onCreate() {
    super.onCreate();
    HandlerThread handlerThread = new HandlerThread("AcmeHealthBackgroundService");
    handlerThread.start();
    // Commands are handled on this background thread rather than on the main thread.
    serviceHandler = new ServiceHandler(handlerThread.getLooper(), this);
    powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new Messenger over the same handler, so all clients feed one message
    // queue.
    Messenger messenger = new Messenger(serviceHandler);
    return messenger.getBinder();
  }
  /**
   * Instances come from process-wide holders, and resetState and connectDevice reset them for each
   * session.
   */
  public final CommandHandler dataStore = SignalRepositoryHolder.getInstance();
  public final ScalingDefaults recorder = ScalingProviders.getInstance();
  public final ChannelRegistry buffer = ChannelRegistryHolder.getInstance();
  public final DeviceStateTracker connector = DeviceStateTrackerHolder.getInstance();
  public final FileCache sessionTracker = BleManagerHolder.getInstance();
  @Override
  public void onDestroy() {
    Logger.info("onDestroy()");
    super.onDestroy();
    // closeConnection runs before the looper quits. quitSafely lets messages already due finish
    // but drops delayed ones, such as a pending keep-alive check.
    closeConnection();
    serviceHandler.getLooper().quitSafely();
  }
}
