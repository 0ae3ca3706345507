/*
 * Package-private callback that NoisyBroadcastReceiver calls when audio is becoming noisy.
 */
package com.lanvobex.jabraassist.service.modules;

interface NoisyListener {

    public abstract void becomingNoisy();
}
