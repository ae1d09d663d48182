/*
 * Hosts the game in a full-screen WebView with JavaScript enabled and publishes the context, user
 * state and JavaScript bridge through Globals. The game URL is held back until every named loading
 * lock is released. onCreate adds an "acquisition" lock and starts attribution tracking, and the
 * page loads once that lock is released.
 */
package net.zendalio.socketlayer;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.appsflyer.AppsFlyerLib;

import java.util.HashSet;
import java.util.Set;

public class MainActivity extends Activity {

    // A placeholder: the app's AppsFlyer dev key isn't known here.
    private static final String AF_DEV_KEY = "AF_DEV_KEY";
    private static final String TAG = MainActivity.class.getCanonicalName();
    // The game loads once every lock is released.
    private final Set<String> loadingLocks = new HashSet<>();
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        Globals.context = this;
        Globals.mContext = getApplicationContext();
        // Globals.user is set before the bridge is registered, because each GameDelegate bridge
        // method forwards to Globals.user.
        Globals.user = new UserData(Globals.mContext);
        Globals.gameDelegate = new GameDelegate(webView);
        webView.addJavascriptInterface(Globals.gameDelegate, "GameDelegate");
        // The lock is added before AppsFlyer init, so a release that the listener triggers always
        // finds it in the set.
        loadingLocks.add("acquisition");
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, new ConversionListener(), Globals.mContext).startTracking(getApplication());
    }

    public void releaseLockForLoading(String name) {
        // The HashSet and the WebView are only touched on the UI thread, so callers on any thread
        // go through here.
        runOnUiThread(() -> {
            // remove is false for an unknown or already released name, so a repeated release never
            // reloads the page; loading happens only when the last lock goes.
            if (loadingLocks.remove(name) && loadingLocks.isEmpty()) {
                // The Uri builder encodes the GetUserInfo string as the "user" query parameter of
                // the configured game URL.
                String url = Uri.parse(getString(R.string.game_url)).buildUpon()
                        .appendQueryParameter("user", ConversionListener.GetUserInfo()).toString();
                Log.d(TAG, "loading " + url);
                webView.loadUrl(url);
            }
        });
    }
}
