package com.britetix.assist.util;

/**
 * Immutable pair of two values. Two pairs are equal when both of their values are equal; null
 * values are allowed.
 */
public final class ValuePair<T1, T2>
{
	private final T1 first;
	private final T2 second;

	public ValuePair(T1 first, T2 second)
	{
		this.first = first;
		this.second = second;
	}

	public T1 first()
	{
		return first;
	}

	public T2 second()
	{
		return second;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;

		if (!(o instanceof ValuePair))
			return false;

		final ValuePair<?, ?> other = (ValuePair<?, ?>) o;
		return equal(first, other.first) && equal(second, other.second);
	}

	@Override
	public int hashCode()
	{
		return 31 * (first != null ? first.hashCode() : 0) + (second != null ? second.hashCode() : 0);
	}

	private static boolean equal(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
