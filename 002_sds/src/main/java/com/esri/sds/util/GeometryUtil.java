package com.esri.sds.util;

import com.esri.core.geometry.SpatialReference;

import org.json.JSONObject;

/**
 * Geometry helpers.
 */
public final class GeometryUtil {

    private static final String WKID = "wkid";

    private static final String WKT = "wkt";

    private GeometryUtil() {
    }

    /**
     * Reads a spatial reference from its JSON form: by its well-known id, else by its well-known
     * text; null when it has neither.
     */
    public static SpatialReference getSpatialReference(JSONObject spatialReference) {
        // The id wins when both keys are present; a wkid that is not a number throws here instead
        // of falling back to wkt.
        if (spatialReference.has(WKID)) {
            return SpatialReference.create(spatialReference.getInt(WKID));
        }
        if (spatialReference.has(WKT)) {
            return SpatialReference.create(spatialReference.getString(WKT));
        }
        return null;
    }
}
