package com.esri.sds.util.pbf;

/**
 * Per-axis scale factors for quantized geometry; the no-argument constructor leaves every factor
 * at 0.0.
 */
public final class PBFScale {

    //--------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------

    public PBFScale() {
    }

    /**
     * The parameter order is x, y, m, z, so m comes before z, matching the protobuf scale message.
     */
    public PBFScale(double sx, double sy, double sM, double sz) {
        this.xScale = sx;
        this.yScale = sy;
        this.mScale = sM;
        this.zScale = sz;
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

    /**
     * Despite the name, this assigns only the z factor.
     */
    public void setScale(double zScale) {
        this.zScale = zScale;
    }

}
