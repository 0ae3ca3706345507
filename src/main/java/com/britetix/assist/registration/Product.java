/*
 * Tracks registration prompting for one product: how often the prompt appeared, when it last
 * appeared and whether the product is registered. A prompt is shown only while the product is
 * unregistered, fewer than three times, and at least 72 hours after the previous one. Showing it
 * updates the count and time in memory only, so the caller must save the product afterwards.
 */
package com.britetix.assist.registration;

import java.util.Calendar;

public class Product {

    private static final int SNOOZE_HOURS = 72;
    public static final int MAX_TIMES_TO_PROMPT = 3;

    private Calendar lastPrompt;
    private int timesShown;
    private boolean registered;


    public Product(Calendar lastPrompt, int timesShown, boolean registered) {
        this.lastPrompt = lastPrompt;
        this.timesShown = timesShown;
        this.registered = registered;
    }

    public Product() {

    }

    public boolean promptForRegistrationIfRelevant(Calendar now, RegistrationPrompter prompter) {
        if(shouldPrompt(now)) {
            prompter.showProductRegistrationPrompt();
            ++timesShown;
            lastPrompt = now;
            return true;
        } else {
            return false;
        }
    }

    public void register() {
        registered = true;
    }

    private boolean shouldPrompt(Calendar now) {
        return  timesShown < MAX_TIMES_TO_PROMPT &&
                !snoozed(now)                    &&
                !registered;
    }

    private boolean snoozed(Calendar now) {
        if (lastPrompt == null) {
            return false;
        }

        // Counts whole hours, truncated. A prompt 71 h 59 min ago gives 71, which is still
        // snoozed, while one 72 h ago gives 72, which is not.
        long diffHours = (now.getTimeInMillis() - lastPrompt.getTimeInMillis()) / 1000 / 60 / 60;
        return diffHours < SNOOZE_HOURS;

    }

    public Calendar lastPrompt() {
        return lastPrompt;
    }

    public int timesShown() {
        return timesShown;
    }

    public boolean isRegistered(){
        return registered;
    }
}
