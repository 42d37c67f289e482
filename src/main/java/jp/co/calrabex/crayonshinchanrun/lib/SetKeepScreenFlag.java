/*
 * Sets or clears the activity window's keep-screen-on flag, handing the window change to the UI
 * thread through runOnUiThread so either method can be called from any thread.
 */
package jp.co.calrabex.crayonshinchanrun.lib;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class SetKeepScreenFlag {

    /** set keep-screen-on flag */
    public static String On(final Activity activity) {
        final Window window = activity.getWindow();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        // Always null; if called off the UI thread, the flag may not be set yet, because
        // runOnUiThread only queues the change there.
        return null;
    }

    /** clear keep-screen-on flag */
    public static String Off(final Activity activity) {
        final Window window = activity.getWindow();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        return null;
    }
}
