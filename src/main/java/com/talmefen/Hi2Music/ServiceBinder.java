/*
 * Wraps a service in a Binder that holds only a weak reference to it.
 */
package com.talmefen.Hi2Music;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService hand to bound clients. It holds the service
 * weakly, so a client keeping the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
  public final WeakReference<T> serviceRef;

  public ServiceBinder(T service)
  {
    // serviceRef.get() returns null once the service has been collected, so clients read it at
    // each use and handle null.
    serviceRef = new WeakReference<>(service);
  }
}
