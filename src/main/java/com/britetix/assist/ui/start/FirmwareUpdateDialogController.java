/*
 * Walks the user through a two-step firmware update prompt: an offer dialog, then a disclaimer
 * dialog with a link, and only the disclaimer's confirm button runs the caller's update action.
 * Confirming the offer dismisses the pending update notification before opening the disclaimer. A
 * flag limits the offer to one showing until reset is called. The two dialog fields hold the open
 * dialogs so that dismissAll can close them and isShown can report them.
 */
package com.britetix.assist.ui.start;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.fwu.FirmwareUpdateNotification;
import com.britetix.assist.ui.util.ViewUtils;
import com.britetix.assist.util.Action;
import com.britetix.assist.util.Maybe;
import com.lanvobex.jabraassist.R;
import com.lanvobex.lib.utils.DialogBuilder;

public class FirmwareUpdateDialogController {
    private final static String TAG = "FirmwareUpdateDialogController";
    /**
     * Set on the first call to showAvailableUpdateDialog and cleared only by reset.
     */
    private boolean hasDialogBeenShown = false;
    private AlertDialog availableUpdateDialog;
    private AlertDialog eulaDialog;
    private FirmwareUpdateNotification firmwareUpdateNotification = new FirmwareUpdateNotification();

    public void dismissAll() {
        dismissAvailableUpdateDialog();
        dismissEulaDialog();
    }

    public void reset() {
        hasDialogBeenShown = false;
        dismissAll();
    }

    /**
     * True while either dialog reference is held; the references are cleared only through
     * dismissAll or reset, not by the dialogs' own buttons.
     */
    public boolean isShown() {
        return availableUpdateDialog != null || eulaDialog != null;
    }

    public void showAvailableUpdateDialog(final Context context, BritetixDevices device, final Action onUpdateHandler, final Maybe<Runnable> onCancelHandler) {
        if(hasDialogBeenShown) {
            Logg.d(TAG, "FWU dialog has already been shown, skipping.");
            return;
        }

        hasDialogBeenShown = true;
        // Resolved before the dialog is built; it is used only for the offer dialog's cancel
        // button.
        final Runnable cancelHandler = getCancelHandler(context, onCancelHandler);

        if(availableUpdateDialog != null) {
            Logg.d(TAG, "FWU dialog is already shown, skipping.");
            return;
        }

        availableUpdateDialog = DialogBuilder.showOkCancelDialog(
                context,
                context.getString(R.string.Assist_Helena_32),
                context.getString(R.string.Assist_Helena_162, device.getDeviceName()),
                context.getString(R.string.Assist_Helena_41),
                context.getString(R.string.china_updater_later),
                new Runnable() {
                    // Confirming the offer leads to the disclaimer rather than straight to the
                    // update.
                    @Override
                    public void run() {
                        firmwareUpdateNotification.dismissNotification(context);

                        showEulaDialog(context, onUpdateHandler, onCancelHandler);
                    }
                },
                cancelHandler);
    }

    /**
     * Returns the caller's handler when present; otherwise a fallback that only dismisses the
     * update notification.
     */
    private Runnable getCancelHandler(final Context context, Maybe<Runnable> onCancelHandler) {
        if(onCancelHandler.hasValue()) {
            return onCancelHandler.value();
        }

        return new Runnable() {
            @Override
            public void run() {
                firmwareUpdateNotification.dismissNotification(context);

            }
        };
    }

    private void dismissAvailableUpdateDialog() {
        if(availableUpdateDialog != null) {
            availableUpdateDialog.dismiss();
            availableUpdateDialog = null;
        }
    }

    private void showEulaDialog(final Context context, final Action onUpdateHandler, final Maybe<Runnable> onCancelHandler) {
        if(eulaDialog != null) {
            Logg.d(TAG, "EULA dialog already shown, skipping.");
            return;
        }

        TextView textView = new TextView(context);

        // 5 dp converted to pixels goes on the top and bottom, and four times it (20 dp) on the
        // left and right.
        final int horizontalPadding = (int)ViewUtils.dpToPixels(5, context);
        final int horizontalPadding4 = horizontalPadding * 4;
        textView.setPadding(horizontalPadding4, horizontalPadding, horizontalPadding4, horizontalPadding);

        // The anchor is assembled from the URL and title strings and inserted into the body
        // string, which Html.fromHtml turns into a link span.
        textView.setText(Html.fromHtml(context.getString(
                R.string.fw_disclaimer_dialog_body_a, "<a href='" + context.getString(R.string.fw_disclaimer_link) + "'>" + context.getString(R.string.fw_disclaimer_link_title_a) + "</a>")));

        // Without LinkMovementMethod the link would render but taps would not open it.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // The cancel button here gets the caller's Maybe as given, not the fallback from
        // getCancelHandler.
        eulaDialog = DialogBuilder.showOkCancelDialog(
                context,
                context.getString(R.string.fw_disclaimer_dialog_title),
                textView,
                context.getString(R.string.fw_disclaimer_dialog_ok),
                context.getString(R.string.fw_disclaimer_dialog_cancel),
                new Runnable() {

                    @Override
                    public void run() {
                        // The only place the caller's update action runs.
                        onUpdateHandler.invoke();
                    }
                },
                onCancelHandler);
    }

    private void dismissEulaDialog() {
        if(eulaDialog != null) {
            eulaDialog.dismiss();
            eulaDialog = null;
        }
    }
}
