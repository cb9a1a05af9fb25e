package com.mivorio.dev413647.app993486;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service instance it is bound to.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * The reference is weak, so the binder keeps no service alive; get() returns null once the
	 * service is collected.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
