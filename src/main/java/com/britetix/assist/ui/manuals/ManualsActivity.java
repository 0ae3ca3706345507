/*
 * Lists devices and, when one is picked, downloads and opens its PDF manual through a
 * DisplayPdfTaskController created in onCreate. The progress dialog callbacks are passed on to
 * that controller, so cancelling the download dialog cancels the running task.
 */
package com.britetix.assist.ui.manuals;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.ui.ActivityBase;
import com.britetix.assist.ui.ProgressDialogFragment;
import com.britetix.assist.ui.device.list.DeviceListClient;
import com.britetix.assist.ui.device.list.DeviceListDevice;
import com.britetix.assist.ui.device.list.DeviceListItem;
import com.britetix.assist.ui.pdf.DisplayPdfTaskController;
import com.britetix.assist.util.IO;
import com.lanvobex.jabraassist.R;

import java.net.URL;
import java.util.List;

public final class ManualsActivity extends ActivityBase implements DeviceListClient, ProgressDialogFragment.Client {
   public static void start(Context context) {
      Intent intent = new Intent(context, ManualsActivity.class);
      context.startActivity(intent);
   }

   private DisplayPdfTaskController pdfTaskController;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setActionBarTitle(R.string.manual_header_title);
      setContentView(R.layout.device_list_activity);

      pdfTaskController = new DisplayPdfTaskController(this);
   }

   @Override
   public void onItemSelected(DeviceListItem item) {
      // Only device entries have a manual, and other list items are ignored. The manual URL and
      // the name used for the file and the messages both come from string resources tied to the
      // device.
      if (item instanceof DeviceListDevice) {
         BritetixDevices device = ((DeviceListDevice) item).device();
         URL url = IO.tryCreateUrl(getString(device.resManualUrl())).value();
         pdfTaskController.start(getString(device.resDeviceName()), url);
      }
   }

   /**
    * The controller returns the dialog unchanged.
    */
   @Override
   public ProgressDialog configureProgressDialog(ProgressDialog dialog) {
      return pdfTaskController.configureProgressDialog(dialog);
   }

   @Override
   public void onProgressDialogCancel() {
      pdfTaskController.onProgressDialogCancel();
   }

   @Override
   public List<DeviceListItem> populateList(List<DeviceListItem> items) {
      return items;
   }

}
