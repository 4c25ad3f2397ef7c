/*
 * Bundles a list of protobuf Feature messages with the list of field names that goes with them, so
 * both travel and are read together. The constructor stores both list references as given, and
 * each getter returns that same reference, so changes made through any holder are seen by all.
 * Null lists are accepted and returned unchanged.
 */
package com.esri.sds.util.pbf;

import com.esri.arcgis.protobuf.EsriTypesOuterClass;

import java.util.List;

//==============================================================================
// PBFFeaturePair
//==============================================================================

public class PBFFeaturePair {

    //--------------------------------------------------------------------------
    // Fields
    //--------------------------------------------------------------------------

    private final List<EsriTypesOuterClass.EsriTypes.Feature> features;

    private final List<String> fieldNames;

    //--------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------

    public PBFFeaturePair(List<EsriTypesOuterClass.EsriTypes.Feature> features, List<String> fieldNames) {
        this.features = features;
        this.fieldNames = fieldNames;
    }

    //--------------------------------------------------------------------------
    // Accessor Methods
    //--------------------------------------------------------------------------

    public List<EsriTypesOuterClass.EsriTypes.Feature> getFeatureList() {
        return features;
    }

    public List<String> getFieldNamesList() {
        return fieldNames;
    }

}
