package com.syvatec.anjingkacili;

import android.os.Binder;

/** The binder that AudioCacheService.onBind returns: it hands the client the store. */
public class CacheBinder<T> extends Binder {

    private final T store;

    public CacheBinder(T store) {
        this.store = store;
    }

    public T getStore() {
        return store;
    }
}
