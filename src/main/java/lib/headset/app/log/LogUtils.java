/*
 * Sends debug text to Android's log under the given tag.
 */
package lib.headset.app.log;

import android.util.Log;

public class LogUtils {

    public static void debug(String tag, String text) {
        Log.d(tag, text);
    }
}
