package com.britetix.assist.update.flash;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cylarex.jabraservice.Headset;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.firmware.BritetixFirmware;
import com.britetix.assist.ui.Router;
import com.lanvobex.jabraassist.service.SendBritetixServiceMessage;

/**
 * Drives one firmware upgrade through prepare, transfer, flash and verify, then parks in the none
 * state. Progress, success and failure go to the ProgressListener.
 */
public class FirmwareUpgrade {
    
    public interface ProgressListener {
        void onProgress(Progress progress);
        void onSuccess();
        void onFailure(int errorCode);
    }

    public static class Progress {
        public ProgressCode code = ProgressCode.UNKNOWN;
        /**
         * Only TRANSFERRING progress from TransferState sets this. createProgressFromState always
         * leaves it at 0.
         */
        public int value = 0; // For example percentage during transfer state.
        public Progress() { }
        public Progress(ProgressCode code) { this.code = code; }
        public Progress(ProgressCode code, int value) { this.code = code; this.value = value; }
    }

    public enum ProgressCode {
        UNKNOWN,
        ERASING,
        PREPARING,
        TRANSFERRING,
        FLASHING,
        VERIFYING
    }

    private boolean lastStateReached = false;
    private FirmwareUpgradeState noneState;
    private FirmwareUpgradeState prepareState;
    private FirmwareUpgradeState transferState;
    private FirmwareUpgradeState flashState;
    private FirmwareUpgradeState verifyState;
    private FirmwareUpgradeState currentState;
    private SendBritetixServiceMessage britetixServiceConnector;
    private ProgressListener progressListener;
    private Handler timeoutHandler;
    protected String firmwareVersion;
    protected String firmwareLanguage;
    protected int desiredLanguageCode;

    /**
     * Perform complete firmware upgrade in steps.
     * @param britetixServiceConnector Initialized SendBritetixServiceMessage
     * @param fwLanguage Desired firmware language code.
     * @param progressListener Where to publish progress updates.
     */
    public void perform(SendBritetixServiceMessage britetixServiceConnector, int fwLanguage,
                        ProgressListener progressListener) {
        this.britetixServiceConnector = britetixServiceConnector;
        this.desiredLanguageCode = fwLanguage;
        // A null listener is replaced by a logging one, so states can call it without null checks.
        this.progressListener = null==progressListener ?
                new ProgressListener() {
                    @Override public void onProgress(Progress progress) {
                        Logg.v("Assist", "[FirmwareUpgrade] Ignored progress callback '" +
                                progress.code + "' '" + progress.value + "'");
                    }
                    @Override public void onSuccess() {
                        Logg.v("Assist", "[FirmwareUpgrade] Ignored success callback");
                    }
                    @Override public void onFailure(int i) {
                        Logg.v("Assist", "[FirmwareUpgrade] Ignored failure callback");
                    }
                } : progressListener;

        Logg.d("Assist", "''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''");
        Logg.d("Assist", "''' FirmwareUpgrade started");
        // States are rebuilt on every perform. FlashState reads the connected device's specifics
        // when it is constructed here.
        noneState = new NoneState(); // To do nothing at housekeeping states...
        prepareState= new PrepareState(this);
        transferState = new TransferState(this, this.progressListener);
        flashState = new FlashState(this);
        verifyState = new VerifyState(this);

        // Initial state is NONE state:
        currentState = noneState;
        lastStateReached = false;
        firmwareVersion = "";
        firmwareLanguage = "";
        // PREPARING is published before gotoState, so the listener sees it before the prepare
        // request is sent.
        this.progressListener.onProgress(createProgressFromState(prepareState));

        // Go directly to first state:
        gotoState(prepareState);
    }

    /**
     * Called from inner states as signal that current state has finished without errors.
     */
    protected void stateFinished() {
        // Any pending timeout is cancelled before switching, so it cannot fail the state that
        // comes next.
        stopTimeoutTimer();

        // This is checked before the state chain. A flash on a device that does not reconnect sets
        // it, which reports success and skips verify.
        if (lastStateReached) {
            progressListener.onSuccess();
            gotoState(noneState);
        } else if (currentState == prepareState) {
            progressListener.onProgress(createProgressFromState(transferState));
            gotoState(transferState);
        } else if (currentState == transferState) {
            progressListener.onProgress(createProgressFromState(flashState));
            gotoState(flashState);
        } else if (currentState == flashState) {
            progressListener.onProgress(createProgressFromState(verifyState));
            gotoState(verifyState);
        } else if (currentState == verifyState) {
            progressListener.onSuccess();
            gotoState(noneState);
        } else {
            Logg.w("Assist", "WARNING! Unknown firmware upgrade state finished.");
            gotoState(noneState);
        }
    }

    /**
     * This only reports failure; currentState is unchanged, and callers stop their own timer
     * first.
     */
    protected void stateFailed(FirmwareUpgradeState state, int errorCode, String err) {
        Logg.d("Assist", "Firmware upgrade failed ("+state.getClass().getSimpleName()+"): '" + err + "'");
        progressListener.onFailure(errorCode);
    }

    /**
     * Called when last state is reached, making no changes to state after it is finished, but
     * instead let initiator of FWU know about successful finishing.
     */
    void lastStateReached() {
        lastStateReached = true;
    }

    /**
     * currentState is assigned before execute, so the timeout check and message routing already
     * see the new state during execute.
     */
    private void gotoState(FirmwareUpgradeState newState) {
        currentState = newState;
        Logg.d("Assist", "Firmware upgrade. New state is: " + currentState.getClass().getSimpleName());
        currentState.execute();
    }

    /**
     * Sends service message with a single string parameter as data.
     * @param msgType Service message type.
     */
    protected void sendServiceMessage(int msgType, String paramName, String value) {
        Bundle data = new Bundle();
        data.putString(paramName, value);
        sendServiceMessage(msgType, 0, data);
    }

    /**
     * Sends service message using only type, without any arguments.
     * @param msgType Service message type.
     */
    protected void sendServiceMessage(int msgType) {
        sendServiceMessage(msgType, 0, null);
    }

    protected void sendServiceMessage(int msgType, int arg1, Bundle data) {
        // arg2 is always 0 in this overload.
        britetixServiceConnector.sendServiceMessage(msgType, arg1, /*ignored*/0, data);
    }

    protected void sendServiceMessage(int msgType, int arg1, int arg2, Bundle data) {
        britetixServiceConnector.sendServiceMessage(msgType, arg1, arg2, data);
    }

    void sendExecuteOtaUpdateMessage() {
        final int messageType = 712;
        final int arg1 = 0;
        final int arg2 = 0;
        Bundle otaParameters = createBundle();
        sendServiceMessage(messageType, arg1, arg2, otaParameters);
    }

    void sendStartOtaUpdateMessage() {
        Bundle otaParameters = createBundle();
        // The desired firmware language code travels as arg1.
        sendServiceMessage(718, desiredLanguageCode, 0, otaParameters);
    }

    private Bundle createBundle() {
        return new Bundle();
    }

    /**
     * Called from outside with received device messages. This will run in main thread of client.
     *
     * @param msg Message to be passed further the the inner states.
     */
    public void onMessageFromBritetixService(Message msg) {

        // Log some noticeable events:
        if (msg.what == 601) {
            // Messages of type 601 carry a Headset under this key; the log reads its OTA fields.
            Headset headset = (Headset)(msg.getData().getSerializable("com.cylarex.jabraservice.headset"));
            Logg.d("Assist", "Firmware upgrade. Message from BritetixService '" + msg.what + "'" +
                    headset.connected +"'"+ headset.otaUpdateEraseDone +"'"+ headset.otaUpdateWriteProgress +"'"+ headset.otaUpdateVerifyStatus + "' (state'" + currentState.getClass().getSimpleName()+"')");
        } else if (msg.what == 719) {
            Router.goToFWUifNeeded();
        } else {
            Logg.d("Assist", "Firmware upgrade. Message from BritetixService '"+msg.what+"' (state'" + currentState.getClass().getSimpleName() + "')");
        }

        // Every message is forwarded to the current state after logging, including type 719.
        currentState.messageFromBritetixService(msg);
    }

    /**
     * new Handler() binds to the calling thread's looper, so this must run on a looper thread. The
     * timeout reports failure FIRMWARE_ERROR_TIMEOUT only while timerStartedInState is still current. A timer left
     * over from an earlier state does nothing.
     */
    protected void startTimeoutTimer(final FirmwareUpgradeState timerStartedInState,
                                  int timeoutMilliSeconds,
                                  final String timeoutMessage) {
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (timerStartedInState == currentState) {
                    stateFailed(currentState, BritetixFirmware.FIRMWARE_ERROR_TIMEOUT, timeoutMessage);
                }
            }
        }, timeoutMilliSeconds);
    }

    protected void stopTimeoutTimer() {
        // This clears only callbacks on the most recently created handler.
        timeoutHandler.removeCallbacksAndMessages(null); // stop all pending messages
    }

    /**
     * Any other state maps to UNKNOWN, and value is always 0.
     */
    protected Progress createProgressFromState(FirmwareUpgradeState state) {
        Progress toReturn = new Progress();
        if (state instanceof PrepareState) toReturn.code = ProgressCode.PREPARING;
        else if (state instanceof TransferState) toReturn.code = ProgressCode.TRANSFERRING;
        else if (state instanceof FlashState) toReturn.code = ProgressCode.FLASHING;
        else if (state instanceof VerifyState) toReturn.code = ProgressCode.VERIFYING;
        return toReturn;
    }
}
