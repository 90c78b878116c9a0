package com.galravik.unitedstatesradio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process; it gives them the service object itself.
 */
public class ServiceBinder<T> extends Binder {
    /** Weak, so a client holding the binder does not keep a destroyed service alive. */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
