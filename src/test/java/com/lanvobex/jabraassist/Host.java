package com.lanvobex.jabraassist;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.britetix.assist.devices.BritetixDevices;
import com.cylarex.jabraservice.BritetixService;
import com.cylarex.jabraservice.Headset;
import com.cylarex.jabraservice.LanguageDefinition;
import com.lanvobex.jabraassist.utils.HeadsetStatus;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowService;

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
 * name&gt;:&lt;battery&gt;, battery=&lt;n&gt;, disconnect, web=down|up.
 * firmware=&lt;version&gt;[:&lt;code&gt;/&lt;name&gt;,...][:fail]: the firmware that the companion's "cloud" offers (default
 * language 1033/English), and whether its next transfer fails.
 * alarm: the next alarm that the app scheduled goes off.
 * notification=&lt;id&gt;:&lt;action title&gt;: the user taps that action of a posted notification.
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
            case "alarm": {
                ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
                if (alarms.peekNextScheduledAlarm() == null) throw new IllegalStateException("No alarm is scheduled");
                alarms.fireAlarm(alarms.peekNextScheduledAlarm());
                settle();
                break;
            }
            case "notification": {
                String[] parts = arg.split(":", 2);
                Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(Integer.parseInt(parts[0]));
                for (Notification.Action action : notification.actions) {
                    if (action.title.toString().equalsIgnoreCase(parts[1].replace('_', ' '))) send(action.actionIntent);
                }
                settle();
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown step: " + name + "=" + arg);
        }
    }

    private static void send(PendingIntent intent)
    {
        try {
            intent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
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
            if (controller != null && stoppedBySelf(cls)) {
                services.remove(cls).destroy();
                controller = null;
            }
            if (controller == null) {
                controller = Robolectric.buildService(Start.<Service>load(cls), started).create();
                services.put(cls, controller);
                startIds.put(cls, 0);
            }
            startIds.put(cls, startIds.get(cls) + 1);
            controller.withIntent(started).startCommand(0, startIds.get(cls));
        }
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ran = true) {
            ServiceController<? extends Service> controller = services.remove(stopped.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
        for (String cls : new ArrayList<>(services.keySet())) {
            if (stoppedBySelf(cls)) {
                services.remove(cls).destroy();
                ran = true;
            }
        }
        return ran;
    }

    /** As on a phone, stopSelf(startId) stops a service only when no later start has come. */
    private static boolean stoppedBySelf(String cls)
    {
        ShadowService service = shadowOf(services.get(cls).get());
        return service.isStoppedBySelf() && (service.getStopSelfId() == 0 || service.getStopSelfId() == startIds.get(cls));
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

    static void report(Application app)
    {
        if (!services.isEmpty()) System.out.println("   services: " + services.keySet());
        Headset state = companion == null ? null : companion.state();
        if (state != null) {
            System.out.println("   headset: " + state.bluetoothName + " " + state.connected + ", battery "
                    + state.batteryPercent + "%, firmware " + state.version + " (" + state.availableLanguagesStr + ")");
        }
    }
}
