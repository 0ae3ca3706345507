/*
 * Callback with a single method that receives the text of a message that was read.
 */
package com.britetix.assist.tts.service;

public interface MessageReadListener {
    void messageRead(String text);
}
