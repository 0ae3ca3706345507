package com.britetix.assist.tts;

/**
 * A text-to-speech engine installed on the phone: its package name as id and its label as name.
 */
public final class Engine {

    private final String id;
    private final String name;

    public Engine(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }
}
