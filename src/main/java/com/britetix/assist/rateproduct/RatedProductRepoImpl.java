/*
 * Persists rating state in preferences, with one key per field suffixed by the pid. When a pid's
 * stored first-connect time is 0, reading it stamps the current time and saves it at once. The
 * first lookup after a headset appears therefore starts its prompt delay.
 */
package com.britetix.assist.rateproduct;

import com.lanvobex.jabraassist.utils.Preferences;

public class RatedProductRepoImpl implements RatedProductRepo {
    private static final String RATED_PRODUCT_FIRST_CONNECT_PREFIX = "RATED_PRODUCT_FIRST_CONNECT_PREFIX_";
    private static final String RATED_PRODUCT_IS_RATED_PREFIX = "RATED_PRODUCT_IS_RATED_PREFIX_";
    private static final String RATED_PRODUCT_NOTIFICATION_SHOWN = "RATED_PRODUCT_NOTIFICATION_SHOWN";

    @Override
    public RatedProduct getProduct(int numericPid) {
        // Pid 0 has no record, so callers must handle a null result.
        if (numericPid == 0) {
            return null;
        }
        long firstTimeConnected = Preferences.getLong(RATED_PRODUCT_FIRST_CONNECT_PREFIX+ String.valueOf(numericPid), 0);
        boolean isRated = Preferences.isEnabled(RATED_PRODUCT_IS_RATED_PREFIX+ String.valueOf(numericPid), false);
        boolean isNotificationShown = Preferences.isEnabled(RATED_PRODUCT_NOTIFICATION_SHOWN+ String.valueOf(numericPid), false);
        if (newProduct(firstTimeConnected)) {
            RatedProduct ratedProduct = new RatedProduct(firstTimeConnected, isRated, isNotificationShown);
            // Stamps the current time while keeping any stored rated and shown flags.
            ratedProduct.setFirstTimeConnectedInMillis(System.currentTimeMillis());
            saveProduct(ratedProduct, numericPid);
            return ratedProduct;
        }
        return new RatedProduct(firstTimeConnected, isRated, isNotificationShown);
    }

    @Override
    public void saveProduct(RatedProduct product, int numericPid) {
        // Writes all three fields, overwriting any earlier values.
        Preferences.setLong(RATED_PRODUCT_FIRST_CONNECT_PREFIX + String.valueOf(numericPid), product.firstConnect());
        Preferences.setEnabled(RATED_PRODUCT_IS_RATED_PREFIX + String.valueOf(numericPid), product.isRated());
        Preferences.setEnabled(RATED_PRODUCT_NOTIFICATION_SHOWN+ String.valueOf(numericPid), product.wasNotificationShown());
    }

    /**
     * A stored 0, which is also the default for a missing key, means the product has never been
     * seen.
     */
    private static boolean newProduct(long firstTimeConnected) {
        return firstTimeConnected == 0;
    }
}
