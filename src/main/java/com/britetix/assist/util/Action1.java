/*
 * Callback taking one argument of type T1 and returning nothing.
 */
package com.britetix.assist.util;

public interface Action1<T1>
{
    void invoke(T1 arg1);
}
