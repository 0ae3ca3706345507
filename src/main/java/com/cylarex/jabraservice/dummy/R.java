package com.cylarex.jabraservice.dummy;

public final class R
{
    private R() {
        super();
    }
}
