package com.britetix.assist.battery;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.britetix.assist.db.device.DeviceDbHelper;
import com.britetix.assist.db.device.SQLiteDeviceDbRepository;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.util.MacAddressEncoder;
import com.britetix.assist.util.ValuePair;
import com.lanvobex.jabraassist.utils.Preferences;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Gets battery graph samples
 *
 */
public class BatterySamplesFetcher
{
	private static final String TAG = "BatterySamplesFetcher";


	/**
	 * Creates a list of battery graph samples
	 *
	 * @param context application context
	 * @param endDate end date of the samples' time window
	 *
	 * @return a list of single battery graph samples
	 */
	public static List<GraphSample> fetchGraphSamples( Context context, Date endDate )
	{
		// open SQLite db
		DeviceDbHelper dbHelper = DeviceDbHelper.instance( context );
		// The helper is closed in finally on every exit, including the early return when no device
		// address is saved.
		try
		{
			List<GraphSample> samples = new ArrayList<>();

			// how many days are included in the battery graph
			int numDaysInGraph = BatteryConstants.NUM_DAYS_IN_GRAPH;

			// consult Preferences to find out current device
			String currentDeviceAddress = currentDeviceAddress();
			// Without a valid saved address, an empty list is returned and the database is not
			// queried.
			if ( ! MacAddressEncoder.isValidMacString( currentDeviceAddress ) )
			{
				// no valid address saved yet by a registered device
				return samples;
			}

			// read battery samples from SQLite db
			SQLiteDeviceDbRepository deviceDbRepository = new SQLiteDeviceDbRepository( dbHelper );

			// The query window starts numDaysInGraph + 1 days before endDate: 5 + 1 = 6 days back,
			// one day more than the graph shows.
			for ( ValuePair<Date, Integer> loggedLevel : deviceDbRepository.battery().loggedLevels( currentDeviceAddress, daysBefore( endDate, numDaysInGraph + 1 ) ) )
			{
				Date loggedDate = loggedLevel.first();
				int levelPercent = loggedLevel.second();

				// make graph sample out of each logged battery level
				Calendar loggedDateCal = Calendar.getInstance();
				loggedDateCal.setTime( loggedDate );
				// Days are counted from endDate, so a level logged the day before endDate gets day
				// -1.
				int day = daysDifference( endDate, loggedDate );
				int hour = loggedDateCal.get( Calendar.HOUR_OF_DAY );
				int minute = loggedDateCal.get( Calendar.MINUTE );
				samples.add( new GraphSample( day, hour, minute, levelPercent ) );
				Logg.d( TAG, "\nFrom: LOGGED SAMPLE IN DATABASE '" + loggedDate + "' '" + levelPercent + "''" );
				Logg.d( TAG, "To: BATTERY SAMPLE IN GRAPH '" + day + "'" + hour + "'" + minute + "'" + levelPercent + "'" );
			}

			return samples;

		} finally
		{
			// close SQLite db
			if ( dbHelper != null )
			{
				dbHelper.close();
			}
		}
	}


	/**
	 * Returns Mac address of current device
	 */
	private static String currentDeviceAddress()
	{
		return Preferences.getString( "last_bt_address", "" );
	}


	/**
	 * returns difference in days from the first date to the second date
	 */
	private static int daysDifference( Date endDate, Date beginDate )
	{
		Calendar end = Calendar.getInstance();
		end.setTime( endDate );
		end.set( Calendar.HOUR_OF_DAY, 0 );
		end.set( Calendar.MINUTE, 0 );
		end.set( Calendar.SECOND, 0 );
		end.set( Calendar.MILLISECOND, 0 );

		Calendar begin = Calendar.getInstance();
		begin.setTime( beginDate );
		begin.set( Calendar.HOUR_OF_DAY, 0 );
		begin.set( Calendar.MINUTE, 0 );
		begin.set( Calendar.SECOND, 0 );
		begin.set( Calendar.MILLISECOND, 0 );

		// Both dates are cut to midnight first, so only calendar days count. Rounding absorbs 23-
		// or 25-hour days at a daylight-saving change: 23 h / 24 h = 0.958 rounds to 1.
		return Math.round( ( begin.getTime().getTime() - end.getTime().getTime() ) / 86400000f ); // 24 hours * 60 * 60 * 1000
	}


	/**
	 * returns a date that is number of days before the given date
	 */
	private static Date daysBefore( Date date, int days )
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime( date );
		// A negative amount moves the date back, across month boundaries if needed.
		cal.add( Calendar.DAY_OF_MONTH, -(days) );
		return cal.getTime();
	}


	/**
	 * Loads a mock set of battery graph samples for the sake of test-driving the graph
	 *
	 * @param context Application context
	 * @param assetFilename Asset filename with mock samples, one comma-separated sample per line
	 *                      (month, day, hour, minute, battery level, flag)
	 * @return LIst of loaded samples
	 */
	public static List<GraphSample> loadGraphSamples (Context context, String assetFilename)
	{
		List<GraphSample> samples = new ArrayList<> ();
		InputStream is        = null;
		BufferedReader reader = null;
		String toastMessage   = "";

		try
		{
			is = context.getResources ().getAssets ().open (assetFilename);
			// Each line must hold at least six comma-separated fields. For example, "3, 12, 14,
			// 30, 85, 0" becomes day 12, 14:30, level 85.
			reader = new BufferedReader (new InputStreamReader (is));
			String line;

			while ((line = reader.readLine ()) != null)
			{
				GraphSample sample = processLine (line);
				samples.add (sample);
			}

			toastMessage = "Samples loaded";
		}
		catch (FileNotFoundException e)
		{
			toastMessage = "Samples not found";
		}
		catch (IOException e)
		{
			toastMessage = "Cannot read samples";
		}
		catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
		{
			// Samples parsed before the invalid line stay in the returned list.
			toastMessage = "Samples not valid";
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close ();
				}
				catch (IOException e)
				{
					// Closing the reader also closes the stream, so the second close below has
					// nothing left to do.
					Log.d (TAG, "Could not close BufferedReader. No worries.");
				}
			}
			if (is != null)
			{
				try
				{
					is.close ();
				}
				catch (IOException e)
				{
					Log.d (TAG, "Could not close InputStream. No worries.");
				}
			}
		}

		// A toast is shown for every outcome, so this must run on a thread with a Looper.
		Toast.makeText (context, toastMessage, Toast.LENGTH_SHORT).show ();
		return samples;
	}

	private static GraphSample processLine (String fileLine)
	{
		String[] temp = fileLine.split (",");
		// The month and flag columns are not used, but must be present
		Integer.parseInt (temp[0].trim ());
		Integer day   = Integer.parseInt (temp[1].trim ());
		Integer hour  = Integer.parseInt (temp[2].trim ());
		Integer min   = Integer.parseInt (temp[3].trim ());
		float   batt  = Float.parseFloat (temp[4].trim ());
		// Reading temp[5] still requires the sixth field to be present.
		temp[5].trim ();

		return new GraphSample (day, hour, min, batt);
	}

}
