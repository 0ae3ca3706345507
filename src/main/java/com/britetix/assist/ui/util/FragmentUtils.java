package com.britetix.assist.ui.util;

import android.content.Context;

// Casts a context to an interface it is expected to implement, throwing a
// ClassCastException with a descriptive message if it does not.
public final class FragmentUtils {

	/**
	 *
	 * @param context The context of an Activity or any other class that can implement interfaces
	 * @param interfaceToImplement The type of interface a subclass to the context needs to implement
	 * @param <T> The type of the interface
	 * @param <C> The class of the interface being passed in
	 * @return Return the context cast to <T>, same instance but cast to interface type <T>
	 */
	public static <T, C extends Class<T>> T ThrowIfActivityDoesNotImplementInterface(
			Context context, C interfaceToImplement) {
		// The check uses the runtime class, so a subclass of the context that implements the
		// interface passes. Failing here gives a readable message instead of a bare cast failure
		// later.
		if (!interfaceToImplement.isAssignableFrom(context.getClass())) {
			throw new ClassCastException("The attaching Activity (" + context
					+ ") does not implement the " + interfaceToImplement + " interface!");
		}
		//noinspection unchecked
		return (T) context;
	}
}
