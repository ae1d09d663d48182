package net.zendalio.socketlayer;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

/** The game page's bridge: the page tells the app of the user's login, purchases and logout. */
public class GameDelegate {

    private final WebView webView;

    public GameDelegate(WebView webView) {
        this.webView = webView;
    }

    @JavascriptInterface
    public void login(String userId) {
        Globals.user.login(userId);
    }

    @JavascriptInterface
    public void purchase() {
        Globals.user.purchase();
    }

    @JavascriptInterface
    public void logout() {
        Globals.user.logout();
    }

    public void trackPixel(String campaign) {
        webView.post(() -> webView.evaluateJavascript("trackPixel(" + JSONObject.quote(campaign) + ")", null));
    }
}
