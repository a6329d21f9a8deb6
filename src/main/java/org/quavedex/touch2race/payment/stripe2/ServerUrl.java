package org.quavedex.touch2race.payment.stripe2;

public final class ServerUrl {
    public static String getBaseUrl() {
        return "https://payments.example/";
    }
}
