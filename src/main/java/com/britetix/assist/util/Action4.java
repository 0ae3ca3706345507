/*
 * Callback taking four arguments, T1 to T4, and returning nothing.
 */
package com.britetix.assist.util;

public interface Action4<T1, T2, T3, T4>
{
    void invoke(T1 arg1, T2 arg2, T3 arg3, T4 arg4);
}
