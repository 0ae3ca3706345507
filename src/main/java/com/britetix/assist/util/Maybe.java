/*
 * Optional-value wrapper in which null means empty, so new Maybe(null) behaves like new Maybe().
 */
package com.britetix.assist.util;

public class Maybe<T>
{
    private final T value;
    
	public Maybe()
	{
		this.value = null;
	}
	
	public Maybe(T value)
	{
		this.value = value;
	}
	
	public boolean hasValue()
	{
		return this.value != null;
	}
	
	/**
	 * Throws IllegalStateException when empty; check hasValue first or use valueOr.
	 */
	public T value()
	{
        if (this.value != null)
            return this.value;
        
        throw new IllegalStateException("Optional did not hold any value!");
	}
	
	public T valueOr(T defaultValue)
	{
	    if (this.value != null)
	        return this.value;
	    
	    return defaultValue;
	}

    /**
     * The supplier runs only when empty, so a default is computed only when it is needed.
     */
    public T valueOr(Func<T> defaultValue)
    {
        if (this.value != null)
            return this.value;

        return defaultValue.invoke();
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(Object o)
    {
        // Two empty Maybes are equal, an empty and a filled one are not, and two filled ones
        // compare their values with equals; hashCode gives 0 for empty to match.
        if (!(o instanceof Maybe))
            return false;
        
        final Maybe<T> other = (Maybe<T>)o;
        
        if (this.hasValue() && other.hasValue())
            return this.value().equals(other.value());
        
        return this.hasValue() == other.hasValue();
    }
    
    @Override
    public int hashCode()
    {
        return this.value != null ? this.value.hashCode() : 0;
    }
}
