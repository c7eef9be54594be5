/*
 * Holds a serviceAll reference inside a Binder; a bound caller in the same process gets the
 * service object back through getService.
 */
package com.seldetra.synchronizeultimate;

import android.os.Binder;

/**
 * The binder serviceAll hands to the screens that bind to it.
 */
public class LocalBinder extends Binder {
    serviceAll service;

    public LocalBinder(serviceAll service) {
        this.service = service;
    }

    public serviceAll getService() {
        return service;
    }
}
