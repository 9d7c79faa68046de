/*
 * Hands in-process clients the service through serviceRef, a weak reference whose get() may return
 * null once the service is collected.
 */
package com.selvavel.doaa_lfaraj;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * In-process binder that hands a bound client its service.
 */
public class ServiceBinder<T> extends Binder {

	final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
