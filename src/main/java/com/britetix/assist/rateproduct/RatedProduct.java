/*
 * Holds mutable rating state for one product: the first-connect time in epoch millis, whether the
 * user has rated it, and whether the rating notification was already shown. The constructor and
 * the time and notification accessors are package-private, so creating this state and scheduling
 * from it stay inside this package.
 */
package com.britetix.assist.rateproduct;

/**
 * A container for information with regard to "Rate your product" on a given product.
 */
public class RatedProduct {
    /**
     * Zero means no first connect has been recorded.
     */
    private long firstTimeConnectedInMillis;
    private boolean rated;
    private boolean notificationShown;

    RatedProduct(long firstTimeConnectedInMillis, boolean rated, boolean notificationShown) {
        this.firstTimeConnectedInMillis = firstTimeConnectedInMillis;
        this.rated = rated;
        this.notificationShown = notificationShown;
    }

    public void setRated(boolean rated) {
        this.rated = rated;
    }

    public boolean isRated() {
        return this.rated;
    }

    public void setFirstTimeConnectedInMillis(long firstTimeConnectedInMillis) {
        this.firstTimeConnectedInMillis = firstTimeConnectedInMillis;
    }

    long firstConnect() {
        return this.firstTimeConnectedInMillis;
    }

    void setNotificationShown(boolean notificationShown) {
        this.notificationShown = notificationShown;
    }

    boolean wasNotificationShown() {
        return notificationShown;
    }
}
