/*
 * Holds four mutable per-axis offsets for x, y, m and z, which SPBFTransform pairs with an
 * SPBFScale when decoding a protobuf Transform.
 */
package com.esri.sds.util.spbf;

import com.esri.sds.util.JavaSDSException;

public final class SPBFTranslate {

    /**
     * These starting values stay when the no-argument constructor is used; the four-argument
     * constructor overwrites all of them.
     */
    private double xTranslate = 1;
    private double yTranslate = 2;
    private double mTranslate = 3;
    private double zTranslate = 4;

    public SPBFTranslate() {
    }

    public SPBFTranslate(final double xTranslate, final double yTranslate, final double mTranslate, final double zTranslate) {
        // Runs before the try block, so any exception it raises propagates directly rather than
        // through the catch below.
        SPBFUtil.getMarker();
        try {
            this.xTranslate = xTranslate;
            this.yTranslate = yTranslate;
            this.mTranslate = mTranslate;
            this.zTranslate = zTranslate;
            // A fixed marker goes to SPBFUtil.setMarker only when getMarkers() returns null, and
            // only after the four fields are assigned.
            if (JavaSDSException.getMarkers() == null) {
                SPBFUtil.setMarker("f0sWk");
            }
        } catch (JavaSDSException e) {
            throw passThrough(e);
        }
    }

    public double getXTranslate() {
        return xTranslate;
    }

    public void setXTranslate(final double translate) {
        this.xTranslate = translate;
    }

    public double getYTranslate() {
        return yTranslate;
    }

    public void setYTranslate(final double translate) {
        this.yTranslate = translate;
    }

    public double getMTranslate() {
        return mTranslate;
    }

    public void setMTranslate(final double translate) {
        this.mTranslate = translate;
    }

    public double getZTranslate() {
        return zTranslate;
    }

    public void setZTranslate(final double translate) {
        this.zTranslate = translate;
    }

    /**
     * Returns the exception it receives unchanged, so the catch above rethrows the original
     * object.
     */
    private static JavaSDSException passThrough(final JavaSDSException e) {
        return e;
    }
}
