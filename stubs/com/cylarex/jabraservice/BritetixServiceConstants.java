// Stand-in client class of the companion service app (com.cylarex.jabraservice), which can't be had here.
package com.cylarex.jabraservice;

/**
 * Constants of the companion service. The app only uses this class to name the service's package.
 */
public final class BritetixServiceConstants {

    private BritetixServiceConstants() {
    }
}
