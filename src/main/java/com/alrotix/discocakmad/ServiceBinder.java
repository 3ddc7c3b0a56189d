package com.alrotix.discocakmad;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service returns; it holds the service weakly so a bound client can't leak it. */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected, so every caller must check it.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
