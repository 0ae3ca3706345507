package com.lanvobex.jabraassist;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.britetix.assist.devices.BritetixDevices;
import com.cylarex.jabraservice.BritetixService;
import com.cylarex.jabraservice.EqualizerParameters;
import com.cylarex.jabraservice.Headset;
import com.google.common.collect.Iterables;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.lib.data.DataStore;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import web.RegistrationServer;
import web.StaticSite;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's side of the stand-ins, for Start and the tests: what the phone and the outside apps
 * do. Steps: companion=&lt;versionCode|none&gt; (before the start), connect=&lt;Bluetooth
 * name&gt;:&lt;battery&gt;, battery=&lt;n&gt;, disconnect, web=down|up, and those commented at
 * their cases in step().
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
    /** The record counts of the app's map-pin and sent-SMS stores, as last reported. */
    private static final Map<String, Integer> storeCounts = new TreeMap<>();
    /** The app's replies to text messages, not reported yet. */
    private static final List<String> sentSms = new ArrayList<>();
    /** The app's media players, for the report and the tests. */
    private static final List<MediaPlayer> players = new ArrayList<>();
    /** The replacement product registration server. */
    public static final RegistrationServer registrationServer = new RegistrationServer();
    private static int registrationsSeen;
    private static final ComponentName PDF_VIEWER = new ComponentName("com.example.pdfviewer", "com.example.pdfviewer.ViewerActivity");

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
        startWeb();
        setUpAudio();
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

    /** The phone plays any sound file the app gives its media players. */
    public static void setUpAudio()
    {
        players.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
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
            /* permit=grant|deny:<PERMISSION,...>: the user answers the top activity's permission prompt. */
            case "permit": {
                String[] parts = arg.split(":", 2);
                Activity top = Iterables.getOnlyElement(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED));
                answerPermissions(top, parts[0].equals("grant"), parts[1].split(","));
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
            /* fix=<lat>:<lon>: the phone's GPS reports a position. */
            case "fix": {
                String[] parts = arg.split(":");
                fix(app, Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
                break;
            }
            /* music=on|off: another app's music plays or stops. */
            case "music":
                shadowOf((AudioManager) app.getSystemService(Application.AUDIO_SERVICE)).setIsMusicActive(arg.equals("on"));
                break;
            /* tap=<notification title>[:<action title>]: the user taps a notification whose title starts so, or its action button. */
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

    /** The user taps the notification whose title starts with the text, or its action button of that title. */
    public static void tapNotification(Application app, String title, String action)
    {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification n = posted.getNotification();
            CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            if (text == null || !text.toString().startsWith(title)) continue;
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
            shadowOf(app.getPackageManager()).removePackage(PDF_VIEWER.getPackageName());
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
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(bluetoothName);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        companion.connect(bluetoothName, address, model.numericId(), battery, "1.0.0", 1033, "English");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        settle(true);
    }

    public static void disconnect(Application app)
    {
        companion.disconnect();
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

    /** The phone's GPS reports a position. */
    public static void fix(Application app, double latitude, double longitude)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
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

    private static List<String> texts(View view, List<String> out)
    {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /** Runs what the app asked of its services: starts, start commands, stops. */
    public static boolean runServices(Application app)
    {
        if (app != servicesApp) {
            services.clear();
            servicesApp = app;
        }
        boolean ran = false;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ran = true) {
            if (started.getComponent() == null) continue;
            String cls = started.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(Start.<Service>load(cls), started).create();
                services.put(cls, controller);
            }
            controller.withIntent(started).startCommand(0, 1);
        }
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ran = true) {
            ServiceController<? extends Service> controller = services.remove(stopped.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
        for (String cls : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(cls).get()).isStoppedBySelf()) {
                services.remove(cls).destroy();
                ran = true;
            }
        }
        return ran;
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
            if (shadow.getState() == ShadowMediaPlayer.State.STARTED) sounds.add(app.getResources().getResourceEntryName(shadow.getSourceResId()));
        }
        return sounds;
    }

    static void report(Application app)
    {
        if (!services.isEmpty()) System.out.println("   services: " + services.keySet());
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
