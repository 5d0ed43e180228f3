package com.drarivio.services;

import com.drarivio.http.HttpResponse;

/**
 * Callbacks utilized by all service responses.
 */
public interface ServiceCallbacks {

    /**
     * Returns an HttpResponse.  The object is the deserialized
     * version of HttpResponse.getResponse() and will typically be either
     * an entity from the entities package or a collection of entities.
     */
    public void onRequestReturned(Object object, HttpResponse res);
}
