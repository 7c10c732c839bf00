package com.LorroVel;

import android.os.Handler;
import android.os.Looper;

public class AppHelper {

    /**
     * Runs at once on the main thread. From any other thread, such as the game's, it is posted to
     * the main looper.
     */
    static public void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
