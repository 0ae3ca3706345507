package com.britetix.assist.util.collections;

import com.britetix.assist.util.Func1;
import com.britetix.assist.util.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Small helpers over Iterables. select and collect work eagerly and return new lists.
 */
public final class Iterate
{
	private Iterate()
	{
	}

	/**
	 * The items in the given order; no items gives an empty Iterable.
	 */
	@SafeVarargs
	public static <T> Iterable<T> iterableFrom(T... items)
	{
		return Collections.unmodifiableList(Arrays.asList(items));
	}

	/**
	 * A read-only copy of the items, taken now.
	 */
	public static <T> Iterable<T> iterableFrom(Iterable<T> items)
	{
		return Collections.unmodifiableList(listFrom(items));
	}

	/**
	 * Every constant of the enum, in declaration order.
	 */
	public static <E extends Enum<E>> Iterable<E> iterableFrom(Class<E> enumClass)
	{
		return iterableFrom(enumClass.getEnumConstants());
	}

	/**
	 * The items that pass the predicate, in order.
	 */
	public static <T> Iterable<T> select(Iterable<T> items, Predicate<T> predicate)
	{
		final List<T> selected = new ArrayList<T>();
		for (T item : items)
		{
			if (predicate.check(item))
				selected.add(item);
		}
		return selected;
	}

	/**
	 * The result of the function for each item, in order.
	 */
	public static <TResult, T> Iterable<TResult> collect(Iterable<T> items, Func1<TResult, T> func)
	{
		final List<TResult> collected = new ArrayList<TResult>();
		for (T item : items)
			collected.add(func.invoke(item));
		return collected;
	}

	/**
	 * A new, modifiable list of the items.
	 */
	public static <T> List<T> listFrom(Iterable<T> items)
	{
		final List<T> list = new ArrayList<T>();
		for (T item : items)
			list.add(item);
		return list;
	}
}
