/*
 * Test on a single value of type T, answered through check.
 */
package com.britetix.assist.util;

public interface Predicate<T>
{
	boolean check(T value);
}
