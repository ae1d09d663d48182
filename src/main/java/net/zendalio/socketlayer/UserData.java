/*
 * Holds the signed-in user id and passes login, purchase and logout to registered listeners in the
 * order they were added. Per-user boolean flags persist in a private SharedPreferences file.
 */
package net.zendalio.socketlayer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class UserData {

    public interface IUserListener {
        void onLogin();
        void onPurchase();
        void onLogout();
    }

    private final SharedPreferences flags;
    private final List<IUserListener> listeners = new ArrayList<>();
    /**
     * Null means no user is logged in.
     */
    private String userId;

    public UserData(Context context) {
        flags = context.getSharedPreferences("user_flags", Context.MODE_PRIVATE);
    }

    public boolean isAuthorizedUser() {
        return userId != null;
    }

    /**
     * The key is the user id, a slash and the flag name, for example
     * "u1/af_complete_registration"; a missing key reads as false.
     */
    public boolean getUserFlag(String name) {
        return flags.getBoolean(userId + "/" + name, false);
    }

    public void storeUserFlag(String name) {
        // Flags are only ever set to true, so they outlast logout and a new UserData reading the
        // same file.
        flags.edit().putBoolean(userId + "/" + name, true).apply();
    }

    public void addUserListener(IUserListener listener) {
        listeners.add(listener);
    }

    public void login(String userId) {
        // The id is set before the listeners run, so their flag reads and writes apply to the new
        // user.
        this.userId = userId;
        for (IUserListener listener : listeners) listener.onLogin();
    }

    public void purchase() {
        for (IUserListener listener : listeners) listener.onPurchase();
    }

    public void logout() {
        // The id is cleared before onLogout runs.
        userId = null;
        for (IUserListener listener : listeners) listener.onLogout();
    }
}
