package com.britetix.assist.rateproduct;

/**
 * A repo for information with regard to "Rate your product" on a given product.
 */
public interface RatedProductRepo {

    /**
     * RatedProductRepoImpl returns null for pid 0, and for any other pid creates and saves a
     * record on its first read.
     */
    RatedProduct getProduct(int numericPid);

    void saveProduct(RatedProduct product, int numericPid);
}
