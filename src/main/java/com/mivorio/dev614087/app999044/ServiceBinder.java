/*
 * Binder that hands a bound client its service through a weak reference.
 */
package com.mivorio.dev614087.app999044;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What the app's services return from onBind: a client reads the service from serviceReference.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // Weak, so the binder does not keep the service alive; get() can return null once the
        // service has been collected.
        serviceReference = new WeakReference<>(service);
    }
}
