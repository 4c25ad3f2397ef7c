/*
 * Stand-in for the geometry library's SpatialReference, whose build is not used here: only the
 * members that this project calls, written from its callers.
 */
package com.esri.core.geometry;

public final class SpatialReference {

    private final int wkid;

    private final String wkt;

    private SpatialReference(int wkid, String wkt) {
        this.wkid = wkid;
        this.wkt = wkt;
    }

    /** A spatial reference known by its well-known id. */
    public static SpatialReference create(int wkid) {
        // Any wkid is stored here; the library throws for a wkid below 1.
        return new SpatialReference(wkid, null);
    }

    /** A spatial reference given by its well-known text. */
    public static SpatialReference create(String wkt) {
        return new SpatialReference(0, wkt);
    }
}
