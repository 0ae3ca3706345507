package com.lanvobex.jabraassist;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;

import com.britetix.assist.devices.BritetixDevices;
import com.cylarex.jabraservice.BritetixService;
import com.cylarex.jabraservice.Headset;
import com.lanvobex.jabraassist.utils.HeadsetStatus;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's side of the stand-ins, for Start and the tests: what the phone and the outside apps
 * do. Steps: companion=&lt;versionCode|none&gt; (before the start), connect=&lt;Bluetooth
 * name&gt;:&lt;battery&gt;, battery=&lt;n&gt;, disconnect.
 * Pairing: nfc=&lt;on|off|none&gt; (before the start; default none), bluetooth=&lt;on|off&gt; (the user's
 * answer to the app's request to turn Bluetooth on), permission=&lt;grant|deny&gt; (the user's answer
 * to the app's last permission request), discover=&lt;Bluetooth name&gt;:&lt;battery&gt; or discover=none
 * (a headset in pairing mode near the phone, or none).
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
    /** The headset in pairing mode that the phone's discovery finds, or null; see discover. */
    private static BluetoothDevice pairable;
    private static Handler radio;
    private static int discoveryTicks;
    private static final List<Intent> outside = new ArrayList<>();

    private Host()
    {
    }

    /** Installs the companion app at the version that a companion=... step names (default 1). */
    static void setUp(Application app, String steps)
    {
        String version = "1";
        for (String step : steps.split("\\s+")) {
            if (step.startsWith("companion=")) version = step.substring("companion=".length());
            if (step.startsWith("nfc=")) nfc(app, step.substring("nfc=".length()));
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
            case "nfc":
                break;
            case "bluetooth": {
                boolean on = arg.equals("on");
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
                Intent request = asked(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if (request != null) {
                    shadowOf(ActivityWatcher.getCurrentActivity()).receiveResult(request, on ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                }
                break;
            }
            case "permission":
                answerPermissions(app, ActivityWatcher.getCurrentActivity(), asked(PackageManager.ACTION_REQUEST_PERMISSIONS), arg.equals("grant"));
                break;
            case "discover": {
                String[] parts = arg.split(":");
                discover(app, arg.equals("none") ? null : parts[0].replace('_', ' '), arg.equals("none") ? 0 : Integer.parseInt(parts[1]));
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

    /** The phone's NFC: on, off, or none (the phone has no NFC). */
    public static void nfc(Application app, String state)
    {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, !state.equals("none"));
        if (!state.equals("none")) shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(state.equals("on"));
    }

    /** Start notes here each intent that the app sends outside (to the phone or other apps). */
    static void outside(Intent intent)
    {
        outside.add(intent);
    }

    /** The latest outside intent with the action, taken off the list, or null. */
    private static Intent asked(String action)
    {
        for (int i = outside.size() - 1; i >= 0; i--) {
            if (action.equals(outside.get(i).getAction())) return outside.remove(i);
        }
        return null;
    }

    /** The user answers the activity's runtime permission request (the phone's REQUEST_PERMISSIONS intent). */
    public static void answerPermissions(Application app, Activity activity, Intent request, boolean grant)
    {
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(app).grantPermissions(names);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        settle();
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
