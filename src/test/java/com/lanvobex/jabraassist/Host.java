package com.lanvobex.jabraassist;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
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
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's side of the stand-ins, for Start and the tests: what the phone and the outside apps
 * do. Steps: companion=&lt;versionCode|none&gt; (before the start), connect=&lt;Bluetooth
 * name&gt;:&lt;battery&gt;, battery=&lt;n&gt;, disconnect,
 * offer=&lt;version&gt;:&lt;culture code&gt;_&lt;language&gt;,... (the firmware that the "cloud" offers).
 */
public final class Host
{
    public static final String COMPANION_PACKAGE = "com.cylarex.jabraservice";

    /** The companion service stand-in, or null when its app is not installed. */
    public static BritetixService companion;
    private static BluetoothDevice device;
    /** The app's running services, by class name. */
    private static final Map<String, ServiceController<? extends Service>> services = new TreeMap<>();
    /** Each running service's latest start id: stopSelf(id) stops it only when no start came after. */
    private static final Map<String, Integer> startIds = new TreeMap<>();
    private static int startId;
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
            case "offer": {
                String[] parts = arg.split(":", 2);
                List<LanguageDefinition> languages = new ArrayList<>();
                for (String language : parts[1].split(",")) {
                    LanguageDefinition definition = new LanguageDefinition();
                    definition.code = Integer.parseInt(language.substring(0, language.indexOf('_')));
                    definition.name = language.substring(language.indexOf('_') + 1).replace('_', ' ');
                    languages.add(definition);
                }
                companion.offerFirmware(parts[0], languages, false);
                break;
            }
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
        // Through the adapter, which keeps the device: the app reads its name back by address.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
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
            if (controller == null) {
                controller = Robolectric.buildService(Start.<Service>load(cls), started).create();
                services.put(cls, controller);
            }
            controller.withIntent(started).startCommand(0, ++startId);
            startIds.put(cls, startId);
        }
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ran = true) {
            ServiceController<? extends Service> controller = services.remove(stopped.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
        for (String cls : new ArrayList<>(services.keySet())) {
            ShadowService shadow = shadowOf(services.get(cls).get());
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == startIds.get(cls))) {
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

    static void report(Application app)
    {
        if (!services.isEmpty()) System.out.println("   services: " + services.keySet());
        Headset state = companion == null ? null : companion.state();
        if (state != null) {
            System.out.println("   headset: " + state.bluetoothName + " " + state.connected + ", battery "
                    + state.batteryPercent + "%, firmware " + state.version + " (" + state.availableLanguagesStr + ")");
            System.out.println("   settings: voiceprompts " + state.voiceprompts + ", soundMode " + state.soundMode + ", ndavc " + state.ndavc
                    + ", mute " + state.mute + ", muteReminder " + state.muteReminder + ", buttonSwap " + state.buttonSwapFunction
                    + ", voiceDial " + state.voiceDial + ", vibra " + state.vibra);
        }
    }
}
