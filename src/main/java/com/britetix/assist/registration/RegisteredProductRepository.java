/*
 * Loads and saves a product's registration prompt state, keyed by raw serial.
 */
package com.britetix.assist.registration;

public interface RegisteredProductRepository {
    Product getProduct(String rawSerial);
    void saveProduct(String rawSerial, Product product);
}
