package com.calrovio.narutokonohafreeringtone;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so a client that keeps the
 * binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
