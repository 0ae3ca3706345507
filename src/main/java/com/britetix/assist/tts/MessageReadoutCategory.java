/*
 * Names five categories of message readout, including an Uncategorized value.
 */
package com.britetix.assist.tts;

public enum MessageReadoutCategory {
	Uncategorized,
	SMS,
	Email,
	Calendar,
	Social;
}
