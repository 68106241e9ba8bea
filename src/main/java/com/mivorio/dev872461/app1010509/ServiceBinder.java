/*
 * Gives a bound client a weak link back to the service object: the client calls serviceRef.get(),
 * which returns null once the service has been collected, so every use must check for null.
 */
package com.mivorio.dev872461.app1010509;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a bound client casts to reach the service itself; the service is held weakly, so a
 * client that keeps the binder doesn't keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		serviceRef = new WeakReference<T>(service);
	}
}
