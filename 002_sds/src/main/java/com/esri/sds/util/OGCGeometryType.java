package com.esri.sds.util;

/**
 * The OGC simple feature geometry types.
 */
public enum OGCGeometryType {
    POINT("Point"),
    LINESTRING("LineString"),
    POLYGON("Polygon"),
    MULTIPOINT("MultiPoint"),
    MULTILINESTRING("MultiLineString"),
    MULTIPOLYGON("MultiPolygon"),
    GEOMETRYCOLLECTION("GeometryCollection");

    private final String ogcName;

    OGCGeometryType(String ogcName) {
        this.ogcName = ogcName;
    }

    /**
     * Returns the type with the given OGC name, ignoring case, or null when there is none.
     */
    public static OGCGeometryType get(String name) {
        for (OGCGeometryType type : values()) {
            // equalsIgnoreCase is false for null, so a null name returns null; "multipoint" and
            // "MULTIPOINT" both give MULTIPOINT.
            if (type.ogcName.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
