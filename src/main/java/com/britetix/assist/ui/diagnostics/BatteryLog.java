/*
 * Moves a device's battery-level history between the database and tab-separated text files in the
 * public Downloads directory. save writes a header line and then one "timestamp<TAB>percent" row
 * per reading, and loadBatteryLog parses such a file back into timestamp/percent pairs.
 * savedBatteryLogs lists the files ending in ".battery.txt" in that directory. load replaces the
 * stored readings and estimation data for one device address with a parsed file.
 * createSavedBatteryLogPicker offers the saved files in a dialog and imports the chosen one into
 * the address kept in preferences.
 */
package com.britetix.assist.ui.diagnostics;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.britetix.assist.app.AssistApp;
import com.britetix.assist.battery.estimation.BatteryEstimationUpdatesCollector;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.util.Action;
import com.britetix.assist.util.MacAddressEncoder;
import com.britetix.assist.util.Text;
import com.britetix.assist.util.ValuePair;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.Preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Importer/Exporter for battery level measurements.
 */
public final class BatteryLog {
    /**
     * Overwrites the named file in the log directory, because the append flag is false. On any
     * write error the writer is closed and the method returns without reporting it, so a partial
     * file may be left behind.
     */
    public static void save(String fileName, List<ValuePair<Date, Integer>> levels) {
        File path = logDirectory();
        File file = new File(path, fileName);

        FileWriter out = null;
        try {
            out = new FileWriter(file, false);
            // This pattern must match the one in loadBatteryLog so that exported files can be read
            // back in.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // Rows end in CRLF. The header is exactly one line because loadBatteryLog discards
            // only the first line it reads.
            out.write("TIMESTAMP\tBATTERY PERCENT\r\n");
            for (ValuePair<Date, Integer> pair : levels) {
                String dateStr = format.format(pair.first());
                String intStr = Integer.toString(pair.second());

                out.write(dateStr);
                out.write("\t");
                out.write(intStr);
                out.write("\r\n");
            }
        }
        catch (IOException exc) {
            try {
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException closeExc) {}
            return;
        }

        try {
            // Flushing before close pushes the buffered rows to the file; errors at this stage are
            // ignored.
            out.flush();
            out.close();
        }
        catch (IOException exc) {}
    }

    /**
     * Returns an empty list when listFiles yields null, as it does for a missing or unreadable
     * directory. Otherwise it returns a fixed-size list backed by the array, in whatever order
     * listFiles produced.
     */
    public static List<File> savedBatteryLogs() {
        File path = logDirectory();

        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Accepts any name ending in ".battery.txt", which is the suffix that
                // saveBatteryLog in the viewer appends to exported files.
                return filename.matches("^(?:.*)\\.battery\\.txt$");
            }
        };

        File[] files = path.listFiles(filter);

        if (files == null) {
            return new ArrayList<File>();
        }
        else {
            return Arrays.asList(files);
        }
    }

    /**
     * Reads the whole file into memory. The first bad row aborts the load with an exception, and
     * no partial list is returned.
     */
    public static List<ValuePair<Date, Integer>> loadBatteryLog(File file) throws IOException, ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<ValuePair<Date, Integer>> entries = new ArrayList<ValuePair<Date, Integer>>();

        FileReader in = null;
        try {
            in = new FileReader(file);
            BufferedReader reader = new BufferedReader(in);

            // skip header
            reader.readLine();

            int lineNum = 1;
            String line;
            while ((line = reader.readLine()) != null) {
                lineNum++;
                // Blank lines after the header are skipped, but they still advance lineNum.
                if (Text.isBlankOrNull(line)) {
                    continue;
                }

                // Only the first two tab-separated fields are used and any extra columns are
                // ignored. A missing field becomes "", which then makes the date parse or parseInt
                // fail.
                String[] parts = line.split("\t");

                String dateString = (parts.length > 0) ? parts[0] : "";
                String levelString = (parts.length > 1) ? parts[1] : "";

                // A failure here throws a ParseException whose offset is a position inside the
                // date text, not a line number. parse(String) ignores any text that follows a
                // matching date.
                Date date = format.parse(dateString);

                int level;
                try {
                    level = Integer.parseInt(levelString);
                }
                catch (NumberFormatException exc) {
                    // Number errors are rewrapped so that callers only handle ParseException. Here
                    // the error offset carries the line number.
                    throw new ParseException(exc.toString(), lineNum);
                }

                entries.add(new ValuePair<Date, Integer>(date, level));
            }
            reader.close();
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
            }
            catch (IOException exc) {}
        }

        return entries;
    }

    /**
     * Builds the dialog but does not show it. The file list is captured when the dialog is built,
     * so the tapped index refers to that snapshot. If the stored address is not a valid MAC
     * string, a tap does nothing.
     */
    public static AlertDialog createSavedBatteryLogPicker(final Context context, final Action onImportComplete) {
        final List<File> files = BatteryLog.savedBatteryLogs();
        String[] lines = new String[files.size()];

        for (int i = 0; i < files.size(); i++) {
            lines[i] = files.get(i).getName();
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        dialog.setTitle("Select battery log to import:");
        dialog.setItems(lines, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                String destDevAddress = currentDeviceAddress();

                if (MacAddressEncoder.isValidMacString(destDevAddress)) {
                    File source = files.get(which);

                    try {
                        // Either failure is reported by a Toast and returns early, so
                        // onImportComplete runs only after a successful import.
                        BatteryLog.load(source, destDevAddress);
                    } catch (IOException exc) {
                        Toast.makeText(context, "Failed to load battery log (IOException): " + exc, Toast.LENGTH_LONG).show();
                        return;
                    } catch (ParseException exc) {
                        Toast.makeText(context, "Failed to load battery log (ParseException): " + exc, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Toast.makeText(context, "Replaced logged battery data for " + destDevAddress, Toast.LENGTH_SHORT).show();

                    if (onImportComplete != null) {
                        onImportComplete.invoke();
                    }
                }
            }
        });

        return dialog.create();
    }

    /**
     * The file is parsed before anything is deleted, so a malformed file throws while the device's
     * existing data is still intact. Only a fully parsed file wipes and replaces the readings and
     * estimation data.
     */
    public static void load(File file, String destDevAddr) throws IOException, ParseException {
        List<ValuePair<Date, Integer>> levels =  BatteryLog.loadBatteryLog(file);

        AssistApp.instance().dbDeviceRepository().battery().deleteAll(destDevAddr);
        AssistApp.instance().batteryEstimationRepository().deleteAll(destDevAddr);

        // The peak value is read from an integer resource and widened to float for the collector.
        float peakBatteryLevel = AssistApp.instance().getApplicationContext().getResources().getInteger(R.integer.battery_estimation_peak_value);
        BatteryEstimationUpdatesCollector batteryEstimationUpdatesCollector = new BatteryEstimationUpdatesCollector(AssistApp.instance().batteryEstimationRepository(), peakBatteryLevel);

        // Each reading is stored and also fed to the estimation collector in file order, so the
        // estimation data is rebuilt from the imported history.
        for (ValuePair<Date, Integer> pair : levels) {
            Date time = pair.first();
            int percent = pair.second();

            AssistApp.instance().dbDeviceRepository().battery().registerBatteryLevel(time, destDevAddr, percent);
            batteryEstimationUpdatesCollector.batteryLevelUpdate(destDevAddr, percent, time);
        }
    }

    /**
     * Both save and savedBatteryLogs use this directory, which is why exported files appear in the
     * import picker.
     */
    private static File logDirectory() {
        String publicDir = Environment.DIRECTORY_DOWNLOADS;
        return Environment.getExternalStoragePublicDirectory(publicDir);
    }

    private static String currentDeviceAddress() {
        // Falls back to an empty string when no address has been stored.
        return Preferences.getString("last_bt_address", "");
    }

    private static BritetixDevices currentDevice() {
        String id = Integer.toString(Preferences.getInt("connected_device_id", -1));
        return BritetixDevices.tryObtainFromNumericId(id);
    }
}
