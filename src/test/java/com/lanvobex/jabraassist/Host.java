package com.lanvobex.jabraassist;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.startup.InitializationProvider;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Overlay;
import com.britetix.assist.app.AssistApp;
import com.britetix.assist.battery.estimation.BatteryEstimationUpdatesCollector;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.ui.locate.maps.MapInterface;
import com.britetix.assist.ui.start.MainActivity;
import com.cylarex.jabraservice.BritetixService;
import com.cylarex.jabraservice.EqualizerParameters;
import com.cylarex.jabraservice.Headset;
import com.cylarex.jabraservice.LanguageDefinition;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.common.collect.Iterables;
import com.lanvobex.jabraassist.data.Maps5to6DataMigration;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.jabraassist.utils.PositionConverter;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.data.DataStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import web.RegistrationServer;
import web.StaticSite;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's side of the stand-ins, for Start and the tests: what the phone, the outside apps and
 * the headset do. The steps that Start hands on (README's table) are the cases of step(); companion=,
 * nfc=, variant= and pins5= act before the app starts.
 */
public final class Host
{
    public static final String COMPANION_PACKAGE = "com.cylarex.jabraservice";

    /** The companion service stand-in, or null when its app is not installed. */
    public static BritetixService companion;
    private static BluetoothDevice device;
    /** The app's running services, by class name. */
    private static final Map<String, ServiceController<? extends Service>> services = new TreeMap<>();
    /** The start id last given to each running service. */
    private static final Map<String, Integer> startIds = new TreeMap<>();
    private static Application servicesApp;
    /** The record counts of the app's map-pin and sent-SMS stores, as last reported. */
    private static final Map<String, Integer> storeCounts = new TreeMap<>();
    /** The app's replies to text messages, not reported yet. */
    private static final List<String> sentSms = new ArrayList<>();
    /** The app's media players, for the report and the tests. */
    private static final List<MediaPlayer> players = new ArrayList<>();
    /** The app's raw sounds by the address that a player is given them by. */
    private static final Map<DataSource, String> soundNames = new HashMap<>();
    /** The replacement product registration server. */
    public static final RegistrationServer registrationServer = new RegistrationServer();
    private static int registrationsSeen;
    private static final ComponentName PDF_VIEWER = new ComponentName("com.example.pdfviewer", "com.example.pdfviewer.ViewerActivity");

    /** The app's bound services, by class name, with the connections that hold them. */
    private static final Map<String, List<ServiceConnection>> bindings = new TreeMap<>();
    /** Bind intents, which Robolectric also lists among the started services. */
    private static final Set<Intent> bindIntents = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Services that got a start command and were not stopped since. */
    private static final Set<String> startedClasses = new TreeSet<>();
    /** The speech engine's TextToSpeech sessions, with how many of their spoken texts were reported. */
    private static final Map<TextToSpeech, Integer> speech = new LinkedHashMap<>();
    /** The phone's speech engine (a system app). */
    public static final String SPEECH_ENGINE = "com.example.speech";

    /** The headset in pairing mode that the phone's discovery finds, or null; see discover. */
    private static BluetoothDevice pairable;
    private static Handler radio;
    private static int discoveryTicks;
    private static final List<Intent> outside = new ArrayList<>();
    /** The activity that sent each outside intent. */
    private static final Map<Intent, Activity> senders = new IdentityHashMap<>();

    private Host()
    {
    }

    /** Steps that act before the app starts: its Application is created after this. */
    static void beforeStart(String steps)
    {
        // Before the Application exists, the phone's packages are installed through the system's context.
        if (!Arrays.asList(steps.split("\\s+")).contains("variant=chinese")) {
            installPlayServices((Context) ActivityThread.currentActivityThread().getSystemContext());
        }
        for (String step : steps.split("\\s+")) {
            if (step.startsWith("pins5=")) {
                String[] parts = step.substring("pins5=".length()).split(":");
                writeVersion5Pin(parts[0].replace('_', ' '), Double.parseDouble(parts[1]), Double.parseDouble(parts[2]));
            }
        }
    }

    /** Installs the Play Store and Play services: the international variant. */
    public static void installPlayServices(Context context)
    {
        installApp(context, "com.android.vending");
        installApp(context, "com.google.android.gms");
    }

    /** The map pin store as version 5 of the app left it (no city and address), with one pin. */
    public static void writeVersion5Pin(String bluetoothName, double latitude, double longitude)
    {
        // Robolectric keeps the app's data in <package>-dataDir of its temporary directory.
        File file = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.lanvobex.jabraassist-dataDir")
                .resolve("databases/db_map_pins.datastore.db").toFile();
        file.getParentFile().mkdirs();
        // Opening a database reads a global setting through the Application, which would create
        // (start) the app first; its default is taken here instead, as with no setting.
        try {
            Class.forName("android.database.sqlite.SQLiteCompatibilityWalFlags").getMethod("init", String.class).invoke(null, "");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE datastore (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + String.join(", ", Arrays.copyOfRange(Maps5to6DataMigration.MEANINGFUL_FIELDS, 1, Maps5to6DataMigration.MEANINGFUL_FIELDS.length)) + ")");
        ContentValues pin = new ContentValues();
        pin.put("db_map_pins_field_type", "pin_type_auto_disconnected");
        pin.put("db_map_pins_field_dev_name", BritetixDevices.tryObtainFromBluetoothName(bluetoothName).numericIdString());
        pin.put("db_map_pins_field_phase_alpha", PositionConverter.toDatabase(latitude));
        pin.put("db_map_pins_field_phase_gamma", PositionConverter.toDatabase(longitude));
        pin.put("db_map_pins_field_accuracy", 20);
        pin.put("db_map_pins_field_comment", "");
        pin.put("db_map_pins_field_time", System.currentTimeMillis());
        pin.put("db_map_pins_field_fix_time", System.currentTimeMillis());
        pin.put("db_map_pins_field_image", 0);
        db.insert("datastore", null, pin);
        db.setVersion(5);
        db.close();
    }

    /** Installs the companion app at the version that a companion=... step names (default 1). */
    static void setUp(Application app, String steps)
    {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        String version = "1";
        for (String step : steps.split("\\s+")) {
            if (step.startsWith("companion=")) version = step.substring("companion=".length());
            if (step.startsWith("nfc=")) nfc(app, step.substring("nfc=".length()));
        }
        companion = null;
        if (!version.equals("none")) installCompanion(app, Integer.parseInt(version));
        // As the system does at the process start, the manifest's startup provider starts the
        // libraries that use it (lifecycle-process); Robolectric leaves it out.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        startWeb();
        setUpAudio(app);
        installSpeechEngine(app);
    }

    /** The replacement servers in stubs/web answer for the outside hosts. */
    public static void startWeb()
    {
        try {
            Web.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Web.route("www.vendor.example", new StaticSite(new File("stubs/web/www.vendor.example")));
        Web.route("api-registration.cloud.example", registrationServer);
        Web.route("registration-uat.cloud.example", registrationServer);
    }

    /** The phone plays any sound the app gives its media players; the app's own WAVs for their length. */
    public static void setUpAudio(Application app)
    {
        players.clear();
        Map<DataSource, ShadowMediaPlayer.MediaInfo> sounds = new HashMap<>();
        for (Field sound : R.raw.class.getFields()) {
            byte[] header = new byte[44];
            try (DataInputStream in = new DataInputStream(app.getResources().openRawResource(sound.getInt(null)))) {
                in.readFully(header);
            } catch (IOException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // A WAV plays for its data size over its byte rate.
            ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            DataSource source = DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/raw/" + sound.getName()));
            soundNames.put(source, sound.getName());
            sounds.put(source, new ShadowMediaPlayer.MediaInfo((int) (wav.getInt(40) * 1000L / wav.getInt(28)), 0));
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> sounds.getOrDefault(source, new ShadowMediaPlayer.MediaInfo()));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    public static void installCompanion(Application app, int versionCode)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = COMPANION_PACKAGE;
        info.versionCode = versionCode;
        info.versionName = versionCode + ".0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = COMPANION_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);

        pairable = null;
        outside.clear();
        companion = Robolectric.buildService(BritetixService.class).create().get();
        Intent bind = new Intent(COMPANION_PACKAGE + ".BritetixService").setPackage(COMPANION_PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(COMPANION_PACKAGE, BritetixService.class.getName()), companion.onBind(bind));
    }

    static void step(Application app, String name, String arg)
    {
        switch (name) {
            /* companion=<versionCode|none>, nfc=on|off|none, variant=chinese, pins5=<name>:<lat>:<lon>: taken before the start. */
            case "companion":
            case "nfc":
            case "variant":
            case "pins5":
                break;
            /* connect=<Bluetooth name>:<battery>: a headset of that model connects (ACL broadcast, companion stand-in). */
            case "connect": {
                String[] parts = arg.split(":");
                connect(app, parts[0].replace('_', ' '), Integer.parseInt(parts[1]));
                break;
            }
            /* battery=<n>: the connected headset's battery level changes. */
            case "battery":
                companion.setBattery(Integer.parseInt(arg));
                settle();
                break;
            /* disconnect: the headset disconnects. */
            case "disconnect":
                disconnect(app);
                break;
            /* web=down|up: the network goes down or comes back. */
            case "web":
                Web.setDown(arg.equals("down"));
                break;
            /* sms=<number>:<text>: a text message arrives; the network sends and delivers what the app sends back. */
            case "sms": {
                String[] parts = arg.split(":", 2);
                receiveSms(app, parts[0], parts[1].replace('_', ' '));
                break;
            }
            /* overlay=allow|deny: the user allows or denies drawing over other apps in the system settings. */
            case "overlay":
                ShadowSettings.setCanDrawOverlays(arg.equals("allow"));
                break;
            /* permit=grant|deny[:<PERMISSION,...>]: the user answers the top activity's permission prompt (without names: the last one asked). */
            case "permit": {
                String[] parts = arg.split(":", 2);
                Activity top = resumed();
                String[] names = parts.length > 1 ? parts[1].split(",")
                        : asked(PackageManager.ACTION_REQUEST_PERMISSIONS).getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                answerPermissions(top, parts[0].equals("grant"), names);
                break;
            }
            /* overlaypng=<file>: writes a PNG of the app's window over other apps (the lock overlay). */
            case "overlaypng": {
                View overlay = overlays(app).get(0);
                Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
                overlay.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(arg)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                break;
            }
            /* music=on|off: another app's music plays or stops. */
            case "music":
                shadowOf((AudioManager) app.getSystemService(Application.AUDIO_SERVICE)).setIsMusicActive(arg.equals("on"));
                break;
            /* history=<level>@<hours ago>,... (oldest first): the connected headset's earlier levels. */
            case "history":
                history(app, arg);
                break;
            /* install=<package>: an app is installed on the phone. */
            case "install":
                installApp(app, arg);
                break;
            /* grant=<PERMISSION|notifications,...>: the user has granted permissions (short names) or notification access. */
            case "grant":
                for (String permission : arg.split(",")) grant(app, permission);
                break;
            /* notify=<package>:<title>:<text>: an app posts a notification; with access granted the app's listener gets it. */
            case "notify": {
                String[] parts = arg.split(":", 3);
                notify(app, parts[0], parts[1].replace('_', ' '), parts[2].replace('_', ' '));
                break;
            }
            /* contact=<number>:<name>: the phone's contacts get an entry. */
            case "contact": {
                String[] parts = arg.split(":", 2);
                contact(app, parts[0], parts[1].replace('_', ' '));
                break;
            }
            /* call=idle|ringing|offhook: the phone's call state changes. */
            case "call":
                call(app, arg);
                break;
            /* bluetooth=on|off: the user's answer to the app's request to turn Bluetooth on (or the adapter's state). */
            case "bluetooth": {
                boolean on = arg.equals("on");
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
                Intent request = asked(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if (request != null) {
                    shadowOf(ActivityWatcher.getCurrentActivity()).receiveResult(request, on ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                }
                break;
            }
            /* discover=<Bluetooth name>:<battery> or discover=none: a headset in pairing mode near the phone, or none. */
            case "discover": {
                String[] parts = arg.split(":");
                discover(app, arg.equals("none") ? null : parts[0].replace('_', ' '), arg.equals("none") ? 0 : Integer.parseInt(parts[1]));
                break;
            }
            /* firmware=<version>[:<code>/<name>,...][:fail]: what the companion's "cloud" offers (default 1033/English), and whether its next transfer fails. */
            case "firmware": {
                String[] parts = arg.split(":");
                List<LanguageDefinition> languages = new ArrayList<>();
                for (String entry : (parts.length > 1 && !parts[1].equals("fail") ? parts[1] : "1033/English").split(",")) {
                    LanguageDefinition language = new LanguageDefinition();
                    language.code = Integer.parseInt(entry.split("/")[0]);
                    language.name = entry.split("/")[1].replace('_', ' ');
                    languages.add(language);
                }
                companion.offerFirmware(parts[0], languages, arg.endsWith(":fail"));
                break;
            }
            /* alarm: the next alarm that the app scheduled goes off. */
            case "alarm": {
                ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
                if (alarms.peekNextScheduledAlarm() == null) throw new IllegalStateException("No alarm is scheduled");
                alarms.fireAlarm(alarms.peekNextScheduledAlarm());
                settle();
                break;
            }
            /* location=<lat>:<lon>[:<accuracy>[:<provider>]]: the phone's location service reports a fix. */
            case "location": {
                String[] parts = arg.split(":");
                Location fix = new Location(parts.length > 3 ? parts[3] : LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(parts[0]));
                fix.setLongitude(Double.parseDouble(parts[1]));
                fix.setAccuracy(parts.length > 2 ? Float.parseFloat(parts[2]) : 10);
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
                settle();
                break;
            }
            /* sim=<MCC and MNC>: a ready SIM on that network. */
            case "sim": {
                ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
                phone.setSimState(TelephonyManager.SIM_STATE_READY);
                phone.setSimOperator(arg);
                phone.setNetworkOperator(arg);
                break;
            }
            /* address=<line>[:<country>]: what reverse geocoding answers. */
            case "address": {
                String[] parts = arg.replace('_', ' ').split(":");
                HostGeocoder.address = parts[0];
                HostGeocoder.country = parts.length > 1 ? parts[1] : null;
                break;
            }
            /* age=<days>: the stored map pins were made that many days earlier. */
            case "age": {
                DataStore pins = DataStore.getDB("db_map_pins");
                for (DataRecord pin : pins.getRecords()) {
                    pin.put("db_map_pins_field_time", pin.getLong("db_map_pins_field_time") - Long.parseLong(arg) * 24 * 60 * 60 * 1000);
                    pins.putRecord(pin, false);
                }
                break;
            }
            /* marker=<n>, mapclick, infowindow: taps on the map (the n-th marker, the map, the info window's button). */
            case "marker":
            case "mapclick":
            case "infowindow":
                tapMap(name, arg);
                settle();
                break;
            /* camera=ok|cancel: the camera app answers the last camera intent. */
            case "camera":
                answerCamera(app, arg.equals("ok"));
                settle();
                break;
            /* tap=<notification id or title>[:<action title>]: the user taps a notification (by its id, or a title that starts so), or its action button. */
            case "tap": {
                String[] parts = arg.replace('_', ' ').split(":", 2);
                tapNotification(app, parts[0], parts.length > 1 ? parts[1] : null);
                break;
            }
            /* pdfviewer=on|off: an app that shows PDF files is installed or removed. */
            case "pdfviewer":
                setPdfViewer(app, arg.equals("on"));
                break;
            /* pref=<key>:<value>: the app's stored preference is set, in the type it holds (a string if new). */
            case "pref": {
                String[] parts = arg.split(":", 2);
                setPreference(app, parts[0], parts[1]);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown step: " + name + "=" + arg);
        }
    }

    /** The user taps the notification of that id or whose title starts with the text, or its action button of that title. */
    public static void tapNotification(Application app, String title, String action)
    {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification n = posted.getNotification();
            CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            boolean byId = title.matches("\\d+");
            if (byId ? posted.getId() != Integer.parseInt(title) : text == null || !text.toString().startsWith(title)) continue;
            PendingIntent tapped = n.contentIntent;
            for (int i = 0; action != null && n.actions != null && i < n.actions.length; i++) {
                if (n.actions[i].title.toString().equals(action)) tapped = n.actions[i].actionIntent;
            }
            if (action == null && (n.flags & Notification.FLAG_AUTO_CANCEL) != 0) manager.cancel(posted.getTag(), posted.getId());
            try {
                tapped.send();
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
            settle();
            return;
        }
        throw new IllegalArgumentException("No notification " + title);
    }

    /** An app that shows PDF files (ACTION_VIEW of application/pdf) is installed or removed. */
    public static void setPdfViewer(Application app, boolean installed)
    {
        if (installed) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            try {
                filter.addDataType("application/pdf");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(PDF_VIEWER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(PDF_VIEWER, filter);
        } else {
            shadowOf(app.getPackageManager()).clearIntentFilterForActivity(PDF_VIEWER);
            shadowOf(app.getPackageManager()).removeActivity(PDF_VIEWER);
        }
    }

    /**
     * FileProvider keeps each authority's folders for the life of the process; the tests share one
     * process but each has its own data folders, so a test that shared files forgets them after.
     */
    public static void forgetSharedFileRoots()
    {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Sets one of the app's stored preferences, as the app's own code stores it. */
    public static void setPreference(Application app, String key, String value)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Object old = prefs.getAll().get(key);
        SharedPreferences.Editor editor = prefs.edit();
        if (old instanceof Long) {
            editor.putLong(key, Long.parseLong(value));
        } else if (old instanceof Integer) {
            editor.putInt(key, Integer.parseInt(value));
        } else if (old instanceof Boolean) {
            editor.putBoolean(key, Boolean.parseBoolean(value));
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }

    /** A headset of the model that the Bluetooth name gives connects at the battery level. */
    public static void connect(Application app, String bluetoothName, int battery)
    {
        if (device != null && HeadsetStatus.getInstance().isConnected()) disconnect(app);
        BritetixDevices model = BritetixDevices.tryObtainFromBluetoothName(bluetoothName);
        String address = String.format(Locale.ENGLISH, "00:11:22:33:44:%02X", model.numericId() & 0xFF);
        // Through the adapter, which keeps the device: the app reads its name back by address.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(bluetoothName);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(true);
        companion.connect(bluetoothName, address, model.numericId(), battery, "1.0.0", 1033, "English");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        settle(true);
    }

    public static void disconnect(Application app)
    {
        companion.disconnect();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(false);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        settle(false);
    }

    /**
     * A text message from the number arrives (SMS_RECEIVED with one 3GPP SMS-DELIVER PDU). What
     * the app sends in reply is then reported sent and delivered to it, as the network does.
     */
    public static void receiveSms(Application app, String number, String text)
    {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        sms.clearLastSentTextMessageParams();
        Intent received = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{deliverPdu(number, text)}).putExtra("format", "3gpp");
        // As on a phone, each manifest receiver is made anew for the broadcast (Robolectric keeps
        // one instance, made before the Application's onCreate).
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(received, 0)) {
            ReflectionHelpers.callConstructor(Start.<BroadcastReceiver>load(receiver.activityInfo.name)).onReceive(app, received);
        }
        settle();
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        if (sent == null) return;
        sentSms.add(sent.getDestinationAddress() + ": " + sent.getText());
        for (PendingIntent result : new PendingIntent[]{sent.getSentIntent(), sent.getDeliveryIntent()}) {
            if (result != null) {
                app.sendOrderedBroadcast(shadowOf(result).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
            }
        }
        settle();
    }

    /** A 3GPP SMS-DELIVER PDU without service centre, the text in UCS-2. */
    private static byte[] deliverPdu(String number, String text)
    {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = number.replace("+", "");
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(digits.length());
        pdu.write(number.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (digits.charAt(i) - '0'));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.write(new byte[]{0x42, 0x10, 0x10, 0x21, 0x00, 0x00, 0x00}, 0, 7);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    /** The user answers the activity's latest permission prompt for these permissions. */
    public static void answerPermissions(Activity activity, boolean grant, String... permissions)
    {
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            if (!permissions[i].contains(".")) permissions[i] = "android.permission." + permissions[i];
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(permissions);
        }
        Intent prompt = activity.getPackageManager().buildRequestPermissionsIntent(permissions);
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        settle();
    }

    /** The windows that the app has put over other apps (TYPE_SYSTEM_ALERT), e.g. the lock overlay. */
    public static List<View> overlays(Application app)
    {
        List<View> overlays = new ArrayList<>();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) params).type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    private static List<WebView> webViews(View view, List<WebView> out)
    {
        if (view instanceof WebView) out.add((WebView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            webViews(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /** What a WebView shows (the host draws no web pages): its address, or the text of the HTML it was given. */
    public static String webPage(WebView web)
    {
        ShadowWebView shadow = shadowOf(web);
        String html = shadow.getLastLoadDataWithBaseURL() != null ? shadow.getLastLoadDataWithBaseURL().data
                : shadow.getLastLoadData() != null ? shadow.getLastLoadData().data : null;
        if (html == null) return String.valueOf(shadow.getLastLoadedUrl());
        String text = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT).toString().replaceAll("\\s+", " ").trim();
        return text.length() > 300 ? text.substring(0, 300) + "..." : text;
    }

    /** The visible texts of a view and its children. */
    private static List<String> texts(View view, List<String> out)
    {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /**
     * The connected headset's levels at earlier times, oldest first (e.g. 100@50,90@40), logged as
     * the app's DeviceLoggerModule logs a level, but at that (simulated) time.
     */
    public static void history(Application app, String levels)
    {
        BatteryEstimationUpdatesCollector collector = new BatteryEstimationUpdatesCollector(
                AssistApp.instance().batteryEstimationRepository(),
                app.getResources().getInteger(R.integer.battery_estimation_peak_value));
        for (String entry : levels.split(",")) {
            String[] parts = entry.split("@");
            int level = Integer.parseInt(parts[0]);
            Date time = new Date(System.currentTimeMillis() - (long) (Double.parseDouble(parts[1]) * 3600000));
            AssistApp.instance().dbDeviceRepository().battery().registerBatteryLevel(time, device.getAddress(), level);
            collector.batteryLevelUpdate(device.getAddress(), level, time);
        }
    }

    /** The phone's NFC: on, off, or none (the phone has no NFC). */
    public static void nfc(Application app, String state)
    {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, !state.equals("none"));
        if (!state.equals("none")) shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(state.equals("on"));
    }

    /** Start notes here each intent that the app sends outside (to the phone or other apps). */
    static void outside(Activity sender, Intent intent)
    {
        outside.add(intent);
        senders.put(intent, sender);
    }

    /** The latest outside intent with the action, taken off the list, or null. */
    private static Intent asked(String action)
    {
        for (int i = outside.size() - 1; i >= 0; i--) {
            if (action.equals(outside.get(i).getAction())) return outside.remove(i);
        }
        return null;
    }

    /**
     * A headset of the model that the Bluetooth name gives waits in pairing mode near the phone
     * (null: none). The phone's discovery runs 12 s and finds it; when the companion has bonded it,
     * the phone reports the bond, the ACL link and Bluetooth audio.
     */
    public static void discover(Application app, String bluetoothName, int battery)
    {
        pairable = null;
        if (bluetoothName != null) {
            BritetixDevices model = BritetixDevices.tryObtainFromBluetoothName(bluetoothName);
            String address = String.format(Locale.ENGLISH, "00:11:22:33:44:%02X", model.numericId() & 0xFF);
            pairable = ShadowBluetoothDevice.newInstance(address);
            shadowOf(pairable).setName(bluetoothName);
            shadowOf(pairable).setBondState(BluetoothDevice.BOND_NONE);
            companion.inRange(bluetoothName, address, model.numericId(), battery, "1.0.0", 1033, "English", 0);
        }
        if (radio == null) radio = new Handler(Looper.getMainLooper());
        radio.removeCallbacksAndMessages(null);
        radio.post(() -> radio(app));
    }

    private static void radio(Application app)
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled() || !adapter.isDiscovering()) {
            discoveryTicks = 0;
        } else if (discoveryTicks++ == 0 && pairable != null) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, pairable));
        } else if (discoveryTicks == 120) {
            discoveryTicks = 0;
            adapter.cancelDiscovery();
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
        Headset state = companion.state();
        if (pairable != null && state != null && state.bonded == 3 && pairable.getAddress().equals(state.bluetoothAddress)) {
            device = pairable;
            pairable = null;
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(true);
        }
        radio.postDelayed(() -> radio(app), 100);
    }

    /** The camera app: writes a photo where the intent asks, then returns OK; or returns Cancelled. */
    private static void answerCamera(Application app, boolean ok)
    {
        Intent request = asked(MediaStore.ACTION_IMAGE_CAPTURE);
        if (request == null) throw new IllegalStateException("No camera intent to answer");
        if (ok) writePhoto(app, request);
        shadowOf(senders.remove(request)).receiveResult(request, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /** Takes a photo (640 x 480, a red box on green) into the EXTRA_OUTPUT of a camera intent. */
    public static void writePhoto(Application app, Intent capture)
    {
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(90, 140, 90));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(200, 40, 40));
        canvas.drawRect(200, 160, 440, 320, paint);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only the stream over the descriptor is closed: closing a ParcelFileDescriptor fails here
        // (Robolectric's descriptor interceptor needs --add-opens java.base/java.io).
        try (OutputStream out = new FileOutputStream(app.getContentResolver().openFileDescriptor(output, "w").getFileDescriptor())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The resumed activity, the one on the screen, or null. */
    private static Activity resumed()
    {
        Collection<Activity> resumed = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED);
        return resumed.isEmpty() ? null : resumed.iterator().next();
    }

    /** The map stand-in of the screen's map fragment (GoogleMap or BaiduMap), or null. */
    private static Object map()
    {
        Activity resumed = resumed();
        if (!(resumed instanceof FragmentActivity)) return null;
        Fragment fragment = ((FragmentActivity) resumed).getSupportFragmentManager().findFragmentById(R.id.map_container);
        return fragment instanceof MapInterface && fragment.getView() != null ? ((MapInterface) fragment).getMap() : null;
    }

    /** The markers on the map, in the order they were added. */
    private static List<Object> markers(Object map)
    {
        List<Object> markers = new ArrayList<>();
        if (map instanceof GoogleMap) markers.addAll(((GoogleMap) map).getMarkers());
        if (map instanceof BaiduMap) {
            for (Overlay overlay : ((BaiduMap) map).getOverlays()) {
                if (overlay instanceof com.baidu.mapapi.map.Marker) markers.add(overlay);
            }
        }
        return markers;
    }

    /** A tap on the n-th marker, on the map, or on the shown info window's image button. */
    private static void tapMap(String what, String arg)
    {
        Object map = map();
        if (map == null) throw new IllegalStateException("No map on the screen");
        if (map instanceof GoogleMap) {
            GoogleMap google = (GoogleMap) map;
            if (what.equals("marker")) google.performMarkerClick((Marker) markers(map).get(Integer.parseInt(arg)));
            if (what.equals("mapclick")) google.performMapClick(google.getCameraPosition().target);
            if (what.equals("infowindow")) google.performInfoWindowClick();
        } else {
            BaiduMap baidu = (BaiduMap) map;
            if (what.equals("marker")) baidu.performMarkerClick((com.baidu.mapapi.map.Marker) markers(map).get(Integer.parseInt(arg)));
            if (what.equals("mapclick")) baidu.performMapClick(baidu.getMapStatus().target);
            if (what.equals("infowindow")) baidu.getInfoWindow().getView().findViewById(R.id.map_info_window_button_image).performClick();
        }
    }

    /** Prints what the map shows: type, camera, markers (icon, position, snippet), circles, info window. */
    private static void reportMap(Application app)
    {
        Object map = map();
        if (map == null) return;
        View infoWindow;
        if (map instanceof GoogleMap) {
            GoogleMap google = (GoogleMap) map;
            System.out.println("   map: Google, type " + google.getMapType() + ", camera " + google.getCameraPosition().target.latitude + ","
                    + google.getCameraPosition().target.longitude + " zoom " + google.getCameraPosition().zoom + ", " + google.getCircles().size() + " circles");
            infoWindow = google.getInfoWindow();
        } else {
            BaiduMap baidu = (BaiduMap) map;
            System.out.println("   map: Baidu, type " + baidu.getMapType() + ", camera " + baidu.getMapStatus().target.latitude + ","
                    + baidu.getMapStatus().target.longitude + " zoom " + baidu.getMapStatus().zoom + ", "
                    + (baidu.getOverlays().size() - markers(map).size()) + " circles");
            infoWindow = baidu.getInfoWindow() == null ? null : baidu.getInfoWindow().getView();
        }
        List<Object> markers = markers(map);
        for (int i = 0; i < markers.size(); i++) {
            Object marker = markers.get(i);
            int icon;
            String place;
            String snippet;
            if (marker instanceof Marker) {
                icon = ((Marker) marker).getOptions().getIcon().getResourceId();
                place = ((Marker) marker).getPosition().latitude + "," + ((Marker) marker).getPosition().longitude;
                snippet = ((Marker) marker).getSnippet();
            } else {
                com.baidu.mapapi.map.Marker baiduMarker = (com.baidu.mapapi.map.Marker) marker;
                icon = baiduMarker.getOptions().getIcon().getResourceId();
                place = baiduMarker.getPosition().latitude + "," + baiduMarker.getPosition().longitude;
                snippet = baiduMarker.getTitle();
            }
            System.out.println("   marker " + i + ": " + app.getResources().getResourceEntryName(icon) + " at " + place + " (" + snippet + ")");
        }
        if (infoWindow != null) {
            System.out.println("   info window: " + texts(infoWindow, new ArrayList<>()));
        }
    }

    /** The main screen as the launcher's start leaves it: created, the connector it asks for running, resumed. */
    public static ActivityController<MainActivity> startMainScreen(Application app)
    {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        runServices(app);
        return main.start().postCreate(null).resume().visible();
    }

    /** Runs what the app asked of its services: starts, start commands, stops. */
    public static boolean runServices(Application app)
    {
        useApp(app);
        boolean ran = false;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ran = true) {
            if (started.getComponent() == null || bindIntents.remove(started)) continue;
            String cls = started.getComponent().getClassName();
            if (services.containsKey(cls) && stoppedBySelf(cls) && !bindings.containsKey(cls)) services.remove(cls).destroy();
            int startId = services.containsKey(cls) ? startIds.getOrDefault(cls, 0) + 1 : 1;
            startIds.put(cls, startId);
            running(app, cls, started).withIntent(started).startCommand(0, startId);
            startedClasses.add(cls);
        }
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ran = true) {
            String cls = stopped.getComponent().getClassName();
            startedClasses.remove(cls);
            ServiceController<? extends Service> controller = bindings.containsKey(cls) ? null : services.remove(cls);
            if (controller != null) controller.destroy();
        }
        for (String cls : new ArrayList<>(services.keySet())) {
            if (stoppedBySelf(cls) && !bindings.containsKey(cls)) {
                startedClasses.remove(cls);
                services.remove(cls).destroy();
                ran = true;
            }
        }
        for (String cls : new ArrayList<>(bindings.keySet())) {
            List<ServiceConnection> connections = bindings.get(cls);
            connections.retainAll(shadowOf(app).getBoundServiceConnections());
            if (connections.isEmpty()) {
                bindings.remove(cls);
                services.get(cls).unbind();
                if (!startedClasses.contains(cls)) services.remove(cls).destroy();
                ran = true;
            }
        }
        return answerSpeechInit() || ran;
    }

    private static void useApp(Application app)
    {
        if (app != servicesApp) {
            services.clear();
            bindings.clear();
            bindIntents.clear();
            startedClasses.clear();
            speech.clear();
            servicesApp = app;
        }
    }

    /** The running instance of one of the app's services, created on first use. */
    private static ServiceController<? extends Service> running(Application app, String cls, Intent intent)
    {
        useApp(app);
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(Start.<Service>load(cls), intent).create();
            services.put(cls, controller);
        }
        return controller;
    }

    /**
     * The system's side of Context.bindService: when the app binds one of its own manifest
     * services, the service is created (the instance that its start commands reach, too) and its
     * onBind binder goes to the connection. Other binds keep Robolectric's answers.
     */
    @Implements(Instrumentation.class)
    public static class OwnServices extends ShadowInstrumentation
    {
        @Override
        protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent)
        {
            Application app = RuntimeEnvironment.getApplication();
            ServiceConnectionDataWrapper given = super.getServiceConnectionDataWrapper(intent);
            ResolveInfo own = app.getPackageManager().resolveService(intent, 0);
            if (given != defaultServiceConnectionData || own == null || !app.getPackageName().equals(own.serviceInfo.packageName)) {
                return given;
            }
            return new ServiceConnectionDataWrapper(new ComponentName(app, own.serviceInfo.name), bind(app, own.serviceInfo.name, intent));
        }
    }

    private static IBinder bind(Application app, String cls, Intent intent)
    {
        useApp(app);
        List<ServiceConnection> connections = shadowOf(app).getBoundServiceConnections();
        bindings.computeIfAbsent(cls, name -> new ArrayList<>()).add(connections.get(connections.size() - 1));
        bindIntents.add(intent);
        return running(app, cls, intent).get().onBind(intent);
    }

    /** Installs the phone's speech engine: a system app with a service for the TTS_SERVICE intent. */
    public static void installSpeechEngine(Application app)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = SPEECH_ENGINE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = SPEECH_ENGINE;
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        ServiceInfo engine = new ServiceInfo();
        engine.packageName = SPEECH_ENGINE;
        engine.name = SPEECH_ENGINE + ".SpeechService";
        engine.nonLocalizedLabel = "Phone speech engine";
        engine.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addOrUpdateService(engine);
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForService(new ComponentName(SPEECH_ENGINE, engine.name), filter);
    }

    /** The speech engine's side of TextToSpeech that Robolectric leaves out: the languages it speaks. */
    @Implements(TextToSpeech.class)
    public static class SpeechEngine extends ShadowTextToSpeech
    {
        @Implementation
        protected Set<Locale> getAvailableLanguages()
        {
            return new HashSet<>(Arrays.asList(Locale.US, Locale.UK, Locale.GERMANY, Locale.FRANCE));
        }
    }

    /** The phone's audio: music is active while another app's music (music=on) or one of the app's players plays. */
    @Implements(AudioManager.class)
    public static class Speaker extends ShadowAudioManager
    {
        @Implementation
        @Override
        protected boolean isMusicActive()
        {
            return super.isMusicActive() || !playing(RuntimeEnvironment.getApplication()).isEmpty();
        }
    }

    /** The speech engine answers the init of the newest TextToSpeech (an error when none is installed). */
    private static boolean answerSpeechInit()
    {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts == null || speech.containsKey(tts)) return false;
        speech.put(tts, 0);
        TextToSpeech.OnInitListener listener = shadowOf(tts).getOnInitListener();
        if (listener != null && !shadowOf(tts).isShutdown()) {
            listener.onInit(tts.getEngines().isEmpty() ? TextToSpeech.ERROR : TextToSpeech.SUCCESS);
        }
        return true;
    }

    /** What the speech engine was asked to speak, in order within each TextToSpeech. */
    public static List<String> spoken()
    {
        List<String> texts = new ArrayList<>();
        for (TextToSpeech tts : speech.keySet()) texts.addAll(shadowOf(tts).getSpokenTextList());
        return texts;
    }

    /** An app of that package is installed on the phone. */
    public static void installApp(Context context, String packageName)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = Integer.MAX_VALUE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** The user grants the app a permission (by its short name) or notification access ("notifications"). */
    public static void grant(Application app, String name)
    {
        if (!name.equals("notifications")) {
            shadowOf(app).grantPermissions("android.permission." + name);
            return;
        }
        List<String> listeners = new ArrayList<>();
        Intent listener = new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(listener, 0)) {
            listeners.add(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name).flattenToString());
        }
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", String.join(":", listeners));
    }

    /** An app posts a notification; with notification access on, the system hands it to the app's listeners. */
    public static void notify(Application app, String packageName, String title, String text)
    {
        String listeners = Settings.Secure.getString(app.getContentResolver(), "enabled_notification_listeners");
        if (listeners == null || listeners.isEmpty()) return;
        Notification notification = new Notification.Builder(app, "messages").setContentTitle(title).setContentText(text).build();
        StatusBarNotification posted = new StatusBarNotification(packageName, packageName, 1, null, Process.myUid(), 0, 0,
                notification, Process.myUserHandle(), System.currentTimeMillis());
        for (String listener : listeners.split(":")) {
            Intent bind = new Intent(NotificationListenerService.SERVICE_INTERFACE).setComponent(ComponentName.unflattenFromString(listener));
            ((NotificationListenerService) running(app, bind.getComponent().getClassName(), bind).get()).onNotificationPosted(posted);
        }
        settle();
    }

    /** The phone's contacts get an entry, which ContactsContract.PhoneLookup finds by number. */
    public static void contact(Application app, String number, String name)
    {
        RoboCursor found = new RoboCursor();
        found.setColumnNames(Arrays.asList(ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME));
        found.setResults(new Object[][] {{1L, name}});
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        shadowOf(app.getContentResolver()).setCursor(lookup, found);
    }

    /** The phone's call state changes (idle, ringing, offhook): telephony, audio mode and the PHONE_STATE broadcast. */
    public static void call(Application app, String state)
    {
        useApp(app);
        int callState = TelephonyManager.CALL_STATE_IDLE;
        int audioMode = AudioManager.MODE_NORMAL;
        if (state.equals("ringing")) {
            callState = TelephonyManager.CALL_STATE_RINGING;
            audioMode = AudioManager.MODE_RINGTONE;
        } else if (state.equals("offhook")) {
            callState = TelephonyManager.CALL_STATE_OFFHOOK;
            audioMode = AudioManager.MODE_IN_CALL;
        }
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(callState);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(audioMode);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state.toUpperCase(Locale.ROOT)));
        settle();
    }

    /** As on a phone, stopSelf(startId) stops a service only when no later start has come. */
    private static boolean stoppedBySelf(String cls)
    {
        ShadowService service = shadowOf(services.get(cls).get());
        return service.isStoppedBySelf() && (service.getStopSelfId() == 0 || service.getStopSelfId() == startIds.getOrDefault(cls, 0));
    }

    /** A running service of the app, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls)
    {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Stops every running service of the app, as the system does when the process ends. */
    public static void stopServices()
    {
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        services.clear();
        bindings.clear();
        bindIntents.clear();
        startedClasses.clear();
    }

    /** Lets the main looper and the app's services run until nothing is left to do. */
    public static void settle()
    {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (runServices(servicesApp));
    }

    /** Lets the connector's resolver thread and the main looper run until the link is as asked. */
    private static void settle(boolean connected)
    {
        for (int i = 0; i < 100 && HeadsetStatus.getInstance().isConnected() != connected; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices(servicesApp);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        settle();
    }

    /** The raw resources that the app's media players are playing. */
    public static List<String> playing(Application app)
    {
        List<String> sounds = new ArrayList<>();
        for (MediaPlayer player : players) {
            ShadowMediaPlayer shadow = shadowOf(player);
            if (shadow.getState() == ShadowMediaPlayer.State.STARTED) {
                sounds.add(shadow.getSourceResId() != 0 ? app.getResources().getResourceEntryName(shadow.getSourceResId()) : soundNames.get(shadow.getDataSource()));
            }
        }
        return sounds;
    }

    static void report(Application app)
    {
        reportMap(app);
        if (!services.isEmpty()) System.out.println("   services: " + services.keySet());
        for (Map.Entry<TextToSpeech, Integer> session : speech.entrySet()) {
            List<String> texts = shadowOf(session.getKey()).getSpokenTextList();
            for (String text : texts.subList(session.getValue(), texts.size())) System.out.println("   spoken: " + text);
            session.setValue(texts.size());
        }
        for (String sms : sentSms) System.out.println("   sms sent: " + sms);
        for (String store : new String[]{"db_map_pins", "db_sms_sent"}) {
            int count = DataStore.getDB(store).getRecords().size();
            Integer before = storeCounts.put(store, count);
            if (before == null ? count > 0 : before != count) System.out.println("   " + store + ": " + count + " records");
        }
        sentSms.clear();
        for (View overlay : overlays(app)) {
            System.out.println("   overlay: " + texts(overlay, new ArrayList<>()));
        }
        Headset state = companion == null ? null : companion.state();
        if (state != null) {
            System.out.println("   headset: " + state.bluetoothName + " " + state.connected + ", battery "
                    + state.batteryPercent + "%, firmware " + state.version + " (" + state.availableLanguagesStr + ")");
            System.out.println("   settings: voiceprompts " + state.voiceprompts + ", soundMode " + state.soundMode + ", ndavc " + state.ndavc
                    + ", mute " + state.mute + ", muteReminder " + state.muteReminder + ", buttonSwap " + state.buttonSwapFunction
                    + ", voiceDial " + state.voiceDial + ", vibra " + state.vibra);
            StringBuilder bands = new StringBuilder();
            for (EqualizerParameters.Parameter band : companion.equalizer().parameters) bands.append(' ').append(band.gain);
            System.out.println("   headset eq: " + (companion.equalizerEnabled() ? "on" : "off") + ", bands" + bands
                    + " dB, sound mode " + state.soundMode);
        }
        for (String sound : playing(app)) System.out.println("   playing: " + sound);
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            for (WebView web : webViews(activity.getWindow().getDecorView(), new ArrayList<>())) System.out.println("   web page: " + webPage(web));
        }
        if (registrationServer.registrations.size() != registrationsSeen) {
            registrationsSeen = registrationServer.registrations.size();
            System.out.println("   registration server: " + registrationsSeen + " registrations");
        }
        if (((AudioManager) app.getSystemService(Application.AUDIO_SERVICE)).isMusicActive()) System.out.println("   music active");
    }
}
