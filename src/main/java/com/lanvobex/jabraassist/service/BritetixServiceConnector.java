/*
 * Runs as a foreground Android service that bridges the app to an external BritetixService reached
 * through a Messenger. It binds with bindService, sends numeric request codes as Messages whose
 * replyTo is its own Messenger, and hands each reply to ServiceReplyHandler. That handler turns
 * replies into events for a fixed array of ServiceModule objects and into local broadcasts. App
 * requests arrive as start intents whose "cmd", "type" and "data" extras onStartCommand switches
 * on. Bluetooth ACL, bond and adapter broadcasts fill a queue and an address-to-connected map. A
 * background resolver thread, woken by interrupts, reads them to decide the connection status,
 * which processConnectionStatus then applies on the main thread.
 */
package com.lanvobex.jabraassist.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cylarex.jabraservice.EqualizerParameters;
import com.cylarex.jabraservice.FirmwareInfo;
import com.cylarex.jabraservice.Headset;
import com.cylarex.jabraservice.BritetixServiceConstants;
import com.cylarex.jabraservice.LanguageDefinition;
import com.britetix.assist.devices.FirmwareLanguage;
import com.britetix.assist.devices.HeadsetIdentity;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.diagnostics.AppLog;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.registration.NotificationActionReceiver;
import com.britetix.assist.registration.ProductRegistrationModule;
import com.britetix.assist.tts.service.TextToSpeechService;
import com.britetix.assist.ui.NotificationChannelConstants;
import com.britetix.assist.ui.equalizer.EqualizerBands;
import com.britetix.assist.ui.equalizer.EqualizerImpl;
import com.britetix.assist.update.flash.FirmwareUpgrade;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.service.modules.BatteryNotificationChecker;
import com.lanvobex.jabraassist.service.modules.BatteryStatusManager;
import com.lanvobex.jabraassist.service.modules.BroadcastSender;
import com.lanvobex.jabraassist.service.modules.DeviceIdManager;
import com.lanvobex.jabraassist.service.modules.DeviceLoggerModule;
import com.lanvobex.jabraassist.service.modules.HeadsetConfigurationModule;
import com.lanvobex.jabraassist.service.modules.HeadsetIdentityModule;
import com.lanvobex.jabraassist.service.modules.HeadsetPositionChecker;
import com.lanvobex.jabraassist.service.modules.HeadsetStatusUpdater;
import com.lanvobex.jabraassist.service.modules.LockChanger;
import com.lanvobex.jabraassist.service.modules.ServiceModule;
import com.lanvobex.jabraassist.service.modules.equalizer.EqualizerHolder;
import com.lanvobex.jabraassist.service.modules.equalizer.EqualizerModule;
import com.lanvobex.jabraassist.service.modules.firmware.FirmwareModule;
import com.lanvobex.jabraassist.utils.DeviceDetector;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.jabraassist.utils.Preferences;
import com.lanvobex.jabraassist.utils.VersionChecker;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The public four-argument sendServiceMessage fulfils SendBritetixServiceMessage, so other code
 * holding this service can send raw BritetixService messages through the same bound Messenger.
 */
@SuppressWarnings("unused")
public class BritetixServiceConnector extends Service implements SendBritetixServiceMessage {
    private static final String CLASS_NAME = "BritetixServiceConnector";
    /**
     * Filled by the receiver callbacks, which run on the main thread, and drained by the resolver
     * thread on each wake-up, so a lock-free concurrent queue is used between the two threads.
     */
    private final ConcurrentLinkedQueue<BluetoothDevice> mPotentialDevices = new ConcurrentLinkedQueue<>();
    /**
     * Maps a Bluetooth address to its last known link state: true on ACL_CONNECTED, false on
     * ACL_DISCONNECTED or when the adapter turns off. The resolver treats a missing entry as
     * connected in its current-address check but as not connected when choosing a new device.
     */
    private final ConcurrentHashMap<String, Boolean> mConnectionStatuses = new ConcurrentHashMap<>();
    /**
     * Extra keys read from the start intents in onStartCommand; arg1 defaults to 0 when absent.
     */
    public static final String TAG_COMMAND = "cmd";
    public static final String TAG_TYPE = "type";
    public static final String TAG_DATA = "data";
    public static final String TAG_ACTION = "action";
    public static final String TAG_DEVICE = "device";
    public static final String TAG_ARG1 = "arg1";
    public static final String TAG_HEADSET = "headset";

    /**
     * Values of the "cmd" extra. COMMAND_PAUSE_PAIRING is not switched on here; it is passed to
     * BritetixServiceUtils.set after pairing mode is requested.
     */
    private static final String COMMAND_PAUSE_PAIRING = "cmd_pause_pairing";
    public static final String COMMAND_CONFIG = "cmd_config";
    private static final String COMMAND_GET_ADDRESS = "cmd_get_addr";
    private static final String COMMAND_PAIRING_MODE = "cmd_pairing";
    private static final String COMMAND_FORCE_CONNECTION = "cmd_force_connection";
    public static final String COMMAND_BATTERY_LEVEL = "cmd_battery_level";

    public static final String COMMAND_BOND = "command_bond";
    public static final String COMMAND_UNBOND = "command_unbond";

    public static final String COMMAND_SERVICE_GET = "cmd_service_get";
    public static final String COMMAND_SERVICE_SET = "cmd_service_set";
    public static final String COMMAND_SERVICE_SET_VIA_HEADSET = "cmd_service_set_via_headset";

    public static final String COMMAND_EXECUTE_OTA_FIRMWARE_INSTALL = "command_execute_ota_firmware_install";
    public static final String COMMAND_GET_CURRENT_STATUS_PRIMARY = "command_current_status";
    public static final String COMMAND_GET_EQUALIZER_BANDS = "command_get_equalizer_bands";
    public static final String COMMAND_GET_FIRMWARE_INFO = "command_get_firmware_info";
    public static final String COMMAND_GET_FIRMWARE_LANGUAGE = "command_get_firmware_language";
    public static final String COMMAND_GET_FIRMWARE_VERSION = "command_get_firmware_version";
    public static final String COMMAND_GET_HEADSET_ID = "command_get_headset_id";
    public static final String COMMAND_PERFORM_FIRMWARE_UPGRADE = "command_perform_firmware_upgrade";
    public static final String COMMAND_SET_EQUALIZER_BANDS = "command_set_equalizer_bands";
    public static final String COMMAND_SET_EQUALIZER_ENABLED = "command_set_equalizer_enabled";
    public static final String COMMAND_START_OTA_UPDATE = "command_start_ota_update";

    public static final String COMMAND_SET_NOTIFICATION_TEXT = "command_notification_text";
    public static final String COMMAND_SET_NOTIFICATION_ICON = "command_notification_icon";

    /**
     * Values of the "type" extra; only TYPE_ACTION changes behaviour, adding one raw action
     * message after the command switch.
     */
    public static final String TYPE_ACTION = "ACTION";
    public static final String TYPE_SET = "SET";
    public static final String TYPE_GET = "GET";

    /**
     * Actions of the local broadcasts this service sends synchronously through
     * LocalBroadcastManager.
     */
    public static final String INTENT_FILTER_BROADCAST_HEADSET_DATA = "INTENT_FILTER_BROADCAST_HEADSET_DATA";
    public static final String INTENT_FILTER_BROADCAST_DEVICE_STATE = "INTENT_FILTER_BROADCAST_DEVICE_STATE";
    public static final String INTENT_FILTER_BROADCAST_FIRMWARE_UPGRADE_PROGRESS = "INTENT_FILTER_BROADCAST_FIRMWARE_UPGRADE_PROGRESS";

    /**
     * Set as replyTo on every outgoing message, so all BritetixService replies reach
     * ServiceReplyHandler. The handler is built during field initialisation, so it uses the looper
     * of the thread that constructs the service.
     */
    private final Messenger mMessenger = new Messenger(new ServiceReplyHandler());
    private final ServiceConnection mConnection = new ServiceConnection() {

        private static final String CLASS_NAME = "BritetixServiceConnector" + ".ServiceConnection";

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AppLog.msg(CLASS_NAME, "onServiceConnected", className, service);
            // A second onServiceConnected while already bound keeps the existing Messenger;
            // restartSelf clears mBound before rebinding so the new binder is accepted.
            if (!mBound) {
                mService = new Messenger(service);
                mBound = true;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            AppLog.msg(CLASS_NAME, "onServiceDisconnected", className);
            // With mService null, onStartCommand reports "disconnected" and stops early. Any send
            // meets a NullPointerException, which sendServiceMessage catches before calling
            // restartSelf. stopForeground(true) also removes the ongoing notification.
            mService = null;
            mBound = false;
            stopForeground(true);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind here; the app talks to this service only through
        // start intents.
        AppLog.msg(CLASS_NAME, "onBind", intent);
        return null;
    }

    /**
     * Both flags are volatile because other threads poll them: mBound by the force-connection
     * thread, resolverRunning by the resolver loop.
     */
    private volatile boolean mBound = false;
    private volatile boolean resolverRunning = false;
    private Messenger mService = null;
    /**
     * Starts as "" and afterwards only processConnectionStatus sets it, to "connected" or
     * "disconnected". Checks elsewhere compare it with equals, so the initial "" matches neither.
     */
    private String mConnectionStatus = "";
    /**
     * This placeholder fails BluetoothAdapter.checkBluetoothAddress, so the resolver skips its
     * disconnect check until a real address is set.
     */
    private String mCurrentAddress = "xx:xx:xx:xx:xx:xx";
    /**
     * Numeric device id kept as text; "0" marks it as unknown for COMMAND_GET_HEADSET_ID.
     */
    private String mCurrentPID = "0";

    private String mNotificationText = "";
    private BroadcastReceiver mStatusReceiver = null;
    private Thread resolverThread;

    /**
     * Latest headset snapshot from any reply that carried one; mIdentity is the last identity
     * built from a CONNECTED or CONNECTING snapshot and is nulled on disconnect.
     */
    private Headset mHeadset = new Headset();
    private HeadsetIdentity mIdentity = new HeadsetIdentity(mHeadset);

    /**
     * Empty until the end of onCreate, so any fireEvent before then, or in onDestroy after an
     * early stopSelf, reaches no module.
     */
    private ServiceModule[] mModules = new ServiceModule[0];

    /**
     * Created on the main thread, so runnables the resolver thread posts here, such as
     * processConnectionStatus, run on the main looper.
     */
    private Handler handler = new Handler();

    private ResolverRunnable resolverRunnable = new ResolverRunnable();

    /**
     * Non-null only while an upgrade is running; ServiceReplyHandler forwards every reply to it
     * while it is set.
     */
    private FirmwareUpgrade firmwareUpgrader;

    /**
     * Each pass first checks whether the current device dropped. It then drains the queue for a
     * bonded, connected device with a valid id and, if one is found while not yet "connected",
     * adopts it as the current device.
     */
    private class ResolverRunnable implements Runnable {
        @Override
        public void run() {
            while (resolverRunning) {
                try {
                    // A long sleep of 1,000,000 ms, about 16.7 minutes, so the loop also runs now
                    // and then with no event. An interrupt that arrives while a pass is running
                    // leaves the thread's interrupt flag set, so the next sleep throws at once and
                    // the signal is not lost.
                    Thread.sleep(1_000_000); // woken up by interrupt when there is work to do
                } catch (InterruptedException ex) {
                    AppLog.msg("Interrupt to do job");
                }

                // Example: after ACL_DISCONNECTED for the current address, the map holds false, so
                // "disconnected" is posted. An address restored from preferences with no map entry
                // counts as connected and posts nothing.
                if (BluetoothAdapter.checkBluetoothAddress(mCurrentAddress)) {
                    Boolean connected = mConnectionStatuses.get(mCurrentAddress);
                    if (connected == null) {
                        connected = true;
                    }
                    if (!connected) {
                        AppLog.msg("Notify about disconnection");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                processConnectionStatus("disconnected", true);
                            }
                        });
                    }
                }

                // Only the last qualifying device polled in this pass is kept; an earlier match is
                // overwritten by a later one.
                String address = null;
                String pid = null;
                BritetixDevices devices = null;
                boolean connected = false;

                while (!mPotentialDevices.isEmpty()) {
                    BluetoothDevice bd = mPotentialDevices.poll();
                    // DeviceDetector -> returns device Id string
                    DeviceDetector.registerDevice(bd);
                    if (bd.getBondState() == BluetoothDevice.BOND_BONDED) {
                        String devicePid = DeviceDetector.getIdFromAddress(bd.getAddress());
                        AppLog.msg("Pid", devicePid);
                        Boolean connection = mConnectionStatuses.get(bd.getAddress());
                        // The map entry must be exactly true, and the id must resolve to a valid
                        // BritetixDevices value; unbonded devices are skipped whatever their link
                        // state.
                        if (connection != null && connection && BritetixDevices.isValid(BritetixDevices.tryObtainFromNumericId(devicePid))) {
                            AppLog.msg("Device connected and ready", devicePid);
                            connected = true;
                            devices = BritetixDevices.tryObtainFromNumericId(devicePid);
                            address = bd.getAddress();
                            pid = devicePid;
                        }
                    }
                }

                // Uses the same monitor as the synchronized processConnectionStatus, so reading
                // the status and writing the address and PID do not interleave with a status
                // change.
                synchronized (BritetixServiceConnector.this) {
                    if ((!mConnectionStatus.equals("connected")) && connected) {
                        AppLog.msg("Connecting!");
                        mCurrentAddress = address;
                        // Persisted so onCreate can restore it as mCurrentAddress on the next
                        // start.
                        Preferences.setString("last_bt_address", mCurrentAddress);
                        mCurrentPID = pid;
                        if (mCurrentPID != null) {
                            // Stores the id in numeric form under "connected_device_id" for other
                            // readers of Preferences.
                            Preferences.setInt("connected_device_id", Integer.parseInt(mCurrentPID));
                        }
                        // Only headsets get the BritetixService connect sequence (500 then 502). Every
                        // valid device still moves the status to "connected" below.
                        if (devices.isHeadset()) {
                            connectServiceToHeadset(mCurrentAddress);
                        }

                        // The status change is posted to the main handler rather than run here, so
                        // module events and the delayed follow-up requests run on the main thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                processConnectionStatus("connected", true);
                            }
                        });
                    }
                }
            }
        }
    }


    @Override
    public void onCreate() {
        // The receiver and resolver thread start and the notification is shown before the
        // availability check. This way, an early stopSelf still reaches onDestroy with a receiver
        // to unregister and a thread to stop.
        super.onCreate();
        AppLog.msg(CLASS_NAME, "onCreate");
        registerBroadcastReceiver();
        startForeground();

        if (!BritetixServiceUtils.isBritetixServiceAvailable()) {
            stopSelf();
            return;
        }

        // The default has a valid address format, so the resolver checks the map for it; with no
        // entry it counts as connected and nothing is posted.
        mCurrentAddress = Preferences.getString("last_bt_address", "00:00:00:00:00:00");

        // Binding is asynchronous; mService is only set later in onServiceConnected, so commands
        // that arrive first take the unbound path.
        restartSelf();

        // configure runs before FirmwareModule.instance() is read in the array below.
        FirmwareModule.configure(this);

        // Array order is delivery order: fireEvent calls onEvent on each module in this sequence.
        mModules = new ServiceModule[]{
                BatteryStatusManager.getInstance(),
                DeviceIdManager.getInstance(),
                new HeadsetStatusUpdater(),
                new HeadsetConfigurationModule(this),
                FirmwareModule.instance(),
                new BroadcastSender(),
                new BatteryNotificationChecker(),
                new DeviceLoggerModule(),
                new LockChanger(this, DeviceIdManager.getInstance()),
                new HeadsetPositionChecker(),
                new ProductRegistrationModule(this),
                EqualizerModule.getInstance(),
                new HeadsetIdentityModule()
        };
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private void startForeground() {
        // Tapping the ongoing notification sends a broadcast with this action to
        // NotificationActionReceiver through a PendingIntent with request code 0.
        Intent notificationIntent = new Intent(this, NotificationActionReceiver.class);
        notificationIntent.setAction("ACTION_HANDLE_PERMANENT_NOTIFICATION");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pending = PendingIntent.getBroadcast(
                BritetixServiceConnector.this,
                0,
                notificationIntent,
                0
        );

        // The manager and builder are kept in fields so onStartCommand can change the icon or text
        // and re-post the same notification id.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The channel must exist before the builder uses its id on Android 8.0 and later.
        String channelId = createNotificationChannel(this);

        notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.sb_unknown)
                .setContentTitle(getString(R.string.app_name))
                .setTicker(getString(R.string.app_name))
                .setContentIntent(pending)
                .setContentText(mNotificationText)
                .setAutoCancel(false)
                .setOngoing(true)
                .setOnlyAlertOnce(true);

        // This id is reused by notify() in onStartCommand, which updates this same notification in
        // place.
        startForeground(NotificationChannelConstants.MAIN_NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Static so other code can get the same channel id. On versions before Android 8.0 no channel
     * is created, but the id is still returned for the builder.
     */
    public static String createNotificationChannel(Context context) {
        String channelId = "assist_notification";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Britetix Assist", NotificationManager.IMPORTANCE_LOW);
            // VISIBILITY_PRIVATE hides the notification content on a secure lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }

        return channelId;
    }

    @Override
    public void onDestroy() {
        AppLog.msg(CLASS_NAME, "onDestroy");
        // Unregistering also clears the device queue and map and stops the resolver loop before
        // modules are told of the disconnect.
        unregisterBroadcastReceiver();
        // Uses the remember flag true, so modules get "disconnected" as their lasting state when
        // the service ends.
        fireEvent(ServiceModule.TYPE_CONNECTION_PRIMARY, "disconnected", true);
        // Unbinding is skipped when not bound, since mBound is cleared both on disconnect and in
        // restartSelf.
        if (mBound) {
            unbindService(mConnection);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        AppLog.msg(CLASS_NAME, "onStartCommand", intent, flags, startId);

        // When BritetixService is absent, START_NOT_STICKY keeps the system from restarting this
        // service.
        if (!BritetixServiceUtils.isBritetixServiceAvailable()) {
            stopSelf();
            return START_NOT_STICKY;
        }

        String cmd;
        String type;
        String data;
        int arg1;
        Headset headset;
        // A restart under START_STICKY can deliver a null intent, and an intent without extras
        // gives a null bundle; both throw here and end with START_STICKY.
        try {
            Bundle bundle = intent.getExtras();
            cmd = bundle.getString(TAG_COMMAND);
            type = bundle.getString(TAG_TYPE);
            data = bundle.getString(TAG_DATA);
            arg1 = bundle.getInt(TAG_ARG1, 0);
            // The headset extra is used only by COMMAND_SERVICE_SET_VIA_HEADSET.
            headset = (Headset) bundle.getSerializable(TAG_HEADSET);
        } catch (NullPointerException e) {
            AppLog.msg("System call without parameters");
            return START_STICKY;
        }

        // These commands are handled before the binding check, so they work even while
        // BritetixService is not bound.
        switch (cmd) {
            // Notification commands change the icon or text and re-post with the id used in
            // startForeground, so the shown notification is updated in place.
            case COMMAND_SET_NOTIFICATION_ICON:
                AppLog.msg("COMMAND_SET_NOTIFICATION_ICON");
                // data is parsed as a decimal drawable resource id; text that is not a number
                // throws NumberFormatException.
                notificationBuilder.setSmallIcon(Integer.parseInt(data));
                notificationManager.notify(NotificationChannelConstants.MAIN_NOTIFICATION_ID, notificationBuilder.build());
                break;
            case COMMAND_SET_NOTIFICATION_TEXT:
                AppLog.msg("COMMAND_SET_NOTIFICATION_TEXT");
                // The text is also kept in mNotificationText, the value startForeground uses for
                // the content text.
                mNotificationText = data;
                notificationBuilder.setContentText(mNotificationText);
                notificationManager.notify(NotificationChannelConstants.MAIN_NOTIFICATION_ID, notificationBuilder.build());
                break;
            case COMMAND_FORCE_CONNECTION:
                // This is an attempt to force the connection
                AppLog.msg("COMMAND_FORCE_CONNECTION");
                // If not bound, a rebind is requested first; the thread below then waits for it.
                if (!mBound) {
                    restartSelf();
                }
                // 4 s after sending the address, requests a connect (502) only if the status is
                // still exactly "disconnected". With the initial "" status, nothing is sent.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Polls mBound up to 10 times at 300 ms, at most about 3 s, then sends the
                        // address whether or not binding completed.
                        int i = 10;
                        while (!mBound && i > 0) {
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException ignored) {
                            }
                            i--;
                        }
                        // If still unbound here, mService is null and sendServiceMessage catches
                        // the exception and calls restartSelf from this background thread.
                        sendServiceMessage(500, "com.cylarex.jabraservice.headsetaddress", data);
                        AppLog.msg("Delaying sending 502 for 4 seconds");
                        try {
                            Thread.sleep(4000);
                        } catch (InterruptedException ignored) {

                        }
                        if (mConnectionStatus.equals("disconnected")) {
                            AppLog.msg("Connection status has not been changed, 4 seconds has passed");
                            sendServiceMessage(502);
                        }
                    }
                }).start();
                // After this break the command continues into the checks below, so while unbound
                // it also fires "disconnected" to the modules.
                break;
        }

        // if our service is not bound
        if (mService == null) {
            // Every command past this point needs the BritetixService Messenger, so an unbound
            // service only reports "disconnected" (remembered) and returns.
            fireEvent(ServiceModule.TYPE_CONNECTION_PRIMARY, "disconnected", true);
            return START_STICKY;
        }

        // if already connected
        if (mConnectionStatus.equals("connected") && cmd.equals(COMMAND_CONFIG)) {
            // COMMAND_CONFIG while connected requests 110 and replays the known connection, PID
            // and last cached battery level as remembered events.
            sendServiceMessage(110);
            fireEvent(ServiceModule.TYPE_CONNECTION_PRIMARY, "connected", true);
            fireEvent(ServiceModule.TYPE_HEADSET_ID, mCurrentPID, true);
            if (HeadsetStatus.getInstance().getLastData(ServiceModule.TYPE_BATTERY_LEVEL) != null) {
                fireEvent(ServiceModule.TYPE_BATTERY_LEVEL, HeadsetStatus.getInstance()
                                .getLastData(ServiceModule.TYPE_BATTERY_LEVEL),
                        true);

            }
        }

        // The replies ServiceReplyHandler handles match these requests at the code one higher,
        // e.g. 100 gives 101, 116 gives 117, 160 gives 161 and 716 gives 717.
        switch (cmd) {
            case COMMAND_START_OTA_UPDATE:
                // data must be the numeric firmware id; the upgrade itself runs in FirmwareUpgrade
                // with progress sent as local broadcasts.
                int firmwareId = Integer.parseInt(data);
                performFirmwareUpgrade(firmwareId);
                break;
            case COMMAND_EXECUTE_OTA_FIRMWARE_INSTALL:
                sendServiceMessage(712);
                break;
            case COMMAND_GET_FIRMWARE_INFO:
                // Requests firmware info with arg2 = 1 and an empty bundle, the same request a 119
                // reply triggers.
                sendServiceMessage(716, 0, 1, new Bundle());
                break;
            case COMMAND_GET_FIRMWARE_VERSION:
                sendServiceMessage(100);
                break;
            case COMMAND_GET_FIRMWARE_LANGUAGE:
                sendServiceMessage(116);
                break;
            case COMMAND_SERVICE_GET:
                // SERVICE_GET sends data as the raw message code; SERVICE_SET sends the same with
                // arg1 from the extras as its argument.
                sendServiceMessage(Integer.parseInt(data));
                break;
            case COMMAND_SERVICE_SET:
                sendServiceMessage(Integer.parseInt(data), arg1);
                break;
            case COMMAND_SERVICE_SET_VIA_HEADSET:
                Bundle bundle = new Bundle();
                // The headset from the intent extras is passed on under the BritetixService
                // headset key with arg1 0.
                bundle.putSerializable("com.cylarex.jabraservice.headset", headset);
                sendServiceMessage(Integer.parseInt(data), 0, bundle);
                break;
            case COMMAND_BATTERY_LEVEL:
                // Runs only when connected. A battery level of 0 counts as unknown and triggers
                // requests 112 and 110; any other value, e.g. 80, is replayed at once as the
                // remembered event "80".
                if (mConnectionStatus.equals("connected")) {
                    if (mHeadset == null || mHeadset.batteryPercent == 0) {
                        sendServiceMessage(112);
                        sendServiceMessage(110);
                    } else {
                        fireEvent(ServiceModule.TYPE_BATTERY_LEVEL, "" + mHeadset.batteryPercent, true);
                    }
                }
                break;
            case COMMAND_GET_HEADSET_ID:
                // When connected but the PID is still "0", it is looked up from the headset
                // address; if that lookup returns null, no event is fired.
                if (mConnectionStatus.equals("connected") && mCurrentPID.equals("0")) {
                    String id = DeviceDetector.getIdFromAddress(mHeadset.bluetoothAddress);
                    if (id != null) {
                        mCurrentPID = id;
                        fireEvent(ServiceModule.TYPE_HEADSET_ID, mCurrentPID, true);
                    }
                } else {
                    fireEvent(ServiceModule.TYPE_HEADSET_ID, mCurrentPID, true);
                }
                break;
            case COMMAND_PAIRING_MODE:
                // Sends 506, then waits 1 s on the calling thread before the pause-pairing setting
                // is written.
                sendServiceMessage(506);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
                BritetixServiceUtils.set(COMMAND_PAUSE_PAIRING, "");
                break;
            case COMMAND_GET_ADDRESS:
                fireEvent(ServiceModule.TYPE_BT_ADDRESS, mCurrentAddress, true);
                break;
            case COMMAND_SET_EQUALIZER_BANDS:
                // A null band set sends nothing. Otherwise band index i becomes parameter id i +
                // 1, e.g. five bands give ids 1 to 5, each with its gain, quality and frequency.
                // Master gain is fixed at 0 and the set is sent as 260.
                EqualizerBands eqBands = EqualizerImpl.INSTANCE.bandEqualizerSettings().getParametersToHeadset();
                if (eqBands != null) {
                    EqualizerParameters eqParams = new EqualizerParameters();
                    eqParams.masterGain = 0;

                    // Reads index i of the gain, quality and frequency arrays for each of the
                    // size() bands, so each array must hold at least size() entries.
                    for (int i = 0, n = eqBands.size(); i < n; i++) {
                        EqualizerParameters.Parameter eqParam = new EqualizerParameters.Parameter((byte) (i + 1));
                        eqParam.gain = eqBands.getDbGains()[i];
                        eqParam.quality = eqBands.getQuality()[i];
                        eqParam.frequency = eqBands.getFreqHzValues()[i];
                        eqParams.parameters.add(eqParam);
                    }

                    Bundle bundle1 = new Bundle();
                    bundle1.putSerializable("com.cylarex.jabraservice.band_eq_params", eqParams);
                    sendServiceMessage(260, 0, 0, bundle1);
                }
                break;
            case COMMAND_SET_EQUALIZER_ENABLED:
                // data is parsed to an int and sent as arg1 of 262.
                sendServiceMessage(262, Integer.parseInt(data));
                break;
            case COMMAND_GET_EQUALIZER_BANDS:
                sendServiceMessage(160);
                break;
            case COMMAND_GET_CURRENT_STATUS_PRIMARY:
                // Reports the current status as remembered; before the first change this is the
                // empty string.
                fireEvent(ServiceModule.TYPE_CONNECTION_PRIMARY, mConnectionStatus, true);
                break;
            case COMMAND_BOND:
                // The target address is sent first with 500 because 510 and 512 carry no address;
                // their replies 511 and 513 update the bonding event.
                sendServiceMessage(500, "com.cylarex.jabraservice.headsetaddress", data);
                sendServiceMessage(510);
                break;
            case COMMAND_UNBOND:
                sendServiceMessage(500, "com.cylarex.jabraservice.headsetaddress", data);
                sendServiceMessage(512);
                break;
        }

        // Independent of cmd and run last: the "action" extra becomes the message code and
        // "device" its arg1, each 0 when absent.
        if (TYPE_ACTION.equals(type)) {
            try {
                Bundle bundle = intent.getExtras();
                int action = bundle.getInt(TAG_ACTION);
                int device = bundle.getInt(TAG_DEVICE);
                AppLog.msg(CLASS_NAME, "Action execute: " + action + " : " + device);
                sendServiceMessage(action, device, null);
            } catch (NullPointerException ignored) {
            }
        }

        return START_STICKY;
    }

    /**
     * Every overload ends here. The message has what = msg and the given arg1 and arg2, with
     * replies routed to mMessenger. A null mService or a dead remote is logged and starts a
     * rebind, and this message is dropped, not resent.
     */
    @Override
    public void sendServiceMessage(int msg, int arg1, int arg2, Bundle bundle) {
        AppLog.msg(CLASS_NAME, "Sending to SERVICE: ", msg, "argument", arg1, "argument2", arg2, "bundle", bundle);
        Logg.v("Assist", "Message to BritetixService: '" + msg + "'");
        try {
            Message message = Message.obtain(null, msg, arg1, arg2);
            message.replyTo = mMessenger;
            message.setData(bundle);
            Logg.logBritetixServiceCommand(message);
            mService.send(message);
        } catch (RemoteException | NullPointerException e) {
            AppLog.msg(CLASS_NAME, "sendServiceMessage failed", e);
            e.printStackTrace();
            restartSelf();
        }
    }

    /**
     * The address must go first with 500 because the connect request 502 carries none.
     */
    private void connectServiceToHeadset(String bluetoothAddress) {
        AppLog.msg(CLASS_NAME, "Connecting to BT device" + bluetoothAddress);
        sendServiceMessage(500, "com.cylarex.jabraservice.headsetaddress", bluetoothAddress);
        sendServiceMessage(502);
    }

    // Rebinds to BritetixService
    private void restartSelf() {
        // Unbinding first resets mBound, so onServiceConnected for the new binding installs a
        // fresh Messenger.
        if (mBound) {
            AppLog.msg(CLASS_NAME, "UNBINDING BRITETIX SERVICE (restart)");
            unbindService(mConnection);
            mBound = false;
        }

        // Only connect to service if the version is correct
        if (VersionChecker.isBritetixServiceVersionOk(this)) {
            if (!mBound) {
                Intent intent = new Intent("com.cylarex.jabraservice.BritetixService");
                // The intent is pinned to the package of the BritetixService constants class. Android
                // rejects implicit intents for bindService.
                intent.setPackage(BritetixServiceConstants.class.getPackage().getName());
                // true only means the bind was requested; mService is set later in
                // onServiceConnected.
                if (bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
                    AppLog.msg(CLASS_NAME, "Service bound");
                } else {
                    AppLog.msg(CLASS_NAME, "Service bounding error");
                }
            } else {
                sendServiceMessage(300);
            }
        } else {
            // If the installed BritetixService version is rejected, the whole connector stops.
            stopSelf();
        }
    }

    /**
     * Created lazily. While non-null, every BritetixService reply is forwarded to it (see
     * ServiceReplyHandler).
     */
    FirmwareUpgrade getFirmwareUpgrader() {
        // The upgrader is created here if needed, so performFirmwareUpgrade always has an instance
        // to run.
        if (firmwareUpgrader == null)
            firmwareUpgrader = new FirmwareUpgrade();
        return firmwareUpgrader;
    }

    private void performFirmwareUpgrade(int firmwareId) {
        // The listener turns progress, success and failure into local broadcasts on one action;
        // success and failure clear firmwareUpgrader, so replies stop going to it and the next
        // upgrade gets a new instance.
        getFirmwareUpgrader().perform(this, firmwareId, new FirmwareUpgrade.ProgressListener() {
            @Override
            public void onProgress(FirmwareUpgrade.Progress progress) {
                broadcastProgress(progress);
            }

            @Override
            public void onSuccess() {
                broadcastSuccess();
                firmwareUpgrader = null;
            }

            @Override
            public void onFailure(int errorCode) {
                broadcastFailure(errorCode);
                firmwareUpgrader = null;
            }

            private void broadcastProgress(FirmwareUpgrade.Progress progress) {
                Intent intent = new Intent(INTENT_FILTER_BROADCAST_FIRMWARE_UPGRADE_PROGRESS);
                Bundle bundle = new Bundle();
                // Progress broadcasts carry "progress" and "value"; success and failure carry
                // "result" (failure adds "error"), so receivers can tell them apart by whether
                // "result" is present.
                bundle.putSerializable("progress", progress.code);
                bundle.putInt("value", progress.value);
                intent.putExtras(bundle);
                // sendBroadcastSync runs the registered receivers before it returns.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intent);
            }

            private void broadcastSuccess() {
                Intent intent = new Intent(INTENT_FILTER_BROADCAST_FIRMWARE_UPGRADE_PROGRESS);
                Bundle bundle = new Bundle();
                bundle.putBoolean("result", true);
                intent.putExtras(bundle);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intent);
            }

            private void broadcastFailure(int errorCode) {
                Intent intent = new Intent(INTENT_FILTER_BROADCAST_FIRMWARE_UPGRADE_PROGRESS);
                Bundle bundle = new Bundle();
                bundle.putBoolean("result", false);
                bundle.putInt("error", errorCode);
                intent.putExtras(bundle);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intent);
            }
        });
    }

    /**
     * Each overload maps onto onEvent(service, id, text, remember, object) and passes null for the
     * unused part. Since String is itself Serializable, a String argument picks the String
     * overload as the more specific one.
     */
    private void fireEvent(int eventId, final Serializable data, boolean rememberEvent) {
        for (ServiceModule module : mModules) {
            module.onEvent(this, eventId, null, rememberEvent, data);
        }
    }

    private void fireEvent(int eventId, final String data, boolean rememberEvent) {
        for (ServiceModule module : mModules) {
            module.onEvent(this, eventId, data, rememberEvent, null);
        }
    }

    private void fireEvent(int eventId, final String data, boolean rememberEvent, final Serializable object) {
        for (ServiceModule module : mModules) {
            module.onEvent(this, eventId, data, rememberEvent, object);
        }
    }

    /**
     * Handles every reply from BritetixService. A headset snapshot in the reply replaces mHeadset
     * before any command-specific handling.
     */
    private class ServiceReplyHandler extends Handler {
        /**
         * The firmware upgrader sees the reply first, then any headset snapshot replaces mHeadset.
         * Codes 511 and 513 only update bonding; every other code goes through the switch and then
         * updates the identity when a headset was sent.
         */
        @Override
        public void handleMessage(Message msg) {
            String bonded;
            Logg.logBritetixServiceEvent(msg);

            if (firmwareUpgrader != null) {
                firmwareUpgrader.onMessageFromBritetixService(msg);
            }

            // Message.getData creates an empty bundle when none was set, so the lookup below gives
            // null, not an exception, for replies without a headset.
            Bundle bundle = msg.getData();
            // arg1 and arg2 carry reply values; arg2 is the status that codes 161 and 163 test,
            // where 0 means success.
            int reply = msg.arg1;
            int status = msg.arg2;

            Headset headset = (Headset) bundle.getSerializable("com.cylarex.jabraservice.headset");

            if (headset != null) {
                mHeadset = headset;

                // The label is for logging only: bond states 0 to 3 get text, and any other value
                // prints as its number.
                String state = headset.bonded + "";
                switch (headset.bonded) {
                    case 0:
                        state = "! NOT BONDED";
                        break;
                    case 1:
                        state = "? UNBONDING";
                        break;
                    case 2:
                        state = "? BONDING";
                        break;
                    case 3:
                        state = "! BONDED";
                        break;
                }

                AppLog.msg("========" + headset.bluetoothAddress + "--------");
                AppLog.msg("CONNECTION: " + headset.connected.toString());
                AppLog.msg("BOND      : " + state);
                AppLog.msg("BATTERY   : " + headset.batteryPercent);
                AppLog.msg("WHAT      : " + msg.what);
            }

            // Both 511 and 513 only map the headset's bond state to TYPE_BONDING. Elsewhere,
            // COMMAND_BOND sends 510 and COMMAND_UNBOND sends 512.
            if ((msg.what == 511) || (msg.what == 513)) {
                // Maps 1 to "removing_bonding", 2 to "bonding", 3 to "bonded" and every other
                // value, including 0, to "not_bonded", as a remembered event.
                if (headset != null) {
                    switch (headset.bonded) {
                        case 1:
                            bonded = "removing_bonding";
                            break;
                        case 2:
                            bonded = "bonding";
                            break;
                        case 3:
                            bonded = "bonded";
                            break;
                        default:
                            bonded = "not_bonded";
                    }
                    fireEvent(ServiceModule.TYPE_BONDING, bonded, true);
                }
            } else {
                if (headset == null) {
                    AppLog.msg(CLASS_NAME, "Headset as null received from service", "msg", msg.what, "reply", reply, "status", status);
                }

                switch (msg.what) {
                    // The headset data is broadcast whenever present; the version event fires only
                    // when the headset reports version support, and is not remembered.
                    case 101:
                        if (headset != null) {
                            broadcastHeadsetData(headset);
                            if (headset.versionSupport == Headset.Supported.YES) {
                                String version = headset.version;
                                AppLog.msg("Received Firmware Version: " + version);
                                fireEvent(ServiceModule.TYPE_FIRMWARE_VERSION, version, false);
                            }
                        }
                        break;
                    // These codes are only forwarded as device-state broadcasts with what, arg1,
                    // arg2 and a headset that may be null.
                    case 103:
                    case 107:
                    case 123:
                    case 143:
                    case 145:
                    case 149:
                    case 151:
                    case 153:
                        broadcastDeviceState(msg.what, msg.arg1, msg.arg2, headset);
                        break;
                    case 601:
                        // A connected headset reporting 0% asks for the battery level again with
                        // 112.
                        if (headset != null && headset.connected.equals(Headset.ConnectStatus.CONNECTED) &&
                                headset.batteryPercent == 0) {
                            sendServiceMessage(112);
                        }

                        if (headset != null) {
                            fireEvent(ServiceModule.TYPE_EARBUDS_JOINED_STATE, Boolean.toString(headset.earbudsJoined), true);
                        }
                        // falls through
                    case 113:
                        // Reached from 601 or 113 and then falls into 111, so a 601 reply fires
                        // its earbuds event, a device-state broadcast, then the battery and
                        // bonding events.
                        broadcastDeviceState(msg.what, msg.arg1, msg.arg2, headset);
                        // falls through
                    case 111:
                        if (headset != null) {
                            // Only 113 and 111 remember the battery level; a 601 reply fires it
                            // with remember false.
                            fireEvent(ServiceModule.TYPE_BATTERY_LEVEL, "" + headset.batteryPercent, msg.what == 113 || msg.what == 111);

                            switch (headset.bonded) {
                                case 1:
                                    bonded = "removing_bonding";
                                    break;
                                case 2:
                                    bonded = "bonding";
                                    break;
                                case 3:
                                    bonded = "bonded";
                                    break;
                                default:
                                    bonded = "not_bonded";
                            }
                            fireEvent(ServiceModule.TYPE_BONDING, bonded, false);
                        }
                        break;
                    case 117:
                        if (headset != null) {
                            broadcastDeviceState(msg.what, msg.arg1, msg.arg2, headset);
                            broadcastHeadsetData(headset);
                            if (headset.availableLanguagesSupport == Headset.Supported.YES) {
                                // OR-ing 0x10000 and dropping the first hex digit pads to four
                                // digits for values up to 0xFFFF, e.g. 0x1A gives "1001a", then
                                // "001a", then "0x001A".
                                String languageCode = "0x" + Integer.toHexString(headset.availableLanguages | 0x10000).substring(1).toUpperCase();
                                AppLog.msg("Received Firmware Language: " + headset.availableLanguagesStr + " (" + languageCode + ")");
                                fireEvent(ServiceModule.TYPE_FIRMWARE_LANGUAGE, languageCode, false);
                            }
                        }
                        break;
                    case 119:
                        if (headset != null) {
                            // The PID is set before firmware info is requested because the 717
                            // reply is mapped using mCurrentPID.
                            mCurrentPID = String.valueOf(headset.pid);

                            Bundle params = new Bundle();

                            // Request FirmwareInfo
                            sendServiceMessage(
                                    716,
                                    0,
                                    1,
                                    params
                            );
                        }
                        break;
                    case 161:
                        // Status 0 passes the returned band parameters; -2 passes a holder with
                        // null parameters; any other status fires nothing.
                        if (status == 0) {
                            Bundle bundle1 = msg.getData();
                            EqualizerParameters eqParams = (EqualizerParameters) bundle1.getSerializable("com.cylarex.jabraservice.band_eq_params");

                            EqualizerHolder holder = EqualizerHolder.createHolder(eqParams, headset);
                            fireEvent(ServiceModule.TYPE_EQUALIZER_GET_CONFIG_BAND_EQUALIZER_PARAM_REPLY, holder, false);
                        } else if (status == -2) {
                            EqualizerHolder holder = EqualizerHolder.createHolder(null, headset);
                            fireEvent(ServiceModule.TYPE_EQUALIZER_GET_CONFIG_BAND_EQUALIZER_PARAM_REPLY, holder, false);
                        }
                        break;
                    case 163:
                        if (status == 0) {
                            // arg1 equal to 1 means enabled; any non-zero status is reported as
                            // "false".
                            fireEvent(ServiceModule.TYPE_EQUALIZER_GET_CONFIG_BAND_EQUALIZER_ENABLE_REPLY, String.valueOf(msg.arg1 == 1), false);
                        } else {
                            fireEvent(ServiceModule.TYPE_EQUALIZER_GET_CONFIG_BAND_EQUALIZER_ENABLE_REPLY, String.valueOf(false), false);
                        }
                        break;
                    case 185:
                        // mHeadset has already been replaced by this reply's headset if one came
                        // with it; both codes only log a field.
                        String sku = mHeadset.sku;
                        Logg.d(CLASS_NAME, "Sku: " + sku);
                        break;
                    case 187:
                        Logg.d(CLASS_NAME, "Variant type: " + mHeadset.variantType);
                        break;
                    case 717:
                        // arg2 0 marks success; a missing firmware info object fires nothing.
                        if (msg.arg2 == 0) {
                            Bundle bundle1 = msg.getData();
                            FirmwareInfo jsFwInfo = (FirmwareInfo) bundle1.getSerializable("com.cylarex.jabraservice.dfu_firmware_info");

                            if (jsFwInfo != null) {
                                com.britetix.assist.fwu.FirmwareInfo fwInfo = mapToInternalFwInfo(jsFwInfo);

                                // first sticky for just received upgrade data and second one to store it in prefs
                                fireEvent(ServiceModule.TYPE_NEW_FIRMWARE_INFO, fwInfo, true);
                                fireEvent(ServiceModule.TYPE_FIRMWARE_LANGUAGES, fwInfo, true);
                            }
                        }
                        break;

                    default:
                        AppLog.msg(CLASS_NAME, "Unknown reply: " + msg.what);
                        break;
                }
                if (headset != null) {
                    // Runs for every code handled in this switch, including unknown ones, whenever
                    // a headset arrived.
                    updateHeadsetIdentity(headset);
                }
            }
        }

        private void updateHeadsetIdentity(Headset headset) {
            Headset.ConnectStatus connectionStatus = headset.connected;
            // deviceIsConnecting holds for CONNECTED and connectingToDevice for CONNECTING; any
            // other state leaves mIdentity unchanged.
            boolean deviceIsConnecting = connectionStatus == Headset.ConnectStatus.CONNECTED;
            boolean connectingToDevice = connectionStatus == Headset.ConnectStatus.CONNECTING;

            // Only CONNECTED or CONNECTING headsets update the identity. TYPE_HEADSET_IDENTITY_UPDATED
            // fires only when the identity changed and has all its data.
            if (deviceIsConnecting || connectingToDevice) {
                HeadsetIdentity newIdentity = new HeadsetIdentity(headset);

                // After a disconnect mIdentity is null, so by the equals contract the first
                // CONNECTED or CONNECTING snapshot always replaces it.
                if (!newIdentity.equals(mIdentity)) {
                    mIdentity = newIdentity;

                    if (mIdentity.mContainsAllData)
                        fireEvent(ServiceModule.TYPE_HEADSET_IDENTITY_UPDATED, headset, true);
                }
            }
        }

        /** Maps the BritetixService firmware info to the app's own FirmwareInfo type */
        private com.britetix.assist.fwu.FirmwareInfo mapToInternalFwInfo(FirmwareInfo jsFwInfo) {
            // The device type comes from mCurrentPID, which the 119 reply sets before it requests
            // this info. Language order is kept, and each culture code is converted through
            // FirmwareLanguage.
            BritetixDevices deviceType = BritetixDevices.tryObtainFromNumericId(mCurrentPID);
            String version = jsFwInfo.version;
            List<com.britetix.assist.fwu.FirmwareInfo.Language> languages = new ArrayList<>();

            for (LanguageDefinition jsLang : jsFwInfo.languages) {
                languages.add(new com.britetix.assist.fwu.FirmwareInfo.Language(
                        FirmwareLanguage.fromCultureCode(jsLang.code),
                        jsLang.name
                ));
            }

            return new com.britetix.assist.fwu.FirmwareInfo(deviceType, version, languages);
        }
    }

    private void sendServiceMessage(int msg, String name, String value) {
        // Wraps one string value in a new bundle, as the address sent with 500 under the
        // BritetixService address key.
        Bundle bundle = new Bundle();
        bundle.putString(name, value);
        sendServiceMessage(msg, 0, bundle);
    }

    private void sendServiceMessage(int msg) {
        // Sends a bare request with arg1 and arg2 0 and no bundle.
        sendServiceMessage(msg, 0, null);
    }

    private void sendServiceMessage(int msg, int arg1) {
        // Sends arg1 with arg2 0 and no bundle, as SERVICE_SET and the equalizer enable request
        // do.
        sendServiceMessage(msg, arg1, 0, null);
    }

    private void sendServiceMessage(int msg, int arg1, Bundle bundle) {
        // Also picked by the TYPE_ACTION call with a null bundle, since its int second argument
        // rules out the string overload.
        sendServiceMessage(msg, arg1, 0, bundle);
    }

    private void broadcastHeadsetData(Headset headset) {
        Intent intent = new Intent(INTENT_FILTER_BROADCAST_HEADSET_DATA);
        Bundle bundle = new Bundle();
        // Receivers read the snapshot under the "headset" key.
        bundle.putSerializable("headset", headset);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intent);
    }

    private void broadcastDeviceState(int what_reply, int arg1, int arg2, Headset headset) {
        Intent intent = new Intent(INTENT_FILTER_BROADCAST_DEVICE_STATE);
        Bundle bundle = new Bundle();

        // The reply code and both arguments are copied unchanged so receivers can decode
        // code-specific values.
        bundle.putInt("what", what_reply);
        bundle.putInt("arg1", arg1);
        bundle.putInt("arg2", arg2);
        bundle.putSerializable("headset", headset);

        intent.putExtras(bundle);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intent);
    }

    private void registerBroadcastReceiver() {
        // The resolver thread is started before the receiver is registered, so interrupts sent
        // from the callbacks always have a live thread.
        resolverRunning = true;
        resolverThread = new Thread(resolverRunnable);
        resolverThread.start();

        mStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AppLog.msg(CLASS_NAME, "BLUETOOTH Broadcast Receiver", intent);

                // The device extra is null for adapter state changes; only the device cases use
                // it.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                switch (intent.getAction()) {
                    case BluetoothDevice.ACTION_ACL_CONNECTED:
                        AppLog.msg(CLASS_NAME, "BluetoothDevice.ACTION_ACL_CONNECTED");
                        AppLog.msg(CLASS_NAME, "Device connected");
                        handleFoundDevice(device);
                        break;
                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                        AppLog.msg(CLASS_NAME, "BluetoothDevice.ACTION_ACL_DISCONNECTED");
                        handleDisconnectedDevice(device);
                        break;
                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                        AppLog.msg(CLASS_NAME, "BluetoothDevice.ACTION_BOND_STATE_CHANGED");
                        AppLog.msg(CLASS_NAME, "Device bound state changed");
                        notifyOnDevice(device);
                        break;
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        AppLog.msg(CLASS_NAME, "BluetoothAdapter.ACTION_STATE_CHANGED", intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE));
                        // Only a change to STATE_OFF matters; other adapter states are logged and
                        // ignored.
                        if (BluetoothAdapter.STATE_OFF == intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE)) {
                            handleDisconnectedAll();
                        }
                        break;
                }
            }
        };

// Register the BroadcastReceiver
        final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mStatusReceiver, filter);
    }

    private void handleDisconnectedAll() {
        // Marks every known address as disconnected but queues nothing, so the resolver's pass
        // only runs its current-address check.
        for (String item : mConnectionStatuses.keySet()) {
            mConnectionStatuses.put(item, false);
        }
        resolverThread.interrupt();
    }

    private void notifyOnDevice(BluetoothDevice bd) {
        // A bond change queues the device without changing its link state. A device that connected
        // before bonding finished then qualifies on a later pass once it is bonded.
        AppLog.msg("State changed", bd);
        mPotentialDevices.add(bd);
        resolverThread.interrupt();
    }

    private void handleDisconnectedDevice(BluetoothDevice bd) {
        AppLog.msg("Disconnected", bd);
        // Speech is stopped and its queue cleared on any device disconnect, before the link state
        // is recorded.
        TextToSpeechService.Companion.halt(getApplicationContext());
        TextToSpeechService.Companion.clearQueue(getApplicationContext());

        mConnectionStatuses.put(bd.getAddress(), false);
        mPotentialDevices.add(bd);
        resolverThread.interrupt();
    }

    private void handleFoundDevice(BluetoothDevice bd) {
        AppLog.msg("Connected", bd);
        // The map is written before the device is queued, so when the resolver polls it the state
        // is already true.
        mConnectionStatuses.put(bd.getAddress(), true);
        mPotentialDevices.add(bd);
        resolverThread.interrupt();
    }

    private synchronized void processConnectionStatus(String connectionStatus, boolean fire_everything) {
        // Repeating the current status does nothing; from the initial "" either status applies.
        if (connectionStatus.equals("disconnected")) {
            if (!mConnectionStatus.equals("disconnected")) {
                mConnectionStatus = "disconnected";
                // A disconnect resets the PID to the NONE device id, the address to the
                // placeholder and the identity to null, then sends 302.
                mCurrentPID = BritetixDevices.NONE.numericIdString();
                mCurrentAddress = "xx:xx:xx:xx:xx:xx";
                mIdentity = null;
                // Persisting the placeholder means a later onCreate restores an address that fails
                // the resolver's format check.
                Preferences.setString("last_bt_address", mCurrentAddress);
                fireEvent(ServiceModule.TYPE_CONNECTION_PRIMARY, mConnectionStatus, fire_everything);
                fireEvent(ServiceModule.TYPE_HEADSET_ID, mCurrentPID, fire_everything);
                sendServiceMessage(302);
            }
        }
        if (connectionStatus.equals("connected")) {
            if (!mConnectionStatus.equals("connected")) {
                mConnectionStatus = "connected";
                // The entry holds the address as key and the PID as value, passed as the event's
                // object.
                AbstractMap.SimpleImmutableEntry<String, String> data = new AbstractMap.SimpleImmutableEntry<>(mCurrentAddress, mCurrentPID);
                fireEvent(ServiceModule.TYPE_CONNECTION_PRIMARY, mConnectionStatus, fire_everything, data);
                fireEvent(ServiceModule.TYPE_HEADSET_ID, mCurrentPID, fire_everything);
                // After 300, a 1500 ms delay is posted before 184, 162 and 186 are sent.
                sendServiceMessage(300);

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        sendServiceMessage(184);
                        sendServiceMessage(162);
                        sendServiceMessage(186);
                    }
                };

                // Waits 1500 ms after sending 300 before sending 184, 162 and 186.
                // ServiceReplyHandler logs 185 and 187 and turns 163 into event
                // TYPE_EQUALIZER_GET_CONFIG_BAND_EQUALIZER_ENABLE_REPLY.
                handler.postDelayed(runnable, 1500);
            }
        }
    }

    private void unregisterBroadcastReceiver() {
        // The queue and map are cleared after unregistering so no callback refills them.
        unregisterReceiver(mStatusReceiver);
        mPotentialDevices.clear();
        mConnectionStatuses.clear();
        // The interrupt wakes the thread for one last pass over the now empty state; it then exits
        // because resolverRunning is false.
        resolverRunning = false;
        resolverThread.interrupt();
    }

}
