/*
 * Bundles a headset's product id, version, language value, serial in raw and colon-free form, SKU
 * and variant type into one immutable Parcelable value. The Headset constructor copies the fields
 * and then derives mContainsAllData from them through containsAllData, which consults
 * BritetixDevices. Parceling writes and reads the eight fields in one fixed order, equals and
 * hashCode compare all eight, and toString reports them only when the completeness flag is set.
 */
package com.britetix.assist.devices;

import android.os.Parcel;
import android.os.Parcelable;

import com.cylarex.jabraservice.Headset;

/**
 * Group headset identity concept in one object
 */
public class HeadsetIdentity implements Parcelable {

    /**
     * Android's entry point for rebuilding instances from a Parcel; it delegates to the protected
     * Parcel constructor.
     */
    public static final Creator<HeadsetIdentity> CREATOR = new Creator<HeadsetIdentity>() {
        @Override
        public HeadsetIdentity createFromParcel(Parcel in) {
            return new HeadsetIdentity(in);
        }

        @Override
        public HeadsetIdentity[] newArray(int size) {
            return new HeadsetIdentity[size];
        }
    };
    /**
     * Serial value treated as unreported: an identity carrying it fails the completeness check in
     * both the ROM and non-ROM branches.
     */
    private static final String DEFAULT_SERIAL_NUMBER = "000000000000";
    public final String mVersion;
    public final int mPid;
    public final int mLanguage;
    public final String mRawSerial; // with colons
    public final String mCleanSerial; // without colons
    /**
     * Computed once at construction and decides whether toString prints the fields or "invalid".
     */
    public final boolean mContainsAllData;
    public final String mSku;
    public final String mVariantType;

    /**
     * Field order matters: mPid, mVersion, mLanguage and mCleanSerial must be set before
     * containsAllData runs because it reads them, while mSku and mVariantType are not read there.
     * Colons are stripped, so "AB:CD" becomes "ABCD"; a null address leaves both serial fields
     * null.
     */
    public HeadsetIdentity(Headset headset) {
        mPid = headset.pid;
        mVersion = headset.version;
        mLanguage = headset.availableLanguages;
        mRawSerial = headset.bluetoothAddress;
        mCleanSerial = mRawSerial != null ? mRawSerial.replaceAll(":", "") : null;
        mContainsAllData = containsAllData(headset);
        mSku = headset.sku;
        mVariantType = headset.variantType;
    }

    /**
     * Builds an identity from three caller values and fixed filler for the rest, marking it
     * complete without running any checks.
     */
    public HeadsetIdentity(String version, int pid, String cleanSerial) {
        mVersion = version;
        mPid = pid;
        mLanguage = 1;
        mRawSerial = "1";
        mCleanSerial = cleanSerial;
        mVariantType = "FF-FF";
        mContainsAllData = true;
        mSku = "random-stock-keeping-unit";
    }

    /**
     * Returns false when BritetixDevices does not recognise the Bluetooth name. For ROM devices
     * only the serial is checked; otherwise the checks below run in order and the first failure
     * decides the result.
     */
    private boolean containsAllData(Headset headset) {

        final BritetixDevices britetixDevice = BritetixDevices.tryObtainFromBluetoothName(headset.bluetoothName);

        final boolean containsAllData;
        if (britetixDevice == null) {
            containsAllData = false;// not a Britetix
        } else {
            if (britetixDevice.isRomDevice()) {
                // ROM devices only require a valid serial number
                containsAllData = mCleanSerial != null && !mCleanSerial.isEmpty()
                        && !mCleanSerial.equals(DEFAULT_SERIAL_NUMBER);
            } else if (headset.variantTypeSupport == Headset.Supported.UNKNOWN) {
                containsAllData = false;
            } else if (headset.skuSupport == Headset.Supported.UNKNOWN) {
                containsAllData = false;
            } else if (mPid <= 0) {
                containsAllData = false;  // headset did not report pid correctly
            } else if (mVersion == null || mVersion.isEmpty()) {
                containsAllData = false;  // headset did not report version correctly
            } else if (mLanguage <= 0 && headset.availableLanguagesSupport != Headset.Supported.NO) {
                containsAllData = false;  // headset did not report available languages correctly
            } else if (mCleanSerial == null || mCleanSerial.isEmpty()
                    || mCleanSerial.equals(DEFAULT_SERIAL_NUMBER)) {
                containsAllData = false;  // headset did not report address/serial
            } else {
                containsAllData = true;
            }
        }

        return containsAllData;
    }


    /**
     * Reads in exactly the order writeToParcel writes; the flag travels as a byte, any non-zero
     * value meaning true.
     */
    protected HeadsetIdentity(Parcel in) {
        mVersion = in.readString();
        mPid = in.readInt();
        mLanguage = in.readInt();
        mRawSerial = in.readString();
        mCleanSerial = in.readString();
        mSku = in.readString();
        mVariantType = in.readString();
        mContainsAllData = in.readByte() != 0;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HeadsetIdentity that = (HeadsetIdentity) o;

        if (mPid != that.mPid) return false;
        if (mLanguage != that.mLanguage) return false;
        if (mContainsAllData != that.mContainsAllData) return false;
        if (mSku != null ? !mSku.equals(that.mSku) : that.mSku != null) return false;
        if (mVariantType != null ? !mVariantType.equals(that.mVariantType) : that.mVariantType != null)
            return false;
        if (mVersion != null ? !mVersion.equals(that.mVersion) : that.mVersion != null)
            return false;
        if (mRawSerial != null ? !mRawSerial.equals(that.mRawSerial) : that.mRawSerial != null)
            return false;
        // Last field compared; a null serial equals only another null serial.
        if (mCleanSerial != null) {

            return mCleanSerial.equals(that.mCleanSerial);

        } else {

            return that.mCleanSerial == null;

        }
    }

    /**
     * Uses the same eight fields as equals, so equal identities hash alike.
     */
    @Override
    public int hashCode() {
        int result = mVersion != null ? mVersion.hashCode() : 0;
        result = 31 * result + mPid;
        result = 31 * result + mLanguage;
        result = 31 * result + (mRawSerial != null ? mRawSerial.hashCode() : 0);
        result = 31 * result + (mCleanSerial != null ? mCleanSerial.hashCode() : 0);
        result = 31 * result + (mSku != null ? mSku.hashCode() : 0);
        result = 31 * result + (mVariantType != null ? mVariantType.hashCode() : 0);
        result = 31 * result + (mContainsAllData ? 1 : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mVersion);
        dest.writeInt(mPid);
        dest.writeInt(mLanguage);
        dest.writeString(mRawSerial);
        dest.writeString(mCleanSerial);
        dest.writeString(mSku);
        dest.writeString(mVariantType);
        dest.writeByte((byte) (mContainsAllData ? 1 : 0));
    }

    @Override
    public String toString() {
        // SKU and raw serial are left out; e.g. pid 100, version "1.0", language 2, serial "ABCD",
        // variant "X" gives "100/1.0/2/ABCD/X".
        if (mContainsAllData) {
            return String.valueOf(mPid) + "/" + mVersion + "/" + mLanguage + "/" + mCleanSerial + "/" + mVariantType;
        } else {
            return "invalid";
        }
    }
}
