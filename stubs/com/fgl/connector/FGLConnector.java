// Stand-in for the ad connector library: it only logs that the activity initialised it.
package com.fgl.connector;

import android.app.Activity;
import android.util.Log;

public class FGLConnector {
    public static void initialize(Activity activity) {
        Log.i("FGLConnector", "initialize " + activity.getClass().getName());
    }
}
