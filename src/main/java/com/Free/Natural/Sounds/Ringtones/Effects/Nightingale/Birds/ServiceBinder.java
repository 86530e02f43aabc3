/*
 * Holds one reference given at construction, and getService returns that same object every time,
 * so callers share the service instance itself.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds;

import android.os.Binder;

/**
 * The binder a local service returns from onBind: it gives the service itself to the caller.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
