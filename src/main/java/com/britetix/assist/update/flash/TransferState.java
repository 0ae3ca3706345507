/*
 * Runs the transfer step. On entry it starts a 600,000 ms timeout and sends the start-OTA message,
 * which carries the desired language code. A 719 message carries a status in arg2: -6 fails the
 * step, 0 finishes it, and -5 or -7 forward progress. Other arg2 values are ignored. A 601 message
 * showing the headset as not connected fails the step with a lost-connection error.
 */
package com.britetix.assist.update.flash;

import android.os.Message;

import com.cylarex.jabraservice.Headset;
import com.cylarex.jabraservice.OtaProgress;
import com.britetix.assist.firmware.BritetixFirmware;

public class TransferState implements FirmwareUpgradeState {
    private FirmwareUpgrade firmwareUpgrade;
    private FirmwareUpgrade.ProgressListener progressListener;
    private FirmwareUpgrade.Progress progress;
    int timeoutMillis = 600 * 1000;

    public TransferState(FirmwareUpgrade firmwareUpgrade,
                         FirmwareUpgrade.ProgressListener progressListener) {
        this.firmwareUpgrade = firmwareUpgrade;
        this.progressListener = progressListener;
        this.progress = new FirmwareUpgrade.Progress();
        this.progress.code = FirmwareUpgrade.ProgressCode.TRANSFERRING;
    }

    @Override
    public void execute() {
        firmwareUpgrade.startTimeoutTimer(this, timeoutMillis, "Timeout during download of firmware file.");
        firmwareUpgrade.sendStartOtaUpdateMessage();
    }

    @Override
    public void messageFromBritetixService(Message msg) {
        switch (msg.what) {

            case 719:
                switch (msg.arg2) {
                    case -6:
                        firmwareUpgrade.stopTimeoutTimer();
                        firmwareUpgrade.stateFailed(this, BritetixFirmware.FIRMWARE_ERROR_OTHER, "Transfer failed.");
                        break;
                    case 0:
                        // No timer stop is needed here, because stateFinished stops the timer
                        // itself.
                        firmwareUpgrade.stateFinished();
                        break;
                    case -5:
                    case -7:
                        updateProgress(msg);
                        break;
                }
                break;

            case 601:
                Headset headset = (Headset) msg.getData().getSerializable("com.cylarex.jabraservice.headset");
                boolean disconnected = (headset.connected == Headset.ConnectStatus.NOTCONNECTED);
                if (disconnected) {
                    firmwareUpgrade.stopTimeoutTimer();
                    firmwareUpgrade.stateFailed(this, BritetixFirmware.FIRMWARE_ERROR_LOST_CONNECTION, "Transfer failed due to lost connection.");
                }
        }
    }

    /**
     * Only the ERASING and UPLOADING statuses are forwarded, each as a new Progress. A missing
     * progress object or any other status sends nothing.
     */
    private void updateProgress(Message msg) {
        OtaProgress otaProgress = (OtaProgress) msg.getData().getSerializable("com.cylarex.jabraservice.dfu_ota_progress");
        if (otaProgress!=null) {
            switch (otaProgress.status) {
                case ERASING: progressListener.onProgress(new FirmwareUpgrade.Progress(FirmwareUpgrade.ProgressCode.ERASING)); break;
                case UPLOADING: progressListener.onProgress(new FirmwareUpgrade.Progress(FirmwareUpgrade.ProgressCode.TRANSFERRING,
                        getProgressPct(otaProgress.itemCount, otaProgress.itemNumber, otaProgress.progressPct))); break;
                default: break;
            }
        }
    }

    /**
     * Splits 100 percent evenly over the files. The first currentFile files count as done, and the
     * current file adds its share. For example, 4 files, currentFile 1 and 50 percent give 0.25 +
     * 0.125 = 0.375, which truncates to 37. A zero count returns 0 instead of dividing by zero.
     * The last file at 100 percent returns 100, where the formula would give more: with 2 files,
     * 1.0 + 0.5 gives 150.
     */
    private int getProgressPct(int fileCount, int currentFile, int currentFileProgressPct) {
        if (0==fileCount) return 0;
        if (fileCount==currentFile && 100==currentFileProgressPct) return 100;

        float fileSize = 1f / fileCount;                    // File part in relation to total.
        float percent = fileSize * (currentFileProgressPct/100f);   // Current file part percentage in relation to total.
        float total = (fileSize*currentFile) + percent;     // Total percentage so far.
        float percentPt = total * 100f;                     // Percentage for ui.
        return (int)percentPt;
    }
}
