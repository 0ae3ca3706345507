/*
 * Stores each product's registration state as a JSON string in preferences, under "ProductRepo_"
 * plus the raw serial. Every getProduct call parses a new object, so changes must be passed to
 * saveProduct to persist.
 */
package com.britetix.assist.registration;

import com.lanvobex.jabraassist.utils.Preferences;

public class PreferenceProductRepository implements RegisteredProductRepository {

    private static final String TAG = "PreferenceProductRepository";
    private static final String PREF_KEY = "ProductRepo_";

    @Override
    public Product getProduct(String rawSerial) {
        Product product = tryToGetProductFromPreferences(rawSerial);
        // A missing key and stored JSON that fails to parse both yield a fresh Product that is
        // unregistered and never shown. This method therefore never returns null.
        if (product == null) {
            return new Product();
        } else {
            return product;
        }
    }

    private Product tryToGetProductFromPreferences(String rawSerial) {
        String serializedProduct = Preferences.getString(getDeviceId(rawSerial), null);

        if (serializedProduct == null) {
            return null;
        }
        return ProductSerializer.fromJson(serializedProduct);
    }

    @Override
    public void saveProduct(String rawSerial, Product product) {
        Preferences.setString(getDeviceId(rawSerial), ProductSerializer.toJson(product));
    }

    private String getDeviceId(String rawSerial) {
        return PREF_KEY + rawSerial;
    }


}
