/*
 * Fetches media records from the remote API and hands them to the caller as Media entities through
 * a ServiceCallbacks. Each public method first runs authenticate, and only inside its callback
 * issues a GET to a path built from the resource kind and id. That request's callback either
 * forwards an error response unchanged or replaces the payload with the result of deserializeArray
 * or deserialize. Results arrive only through the callback, since every method returns void.
 */
package com.drarivio.services;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarivio.entities.Media;
import com.drarivio.http.HttpResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Responsible for handling all media API requests.
 */
public class MediaServices extends BaseServices {

    /** Retrieves the global set of media. */
    public void media(final ServiceCallbacks callback) {
        // Authentication must finish before the GET is sent, so the request starts from inside its
        // callback; a null response from authentication counts as success and lets the request
        // proceed.
        authenticate(new ServiceCallbacks() {
            @Override
            public void onRequestReturned(Object object, HttpResponse res) {
                // An authentication error goes straight to the caller with the object that came
                // with it, and no request is made.
                if (res != null && res.getError() != null) {
                    callback.onRequestReturned(object, res);
                } else {
                    get("media", null, new ServiceCallbacks() {
                        @Override
                        public void onRequestReturned(Object object, HttpResponse res) {
                            if (res != null && res.getError() != null) {
                                callback.onRequestReturned(object, res);
                            } else {
                                // On success the raw JSON body is parsed into a list of Media, and
                                // the original response is passed along beside it.
                                callback.onRequestReturned(deserializeArray(res.getResponse()), res);
                            }
                        }
                    });
                }
            }
        });
    }

    /** Retrieves the set of media for a location. */
    public void mediaForLocation(final String id, final ServiceCallbacks callback) {
        // Same two-step flow as the global list, scoped to one location; an id of 42 requests
        // locations/42/media.
        authenticate(new ServiceCallbacks() {
            @Override
            public void onRequestReturned(Object object, HttpResponse res) {
                if (res != null && res.getError() != null) {
                    callback.onRequestReturned(object, res);
                } else {
                    get(String.format("locations/%s/media", id), null, new ServiceCallbacks() {
                        @Override
                        public void onRequestReturned(Object object, HttpResponse res) {
                            if (res.getError() != null) {
                                callback.onRequestReturned(object, res);
                            } else {
                                callback.onRequestReturned(deserializeArray(res.getResponse()), res);
                            }
                        }
                    });
                }
            }
        });
    }

    /** Retrieves the set of media for an event. */
    public void mediaForEvent(final String id, final ServiceCallbacks callback) {
        // Mirrors the location variant with the path events/%s/media, so an id of 7 requests
        // events/7/media.
        authenticate(new ServiceCallbacks() {
            @Override
            public void onRequestReturned(Object object, HttpResponse res) {
                if (res != null && res.getError() != null) {
                    callback.onRequestReturned(object, res);
                } else {
                    get(String.format("events/%s/media", id), null, new ServiceCallbacks() {
                        @Override
                        public void onRequestReturned(Object object, HttpResponse res) {
                            if (res.getError() != null) {
                                callback.onRequestReturned(object, res);
                            } else {
                                callback.onRequestReturned(deserializeArray(res.getResponse()), res);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Retrieves the details about a media.
     * @param id   The media id
     */
    public void media(final String id, final ServiceCallbacks callback) {
        // Unlike the list methods, this overload asks for one record at media/%s and parses the
        // body into a single Media rather than a list.
        authenticate(new ServiceCallbacks() {
            @Override
            public void onRequestReturned(Object object, HttpResponse res) {
                if (res != null && res.getError() != null) {
                    callback.onRequestReturned(object, res);
                } else {
                    get(String.format("media/%s", id), null, new ServiceCallbacks() {
                        @Override
                        public void onRequestReturned(Object object, HttpResponse res) {
                            if (res != null && res.getError() != null) {
                                callback.onRequestReturned(object, res);
                            } else {
                                callback.onRequestReturned(deserialize(res.getResponse()), res);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The anonymous TypeToken subclass keeps the ArrayList<Media> element type at runtime, which
     * Gson needs to build Media objects instead of generic maps.
     */
    public ArrayList<Media> deserializeArray(String response) {
        Gson gson = new Gson();
        Type t = new TypeToken<ArrayList<Media>>() {}.getType();
        return gson.fromJson(response, t);
    }

    /**
     * Parses a JSON object body into one Media, creating a new Gson for each call so no parser is
     * shared between requests.
     */
    public Media deserialize(String response) {
        Gson gson = new Gson();
        return gson.fromJson(response, Media.class);
    }
}
