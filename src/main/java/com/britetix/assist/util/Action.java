/*
 * Callback with no arguments and no result, run through invoke.
 */
package com.britetix.assist.util;

public interface Action
{
    void invoke();
}
