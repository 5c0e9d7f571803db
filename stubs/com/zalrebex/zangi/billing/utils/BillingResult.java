// Stand-in for the app's in-app billing helper classes (billing.utils), which the first commit lacks:
// only the members HomeActivity calls. The outcome of one billing request: a response code and a message.
package com.zalrebex.zangi.billing.utils;

public class BillingResult {

    public static final int RESPONSE_OK = 0;
    /** The purchase named in a request is not owned. */
    public static final int RESPONSE_ITEM_NOT_OWNED = 8;

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response " + response + ")";
    }
}
