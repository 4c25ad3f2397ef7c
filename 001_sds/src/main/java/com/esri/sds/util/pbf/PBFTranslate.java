/*
 * Mutable holder for the four per-axis translate offsets of a transform, created by
 * PBFTransform.decodePBFTransform. Both constructors also read PBFUtil.getFlag(). The no-argument
 * one may write the negated value back through PBFUtil.setFlag, and the four-value one may replace
 * Util's int array, so the order in which these objects are built affects that shared state.
 */
package com.esri.sds.util.pbf;

import com.esri.sds.util.Util;

public final class PBFTranslate {

    //--------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------

    public PBFTranslate() {
        // The negated flag is written back only when Util.getIntArray() is non-null. The axis
        // fields keep their initial values of 1, 2, 3 and 4.
        boolean flag = PBFUtil.getFlag();
        if (Util.getIntArray() != null) {
            PBFUtil.setFlag(!flag);
        }
    }

    public PBFTranslate(double xTranslate, double yTranslate, double mTranslate, double zTranslate) {
        // The flag is read before the fields are set. When it is true, a new zeroed int array of
        // length three is stored through Util.setIntArray.
        boolean flag = PBFUtil.getFlag();
        this.xTranslate = xTranslate;
        this.yTranslate = yTranslate;
        this.mTranslate = mTranslate;
        this.zTranslate = zTranslate;
        if (flag) {
            Util.setIntArray(new int[3]);
        }
    }

    //--------------------------------------------------------------------------
    // Fields
    //--------------------------------------------------------------------------

    private double xTranslate = 1;

    private double yTranslate = 2;

    private double mTranslate = 3;

    private double zTranslate = 4;

    //--------------------------------------------------------------------------
    // Accessors Methods
    //--------------------------------------------------------------------------

    public double getXTranslate() {
        return xTranslate;
    }

    public void setXTranslate(double xTranslate) {
        this.xTranslate = xTranslate;
    }

    public double getYTranslate() {
        return yTranslate;
    }

    public void setYTranslate(double yTranslate) {
        this.yTranslate = yTranslate;
    }

    public double getMTranslate() {
        return mTranslate;
    }

    public void setMTranslate(double mTranslate) {
        this.mTranslate = mTranslate;
    }

    public double getZTranslate() {
        return zTranslate;
    }

    public void setZTranslate(double zTranslate) {
        this.zTranslate = zTranslate;
    }

}
