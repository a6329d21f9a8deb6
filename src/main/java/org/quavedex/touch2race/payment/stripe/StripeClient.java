/*
 * Wraps the Retrofit StripeApi calls to the payments server and turns each HTTP reply into a
 * callback result. Every public method builds one call and enqueues it. Where the endpoint takes
 * an Authorization header, the header is made from the signed-in Firebase user's uid. Replies
 * reach the callbacks on the main thread through the executor set in the constructor. Each reply
 * is first logged to CrashReporter as text. The method then hands the caller a parsed value, or
 * reports an error and passes it on, so callers see either a result or a Throwable.
 */
package org.quavedex.touch2race.payment.stripe;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.stripe.android.EphemeralKeyUpdateListener;

import java.io.IOException;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.quavedex.touch2race.repository.ResultCallback;
import org.quavedex.touch2race.core.CrashReporter;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Client for the Stripe back-end.
 */
public class StripeClient {
    /**
     * Built once in the constructor. The base URL is fixed at that point, so a later change to the
     * payments.url property does not reach this instance.
     */
    private StripeApi api;

    /**
     * Every endpoint here is declared to return a raw ResponseBody, and each method parses that
     * JSON by hand with org.json rather than through the Gson converter.
     */
    public StripeClient() {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(ServerUrl.getBaseUrl());
        builder.addConverterFactory(GsonConverterFactory.create());
        // Callbacks on the main thread, as Retrofit gives them on a device (it tells a device from
        // a JVM host by the VM name).
        builder.callbackExecutor(new Handler(Looper.getMainLooper())::post);
        Retrofit retrofit = builder.build();
        api = retrofit.create(StripeApi.class);
    }

    /**
     * Gets the current user's Auth header.
     * @return Auth header containing the current user's id.
     */
    private String authorizationHeader() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser firebaseUser = auth.getCurrentUser();
        // With no signed-in user, the uid part is left empty and the request still goes out;
        // whether it is accepted is left to the server.
        String token = firebaseUser != null ? firebaseUser.getUid() : "";
        return "Bearer " + token;
    }

    /**
     * Fetches the ephemeral key for the specified stripe customer.
     * @param customerId Stripe customer's identifier.
     * @param apiVersion The api version of the Stripe SDK which requests the key.
     * @param listener Receives the fetched key.
     */
    public void fetchEphemeralKey(String customerId, String apiVersion, final EphemeralKeyUpdateListener listener) {
        // The whole response body text goes to the Stripe listener unparsed, because
        // EphemeralKeyUpdateListener takes the key as its raw JSON string.
        Call<ResponseBody> retrieve = api.getEphemeralKey(authorizationHeader(), customerId, apiVersion);
        retrieve.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                CrashReporter.logMessage(response.toString());
                if (response.isSuccessful()) {
                    try {
                        ResponseBody responseBody = response.body();
                        String key = responseBody.string();
                        listener.onKeyUpdate(key);
                    }
                    catch (IOException exception) {
                        CrashReporter.reportError(exception);
                        // Code 0 marks failures that have no HTTP status: here an unreadable body,
                        // and in onFailure a transport error.
                        listener.onKeyUpdateFailure(0, exception.getMessage());
                    }
                }
                else {
                    // For example, a 401 reply with reason Unauthorized becomes the message "401 -
                    // Unauthorized". Locale.US keeps the digits ASCII whatever the device locale.
                    String errorMessage = String.format(Locale.US, "%1$d - %2$s", response.code(), response.message());
                    CrashReporter.reportError(new Exception(errorMessage));
                    listener.onKeyUpdateFailure(response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                CrashReporter.reportError(t);
                listener.onKeyUpdateFailure(0, t.getMessage());
            }
        });
    }


    /**
     * Sends the price as the decimal text of the Long, for example "1250" for 12.50 in a
     * two-decimal currency. It yields the payment intent's client secret, read from the 'secret'
     * member. A null price throws NullPointerException in toString before any request is built.
     */
    public void createPaymentIntent(String customerId,
                                    Long priceInCurrencySmallestDenomination,
                                    String currency,
                                    String stripeUserId,
                                    final ResultCallback<String> callback) {
        Call<ResponseBody> retrieve = api.createPaymentIntent(authorizationHeader(), customerId,
                priceInCurrencySmallestDenomination.toString(),
                currency, stripeUserId);
        retrieve.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                CrashReporter.logMessage(response.toString());
                // One try covers both reading and parsing. An IOException while reading the body
                // and a JSONException from malformed JSON or a missing 'secret' therefore end in
                // the same reported error callback.
                try {
                    if (response.isSuccessful()) {
                        ResponseBody responseBody = response.body();
                        String responseJson = responseBody.string();
                        JSONObject paymentIntent = new JSONObject(responseJson);
                        final String secret = paymentIntent.getString("secret");
                        callback.onResult(secret, null);
                    }
                    else {
                        // On a non-2xx status the error body is not read; only the status code and
                        // reason phrase reach the caller.
                        Exception exception = new Exception(String.format(Locale.US, "%1$d - %2$s", response.code(), response.message()));
                        CrashReporter.reportError(exception);
                        callback.onResult(null, exception);
                    }
                }
                catch (IOException | JSONException exception) {
                    CrashReporter.reportError(exception);
                    callback.onResult(null, exception);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                CrashReporter.reportError(t);
                callback.onResult(null, t);
            }
        });
    }

    /**
     * Looks up the Stripe customer id for an app user key and yields the 'customer' member of the
     * JSON reply. The Authorization header is sent alongside the key in the query.
     */
    public void fetchCustomerId(String userId, final ResultCallback<String> callback) {
        Call<ResponseBody> retrieve = api.getCustomer(authorizationHeader(), userId);
        retrieve.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                CrashReporter.logMessage(response.toString());
                try {
                    if (response.isSuccessful()) {
                        ResponseBody responseBody = response.body();
                        if (responseBody != null) {
                            String responseJson = responseBody.string();
                            JSONObject customerJson = new JSONObject(responseJson);
                            final String customerId = customerJson.getString("customer");
                            callback.onResult(customerId, null);
                        }
                        else {
                            // A successful reply with no body gives the caller a plain Exception
                            // with no message, and it is not sent to CrashReporter.
                            callback.onResult(null, new Exception());
                        }
                    }
                    else {
                        Exception exception = new Exception(String.format(Locale.US, "%1$d - %2$s", response.code(), response.message()));
                        CrashReporter.reportError(exception);
                        callback.onResult(null, exception);
                    }

                }
                catch (IOException | JSONException exception) {
                    CrashReporter.reportError(exception);
                    callback.onResult(null, exception);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                CrashReporter.reportError(t);
                callback.onResult(null, t);
            }
        });
    }

    /**
     * Fetches the subscription status for the specified event.
     * @param eventKey Key of the event.
     * @param callback Callback for the subscription response.
     */
    public void fetchSubscriptionActive(String eventKey, final ResultCallback<Boolean> callback) {
        // This call sends no Authorization header; the event key alone selects the subscription.
        Call<ResponseBody> retrieve = api.hasSubscriptionActive(eventKey);
        retrieve.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                CrashReporter.logMessage(response.toString());
                if (response.isSuccessful()) {
                    try {
                        ResponseBody responseBody = response.body();
                        String responseJson = responseBody.string();
                        JSONObject subscribeObject = new JSONObject(responseJson);
                        // The broad catch below also covers a missing or non-boolean
                        // 'subscriptionActive', malformed JSON and a null body, and all of them
                        // are reported the same way.
                        Boolean active = subscribeObject.getBoolean("subscriptionActive");
                        callback.onResult(active, null);
                    }
                    catch (Exception exception) {
                        CrashReporter.reportError(exception);
                        callback.onResult(null, exception);
                    }
                }
                else {
                    // Error bodies are expected to be JSON. A 'message' member becomes the
                    // exception text, for example {"message":"No subscription"}. A JSON body
                    // without it gives an empty Exception. These server answers are not sent to
                    // CrashReporter; only failures to read or parse the error body are.
                    try {
                        ResponseBody responseBody = response.errorBody();
                        String responseJson = responseBody.string();
                        JSONObject subscribeObject = new JSONObject(responseJson);
                        if (subscribeObject.has("message")) {
                            callback.onResult(null, new Exception(subscribeObject.getString("message")));
                        }
                        else {
                            callback.onResult(null, new Exception());
                        }
                    }
                    catch (Exception exception) {
                        CrashReporter.reportError(exception);
                        callback.onResult(null, exception);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                // Reached when no HTTP reply arrives at all, such as no network or a timeout, so
                // the callback gets the transport Throwable itself.
                CrashReporter.reportError(t);
                callback.onResult(null, t);
            }
        });
    }
}
