/*
 * Keeps products in a HashMap keyed by raw serial. The first lookup of a serial creates and stores
 * an empty Product, and later lookups return that same object. Changes made by callers therefore
 * persist without calling saveProduct.
 */
package com.britetix.assist.registration;

import java.util.HashMap;
import java.util.Map;

public class InMemoryProductRepository implements RegisteredProductRepository {
    private Map<String, Product> knownDevices = new HashMap<>();

    @Override
    public Product getProduct(String rawSerial) {
        Product result = knownDevices.get(rawSerial);

        if (result == null) {
            result = new Product();
            knownDevices.put(rawSerial, result);
        }
        return result;
    }

    @Override
    public void saveProduct(String rawSerial, Product product) {
        // Well... since this is referenced it is already saved.
    }
}
