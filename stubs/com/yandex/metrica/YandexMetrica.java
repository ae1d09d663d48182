// Stand-in for the Yandex AppMetrica SDK, which can't be had here: it logs each event under
// "AppMetrica" instead of sending it.
package com.yandex.metrica;

import android.util.Log;

public class YandexMetrica {

    public static void reportEvent(String eventName, String json) {
        Log.d("AppMetrica", eventName + " " + json);
    }
}
