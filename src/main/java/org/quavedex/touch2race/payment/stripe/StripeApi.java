package org.quavedex.touch2race.payment.stripe;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface StripeApi {
    /**
     * Returns the subscription status, whether it's active or not, for the given event.
     * @return A JSON response with a boolean 'subscriptionActive' member.
     */
    @GET("stripe/control/hasSubscriptionActive")
    Call<ResponseBody> hasSubscriptionActive(@Query("event") String event);

    /**
     * Returns the Stripe customer of the given user.
     * @param token Authorization header value.
     * @return A JSON response with a customer Id in the 'customer' member.
     */
    @GET("stripe/control/customerByKey")
    Call<ResponseBody> getCustomer(@Header("Authorization") String token, @Query("user") String userKey);

    /**
     * Returns the ephemeral key for manipulating saved payment methods.
     * @param customerId Stripe customer's id.
     * @param apiVersion The api version of the Stripe SDK which requests the key.
     * @return The ephemeral key JSON.
     */
    @GET("stripe/control/ephkey")
    Call<ResponseBody> getEphemeralKey(
            @Header("Authorization") String token,
            @Query("customer") String customerId,
            @Query("api_version") String apiVersion);

    /**
     * Returns a Stripe payment intent for a specific price.
     * @param customerId A Stripe customer ID
     * @param amount The amount of the payment intent, in the smallest currency unit
     * @param currency Three-letter currency
     * @return A JSON with the 'secret' member
     */
    @FormUrlEncoded
    @POST("stripe/control/paymentIntent")
    Call<ResponseBody> createPaymentIntent(
            @Header("Authorization") String token,
            @Field("customer") String customerId,
            @Field("amount") String amount,
            @Field("currency") String currency,
            @Field("stripeUser") String stripeUserId);
}
