package com.britetix.assist.battery;

import com.britetix.assist.util.ValuePair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 *
 * Utilities for Graph for Battery Details screen
 *
 */
public class BatteryGraphUtil
{
	private Locale locale;
	private String formattedLabelString;
	private String todayLabelString;

	/**
	 * Creates a BatteryGraphUtil object
	 *
	 * @param newLocale A locale
	 * @param newFormattedLabelString A formatted string that will be used in value labels
	 * @param newTodayLabelString A string that will be used to indicate "Today" in value labels
	 */
	public BatteryGraphUtil (Locale newLocale, String newFormattedLabelString, String newTodayLabelString)
	{
		locale = newLocale;
		formattedLabelString = newFormattedLabelString;
		todayLabelString = newTodayLabelString;
	}

	/**
	 * Converts a List of GraphSamples into ValuePair object that contains
	 * normalized graph points (float array) and list of date/time labels for those points
	 *
	 * @param samples List if samples
	 * @param graphEndDate The latest date that is included in the graph
	 *
	 * @return Pair of normalized graph points and the list of labels for those points
	 */
	public ValuePair<float[], List<String>> toPointsAndLabels (List<GraphSample> samples, Date graphEndDate)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime (graphEndDate);

		Float[] bucketValues = Bucketizer.toBucketValues (samples);
		List<Float> floatTypeValues = new ArrayList<Float> (Arrays.asList (bucketValues));

		GraphValuesTrimmer.trimTrailingPoints (floatTypeValues);
		// The day count returned for the leading days removed shifts the label start date by that
		// many days, so the first label stays on the first remaining point.
		int days = GraphValuesTrimmer.shaveOffLeadingEmptyDays (floatTypeValues);
		calendar.add (Calendar.DAY_OF_MONTH, days);
		GraphValuesExchanger.exchangeNullValues (floatTypeValues, -1f);
		if (samples != null && samples.size () > 0)
		{
			GraphValuesExchanger.exchangeLastValue (floatTypeValues, samples.get (samples.size () - 1));
		}

		float[] points = toPoints (floatTypeValues);
		// One label per day of points (four slices a day, rounded up) plus a fixed 60 extra. For
		// example, 14 values give ceil(14 / 4) = 4, so 64 labels.
		int totalGeneratedLabels = BatteryConstants.NUM_GENERATED_LABELS_FOR_BATTERY_GRAPH + (int)Math.ceil ((float) floatTypeValues.size () / (float) BatteryConstants.NUM_SLICES_PER_DAY);
		// generateLabels advances this calendar in place, so it must not be reused as the graph
		// end date afterwards.
		List<String> labels = generateLabels (calendar, totalGeneratedLabels, new Date ());

		return new ValuePair<> (points, labels);
	}

	/**
	 * Converts a List of values into a float array of normalized points
	 *
	 * @param floatTypeValues Bucket values
	 * @return Float array of normalized points
	 */
	public float[] toPoints (List<Float> floatTypeValues)
	{
		// Null or empty input gives an empty array. Any null entry left in the list becomes 0.
		if (floatTypeValues == null || floatTypeValues.size () == 0)
		{
			return new float[0];
		}

		float[] points = new float[floatTypeValues.size ()];
		int i = 0;
		for (Float floatTypeValue: floatTypeValues)
		{
			if (floatTypeValue == null)
			{
				points[i] = 0;
			}
			else
			{
				points[i] = floatTypeValue;
			}
			++i;
		}

		return points;
	}

	/**
	 * Generates correct date/time labels for given day range
	 *
	 * @param startDate Beginning of date range
	 * @param numLabels Number of labels
	 * @param curDate Current date and time
	 * @return List of labels in Date/Time format
	 */
	public List<String> generateLabels (Calendar startDate, int numLabels, Date curDate)
	{
		// Comparing yyyyMMdd strings matches calendar days and ignores the time of day.
		SimpleDateFormat labelDate = new SimpleDateFormat ("yyyyMMdd");
		String curDayStr = labelDate.format (curDate);
		List<String> retList = new ArrayList<> ();
		for (int k = 0; k < numLabels; k++)
		{
			if (labelDate.format (startDate.getTime ()).equals (curDayStr))
			{
				// Today
				retList.add (todayLabelString);
			}
			else
			{
				String dateForMonthString = Integer.toString (startDate.get (Calendar.DAY_OF_MONTH));
				String monthName = startDate.getDisplayName (Calendar.MONTH, Calendar.SHORT, this.locale).toUpperCase ();
				// The format string gets the day of month as its first argument and the
				// upper-cased short month name as its second, for example "5" and "MAR".
				retList.add (String.format (this.locale, formattedLabelString, dateForMonthString, monthName));
			}
			// Moves the caller's Calendar forward one day per label.
			startDate.add (Calendar.DATE, 1);
		}
		return retList;
	}

}
