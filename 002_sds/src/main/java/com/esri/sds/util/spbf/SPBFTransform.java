/*
 * Pairs a scale and a translate into one transform and builds that pair from the protobuf
 * Transform message. decodePBFTransform is the path from the wire type into SPBFScale and
 * SPBFTranslate, and the result stays mutable through its setters.
 */
package com.esri.sds.util.spbf;

import com.esri.arcgis.protobuf.EsriTypesOuterClass;

public final class SPBFTransform {

    private SPBFScale scale;
    private SPBFTranslate translate;

    public SPBFTransform() {
    }

    public SPBFTransform(final SPBFScale scale, final SPBFTranslate translate) {
        this.scale = scale;
        this.translate = translate;
    }

    public SPBFScale getScale() {
        return scale;
    }

    public void setScale(final SPBFScale scale) {
        this.scale = scale;
    }

    public SPBFTranslate getTranslate() {
        return translate;
    }

    public void setTranslate(final SPBFTranslate translate) {
        this.translate = translate;
    }

    /**
     * Returns null for a null argument or for a message whose serialized form is empty; otherwise
     * it copies all eight values field by field. A message with only scale set still decodes, and
     * its translate fields take the protobuf default of 0.0.
     */
    public static SPBFTransform decodePBFTransform(final EsriTypesOuterClass.EsriTypes.Transform pbfTransform) {
        if ((null != pbfTransform) && !pbfTransform.toByteString().isEmpty()) {
            SPBFScale scale = new SPBFScale(pbfTransform.getScale().getXScale(), pbfTransform.getScale().getYScale(), pbfTransform.getScale().getMScale(), pbfTransform.getScale().getZScale());
            SPBFTranslate translate = new SPBFTranslate(pbfTransform.getTranslate().getXTranslate(), pbfTransform.getTranslate().getYTranslate(), pbfTransform.getTranslate().getMTranslate(), pbfTransform.getTranslate().getZTranslate());
            return new SPBFTransform(scale, translate);
        } else {
            return null;
        }
    }
}
