/*
 * Keeps at most one DisplayPdfTask for the activity. start cancels any running task before trying
 * a new one, and stop or a cancelled progress dialog cancels the task and forgets it.
 */
package com.britetix.assist.ui.pdf;

import android.app.ProgressDialog;

import androidx.fragment.app.FragmentActivity;

import com.britetix.assist.ui.ProgressDialogFragment;
import com.britetix.assist.util.Maybe;

import java.net.URL;

public final class DisplayPdfTaskController implements ProgressDialogFragment.Client {
   private final FragmentActivity activity;
   private Maybe<DisplayPdfTask> pdfTask = new Maybe<>();

   public DisplayPdfTaskController(FragmentActivity activity) {
      this.activity = activity;
   }

   public void start(String message, URL url) {
      if (pdfTask.hasValue()) {
         stop();
      }
      // Empty when no PDF viewer is available; the user has already seen a dialog, so nothing
      // runs.
      pdfTask = DisplayPdfTask.tryCreate(activity, message, url);
      if (pdfTask.hasValue()) {
         pdfTask.value().execute();
      }
   }

   public void stop() {
      if (pdfTask.hasValue()) {
         pdfTask.value().cancel(true);
         pdfTask = new Maybe<>();
      }
   }

   @Override
   public void onProgressDialogCancel() {
      stop();
   }

   @Override
   public ProgressDialog configureProgressDialog(ProgressDialog dialog) {
      return dialog;
   }

}
