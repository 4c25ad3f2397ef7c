/*
 * Converts one protobuf Value message into a plain Java object by switching on which member of its
 * value oneof is set, so callers can drop the result into JSON or attribute maps. Null input, an
 * unset oneof or any unlisted case all yield null.
 */
package com.esri.sds.util.pbf;

import com.esri.arcgis.protobuf.EsriTypesOuterClass;

import org.json.JSONObject;

public class ApplyEditsPBFDecoder {

    /**
     * Private constructor, so the class is used only through its static method.
     */
    private ApplyEditsPBFDecoder() {
    }

    //--------------------------------------------------------------------------
    // Utility Methods
    //--------------------------------------------------------------------------

    public static Object decodeValue(EsriTypesOuterClass.EsriTypes.Value value) {

        if (null == value) {
            return null;
        }
        switch (value.getValueTypeCase()) {
            case STRING_VALUE:
                return value.getStringValue();
            case FLOAT_VALUE:
                return value.getFloatValue();
            case DOUBLE_VALUE:
                return value.getDoubleValue();
            // Unsigned protobuf kinds come back as signed Java int or long, so a uint64 above
            // Long.MAX_VALUE shows up as a negative number.
            case SINT_VALUE:
                return value.getSintValue();
            case UINT_VALUE:
                return value.getUintValue();
            case INT64_VALUE:
                return value.getInt64Value();
            case UINT64_VALUE:
                return value.getUint64Value();
            case SINT64_VALUE:
                return value.getSint64Value();
            case BOOL_VALUE:
                return value.getBoolValue();
            case NULL_VALUE:
                // A true null flag maps to JSONObject.NULL, so a JSON writer emits an explicit
                // null. A false flag gives Java null, the same as an unset oneof.
                return value.getNullValue() ? JSONObject.NULL : null;
            default:
                break;
        }

        return null;
    }

}
