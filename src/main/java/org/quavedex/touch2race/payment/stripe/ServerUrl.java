package org.quavedex.touch2race.payment.stripe;

public final class ServerUrl {
    /**
     * The system property "payments.url" points the app at a payments server on this machine; the
     * given address stays the default.
     */
    public static String getBaseUrl() {
        return System.getProperty("payments.url", "https://payments.example/");
    }
}
