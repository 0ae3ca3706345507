/*
 * Callback taking two arguments, T1 and T2, and returning nothing.
 */
package com.britetix.assist.util;

public interface Action2<T1, T2>
{
    void invoke(T1 arg1, T2 arg2);
}
