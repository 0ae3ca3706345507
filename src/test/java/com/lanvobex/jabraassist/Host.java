package com.lanvobex.jabraassist;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Overlay;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.ui.locate.maps.MapInterface;
import com.cylarex.jabraservice.BritetixService;
import com.cylarex.jabraservice.Headset;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.lanvobex.jabraassist.data.Maps5to6DataMigration;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.jabraassist.utils.PositionConverter;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.data.DataStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
 * Taken before the start: pins5=&lt;Bluetooth name&gt;:&lt;lat&gt;:&lt;lon&gt; (a version-5 map pin store
 * with one pin, before the Application is created), variant=international (Play Store and Play
 * services installed, like companion= after the Application; default: left out, the Chinese
 * variant). Then: sim=&lt;MCC and MNC&gt; (a ready SIM on that network), grant=&lt;permission,...&gt;
 * (the user allows), location=&lt;lat&gt;:&lt;lon&gt;:&lt;accuracy&gt;[:&lt;provider&gt;] (a fix now),
 * address=&lt;line&gt;[:&lt;country&gt;] (what reverse geocoding answers), age=&lt;days&gt; (the stored
 * map pins were made that many days earlier), marker=&lt;n&gt;, mapclick, infowindow (taps on the
 * map), camera=ok|cancel (answers the last camera intent).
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

    private Host()
    {
    }

    /** Steps that act before the app starts: its Application is created after this. */
    static void beforeStart(String steps)
    {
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
        installPackage(context, "com.android.vending");
        installPackage(context, "com.google.android.gms");
    }

    private static void installPackage(Context context, String packageName)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = Integer.MAX_VALUE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * The phone's media player plays each of the app's sounds (res/raw, WAV) by its resource URI
     * for as long as its WAV header says.
     */
    public static void registerSounds(Application app)
    {
        for (Field sound : R.raw.class.getFields()) {
            byte[] header = new byte[44];
            try (DataInputStream in = new DataInputStream(app.getResources().openRawResource(sound.getInt(null)))) {
                in.readFully(header);
            } catch (IOException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int millis = (int) (wav.getInt(40) * 1000L / wav.getInt(28));
            Uri uri = Uri.parse("android.resource://" + app.getPackageName() + "/raw/" + sound.getName());
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(millis, 0));
        }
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
        // The phone has a camera, and the screen that the user sees is the last resumed activity.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        app.registerActivityLifecycleCallbacks(new ActivityLifecycle());
        registerSounds(app);
        if (Arrays.asList(steps.split("\\s+")).contains("variant=international")) installPlayServices(app);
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
            case "variant":
            case "pins5":
                break;
            case "grant": {
                String[] permissions = arg.split(",");
                for (int i = 0; i < permissions.length; i++) {
                    if (!permissions[i].contains(".")) permissions[i] = "android.permission." + permissions[i];
                }
                shadowOf(app).grantPermissions(permissions);
                break;
            }
            case "location": {
                String[] parts = arg.split(":");
                Location fix = new Location(parts.length > 3 ? parts[3] : LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(parts[0]));
                fix.setLongitude(Double.parseDouble(parts[1]));
                fix.setAccuracy(Float.parseFloat(parts[2]));
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
                settle();
                break;
            }
            case "sim": {
                ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
                phone.setSimState(TelephonyManager.SIM_STATE_READY);
                phone.setSimOperator(arg);
                phone.setNetworkOperator(arg);
                break;
            }
            case "address": {
                String[] parts = arg.replace('_', ' ').split(":");
                HostGeocoder.address = parts[0];
                HostGeocoder.country = parts.length > 1 ? parts[1] : null;
                break;
            }
            case "age": {
                DataStore pins = DataStore.getDB("db_map_pins");
                for (DataRecord pin : pins.getRecords()) {
                    pin.put("db_map_pins_field_time", pin.getLong("db_map_pins_field_time") - Long.parseLong(arg) * 24 * 60 * 60 * 1000);
                    pins.putRecord(pin, false);
                }
                break;
            }
            case "marker":
            case "mapclick":
            case "infowindow":
                tapMap(name, arg);
                settle();
                break;
            case "camera":
                answerCamera(app, arg.equals("ok"));
                settle();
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

    /** The last intent that the app sent to outside apps, and its sender (from Start). */
    private static Intent outsideIntent;
    private static Activity outsideSender;

    static void outside(Activity sender, Intent intent)
    {
        outsideSender = sender;
        outsideIntent = intent;
    }

    /** The camera app: writes a photo where the intent asks, then returns OK; or returns Cancelled. */
    private static void answerCamera(Application app, boolean ok)
    {
        if (outsideIntent == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(outsideIntent.getAction())) {
            throw new IllegalStateException("No camera intent to answer");
        }
        if (ok) writePhoto(app, outsideIntent);
        Intent request = outsideIntent;
        outsideIntent = null;
        shadowOf(outsideSender).receiveResult(request, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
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

    /** The resumed activity, the one on the screen. */
    private static Activity resumed;

    private static final class ActivityLifecycle implements Application.ActivityLifecycleCallbacks
    {
        @Override public void onActivityResumed(Activity activity) { resumed = activity; }
        @Override public void onActivityPaused(Activity activity) { if (resumed == activity) resumed = null; }
        @Override public void onActivityCreated(Activity activity, Bundle state) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }

    /** The map stand-in of the screen's map fragment (GoogleMap or BaiduMap), or null. */
    private static Object map()
    {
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
            List<String> texts = new ArrayList<>();
            texts(infoWindow, texts);
            System.out.println("   info window: " + texts);
        }
    }

    private static void texts(View view, List<String> out)
    {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    static void report(Application app)
    {
        reportMap(app);
        if (!services.isEmpty()) System.out.println("   services: " + services.keySet());
        Headset state = companion == null ? null : companion.state();
        if (state != null) {
            System.out.println("   headset: " + state.bluetoothName + " " + state.connected + ", battery "
                    + state.batteryPercent + "%, firmware " + state.version + " (" + state.availableLanguagesStr + ")");
        }
    }
}
