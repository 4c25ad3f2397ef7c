/*
 * Stand-in for the geometry library's SpatialReferencePrecisionDescriptor, whose build is not used
 * here: only the members that this project calls, written from its callers.
 */
package com.esri.core.geometry;

public final class SpatialReferencePrecisionDescriptor {

    private double gridSize;
    private double xyScale;
    private double xyTolerance;
    private double zScale;
    private double zTolerance;
    private double mScale;
    private double mTolerance;

    public SpatialReferencePrecisionDescriptor() {
    }

    public void setGridParams(double gridSize, double xyScale, double xyTolerance) {
        this.gridSize = gridSize;
        this.xyScale = xyScale;
        this.xyTolerance = xyTolerance;
    }

    public void setZParams(double zScale, double zTolerance) {
        this.zScale = zScale;
        this.zTolerance = zTolerance;
    }

    public void setMParams(double mScale, double mTolerance) {
        this.mScale = mScale;
        this.mTolerance = mTolerance;
    }
}
