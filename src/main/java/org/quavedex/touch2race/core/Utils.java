/*
 * General helpers: checked casting of untyped values to maps, building maps from key/value
 * arguments, finding a two-letter upper-case country code, and prefixing names with the app
 * package.
 */
package org.quavedex.touch2race.core;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.quavedex.touch2race.CustomApplication;

public class Utils {

    public static String label;

    private static BigDecimal meterPerMile = new BigDecimal("1609.3439");
    private static BigDecimal mileChange = new BigDecimal("1000");

    /**
     * A null argument passes through as a null map. A value that is not a Map is reported and
     * yields null. The cast is unchecked, so wrong key or value types only fail later, when
     * entries are used.
     */
    public static <K,V> Map<K,V> checkMap(Object map) {
        if (map != null && !(map instanceof Map)) {
            CrashReporter.reportError(new Exception("checkMap: insted of a map we got " + map.getClass().getName()));
            return null;
        } else {
            return (Map<K, V>) map;
        }
    }

    /**
     * Tries the SIM country, then the network country (skipped on CDMA phones), then the
     * configured locale. It returns the first two-letter result in upper case, or null if the
     * locale country is empty too.
     */
    public static String getCountryCode(Context context) {
        String country = null;

        // try SIM card
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (null != tm){
            /**
             * Device location can differ, so try to get country code from sim card first.
             * If it fails, fallback to locale method (below)
             */
            country = tm.getSimCountryIso();
            if (country != null && country.length() == 2) {
                return country.toUpperCase();
            }else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                // diiferent network types require different info
                country = tm.getNetworkCountryIso();
                if (country != null && country.length() == 2) return country.toUpperCase();
            }
        }

        // try with locale
        country = context.getResources().getConfiguration().locale.getCountry();
        if(!TextUtils.isEmpty(country)){
            return country.toUpperCase();
        }
        return null;
    }

    /**
     * For example, "settings" becomes the package name plus ".settings". If there is no
     * application context yet, the section is returned unchanged.
     */
    public static String prefixWithPackage(String section) {
        Context context = CustomApplication.getAppContext();
        if (context != null) {
            return context.getPackageName() + "." + section;
        }

        return section;
    }

    /**
     * Build a HashMap from alternating key/value arguments,
     * or return a single map argument as is.
     */
    public static <K,V> Map<String,V> toMap(Object... keyValues) {
        // A single Map argument is returned through checkMap. Any other single argument has odd
        // length and is rejected below.
        if (keyValues.length == 1 && keyValues[0] instanceof Map) {
            return checkMap(keyValues[0]);
        }
        // Odd-length input is reported and then still thrown, so callers must pass complete pairs.
        if (keyValues.length % 2 == 1) {
            IllegalArgumentException e = new IllegalArgumentException("You must pass an even sized array to the toMap method (size = " + keyValues.length + ")");
            CrashReporter.reportError(e);
            throw e;
        }

        Map<String, V> map = new HashMap<>();
        // For example, toMap("a", 1, "b", 2) gives {a=1, b=2}. A repeated key keeps its last
        // value, and a key that is not a String throws ClassCastException.
        for (int i = 0; i < keyValues.length; i+=2) {
            String key = (String) keyValues[i];

            map.put(key, (V) keyValues[i+1]);
        }

        return map;
    }

}
