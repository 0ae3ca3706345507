/*
 * Supplier-style callback taking no arguments and returning a TResult.
 */
package com.britetix.assist.util;

public interface Func<TResult>
{
    TResult invoke();
}
