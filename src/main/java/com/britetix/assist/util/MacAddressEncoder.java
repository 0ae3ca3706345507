/*
 * Converts MAC addresses between three forms: a colon-separated hex string such as
 * '01:02:03:04:05:06', an int array of six byte values, and a long holding the 48 bits. Each
 * conversion checks its input first and throws IllegalArgumentException when it is malformed.
 * Output strings use lowercase hex with two digits per byte.
 */
package com.britetix.assist.util;

public final class MacAddressEncoder
{
    static public boolean isValidMacString(String macAddress)
    {
        // Accepts exactly six two-digit hex groups joined by colons, in either case; dashes,
        // missing leading zeros or extra groups fail.
        return macAddress != null && macAddress.matches("^[0-9a-fA-F]{2}(?::[0-9a-fA-F]{2}){5}$");
    }

    public static int[] macStringToIntArray(String macAddress)
    {
        throwOnInvalidMacString(macAddress);

        final String[] bytes = splitMacComponentStrings(macAddress);
        final int[] result = new int[6];

        // The regex check guarantees six components, each between 0 and 255.
        for (int i = 0; i < 6; ++i)
            result[i] = Integer.parseInt(bytes[i], 16);

        return result;
    }

    public static String macIntArrayToString(int[] macAddressInt)
    {
        if (macAddressInt.length != 6)
            throw new IllegalArgumentException("Invalid MAC address");

        StringBuilder result = new StringBuilder();

        for (int i = 0; i < 6; ++i)
        {
            if (i > 0)
                result.append(":");

            int currentByte = macAddressInt[i];
            result.append(byteToHexString(currentByte));
        }

        return result.toString();
    }

    public static long macStringToLong(String macAddress)
    {
        throwOnInvalidMacString(macAddress);

        final String[] bytes = splitMacComponentStrings(macAddress);
        long result = 0;

        for (int i = 0; i < 6; i++)
        {
            final int currentByte = Integer.parseInt(bytes[i], 16);
            // Each byte shifts the total left by 8, so '01:02:03:04:05:06' gives 0x010203040506.
            result = (result << 8) | (currentByte & 0xFF);
        }

        return result;
    }

    public static String macLongToString(long macAddressLong)
    {
        throwOnInvalidMacLong(macAddressLong);

        final StringBuilder result = new StringBuilder();

        for (int i = 0; i < 6 ; i++)
        {
            // Takes bits 40 to 47, the top byte of the 48. The left shift below moves the next
            // byte into that position, and bits pushed above bit 47 are masked away. For
            // 0x010203040506 the bytes come out 01, 02 and so on up to 06.
            final long currentByte = (macAddressLong & 0xFF0000000000L) >> 40;

            if (i > 0)
                result.append(":");

            result.append(byteToHexString((int)currentByte));
            macAddressLong <<= 8;
        }

        return result.toString();
    }


    // Helpers
    private static String[] splitMacComponentStrings(String macAddress)
    {
        return macAddress.split(":");
    }

    private static String byteToHexString(int currentByte)
    {
        // Rejects values outside 0..255, so an int array entry of 256 or -1 fails here.
        if (currentByte < 0 || currentByte > 255)
            throw new IllegalArgumentException("Invalid MAC byte: " + currentByte);

        // Radix 16 gives lowercase digits; one-digit values get a leading zero, so 10 becomes
        // '0a'.
        String hexString = Integer.toString(currentByte, 16);

        if (hexString.length() < 2)
            return "0" + hexString;

        return hexString;
    }

    private static void throwOnInvalidMacString(String macAddress)
    {
        if (!isValidMacString(macAddress))
            throw new IllegalArgumentException("Invalid MAC address: " + macAddress);
    }

    private static void throwOnInvalidMacLong(long macAddressLong)
    {
        // Only values that fit in 48 bits pass; negatives are rejected.
        if (macAddressLong < 0 || macAddressLong > 0xFFFFFFFFFFFFL)
            throw new IllegalArgumentException("Invalid MAC address: " + macAddressLong);
    }
}
