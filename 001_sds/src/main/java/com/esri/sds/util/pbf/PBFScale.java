/*
 * Mutable holder for the four per-axis scale factors of a transform, filled by
 * PBFTransform.decodePBFTransform from the protobuf Scale message. The no-argument constructor
 * leaves all four at 0.0, so a caller must set each factor before multiplying or dividing by it.
 * The setters let each axis change on its own after construction.
 */
package com.esri.sds.util.pbf;

public final class PBFScale {

    //--------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------

    public PBFScale() {
    }

    /**
     * Arguments come in x, y, m, z order, not x, y, z, m. The decoder passes them in this same
     * order, so keep both sides in step if it changes.
     */
    public PBFScale(double xScale, double yScale, double mScale, double zScale) {
        this.xScale = xScale;
        this.yScale = yScale;
        this.mScale = mScale;
        this.zScale = zScale;
    }

    //--------------------------------------------------------------------------
    // Fields
    //--------------------------------------------------------------------------

    private double xScale;

    private double yScale;

    private double mScale;

    private double zScale;

    //--------------------------------------------------------------------------
    // Accessors Methods
    //--------------------------------------------------------------------------

    public double getXScale() {
        return xScale;
    }

    public void setXScale(double xScale) {
        this.xScale = xScale;
    }

    public double getYScale() {
        return yScale;
    }

    public void setYScale(double yScale) {
        this.yScale = yScale;
    }

    public double getMScale() {
        return mScale;
    }

    public void setMScale(double mScale) {
        this.mScale = mScale;
    }

    public double getZScale() {
        return zScale;
    }

    public void setZScale(double zScale) {
        this.zScale = zScale;
    }

}
