package com.esri.sds.util;

import com.esri.arcgis.protobuf.FeatureCollection;
import com.esri.core.geometry.DatumTransformation;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.JsonParserReader;
import com.esri.core.geometry.OperatorExportToGeoJson;
import com.esri.core.geometry.OperatorExportToJson;
import com.esri.core.geometry.OperatorExportToProtocolBuffer;
import com.esri.core.geometry.OperatorExportToWkb;
import com.esri.core.geometry.OperatorExportToWkt;
import com.esri.core.geometry.OperatorImportFromGeoJson;
import com.esri.core.geometry.OperatorImportFromJson;
import com.esri.core.geometry.OperatorImportFromProtocolBuffer;
import com.esri.core.geometry.OperatorImportFromSDEShape;
import com.esri.core.geometry.OperatorImportFromWkb;
import com.esri.core.geometry.OperatorImportFromWkt;
import com.esri.core.geometry.ProtocolBufferGeometry;
import com.esri.core.geometry.ProtocolBufferGeometryBuilder;
import com.esri.core.geometry.QuantizationParameters;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.SpatialReferencePrecisionDescriptor;

import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * Helper methods to convert JJGL geometries to JSON, GeoJSON, WKT, WKB, Shape and ProtoBuffer formats and vice versa.
 */
public class GeometryConverter {

  private static final OperatorImportFromWkb importFromWkb = OperatorImportFromWkb.local();
  private static final OperatorImportFromWkt importFromWkt = OperatorImportFromWkt.local();
  private static final OperatorImportFromSDEShape importFromSdeShape = OperatorImportFromSDEShape.local();
  private static final OperatorImportFromJson importFromJson = OperatorImportFromJson.local();
  private static final OperatorImportFromGeoJson importFromGeoJson = OperatorImportFromGeoJson.local();
  private static final OperatorImportFromProtocolBuffer importFromProtocolBuffer = OperatorImportFromProtocolBuffer.local();
  private static final OperatorExportToGeoJson exportToGeoJson = OperatorExportToGeoJson.local();
  private static final OperatorExportToJson exportToJson = OperatorExportToJson.local();
  private static final OperatorExportToWkb exportToWkb = OperatorExportToWkb.local();
  private static final OperatorExportToWkt exportToWkt = OperatorExportToWkt.local();
  private static final OperatorExportToProtocolBuffer exportToProtocolBuffer = OperatorExportToProtocolBuffer.local();

  /**
   * Converts wkb to JJGL geometry
   *
   * @param wkb The wkb byte array
   * @return The JJGL geometry
   * @see #toWkb(Geometry, int)
   */
  public static Geometry fromWkbGeometry(byte[] wkb) {
    if (wkb == null || wkb.length <= 9) {
      return null;
    }
    final ByteBuffer byteBuffer = ByteBuffer.wrap(wkb);
    return importFromWkb.execute(0, Geometry.Type.Unknown, byteBuffer, null);
  }

  /**
   * Converts WKT geometry to JJGL geometry.
   *
   * @param wkt The WKT as string
   * @return The JJGL geometry
   */
  public static Geometry fromWktGeometry(String wkt) {
    if (wkt == null) {
      return null;
    }
    return importFromWkt.execute(0, Geometry.Type.Unknown, wkt, null);
  }

  /**
   * Converts SDE geometry to JJGL geometry
   *
   * @param sdeShape            - The shape as byte array
   * @param esriGeometryType    - The sde geometry type
   * @param numberOfPoints      - The number of points
   * @param descriptorPrecision - The spatial reference descriptor storing XY resolution and spatial reference id.
   */
  public static Geometry fromSDEGeometry(byte[] sdeShape,
                                         int esriGeometryType,
                                         int numberOfPoints,
                                         SpatialReferencePrecisionDescriptor descriptorPrecision) {

    if (sdeShape == null || esriGeometryType == 0) {
      return null;
    }
    final ByteBuffer byteBuffer = ByteBuffer.wrap(sdeShape);
    return importFromSdeShape.execute(descriptorPrecision, numberOfPoints, esriGeometryType, byteBuffer);
  }

  /**
   * Converts JSON geometry to JJGL geometry
   *
   * @param jsonGeometry - The geometry as JSON object
   * @return The geometry.
   */
  public static Geometry fromJsonGeometry(JSONObject jsonGeometry) {
    if (jsonGeometry == null || jsonGeometry == JSONObject.NULL) {
      return null;
    }
    final JsonValueReader valueReader = new JsonValueReader(jsonGeometry);
    return importFromJson.execute(Geometry.Type.Unknown, valueReader).getGeometry();
  }

  /**
   * Converts a JSON string to DatumTransformation object
   *
   * @param wktTransform The transformation as JSON string
   * @return DatumTransformation
   */
  public static DatumTransformation fromJsonDatumTransformation(String wktTransform) {
    JsonParserReader jsonParserReader = JsonParserReader.createFromString(wktTransform);
    return importFromJson.importDatumTransformation(jsonParserReader, null);
  }

  /**
   * Converts GeoJSON geometry to JJGL geometry
   *
   * @param geoJsonGeometry - The geometry as JSON object
   * @return The geometry.
   */
  public static Geometry fromGeoJsonGeometry(JSONObject geoJsonGeometry) {
    if (geoJsonGeometry == null || geoJsonGeometry == JSONObject.NULL) {
      return null;
    }
    final JsonValueReader valueReader = new JsonValueReader(geoJsonGeometry);
    return importFromGeoJson.execute(0, Geometry.Type.Unknown, valueReader, null).getGeometry();
  }

  /**
   * Converts GeoJSON geometry string to JJGL geometry
   *
   * @param geoJson The geometry as GeoJSON string
   * @return The geometry.
   */
  public static Geometry fromGeoJsonGeometry(String geoJson) {
    if (geoJson == null) {
      return null;
    }

    return importFromGeoJson.execute(0, Geometry.Type.Unknown, geoJson, null).getGeometry();
  }

  /**
   * Converts Pbf geometry to JJGL geometry
   *
   * @param pbfGeometry  The geometry as FeatureCollectionPBuffer.Geometry object.
   * @return The geometry.
   */
  public static Geometry fromProtocolBuffer(FeatureCollection.FeatureCollectionPBuffer.Geometry pbfGeometry,
                                            QuantizationParameters quantizationParam,
                                            int importFlags) {
    if (pbfGeometry == null) {
      return null;
    }
    return importFromProtocolBuffer.execute(importFlags, pbfGeometry, quantizationParam, null);
  }

  /**
   * Converts Pbf geometry to JJGL geometry
   *
   * @param pbfGeometryWrapper  The geometry as ProtocolBufferGeometry object.
   * @return The geometry.
   */
  public static Geometry fromProtocolBuffer(ProtocolBufferGeometry pbfGeometryWrapper,
                                            QuantizationParameters quantizationParam,
                                            int importFlags) {
    if (pbfGeometryWrapper == null) {
      return null;
    }
    return importFromProtocolBuffer.execute(importFlags, pbfGeometryWrapper, quantizationParam, null);
  }

  /**
   * Converts JJGL geometry to JSON object
   *
   * @param geometry  The JJGL geometry
   * @param sr The spatial reference to use
   * @return The objects as JSON object
   */
  public static JSONObject toJSONObject(Geometry geometry, SpatialReference sr) {
    if (geometry == null) {
      return null;
    }
    return new JSONObject(exportToJson.execute(sr, geometry, null));
  }

  /**
   * Converts JJGL geometry to JSON string
   *
   * @param geometry The JJGL geometry
   * @param sr The spatial reference to use
   * @return The object as JSON string
   */
  public static String toJsonString(Geometry geometry, SpatialReference sr) {
    if (geometry == null) {
      return null;
    }
    return exportToJson.execute(sr, geometry, null);
  }

  /**
   * Converts JJGL geometry to WKB byte array.
   *
   * @param geometry The JJGL geometry
   * @param exportFlags The flags to control the export
   * @return The object as WKB byte array
   * @see #fromWkbGeometry(byte[])
   */
  public static byte[] toWkb(Geometry geometry, int exportFlags) {
    if (geometry == null) {
      return null;
    }
    return exportToWkb.execute(exportFlags, geometry, null).array();
  }

  /**
   * Converts JJGL geometry to WKT string.
   *
   * @param geometry The JJGL geometry
   * @param exportFlags The flags to control the export
   * @return The object as WKT String
   * @see #fromWktGeometry(String)
   */
  public static String toWkt(Geometry geometry, int exportFlags) {
    if (geometry == null) {
      return null;
    }
    return exportToWkt.execute(exportFlags, geometry, null);
  }

  /**
   * Converts a spatial reference to GeoJSON
   *
   * @param sr  The spatial reference
   * @param exportFlags  The flags to control the export
   * @return The Spatial Reference as GeoJSON string
   */
  public static String toGeoJsonString(SpatialReference sr, int exportFlags){
    if (sr == null) {
      return null;
    }
    return exportToGeoJson.exportSpatialReference(exportFlags, sr);
  }

  /**
   * Converts JJGL geometry to GeoJSON
   *
   * @param geometry  The JJGL geometry
   * @return The object as GeoJSON string
   */
  public static String toGeoJsonString(Geometry geometry) {
    if (geometry == null) {
      return null;
    }
    return exportToGeoJson.execute(geometry);
  }

  /**
   * Converts JJGL geometry to FeatureCollectionPBuffer.Geometry
   *
   * @param geometry  The JJGL geometry
   * @return The geometry as FeatureCollectionPBuffer.Geometry.
   */
  public static FeatureCollection.FeatureCollectionPBuffer.Geometry toProtocolBuffer(Geometry geometry,
                                                                   QuantizationParameters quantizationParams,
                                                                   int exportFlags) {
    if (geometry == null) {
      return null;
    }
    return exportToProtocolBuffer.execute(exportFlags, geometry, quantizationParams, null);
  }

  /**
   * Writes JJGL geometry into the given ProtocolBufferGeometryBuilder
   *
   * @param geometry  The JJGL geometry
   */
  public static void toProtocolBuffer(Geometry geometry,
                                      QuantizationParameters quantizationParams,
                                      int exportFlags,
                                      ProtocolBufferGeometryBuilder pbfGeometryBuilder) {
    if (geometry == null) {
      return;
    }
    exportToProtocolBuffer.execute(exportFlags,
                                   geometry,
                                   quantizationParams,
                                   pbfGeometryBuilder,
                                   null);

  }

}
