/*
 * Wraps a service in a Binder for local clients and holds the service only weakly.
 */
package com.Selbetix.Music.Lamastudio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's services. The reference is weak, so a client that keeps the binder
 * does not keep a destroyed service alive; get() then yields null.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * Callers must check get() for null before using the service.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
