/*
 * Holds one preset as a type, a name and band values, and converts it to and from JSON for
 * storage; the static arrays are the built-in curves in slider units.
 */
package lib.headset.app.equalizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An equalizer preset: ten bands of slider progress 0-24, where 12 is 0 dB. Custom presets
 * have negative types.
 */
public class Equalizer {
    public static final int[] CUSTOM = {12, 12, 12, 12, 12, 12, 12, 12, 12, 12};
    public static final int[] DEFAULT = {12, 12, 12, 12, 12, 12, 12, 12, 12, 12};
    public static final int[] POP = {10, 12, 14, 16, 16, 14, 12, 10, 10, 10};
    public static final int[] ROCK = {17, 15, 13, 11, 10, 11, 13, 15, 17, 18};
    public static final int[] JAZZ = {14, 13, 12, 14, 11, 11, 12, 14, 15, 16};
    public static final int[] CLASSIC = {16, 15, 14, 13, 12, 12, 11, 11, 12, 15};
    public static final int[] COUNTRY = {13, 14, 15, 14, 12, 11, 12, 13, 14, 13};

    public int type;
    public String name;
    public int[] eqValue;

    public void setValues(int[] values) {
        // Copies the array, so later changes to the caller's array do not alter the preset.
        eqValue = values.clone();
    }

    public String toJson() {
        try {
            JSONArray values = new JSONArray();
            for (int value : eqValue) {
                values.put(value);
            }
            // A null name is left out of the JSON, because JSONObject.put removes a key when given
            // null.
            return new JSONObject().put("type", type).put("name", name)
                    .put("eqValue", values).toString();
        } catch (JSONException e) {
            // Gives null instead of throwing, so callers must expect null.
            return null;
        }
    }

    public static Equalizer fromJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            JSONArray values = object.getJSONArray("eqValue");
            Equalizer equalizer = new Equalizer();
            equalizer.type = object.getInt("type");
            equalizer.name = object.optString("name");
            // The band count comes from the stored array, so it is not forced to ten.
            equalizer.eqValue = new int[values.length()];
            for (int i = 0; i < values.length(); i++) {
                equalizer.eqValue[i] = values.getInt(i);
            }
            return equalizer;
        } catch (JSONException e) {
            return null;
        }
    }
}
