package com.galrilio.egyptianseries2.xmpp;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Holds the outer object only weakly, so this binder does not keep it from being garbage
 * collected.
 */
public class WeakBinder<S> extends Binder {
	
	private final WeakReference<S> reference;
	
	public WeakBinder(final S outer) {
		this.reference = new WeakReference<S>(outer);
	}

	/**
	 * The object this binder was made for, or null once it has been collected.
	 */
	public S get() {
		return reference.get();
	}
		
}
