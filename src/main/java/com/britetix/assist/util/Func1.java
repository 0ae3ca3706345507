/*
 * Callback taking one T1 argument and returning a TResult, result type first.
 */
package com.britetix.assist.util;

public interface Func1<TResult, T1>
{
	TResult invoke(T1 arg1);
}
