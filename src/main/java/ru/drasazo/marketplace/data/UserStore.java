/*
 * Stores the User as Gson JSON in the shared preferences and reads it back, and keeps a boolean
 * flag beside it, all through one shared instance. Every call fetches the preferences anew, so
 * MyApplication must have been created first.
 */
package ru.drasazo.marketplace.data;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import ru.drasazo.marketplace.MyApplication;
import ru.drasazo.marketplace.model.User;
import rx.Observable;

/**
 * Keeps the signed-in user and the client-cabinet flag in the app's preferences.
 */
public class UserStore {

    private static final String USER = "user";
    private static final String CLIENT_CABINET_ENABLED = "client_cabinet_enabled";

    private static final UserStore INSTANCE = new UserStore();

    private final Gson mGson = new Gson();

    public static UserStore get() {
        return INSTANCE;
    }

    private SharedPreferences preferences() {
        return MyApplication.getPreferences();
    }

    public User getUser() {
        // With no stored user getString gives null, and Gson's fromJson on a null string returns
        // null, so callers get null rather than an empty User.
        return mGson.fromJson(preferences().getString(USER, null), User.class);
    }

    public void setUser(User user) {
        preferences().edit().putString(USER, mGson.toJson(user)).apply();
    }

    public boolean isEnabled() {
        return preferences().getBoolean(CLIENT_CABINET_ENABLED, false);
    }

    /**
     * Emits the flag once it is stored.
     */
    public Observable<Boolean> setEnabled(boolean enabled) {
        return Observable.fromCallable(() -> {
            // commit writes synchronously, so the emitted value follows the write; nothing runs
            // until the Observable is subscribed.
            preferences().edit().putBoolean(CLIENT_CABINET_ENABLED, enabled).commit();
            return enabled;
        });
    }
}
