package com.esri.sds.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service definition helpers.
 */
public final class SvcDefUtil {

    private static final String[] LAYER_LISTS = { "layers", "tables" };

    private static final String ID = "id";

    private SvcDefUtil() {
    }

    /**
     * Returns the layer or table of the service with the given id, or null when it has none.
     */
    public static JSONObject getLayer(JSONObject service, int layerId) {
        if (service == null) {
            return null;
        }
        // Layers are searched before tables, so when both lists hold the id, the layer is
        // returned.
        for (String list : LAYER_LISTS) {
            JSONArray layers = service.optJSONArray(list);
            for (int i = 0; layers != null && i < layers.length(); i++) {
                JSONObject layer = layers.getJSONObject(i);
                // An entry without an id reads as -1, so asking for id -1 matches such an entry.
                if (layer.optInt(ID, -1) == layerId) {
                    return layer;
                }
            }
        }
        return null;
    }
}
