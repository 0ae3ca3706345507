package com.lanvobex.jabraassist;

import android.app.Application;

/**
 * The host's side of the stand-ins, for Start: what the phone and the outside apps do.
 */
final class Host
{
    private Host()
    {
    }

    static void setUp(Application app)
    {
    }

    static void step(Application app, String name, String arg)
    {
        throw new IllegalArgumentException("Unknown step: " + name + "=" + arg);
    }

    static void report(Application app)
    {
    }
}
