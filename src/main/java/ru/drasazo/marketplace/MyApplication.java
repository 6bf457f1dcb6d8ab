/*
 * Gives static access to one private preferences file through the Application instance that
 * onCreate records, and keeps a set of cookie strings in it under a single key.
 */
package ru.drasazo.marketplace;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class MyApplication extends Application {

    private static final String PREFERENCES = "marketplace";
    private static final String COOKIES = "cookies";

    private static MyApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any static getter here, since getPreferences dereferences sInstance and
        // throws NullPointerException while it is still null.
        sInstance = this;
    }

    public static SharedPreferences getPreferences() {
        return sInstance.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The session cookies that the last response with Set-Cookie gave; an empty set when none.
     */
    public static Set<String> getCookies() {
        return getPreferences().getStringSet(COOKIES, new HashSet<>());
    }

    public static void setCookies(Set<String> cookies) {
        // apply writes to disk in the background, though the next read in this process already
        // sees the new set.
        getPreferences().edit().putStringSet(COOKIES, cookies).apply();
    }
}
