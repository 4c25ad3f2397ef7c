/*
 * Turns one geometry into a JSON string on demand through the org.json JSONString contract, which
 * lets a JSON writer embed the returned text as is. The constructor only stores the geometry,
 * spatial reference, export properties and response format, and no export runs until toJSONString
 * is called. When EsriUtil.in matches the format against JSON or HTML, the Esri JSON exporter
 * receives the export properties directly. Any other format goes to the GeoJSON exporter, with
 * integer flags that getExportFlags derives from a level stored in those same properties.
 */
package com.esri.sds.util;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.OperatorExportToGeoJson;
import com.esri.core.geometry.OperatorExportToJson;
import com.esri.core.geometry.SpatialReference;

import java.util.Map;

import org.json.JSONString;

/**
 * Serializes a geometry as JSON or GeoJSON, depending on the response format.
 */
public class JSONObjectMapGeometry implements JSONString
{

    /**
     * Both exporters come from the library's local() accessors and sit in static fields, so every
     * instance reuses the same two operators.
     */
    protected static final OperatorExportToJson operatorExportToJson = OperatorExportToJson.local();
    protected static final OperatorExportToGeoJson operatorExportToGeoJson = OperatorExportToGeoJson.local();

    private Geometry geometry;
    private SpatialReference spatialReference;
    /**
     * May be null: getExportFlags then falls back to the default level, while the JSON path hands
     * the value to the exporter unchanged.
     */
    private Map<String, Object> exportProperties;
    private ResponseFormat responseFormat;
    /**
     * Key under which the GeoJSON export level is looked up in exportProperties.
     */
    private static final String levelKey = "";

    public JSONObjectMapGeometry(Geometry geometry, SpatialReference spatialReference,
                                 Map<String, Object> exportProperties, ResponseFormat responseFormat)
    {
        this.geometry = geometry;
        this.spatialReference = spatialReference;
        this.exportProperties = exportProperties;
        this.responseFormat = responseFormat;
    }

    @Override
    public String toJSONString()
    {
        String str;
        if (EsriUtil.in(responseFormat, ResponseFormat.JSON, ResponseFormat.HTML))
        {
            str = operatorExportToJson.execute(spatialReference, geometry, exportProperties);
        } else
        {
            // The GeoJSON path uses no export property except the level.
            int exportFlags = getExportFlags();
            str = operatorExportToGeoJson.execute(exportFlags, spatialReference, geometry);
        }
        return str;
    }

    // Maps the level from the export properties to GeoJSON export flags; each level
    // lowers the value by 0x2000, always combined with the base flag 262144.
    private int getExportFlags()
    {
        int exportFlags;

        // A missing map or a missing key both yield -1. A non-Integer value under the key makes
        // the cast throw ClassCastException, and a key mapped to null makes the unboxing throw
        // NullPointerException.
        int level = exportProperties == null ? -1 :
            (Integer) exportProperties.getOrDefault(levelKey, -1);
        // 262144 is 0x40000, which is above every level value (the largest is 0x22000), so the OR
        // never overlaps and acts as addition. For example, level 3 gives 0x1c000 | 0x40000 =
        // 0x5c000.
        int baseFlags = 262144;
        switch (level)
        {
            case 0:
                exportFlags = 0x22000 | baseFlags;
                break;
            case 1:
                exportFlags = 0x20000 | baseFlags;
                break;
            case 2:
                exportFlags = 0x1e000 | baseFlags;
                break;
            case 3:
                exportFlags = 0x1c000 | baseFlags;
                break;
            case 4:
                exportFlags = 0x1a000 | baseFlags;
                break;
            case 5:
                exportFlags = 0x18000 | baseFlags;
                break;
            case 6:
                exportFlags = 0x16000 | baseFlags;
                break;
            case 7:
                exportFlags = 0x14000 | baseFlags;
                break;
            case 8:
                exportFlags = 0x12000 | baseFlags;
                break;
            case 9:
                exportFlags = 0x10000 | baseFlags;
                break;
            case 10:
                exportFlags = 0xe000 | baseFlags;
                break;
            case 11:
                exportFlags = 0xc000 | baseFlags;
                break;
            case 12:
                exportFlags = 0xa000 | baseFlags;
                break;
            case 13:
                exportFlags = 0x8000 | baseFlags;
                break;
            case 14:
                exportFlags = 0x6000 | baseFlags;
                break;
            case 15:
                exportFlags = 0x4000 | baseFlags;
                break;
            case 16:
                exportFlags = 0x2000 | baseFlags;
                break;
            // Levels outside 0 to 16, including the -1 fallback, get the base flag alone.
            default:
                exportFlags = baseFlags;
        }
        return exportFlags;
    }

}
