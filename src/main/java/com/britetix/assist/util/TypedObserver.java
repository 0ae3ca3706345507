package com.britetix.assist.util;

/**
 * Receives the values of a TypedObservable. An empty Maybe means the value was cleared.
 */
public abstract class TypedObserver<T>
{
	public abstract void update(Maybe<T> value);
}
