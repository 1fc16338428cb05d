package app.support;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main looper.
 */
public class UiThreadRunner {

    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
