/*
 * Process-wide static slots that MainActivity.onCreate fills and other classes read.
 */
package net.zendalio.socketlayer;

import android.content.Context;

public class Globals {

    public static Context context;
    public static Context mContext;
    public static UserData user;
    public static GameDelegate gameDelegate;
}
