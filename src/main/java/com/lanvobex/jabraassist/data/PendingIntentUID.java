package com.lanvobex.jabraassist.data;

/**
 * Unique identification number generator for Intent.
 */
public class PendingIntentUID
{
    //----------------------------------------------------------------------------------------
    // PRIVATE MEMBERS
    //----------------------------------------------------------------------------------------

    private static int sUID = (int) System.currentTimeMillis();

    //----------------------------------------------------------------------------------------
    // PUBLIC METHODS
    //----------------------------------------------------------------------------------------    

    /**
     * Generates unique intent number.
     * 
     * @return unique int
     */
    public static int generate() { return sUID++; }
}
