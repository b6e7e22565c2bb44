// Stand-in for io.xrouter.ContextUtils of the cloud-game client SDK: holds the application context
// that CloudGameManager.init records.
package io.xrouter;

import android.content.Context;

public class ContextUtils {

    private static Context applicationContext;

    public static void initialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
