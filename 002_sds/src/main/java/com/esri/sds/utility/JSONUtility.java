package com.esri.sds.utility;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON helpers.
 */
public final class JSONUtility {

    private JSONUtility() {
    }

    /** Returns a copy that shares no nested object or array with the original. */
    public static JSONObject deepCopy(JSONObject object) {
        // The copy is made by writing the object out as JSON text and parsing it again, so it
        // holds only values that text can carry.
        return new JSONObject(object.toString());
    }

    /** Returns a copy that shares no nested object or array with the original. */
    public static JSONArray deepCopy(JSONArray array) {
        return new JSONArray(array.toString());
    }
}
