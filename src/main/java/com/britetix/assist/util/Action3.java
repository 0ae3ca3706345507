/*
 * Callback taking three arguments, T1 to T3, and returning nothing.
 */
package com.britetix.assist.util;

public interface Action3<T1, T2, T3>
{
    void invoke(T1 arg1, T2 arg2, T3 arg3);
}
