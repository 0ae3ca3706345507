/*
 * Builds the dialog that tells the user text-to-speech setup is needed. A flag in the default
 * shared preferences makes a first-time wording appear once and a standard wording afterwards.
 * Both versions offer OK and cancel, which just close the dialog, and a setup button that starts
 * MessageReadoutSettingsActivity.
 */
package com.britetix.assist.ui.settings.tts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.lanvobex.jabraassist.R;

public final class ConfirmationDialog {
  /**
   * Example: on a fresh install the flag is false, so the first call returns the first-time dialog
   * and sets the flag; later calls return the setup-needed dialog until resetFirstTimeSetupNeeded
   * clears the flag.
   */
  public static AlertDialog create(Context context) {
    return (hasFirstTimeSetupNeededDialogBeenShown(context))
        ? setupNeeded(context)
        : firstTimeSetupNeeded(context);
  }

  /**
   * Clearing the flag makes the next create return the first-time wording again.
   */
  public static void resetFirstTimeSetupNeeded(Context context) {
    setHasFirstTimeSetupNeededDialogBeenShown(context, false);
  }

  private static AlertDialog setupNeeded(Context context) {
    return create(
        context,
        R.string.tts_dialog_enable_setupneeded_title,
        R.string.tts_dialog_enable_setupneeded_body);
  }

  private static AlertDialog firstTimeSetupNeeded(Context context) {
    // The flag is set when the dialog is built, not when it is shown, so a dialog that is created
    // but never shown still uses up the first-time wording.
    setHasFirstTimeSetupNeededDialogBeenShown(context, true);
    return create(
        context,
        R.string.tts_dialog_enable_setupneeded_firsttime_title,
        R.string.tts_dialog_enable_setupneeded_firsttime_body);
  }

  private static AlertDialog create(
      final Context context, final int titleResId, final int messageResId) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setIcon(R.drawable.tile_message_readout_active);

    builder.setTitle(titleResId);
    builder.setMessage(messageResId);
    builder.setPositiveButton(
        R.string.tts_dialog_enable_button_ok,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });
    builder.setNeutralButton(
        R.string.tts_dialog_enable_button_setup,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            MessageReadoutSettingsActivity.Companion.start(context);
          }
        });
    builder.setNegativeButton(
        R.string.tts_dialog_enable_button_cancel,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });

    return builder.create();
  }

  private static boolean hasFirstTimeSetupNeededDialogBeenShown(Context context) {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    // The preference key is itself a string resource, so the reader and the writer both resolve it
    // the same way; a value that was never stored reads as false.
    return sharedPreferences.getBoolean(
        context.getString(R.string.tts_dialog_enable_setupneeded_shown), false);
  }

  private static void setHasFirstTimeSetupNeededDialogBeenShown(
      Context context, boolean hasShown) {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    // apply writes asynchronously: readers of the same SharedPreferences see the new value at
    // once, but it reaches disk later.
    sharedPreferences
        .edit()
        .putBoolean(context.getString(R.string.tts_dialog_enable_setupneeded_shown), hasShown)
        .apply();
  }
}
