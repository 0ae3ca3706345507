/*
 * Callback taking T1 and T2 arguments and returning a TResult, result type first.
 */
package com.britetix.assist.util;

public interface Func2<TResult, T1, T2>
{
	TResult invoke(T1 arg1, T2 arg2);
}
