/*
 * Reads and changes reward offers through the remote API and reports each outcome to a
 * ServiceCallbacks. Every public method first calls authenticate and sends its request only from
 * inside that callback, forwarding any authentication error unchanged. Read methods issue a GET
 * and turn the JSON body into Reward objects with deserialize or deserializeArray. purchaseReward
 * and redeemReward issue a PUT and return the server's response without parsing it. Results arrive
 * only through the callback, since every method returns void.
 */
package com.drarivio.services;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarivio.entities.Reward;
import com.drarivio.http.HttpResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handles rewards methods.
 */
public class RewardsServices extends BaseServices {

    /** Retrieves all rewards. */
    public void rewards(final ServiceCallbacks callback) {
        // Authentication runs first; a null response from it counts as success, so the GET for all
        // rewards is sent only when no error was reported.
        authenticate(new ServiceCallbacks() {
            @Override
            public void onRequestReturned(Object object, HttpResponse res) {
                if (res != null && res.getError() != null) {
                    callback.onRequestReturned(object, res);
                } else {
                    get("rewards", null, new ServiceCallbacks() {
                        @Override
                        public void onRequestReturned(Object object, HttpResponse res) {
                            // A request error goes back with the object that came with it, and the
                            // body is not parsed.
                            if (res.getError() != null) {
                                callback.onRequestReturned(object, res);
                            } else {
                                // A successful body is parsed as a JSON array of rewards.
                                callback.onRequestReturned(deserializeArray(res.getResponse()), res);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Retrieves the rewards of a user.
     * @param user     The user id to retrieve rewards for
     * @param callback The inline callback
     */
    public void rewards(final String user, final ServiceCallbacks callback) {
        // Per-user overload: the user id fills the path, so user abc requests users/abc/rewards.
        authenticate(new ServiceCallbacks() {
            @Override
            public void onRequestReturned(Object object, HttpResponse res) {
                if (res != null && res.getError() != null) {
                    callback.onRequestReturned(object, res);
                } else {
                    get(String.format("users/%s/rewards", user), null, new ServiceCallbacks() {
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

    /** Retrieves the set of rewards for a location. */
    public void rewardsForLocation(final String id, final ServiceCallbacks callback) {
        // Same flow scoped to a location; an id of 5 requests locations/5/rewards.
        authenticate(new ServiceCallbacks() {
            @Override
            public void onRequestReturned(Object object, HttpResponse res) {
                if (res != null && res.getError() != null) {
                    callback.onRequestReturned(object, res);
                } else {
                    get(String.format("locations/%s/rewards", id), null, new ServiceCallbacks() {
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

    /** Retrieves the details about a reward offer. */
    public void reward(final String id, final ServiceCallbacks callback) {
        // Fetches one offer at rewards/%s and, on success, parses the body into a single Reward
        // rather than a list.
        authenticate(new ServiceCallbacks() {
            @Override
            public void onRequestReturned(Object object, HttpResponse res) {
                if (res != null && res.getError() != null) {
                    callback.onRequestReturned(object, res);
                } else {
                    get(String.format("rewards/%s", id), null, new ServiceCallbacks() {
                        @Override
                        public void onRequestReturned(Object object, HttpResponse res) {
                            if (res.getError() != null) {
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
     * Purchases a reward offer.
     * @param id       The id of the reward to purchase
     * @param callback The inline callback
     */
    public void purchaseReward(final String id, final ServiceCallbacks callback) {
        authenticate(new ServiceCallbacks() {
            @Override
            public void onRequestReturned(Object object, HttpResponse res) {
                if (res != null && res.getError() != null) {
                    callback.onRequestReturned(object, res);
                } else {
                    // Purchasing sends a PUT with no parameters to rewards/%s/purchase, so id 9
                    // targets rewards/9/purchase.
                    put(String.format("rewards/%s/purchase", id), null, null, new ServiceCallbacks() {
                        @Override
                        public void onRequestReturned(Object object, HttpResponse res) {
                            // Success and failure are both passed through as received; no Reward
                            // is built, so the caller reads the outcome from the response itself.
                            callback.onRequestReturned(object, res);
                        }
                    });
                }
            }
        });
    }

    /**
     * Redeems a reward offer.
     * @param id        The id of the reward to redeem
     * @param offercode The offer code
     * @param callback  The inline callback
     */
    public void redeemReward(final String id, final String offercode, final ServiceCallbacks callback) {
        authenticate(new ServiceCallbacks() {
            @Override
            public void onRequestReturned(Object object, HttpResponse res) {
                if (res != null && res.getError() != null) {
                    callback.onRequestReturned(object, res);
                } else {
                    HashMap<String, String> params = new HashMap<String, String>();
                    // The offer code is the only parameter, sent under the key offerCode to
                    // rewards/%s/redeem.
                    params.put("offerCode", offercode);
                    put(String.format("rewards/%s/redeem", id), params, null, new ServiceCallbacks() {
                        @Override
                        public void onRequestReturned(Object object, HttpResponse res) {
                            // As with purchases, the response is forwarded without parsing.
                            callback.onRequestReturned(object, res);
                        }
                    });
                }
            }
        });
    }

    /**
     * Parses a JSON object into one Reward with a new Gson instance for each call.
     */
    private Reward deserialize(String response) {
        Gson gson = new Gson();
        return gson.fromJson(response, Reward.class);
    }

    private ArrayList<Reward> deserializeArray(String response) {
        Gson gson = new Gson();
        // The TypeToken subclass keeps the ArrayList<Reward> element type at runtime; without it
        // Gson would fill the list with generic maps instead of Reward objects.
        Type t = new TypeToken<ArrayList<Reward>>() {}.getType();
        return gson.fromJson(response, t);
    }
}
