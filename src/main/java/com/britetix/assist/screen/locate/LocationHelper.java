/*
 * Static helpers for the locate screens: headset connection state from HeadsetStatus and
 * Preferences, pin type checks on db_map_pins records, a choice between Baidu and Google map
 * fragments, a comparison of location fixes, and the camera flow for a pin photo. The photo flow
 * runs in two calls: takePic asks a camera app to write locate_image.jpg under external app
 * storage, and photoAdded later copies it into private app files, where LocateImageActivity reads
 * it, then deletes the external copy. updateButtons shrinks three buttons when their text will not
 * fit on one row.
 */
package com.britetix.assist.screen.locate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.Toast;

import com.britetix.assist.app.AppVariant;
import com.britetix.assist.screen.diagnostics.DiagnosticsPreferences;
import com.britetix.assist.screen.locate.maps.BaiduMapFragment;
import com.britetix.assist.screen.locate.maps.GoogleMapFragment;
import com.britetix.assist.screen.locate.maps.MapFragment;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.config.Devices;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.jabraassist.utils.Preferences;
import com.lanvobex.jabraassist.utils.VersionChecker;
import com.lanvobex.lib.data.DataRecord;
import com.britetix.assist.diagnostics.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LocationHelper
{
    /**
     * Two minutes in milliseconds, compared against differences of Location.getTime values.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /** return true when connection to headset exists */
    public static boolean isConnectionConnected()
    {
        return "connected".equals(HeadsetStatus.getInstance().getLastData(1000));
    }

    /** return true when device has already been connected */
    public static boolean isDeviceConnected()
    {
        return Preferences.isEnabled("device_connected");
    }

    public static boolean isDisconnectedNoLocation(DataRecord record)
    {
        // Each of these four checks compares the record's type field with one automatic pin type
        // string.
        boolean isIt = record.get("db_map_pins_field_type").equals("pin_type_auto_disconnected_no_loc");
        return isIt;
    }

    public static boolean isConnected(DataRecord record)
    {
        boolean isIt = record.get("db_map_pins_field_type").equals("pin_type_auto_connected");
        return isIt;
    }

    public static boolean isConnectedNoLocation(DataRecord record)
    {
        boolean isIt = record.get("db_map_pins_field_type").equals("pin_type_auto_connected_no_loc");
        return isIt;
    }

    public static boolean isDisconnected(DataRecord record)
    {
        boolean isIt = record.get("db_map_pins_field_type").equals("pin_type_auto_disconnected");
        return isIt;
    }

    public static boolean isRouteButtonEnabled(Context context)
    {
        // Builds that are not the international variant always allow the route button.
        if (!AppVariant.isInternational())
        {
            return true;
        }
        return !isInChina(context);
    }

    public static boolean isInChina(Context context)
    {
        return VersionChecker.isOperatorBlacklisted(context);
    }

    public static String parseDate(String time)
    {
        // kk is the hour of day from 1 to 24; the input is epoch milliseconds as a string, and
        // non-numeric input throws NumberFormatException.
        SimpleDateFormat formatter = new SimpleDateFormat("kk:mm, dd.MM.yyyy");
        String date = formatter.format(new Date(Long.parseLong(time)));
        return date;
    }

    public static MapFragment getRelevantFragment(Context context)
    {
        // A non-null diagnostics override forces the choice; null means the app variant and the
        // operator check decide.
        Boolean override = DiagnosticsPreferences.Features.Maps.override(context);

        boolean useBaidu;
        if (override != null)
        {
            useBaidu = override;
        }
        else
        {
            useBaidu = (AppVariant.isChinese() || isInChina(context));
        }

        return useBaidu ? new BaiduMapFragment() : new GoogleMapFragment();
    }

    public static String getDeviceName(Context context)
    {
        // -1 is passed as the default when no device id has been stored.
        return Devices.getDeviceName(context, Preferences.getInt("connected_device_id", -1), false);
    }

    /** Checks whether two providers are the same */
    public static boolean isSameProvider(Location location1, Location location2)
    {
        String provider1 = location1.getProvider();
        String provider2 = location2.getProvider();
        if (provider1 == null)
        {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /** Determines whether one Location reading is better than the current Location fix */
    public static boolean isBetterLocation(Location location, Location currentBestLocation)
    {
        if (currentBestLocation == null)
        {
            return true;
        }

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        if (isSignificantlyNewer)
        {
            return true;
        }
        else if (isSignificantlyOlder)
        {
            return false;
        }

        // The cast truncates, so a 0.9 m difference counts as equal accuracy.
        int accuracyDelta = (int)(location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        boolean isNewer = timeDelta > 0;
        // && binds tighter than ||. Example: current fix 20 m at t=0 and new fix 50 m at t=30 s
        // are not two minutes apart; accuracyDelta is 30, so the new fix is less accurate but not
        // by more than 200, and it is newer, so the result is true only when both fixes come from
        // the same provider.
        return isMoreAccurate || isNewer && !isLessAccurate || isNewer && !isSignificantlyLessAccurate
                && isSameProvider(location, currentBestLocation);
    }

    public static void takePic(Activity activity)
    {
        try
        {
            // take picture
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            // Returns a directory named locate_image.jpg, into which the photo of the same name is
            // written; it can be null when external storage is unavailable, and the catch below
            // turns that into an error toast.
            File photo = activity.getExternalFilesDir("locate_image.jpg");
            photo.mkdirs();
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(photo.getAbsolutePath() + "/locate_image.jpg")));

            // The activity's onActivityResult receives this request code; photoAdded is the step
            // that moves the resulting file.
            activity.startActivityForResult(intent, 45627);
        }
        catch (NullPointerException e)
        {
            Toast.makeText(activity, R.string.fs_error, Toast.LENGTH_LONG).show();
        }
    }

    public static boolean photoAdded(Context c)
    {
        boolean retval = false;
        try
        {
            AppLog.msg("WE GOT PICTURE!!!");
            File photo = c.getExternalFilesDir("locate_image.jpg");
            File pictureFile = new File(photo.getAbsolutePath() + "/locate_image.jpg");

            FileInputStream fis = new FileInputStream(pictureFile);
            // openFileOutput writes into getFilesDir, the same place LocateImageActivity reads
            // from.
            FileOutputStream fos = c.openFileOutput("locate_image.jpg", Context.MODE_PRIVATE);

            byte buffer[] =  new byte[8192];
            int read = 0;
            // read returns -1 at end of stream, which ends the loop; zero-length reads write
            // nothing.
            while (read >= 0)
            {
                read = fis.read(buffer, 0, buffer.length);
                if (read > 0)
                {
                    fos.write(buffer, 0, read);
                }
            }
            fis.close();
            // Flushes to disk before closing and before the external copy is deleted.
            fos.getFD().sync();
            fos.close();
            pictureFile.delete();
            retval = true;
        }
        catch (Exception e)
        {
            // Any failure, including a missing photo, leaves the result false.
            e.printStackTrace();
        }

        return retval;
    }

    /** used to ensure that buttons can fit into the screen */
    public static void updateButtons(Context context, Button b1, Button b2, Button b3)
    {
        // All three labels are measured as one string with the first button's paint.
        String btnText = b1.getText().toString() + b2.getText().toString() + b3.getText().toString();
        Rect bounds = new Rect();
        Paint textPaint = b1.getPaint();
        textPaint.getTextBounds(btnText, 0, btnText.length(), bounds);
        float buttonTextWidth = bounds.width();
        // A fixed 58 dp allowance is added, converted to pixels with the display density.
        float buttonBetweenWidth = 58 * context.getResources().getDisplayMetrics().density;
        float buttonRowWidth = buttonTextWidth + buttonBetweenWidth;
        float dm = context.getResources().getDisplayMetrics().widthPixels;

        // If the row is wider than the screen, all three buttons drop to 12 dp text and may wrap
        // to two lines; nothing resets them otherwise.
        if (dm < buttonRowWidth)
        {
            b1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            b1.setMaxLines(2);
            b1.invalidate();

            b2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            b2.setMaxLines(2);
            b2.invalidate();

            b3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            b3.setMaxLines(2);
            b3.invalidate();
        }

    }
}
