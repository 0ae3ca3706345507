package com.britetix.assist.ui.locate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.britetix.assist.app.AppVariant;
import com.britetix.assist.diagnostics.AppLog;
import com.britetix.assist.ui.diagnostics.DiagnosticsPreferences;
import com.britetix.assist.ui.locate.maps.BaiduMapFragment;
import com.britetix.assist.ui.locate.maps.GoogleMapFragment;
import com.britetix.assist.ui.locate.maps.MapFragment;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.service.modules.ServiceModule;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.jabraassist.utils.Preferences;
import com.lanvobex.jabraassist.utils.VersionChecker;
import com.lanvobex.lib.data.DataRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * LocationHelper provides several static utility methods.
 *
 */
public class LocationHelper{

	/**
	 * In milliseconds, compared against differences of Location.getTime() in isBetterLocation.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	/**
	 * Checks, if the app is connected with the headset.
	 *
	 * @return <code>true</code>, if the app and headset are connected, <code>false</code> otherwise.
	 */
	public static boolean isConnectionConnected(){
		final String status = HeadsetStatus.getInstance().getLastData(ServiceModule.TYPE_CONNECTION_PRIMARY);
		if(status!=null){
			return status.equals("connected");
		}
		return false;
	}

	/**
	 * Checks, if the headset is connected to its Bluetooth adapter.
	 * 
	 * @return <code>true</code>, if the app and headset are connected, <code>false</code> otherwise.
	 */
	public static boolean isDeviceConnected(){
		return Preferences.isEnabled("device_connected");
	}

	/**
	 * Checks, if the supplied DataRecord is an automatic disconnected record without (last known) 
	 * location info.
	 * 
	 * @param dr DataRecord to be checked.
	 * @return <code>true</code>, if it is, <code>false</code> otherwise.
	 */
	public static boolean isDisconnectedNoLocation(DataRecord dr){
		// The type checks here compare the exact stored string, so renaming a type value stops
		// existing records from matching.
		return dr.get("db_map_pins_field_type").equals("pin_type_auto_disconnected_no_loc");
	}

	/**
	 * Checks, if the supplied DataRecord is an automatic connected record.
	 * 
	 * @param dr DataRecord to be checked.
	 * @return <code>true</code>, if it is, <code>false</code> otherwise.
	 */
	public static boolean isConnected(DataRecord dr){
		return dr.get("db_map_pins_field_type").equals("pin_type_auto_connected");
	}
	
	/**
	 * Checks, if the supplied DataRecord is an automatic connected record without (last known) 
	 * location info.
	 * 
	 * @param dr DataRecord to be checked.
	 * @return <code>true</code>, if it is, <code>false</code> otherwise.
	 */
	public static boolean isConnectedNoLocation(DataRecord dr){
		return dr.get("db_map_pins_field_type").equals("pin_type_auto_connected_no_loc");
	}

	/**
	 * Checks, if the supplied DataRecord is an automatic disconnected record.
	 * 
	 * @param dr DataRecord to be checked.
	 * @return <code>true</code>, if it is, <code>false</code> otherwise.
	 */
	public static boolean isDisconnected(DataRecord dr){
		return dr.get("db_map_pins_field_type").equals("pin_type_auto_disconnected");
	}

	/**
	 * Determines, if route button is enabled based on reverse geolocation capability.
	 *
	 * @param ctx Context dependent for some APIs.
	 * @return <code>true</code>, if button is enabled, <code>false</code> otherwise.
	 */
	public static boolean isRouteButtonEnabled(Context ctx){
		return isReverseGeocodingEnabled(ctx);
	}

	/**
	 * Checks various preference rules in order to determine if Android geolocation should be used.
	 *
	 * @param ctx Context dependent for some APIs.
	 * @return <code>true</code> if geolocation enabled, <code>false</code> otherwise.
	 */
	public static boolean isReverseGeocodingEnabled(Context ctx){
		// The Chinese variant never geocodes, and the international variant stops when the
		// operator suggests China. Any other variant always geocodes.
		if (AppVariant.isChinese())
			return false;

		return !(AppVariant.isInternational() && isInChina(ctx));
	}

	/**
	 * Based on the Telephony operator, a China assumtion is being made.
	 *
	 * @param ctx Context dependent for some APIs.
	 * @return <code>true</code> if China is assumed to be the country, false otherwise.
	 */
	public static boolean isInChina(Context ctx){
		return VersionChecker.isOperatorBlacklisted(ctx);
	}

	/**
	 * Retrieves a beautiful date in format kk:mm, dd.MM.yyyy. <br>
	 * If this format needs to be changed, you have to change it here.
	 *
	 * @param date to be parsed.
	 * @return a better looking date than the standard numbers.
	 */
	public static String parseDate(String date) {
		// kk counts hours 1-24, so 00:05 shows as "24:05". date must be epoch milliseconds written
		// as a decimal string.
		SimpleDateFormat formatter = new SimpleDateFormat("kk:mm, dd.MM.yyyy");
		return formatter.format(new Date(Long.parseLong(date)));
	}

	/**
	 * returns appropriate MapFragment according to the diagnostics override, the app variant
	 * and the assumed country.
	 *
	 * @param ctx Context dependent for some APIs.
	 * @return a new BaiduMapFragment or GoogleMapFragment
	 */
	public static MapFragment getRelevantFragment(Context ctx)
	{
		Boolean override = DiagnosticsPreferences.Features.Maps.override(ctx);
		// A non-null diagnostics override wins. Otherwise Baidu is used for the Chinese variant or
		// when China is assumed.
		boolean useBaiduMaps = override != null ? override : AppVariant.isChinese() || isInChina(ctx);
		return useBaiduMaps ? new BaiduMapFragment() : new GoogleMapFragment();
	}

	/**
	 * Checks if 2 locations are from the same provider.
	 * 
	 * @param location1 Location 1
	 * @param location2 Location 2
	 * 
	 * @return true if p1 and p2 come from the same provider
	 */
	public static boolean isSameProvider(Location location1, Location location2){
		String provider1 = location1.getProvider();
		String provider2 = location2.getProvider();
		// Two null providers count as the same provider.
		return provider1 == null ? provider2 == null : provider1.equals(provider2);
	}

	/**
	 * Decides whether location should replace currentBestLocation. A fix more than two minutes
	 * newer always wins, and one more than two minutes older always loses. Otherwise a more
	 * accurate fix wins. A newer fix also wins if it is not less accurate, or if it is at most 200
	 * m less accurate and from the same provider.
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation){
		if(currentBestLocation == null){
			// A new location is always better than no location
			return true;
		}

		// Check if the new location is newer or older by more than two minutes
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer = timeDelta > 0;
		if(isSignificantlyNewer){
			return true;
		} else if(isSignificantlyOlder){
			return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracy_delta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracy_delta > 0;
		boolean isMoreAccurate = accuracy_delta < 0;
		boolean isSignificantlyLessAccurate = accuracy_delta > 200;

		// Decide if the new location would be better to use based on recency and accuracy
		boolean isBetter = false;
		if(isMoreAccurate){
			isBetter = true;
		} else if(isNewer && !isLessAccurate){
			isBetter = true;
		} else if(isNewer && !isSignificantlyLessAccurate && isSameProvider(location, currentBestLocation)){
			isBetter = true;
		}
		return isBetter;
	}

	/**
	 * Startup the camera app via implicit intent.
	 * @param a activity that receives the result
	 */
	public static void takePic( Activity a ) {		
		try 
		{
			Intent takePictureIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
			takePictureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);


			// getExternalFilesDir creates a directory named locate_image.jpg, so the photo lives
			// inside it under the same name; photoAdded rebuilds this path. The call returns null
			// without external storage, and the catch turns that into a toast.
			File photo = new File(a.getExternalFilesDir("locate_image.jpg").getAbsolutePath() + "/locate_image.jpg");
			photo.getParentFile().mkdirs();
			// The authority must match the FileProvider declared for the app.
			Uri photoUri = FileProvider.getUriForFile(a, "com.lanvobex.jabraassist.provider", photo);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			// The result reaches a's onActivityResult with request code 45627.
			a.startActivityForResult( takePictureIntent, LocateActivity.ACTION_TAKE_PICTURE);
		} catch (NullPointerException e)
		{
			// no external storage available
			Toast.makeText( a, R.string.fs_error, Toast.LENGTH_LONG).show();
		}

	}

	/** Called when the Camera app has delivered a picture.
	 * Copy Image from external storage into internal. */
	public static boolean photoAdded(Context ctx){
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try{
			AppLog.msg("WE GOT PICTURE!!!");

			//get the picture file
			File externalFile = ctx.getExternalFilesDir("locate_image.jpg").getAbsoluteFile();
			File shortExternalName = new File(externalFile.getAbsolutePath() + "/locate_image.jpg");
			fis = new FileInputStream(shortExternalName);

			//copy to internal file
			fos = ctx.openFileOutput("locate_image.jpg",Context.MODE_PRIVATE);

			//and copy its data to the internal storage
			byte buffer[] = new byte[8192];
			int len=0;
			// read returns -1 at end of stream, which ends the loop; a zero-length read writes
			// nothing.
			while(len>=0){
				len = fis.read(buffer,0,8192);
				if(len>0){
					fos.write(buffer,0,len);
				}
			}

			//close the files
			fis.close();
			// The sync forces the copy to disk before the external original is deleted.
			fos.getFD().sync();
			fos.close();

			//delete the external file
			shortExternalName.delete();
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}finally{
			try{ if(fis!=null) fis.close(); }catch(Exception ignored){}
			try{ if(fos!=null) fos.close(); }catch(Exception ignored){}
		}
	}

	public static void updateButtons(Context ctx, Button button1, Button button2, Button button3) {
		String text = button1.getText().toString() + button2.getText().toString() + button3.getText().toString();
		Rect bounds = new Rect();
		button1.getPaint().getTextBounds(text, 0, text.length(), bounds);
		// Shrinks all three buttons when their combined label width, measured with button1's
		// paint, plus 58 dp exceeds the screen width. At density 3 on a 1080 px screen that means
		// any label total over 906 px. The sizes are never restored here.
		if (ctx.getResources().getDisplayMetrics().widthPixels < bounds.width() + 58 * ctx.getResources().getDisplayMetrics().density) {
			float textSize = 12;
			int maxLines = 2;
			button1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			button1.setMaxLines(maxLines);
			button1.invalidate();
			button2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			button2.setMaxLines(maxLines);
			button2.invalidate();
			button3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			button3.setMaxLines(maxLines);
			button3.invalidate();
		}
	}

}
