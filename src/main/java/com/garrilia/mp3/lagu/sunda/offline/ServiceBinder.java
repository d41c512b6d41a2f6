package com.garrilia.mp3.lagu.sunda.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service: it gives them the service itself.
 */
class ServiceBinder<S> extends Binder {
    final WeakReference<S> serviceRef;

    ServiceBinder(final S service) {
        serviceRef = new WeakReference<>(service);
    }
}
