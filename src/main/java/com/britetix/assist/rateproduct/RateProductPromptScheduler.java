package com.britetix.assist.rateproduct;

import com.britetix.assist.devices.HeadsetIdentity;

import java.util.concurrent.TimeUnit;

/**
 * This scheduler will determine whether to display the prompt based on whether it was already displayed,
 * whether the product was already rated and whether 14 days have passed since the product was first connected.
 */
public class RateProductPromptScheduler {

    /**
     * 14 days is 1,209,600,000 ms after first connect.
     */
    private static final int PROMPT_DELAY_IN_DAYS = 14;

    private RateProductPrompter prompter;

    public RateProductPromptScheduler(RateProductPrompter prompter) {
        this.prompter = prompter;
    }

    /**
     * Returns true only when the prompt was shown. The shown flag is saved right after, so each
     * pid is prompted at most once. Pid 0 is rejected first because the repo returns null for it.
     */
    public boolean promptIfNecessary(long currentTimeInMillis, int numericPid, HeadsetIdentity headsetIdentity, RatedProductRepo ratedProductRepo) {
        if (numericPid == 0) {
            return false;
        }
        RatedProduct savedProduct = ratedProductRepo.getProduct(numericPid);
        if (shouldPrompt(currentTimeInMillis, savedProduct)) {
            prompter.showRateProductPrompt(numericPid, headsetIdentity);
            savedProduct.setNotificationShown(true);
            ratedProductRepo.saveProduct(savedProduct, numericPid);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The first lookup of a new pid stamps first connect with the current time, so the first call
     * never prompts. A clock set back before first connect gives a negative difference and no
     * prompt.
     */
    private boolean shouldPrompt(long now, RatedProduct savedProduct) {
        return !savedProduct.isRated() &&
            !savedProduct.wasNotificationShown() &&
            (TimeUnit.DAYS.toMillis(PROMPT_DELAY_IN_DAYS) <= (now - savedProduct.firstConnect()));
    }
}
