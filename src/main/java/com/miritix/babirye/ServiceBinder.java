/*
 * Callers must check serviceRef.get(), which gives null once the service has been collected.
 */
package com.miritix.babirye;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service hands to its clients: it holds the service weakly, so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
  public final WeakReference<T> serviceRef;

  public ServiceBinder(T service)
  {
    serviceRef = new WeakReference<T>(service);
  }
}
