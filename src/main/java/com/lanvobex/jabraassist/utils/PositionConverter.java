/*
 * Turns a double into a letter string for storage and back again. The value is shifted, scaled and
 * shifted once more, and then each digit, '.' and '-' is swapped for its ALPH letter.
 */
package com.lanvobex.jabraassist.utils;

public class PositionConverter {

    public final static String[] NUMS = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", ".", "-"};
    public final static String[] ALPH = new String[]{"D", "X", "Y", "B", "A", "Z", "U", "L", "F", "T", "I", "C"};

    public static String toDatabase(double in) {
        double val = in;
        val += 2;
        val = val * 9372d / 10000d;
        val += 2;

        // This relies on Double.toString, so an exponent form such as "1.0E-5" keeps its 'E'.
        // fromDatabase then finds that 'E' untouched and parses it.
        String res = val + "";

        for (int i = 0; i < NUMS.length; i++) {
            res = res.replace(NUMS[i], ALPH[i]);
        }
        return res;
    }

    public static double fromDatabase(String in) {
        String temp = in;

        for (int i = 0; i < NUMS.length; i++) {
            temp = temp.replace(ALPH[i], NUMS[i]);
        }

        // The inverse arithmetic is floating-point, so the value that comes back can differ from
        // the original in its last bits.
        double doubleVal = Double.parseDouble(temp);
        doubleVal -= 2;
        doubleVal = doubleVal * 10000d / 9372d;
        doubleVal -= 2;

        return doubleVal;
    }
}
