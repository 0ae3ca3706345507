package com.britetix.assist.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the last broadcast value and passes changes on to its observers. A new observer gets the
 * kept value at once, if there is one.
 */
public class TypedObservable<T>
{
	/**
	 * Copy-on-write, so an observer may subscribe or unsubscribe from inside update.
	 */
	private final List<TypedObserver<T>> observers = new CopyOnWriteArrayList<TypedObserver<T>>();
	private T cached = null;

	/**
	 * Subscribing the same observer twice keeps one subscription.
	 */
	public void subscribe(TypedObserver<T> observer)
	{
		final T value;
		synchronized (this)
		{
			if (!observers.contains(observer))
				observers.add(observer);
			value = cached;
		}

		if (value != null)
			observer.update(new Maybe<T>(value));
	}

	public void unsubscribe(TypedObserver<T> observer)
	{
		observers.remove(observer);
	}

	/**
	 * Keeps the value and passes it to every observer unless it equals the kept one. Null clears
	 * the kept value and reaches the observers as an empty Maybe.
	 */
	public void broadcastIfChanged(T value)
	{
		synchronized (this)
		{
			if (value == null ? cached == null : value.equals(cached))
				return;

			cached = value;
		}

		notifyObservers(new Maybe<T>(value));
	}

	/**
	 * Drops the kept value, so the next broadcast goes out even if it equals the old one. When a
	 * value was kept, the observers get an empty Maybe.
	 */
	public void flush()
	{
		broadcastIfChanged(null);
	}

	/**
	 * The kept value, or null.
	 */
	public synchronized T cached()
	{
		return cached;
	}

	private void notifyObservers(Maybe<T> value)
	{
		for (TypedObserver<T> observer : observers)
			observer.update(value);
	}
}
