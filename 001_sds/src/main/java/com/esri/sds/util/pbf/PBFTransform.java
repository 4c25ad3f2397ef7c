/*
 * Builds a transform object from a protobuf Transform message, combining a PBFScale, a
 * PBFTranslate and the name of the quantize origin position enum. decodePBFTransform is the entry
 * point: it copies each scale and translate axis into new value objects, and it returns null when
 * there is nothing to decode. Scale and translate can be replaced through setters, while the
 * origin position is fixed at construction.
 */
package com.esri.sds.util.pbf;

import com.esri.arcgis.protobuf.EsriTypesOuterClass;

//==============================================================================
// Class PBFTransform
//==============================================================================

public final class PBFTransform {

    //--------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------

    public PBFTransform() {
    }

    //--------------------------------------------------------------------------
    // Fields
    //--------------------------------------------------------------------------

    private PBFScale scale;

    private PBFTranslate translate;

    private String quantizeOriginPosition;

    public PBFTransform(PBFScale scale, PBFTranslate translate, String quantizeOriginPosition) {
        this.scale = scale;
        this.translate = translate;
        this.quantizeOriginPosition = quantizeOriginPosition;
    }


    //--------------------------------------------------------------------------
    // Accessors Methods
    //--------------------------------------------------------------------------

    public PBFScale getScale() {
        return scale;
    }

    public void setScale(PBFScale scale) {
        this.scale = scale;
    }

    public PBFTranslate getTranslate() {
        return translate;
    }

    public void setTranslate(PBFTranslate translate) {
        this.translate = translate;
    }

    public String getQuantizeOriginPosition() {
        return quantizeOriginPosition;
    }

    public static PBFTransform decodePBFTransform(EsriTypesOuterClass.EsriTypes.Transform pbfTransform) {
        // An empty serialized form means no field differs from its default, as with a default
        // instance, and that case is treated the same as null input.
        if (null != pbfTransform && !pbfTransform.toByteString().isEmpty()) {
            PBFScale pbfScale = new PBFScale(pbfTransform.getScale().getXScale(), pbfTransform.getScale().getYScale(), pbfTransform.getScale().getMScale(),pbfTransform.getScale().getZScale());
            // Building PBFTranslate with four values also runs its constructor's flag check, so
            // decoding a transform can replace the int array held by Util.
            PBFTranslate pbfTranslate = new PBFTranslate(pbfTransform.getTranslate().getXTranslate(),pbfTransform.getTranslate().getYTranslate(),pbfTransform.getTranslate().getMTranslate(), pbfTransform.getTranslate().getZTranslate());
            // The enum constant's name() is stored, so the string is the constant's identifier,
            // not its numeric value.
            return new PBFTransform(pbfScale, pbfTranslate,pbfTransform.getQuantizeOriginPostion().name());
        }
        return null;
    }
}
