package com.lanvobex.jabraassist;

import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import com.britetix.assist.devices.BritetixDevices;
import com.cylarex.jabraservice.BritetixService;
import com.cylarex.jabraservice.Headset;
import com.lanvobex.jabraassist.utils.HeadsetStatus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
 * The host's side of the stand-ins, for Start and the tests: what the phone and the outside apps
 * do. Steps: companion=&lt;versionCode|none&gt; (before the start), connect=&lt;Bluetooth
 * name&gt;:&lt;battery&gt;, battery=&lt;n&gt;, disconnect.
 * Phone and speech engine: install=&lt;package&gt;, grant=&lt;permission|notifications,...&gt;,
 * notify=&lt;package&gt;:&lt;title&gt;:&lt;text&gt;, contact=&lt;number&gt;:&lt;name&gt;,
 * sms=&lt;number&gt;:&lt;text&gt;, call=&lt;idle|ringing|offhook&gt; (underscores for spaces).
 */
public final class Host
{
    public static final String COMPANION_PACKAGE = "com.cylarex.jabraservice";

    /** The companion service stand-in, or null when its app is not installed. */
    public static BritetixService companion;
    private static BluetoothDevice device;
    /** The app's running services, by class name. */
    private static final Map<String, ServiceController<? extends Service>> services = new TreeMap<>();
    private static Application servicesApp;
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

    private Host()
    {
    }

    /** Installs the companion app at the version that a companion=... step names (default 1). */
    static void setUp(Application app, String steps)
    {
        String version = "1";
        for (String step : steps.split("\\s+")) {
            if (step.startsWith("companion=")) version = step.substring("companion=".length());
        }
        companion = null;
        if (!version.equals("none")) installCompanion(app, Integer.parseInt(version));
        installSpeechEngine(app);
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

        companion = Robolectric.buildService(BritetixService.class).create().get();
        Intent bind = new Intent(COMPANION_PACKAGE + ".BritetixService").setPackage(COMPANION_PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(COMPANION_PACKAGE, BritetixService.class.getName()), companion.onBind(bind));
    }

    static void step(Application app, String name, String arg)
    {
        switch (name) {
            case "companion":
                break;
            case "connect": {
                String[] parts = arg.split(":");
                connect(app, parts[0].replace('_', ' '), Integer.parseInt(parts[1]));
                break;
            }
            case "battery":
                companion.setBattery(Integer.parseInt(arg));
                settle();
                break;
            case "disconnect":
                disconnect(app);
                break;
            case "install":
                installApp(app, arg);
                break;
            case "grant":
                for (String permission : arg.split(",")) grant(app, permission);
                break;
            case "notify": {
                String[] parts = arg.split(":", 3);
                notify(app, parts[0], parts[1].replace('_', ' '), parts[2].replace('_', ' '));
                break;
            }
            case "contact": {
                String[] parts = arg.split(":", 2);
                contact(app, parts[0], parts[1].replace('_', ' '));
                break;
            }
            case "sms": {
                String[] parts = arg.split(":", 2);
                sms(app, parts[0], parts[1].replace('_', ' '));
                break;
            }
            case "call":
                call(app, arg);
                break;
            default:
                throw new IllegalArgumentException("Unknown step: " + name + "=" + arg);
        }
    }

    /** A headset of the model that the Bluetooth name gives connects at the battery level. */
    public static void connect(Application app, String bluetoothName, int battery)
    {
        if (device != null && HeadsetStatus.getInstance().isConnected()) disconnect(app);
        BritetixDevices model = BritetixDevices.tryObtainFromBluetoothName(bluetoothName);
        String address = String.format(Locale.ENGLISH, "00:11:22:33:44:%02X", model.numericId() & 0xFF);
        device = ShadowBluetoothDevice.newInstance(address);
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

    /** Runs what the app asked of its services: starts, start commands, stops. */
    public static boolean runServices(Application app)
    {
        useApp(app);
        boolean ran = false;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ran = true) {
            if (started.getComponent() == null || bindIntents.remove(started)) continue;
            String cls = started.getComponent().getClassName();
            running(app, cls, started).withIntent(started).startCommand(0, 1);
            startedClasses.add(cls);
        }
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ran = true) {
            String cls = stopped.getComponent().getClassName();
            startedClasses.remove(cls);
            ServiceController<? extends Service> controller = bindings.containsKey(cls) ? null : services.remove(cls);
            if (controller != null) controller.destroy();
        }
        for (String cls : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(cls).get()).isStoppedBySelf() && !bindings.containsKey(cls)) {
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
    public static void installApp(Application app, String packageName)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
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

    /** A text message from that number arrives: the SMS_RECEIVED broadcast with its PDU. */
    public static void sms(Application app, String number, String text)
    {
        useApp(app);
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {deliverPdu(number, text)}).putExtra("format", "3gpp"));
        settle();
    }

    /** A GSM SMS-DELIVER PDU: no service centre, the sender's number, the text in UCS-2 (up to 70 characters). */
    private static byte[] deliverPdu(String number, String text)
    {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = number.replace("+", "");
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(digits.length());
        pdu.write(number.startsWith("+") ? 0x91 : 0x81);
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.write(new byte[] {0x52, 0x10, 0x10, 0x21, 0x43, 0x00, 0x00}, 0, 7);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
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

    static void report(Application app)
    {
        if (!services.isEmpty()) System.out.println("   services: " + services.keySet());
        for (Map.Entry<TextToSpeech, Integer> session : speech.entrySet()) {
            List<String> texts = shadowOf(session.getKey()).getSpokenTextList();
            for (String text : texts.subList(session.getValue(), texts.size())) System.out.println("   spoken: " + text);
            session.setValue(texts.size());
        }
        Headset state = companion == null ? null : companion.state();
        if (state != null) {
            System.out.println("   headset: " + state.bluetoothName + " " + state.connected + ", battery "
                    + state.batteryPercent + "%, firmware " + state.version + " (" + state.availableLanguagesStr + ")");
        }
    }
}
