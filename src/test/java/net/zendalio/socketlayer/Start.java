package net.zendalio.socketlayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appsflyer.AppsFlyerLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

// The app's start under Robolectric: launches MainActivity, then plays the attribution server with
// the install conversion data given as -Dconversion=key=value,key=value.
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Map<String, String> data = new HashMap<>();
        for (String pair : System.getProperty("conversion", "").split(",")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) data.put(keyValue[0], keyValue[1]);
        }
        AppsFlyerLib.getInstance().listener.onInstallConversionDataLoaded(data);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
