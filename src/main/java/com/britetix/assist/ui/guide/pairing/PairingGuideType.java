/*
 * Selects how a pairing page shows its content: nothing, a web animation or an image.
 */
package com.britetix.assist.ui.guide.pairing;

public enum PairingGuideType {

    NONE,
    WEB,
    IMAGE;
}
