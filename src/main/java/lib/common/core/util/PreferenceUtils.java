/*
 * Reads and writes the app's private "omthing" preferences, building each key from the headset's
 * device key.
 */
package lib.common.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.priderio.omthing.OmthingApplication;

import lib.headset.app.equalizer.Equalizer;

/**
 * The app's settings; equalizer presets are kept per headset under its device key.
 */
public class PreferenceUtils {

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("omthing", Context.MODE_PRIVATE);
    }

    public static void saveCurrentEqualizer(String devKey, Equalizer equalizer) {
        // Stored under devKey + "_current_equalizer"; apply writes to disk in the background.
        getPreferences(OmthingApplication.instance).edit()
                .putString(devKey + "_current_equalizer", equalizer.toJson()).apply();
    }

    public static String getEqualizerJson(String devKey, int type) {
        // Read from devKey + "_equalizer_" + type, so a custom type of -1 gives a key ending
        // "_equalizer_-1". The result is null when nothing is stored, and Equalizer.fromJson also
        // maps null to null.
        return getPreferences(OmthingApplication.instance)
                .getString(devKey + "_equalizer_" + type, null);
    }
}
