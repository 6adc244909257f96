package com.elromex.family;

import android.os.Binder;

/**
 * Handed out by a service's onBind: gives the service itself to a client in the same process.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
