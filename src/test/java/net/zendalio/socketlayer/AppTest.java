/*
 * Robolectric tests that drive MainActivity through its registered conversion listener and its
 * JavaScript bridge. They check the log lines, the URL the WebView loaded and the script it
 * evaluated. attribute feeds install data and drains the main looper, so most tests run
 * attribution, then bridge calls, then assert on the captured logs.
 */
package net.zendalio.socketlayer;

import static java.util.Collections.frequency;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Tail of the registration event's logged map, so "af_complete_registration {" + FACEBOOK
     * matches the whole logged line.
     */
    private static final String FACEBOOK = "af_registration_method=Facebook}";
    private ShadowWebView page;
    private GameDelegate bridge;

    // A new start of the app's process: ConversionListener's state is static.
    @Before
    public void start() {
        ConversionListener.sessionCount = 0;
        // setup drives the activity through onCreate, onStart and onResume; the shadow exposes the
        // last loaded URL and the last evaluated script.
        page = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get().webView);
        // Returns the object that onCreate registered under the name "GameDelegate".
        bridge = (GameDelegate) page.getJavascriptInterface("GameDelegate");
    }

    /**
     * Pairs consecutive arguments, so ("campaign", "spring") becomes {campaign=spring}; an odd
     * count throws at i + 1.
     */
    private static void attribute(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        AppsFlyerLib.getInstance().listener.onInstallConversionDataLoaded(data);
        // Runs any work the listener queued on the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Messages only, in the order they were logged under that tag.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void startRegistersTheListenerAndHoldsLoading() {
        assertTrue(Globals.context instanceof MainActivity);
        assertSame(bridge, Globals.gameDelegate);
        assertTrue(AppsFlyerLib.getInstance().listener instanceof ConversionListener);
        // Nothing is loaded while the acquisition lock is still held.
        assertNull(page.getLastLoadedUrl());
    }

    @Test
    public void firstAttributionIsReportedAndLoadsTheGame() {
        // Starts the static text empty, so the exact comparison below does not depend on earlier
        // tests.
        ConversionListener.InstallConversionData = "";
        attribute("af_status", "Non-organic", "media_source", "Facebook Ads", "campaign", "spring", "adset", "X");
        assertTrue(logs("AppsFlyer_4.8.15").contains("attribute: adset = X"));
        assertEquals("Install Type: Non-organic\nMedia Source: Facebook Ads\nInstall Time(GMT): null\n"
                + "Click Time(GMT): null\nIs First Launch: null\n", ConversionListener.InstallConversionData);
        // The campaign value is reported under the status key.
        assertTrue(logs("AppsFlyer").contains("info {media_source=Facebook Ads, status=spring}"));
        // The loaded URL's user parameter is the exact string built from this attribution, with
        // adset X in it.
        assertEquals("ucnt_aid|X|0|0_ucmp_spring_ofid_0_aid_0_lid_0_uts_Facebook Ads_utm_0_key_0",
                Uri.parse(page.getLastLoadedUrl()).getQueryParameter("user"));
    }

    @Test
    public void laterAttributionIsOnlyLogged() {
        attribute("campaign", "spring");
        attribute("campaign", "autumn");
        // Each attribution logs its single key, yet only the first one yields an info event and a
        // single "loading" log.
        assertEquals(2, logs("AppsFlyer_4.8.15").size());
        assertEquals(List.of("info {media_source=none, status=spring}"), logs("AppsFlyer"));
        assertEquals(1, logs(MainActivity.class.getCanonicalName()).size());
    }

    @Test
    public void userInfoFollowsTheMergeRules() {
        attribute("af_status", "Organic");
        assertTrue(logs("AppsFlyer").contains("info {media_source=none, status=none}"));
        // With no source or campaign, every field of the user info is 0.
        assertEquals("ucnt_0|0|0_ucmp_0_ofid_0_aid_0_lid_0_uts_0_utm_0_key_0", ConversionListener.GetUserInfo());
        // Resetting the count makes the next attribution count as a first one again.
        ConversionListener.sessionCount = 0;
        attribute("af_adset", "A", "af_channel", "C", "af_ad", "D", "af_sub1", "U");
        // af_adset, af_ad and af_sub1 show up in the string, while af_channel does not.
        assertEquals("ucnt_A_ucmp_0_ofid_0_aid_D_lid_0_uts_0_utm_U_key_0", ConversionListener.GetUserInfo());
    }

    @Test
    public void failuresAndAppOpenAttributionAreOnlyLogged() {
        ConversionListener listener = (ConversionListener) AppsFlyerLib.getInstance().listener;
        listener.onInstallConversionFailure("timeout");
        listener.onAppOpenAttribution(Map.of("link", "x"));
        listener.onAttributionFailure("denied");
        // Each callback logs under the listener's tag, in call order.
        assertEquals(List.of("error getting conversion data: timeout", "attribute: link = x",
                "error onAttributionFailure : denied"), logs("AppsFlyer_4.8.15"));
        assertTrue(logs("AppsFlyer").isEmpty());
        // A failure does not release the acquisition lock.
        assertNull(page.getLastLoadedUrl());
    }

    @Test
    public void registrationIsReportedOncePerUserAfterLogin() {
        attribute("media_source", "Facebook Ads", "campaign", "spring");
        assertEquals(1, logs("AppsFlyer").size());
        bridge.login("u1");
        // trackPixel posts to the WebView, so the looper must run before the script is visible.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("trackPixel(\"spring\")", page.getLastEvaluatedJavascript());
        bridge.logout();
        // Logging in again as u1 sends no second registration because the per-user flag is already
        // set.
        bridge.login("u1");
        // A rebuilt activity reads the same preferences, so the flag for u1 survives the restart.
        start();
        attribute("media_source", "Facebook Ads", "campaign", "spring");
        bridge.login("u1");
        assertEquals(1, frequency(logs("AppsFlyer"), "af_complete_registration {" + FACEBOOK));

        // Case ignored, first match wins; no campaign, no pixel; an unrecognised source sends nothing.
        for (String method : new String[] {"GoogleAdWords:Google Ads", "AppsFlyer_Test:AppsFlyer_Test",
                "facebook googleads:Facebook", "unity:"}) {
            // Clears logs so each iteration's assertions see only its own events.
            ShadowLog.reset();
            start();
            attribute("media_source", method.split(":")[0]);
            // The method string doubles as the user id, so every iteration logs in a user without
            // stored flags.
            bridge.login(method);
            shadowOf(Looper.getMainLooper()).idle();
            // Skips the info event that the attribution logged first.
            List<String> sent = logs("AppsFlyer").subList(1, logs("AppsFlyer").size());
            assertEquals(method.endsWith(":") ? List.of() : List.of("af_complete_registration {af_registration_method="
                    + method.split(":")[1] + "}"), sent);
            // The flag is stored only when a registration event was sent.
            assertEquals(!sent.isEmpty(), Globals.user.getUserFlag("af_complete_registration"));
            // No campaign was given, so no pixel script runs.
            assertNull(page.getLastEvaluatedJavascript());
        }
    }

    @Test
    public void purchasesGoToAppMetricaAndOncePerUserToAppsFlyer() {
        attribute("media_source", "Facebook Ads");
        bridge.login("u1");
        bridge.purchase();
        bridge.purchase();
        bridge.logout();
        bridge.login("u2");
        bridge.purchase();
        // AppMetrica gets every purchase, three in all, as JSON.
        assertEquals(3, frequency(logs("AppMetrica"), "af_purchase {\"media_source\":\"Facebook Ads\"}"));
        // AppsFlyer gets a purchase once per user, so u1's second purchase is not sent.
        assertEquals(2, frequency(logs("AppsFlyer"), "af_purchase {" + FACEBOOK));
    }
}
