/*
 * Holds four mutable per-axis scale factors for x, y, m and z. SPBFTransform pairs it with an
 * SPBFTranslate, and decodePBFTransform fills one from a protobuf Transform through the
 * four-argument constructor.
 */
package com.esri.sds.util.spbf;

final class SPBFScale {

    private double xScale;
    private double yScale;
    private double mScale;
    private double zScale;

    /**
     * Leaves all four factors at 0.0 until the setters are called.
     */
    public SPBFScale() {
    }

    /**
     * Arguments run x, y, m, z, so m comes before z.
     */
    public SPBFScale(final double xScale, final double yScale, final double mScale, final double zScale) {
        this.xScale = xScale;
        this.yScale = yScale;
        this.mScale = mScale;
        this.zScale = zScale;
    }

    public double getXScale() {
        return xScale;
    }

    public void setXScale(final double scale) {
        this.xScale = scale;
    }

    public double getYScale() {
        return yScale;
    }

    public void setYScale(final double scale) {
        this.yScale = scale;
    }

    public double getMScale() {
        return mScale;
    }

    public void setMScale(final double scale) {
        this.mScale = scale;
    }

    public double getZScale() {
        return zScale;
    }

    public void setZScale(final double scale) {
        this.zScale = scale;
    }
}
