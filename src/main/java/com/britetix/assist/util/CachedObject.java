package com.britetix.assist.util;

import java.util.Date;

public class CachedObject<T>
{
	private final Func<T> supplier;
	private final int cacheDurationSeconds;
	private T cachedInstance = null;
	private Date suppliedAt = null;
	
	/**
	 * Wraps a custom caching supplier to automate 
	 * timestamp-based caching based on a cache duration.
	 * @param supplier supplies a fresh instance when 
	 * queried and the cache is expired
	 * @param durationSeconds duration in seconds before 
	 * cached instance is considered expired.
	 */
	public CachedObject(Func<T> supplier, int durationSeconds)
	{
		this.supplier = supplier;
		this.cacheDurationSeconds = durationSeconds;
	}
	
	/**
	 * Returns cached instance, or a freshly supplied instance
	 * if it or the cache have expired
	 * @param at point in time to evaluate cache expiration
	 * @return instance
	 */
	public T get(Date at)
	{
		// A null from the supplier is never kept, so the supplier is called again on every get.
		if (!hasCachedInstance() || hasCacheDurationElapsed(at))
		{
			cachedInstance = supplier.invoke();
			// Expiry is measured from the 'at' passed in, not from the wall clock.
			suppliedAt = at;
		}		
		return cachedInstance;	
	}
	
	/**
	 * Returns cached instance, or a freshly supplied instance
	 * if it or the cache have expired
	 * @return instance
	 */
	public T get()
	{
		return get(new Date());
	}
	
	/**
	 * Invalidates cache, forcing the cached instance 
	 * to be refreshed
	 * on next access
	 */
	public void invalidate()
	{
		// Only the instance is cleared; a null instance alone forces the next get to resupply.
		this.cachedInstance = null;
	}
	
	private boolean hasCachedInstance()
	{
		return this.cachedInstance != null;
	}
	
	private boolean hasCacheDurationElapsed(Date at)
	{
		// Whole seconds, truncated, compared strictly. With a 60 s duration, 60.9 s elapsed still
		// returns the cached instance and 61 s refreshes.
		boolean elapsed = ((at.getTime() - suppliedAt.getTime()) / 1000) > cacheDurationSeconds;
		return suppliedAt == null || elapsed;
	}
}
