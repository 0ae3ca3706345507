/*
 * Declares storage for the last connected headset's identity as one getter and setter per field:
 * product id, address, serial, SKU, variant type, version and language.
 */
package com.britetix.assist.devices;

public interface HeadsetIdentityRepository {

    int getLastConnectedIdentityPID();
    String getLastConnectedIdentityAddress();
    String getLastConnectedIdentitySerial();
    String getLastConnectedIdentitySku();
    String getLastConnectedIdentityVariantType();
    String getLastConnectedIdentityVersion();
    int getLastConnectedIdentityLanguage();

    void setLastConnectedIdentityPID(int pid);
    void setLastConnectedIdentityAddress(String address);
    void setLastConnectedIdentitySerial(String serial);
    void setLastConnectedIdentitySku(String sku);
    void setLastConnectedIdentityVariantType(String mVariantType);
    void setLastConnectedIdentityVersion(String version);
    void setLastConnectedIdentityLanguage(int mLanguage);

    /**
     * Sets every stored field at once from a single HeadsetIdentity instead of one setter per
     * field.
     */
    void setLastConnectedIdentity(HeadsetIdentity headsetIdentity);
}
