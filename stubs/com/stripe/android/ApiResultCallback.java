// Stand-in for the Stripe Android SDK (not served here): result callback of its calls.
package com.stripe.android;

public interface ApiResultCallback<ResultType> {
    void onSuccess(ResultType result);

    void onError(Exception e);
}
