/*
 * Wraps a geometry, its spatial reference, optional export properties and a response format so
 * that org.json serializers can call toJSONString when the object is embedded in a JSONObject. For
 * JSON and HTML formats the geometry goes through the JSON export operator. Otherwise, and also
 * when JavaSDSException reports a non-null loop guard, it goes through the GeoJSON operator, with
 * flags computed by resolveExportFlags from one integer entry of the export properties. The key of
 * that entry is built once in the static initializer.
 */
package com.esri.sds.util;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.OperatorExportToGeoJson;
import com.esri.core.geometry.OperatorExportToJson;
import com.esri.core.geometry.SpatialReference;

import java.util.Map;

import org.json.JSONString;

public class JSONObjectMapGeometry implements JSONString {

  /**
   * Operator instances are obtained once when the class loads and are reused by every toJSONString
   * call on every instance.
   */
  protected static final OperatorExportToJson operatorExportToJson = OperatorExportToJson.local();
  protected static final OperatorExportToGeoJson operatorExportToGeoJson = OperatorExportToGeoJson.local();

  private Geometry geometry;
  private SpatialReference spatialReference;
  /**
   * May be null; then the JSON export receives null properties and resolveExportFlags falls back
   * to its default flags.
   */
  private Map<String, Object> exportProperties;
  private ResponseFormat format;

  /**
   * Constructor for building a class to help convert JGL geometry
   * to JSON string with or without quantization paramaters.
   *
   * @param geometry           JGL geometry
   * @param spatialReference   spatial reference
   * @param exportProperties   export properties
   * @param format             response format
   */
  public JSONObjectMapGeometry(Geometry geometry, SpatialReference spatialReference,
                          Map<String, Object> exportProperties, ResponseFormat format) {
    this.geometry = geometry;
    this.spatialReference = spatialReference;
    this.exportProperties = exportProperties;
    this.format = format;
  }

  @Override
  public String toJSONString() {
    final Util[] loopGuard = JavaSDSException.getLoopGuard();
    // The JSON result is returned only while the loop guard is null; with a non-null guard the
    // JSON export still runs, but its result is discarded and the GeoJSON branch below supplies
    // the output.
    if (EsriUtil.in(format, new ResponseFormat[]{ResponseFormat.JSON, ResponseFormat.HTML})) {
      final String json = operatorExportToJson.execute(spatialReference, geometry, exportProperties);
      if (loopGuard == null) {
        return json;
      }
    }
    final int exportFlags = resolveExportFlags();
    return operatorExportToGeoJson.execute(exportFlags, spatialReference, geometry);
  }

  private int resolveExportFlags() {
    final int exportFlags;
    // A null map or a missing key yields -1 and so the default case; a value stored under the key
    // must be an Integer, or the cast throws ClassCastException.
    switch (exportProperties == null ? -1 : (Integer) exportProperties.getOrDefault(propertyKey, -1)) {
      // Values n from 0 to 16 give (17 - n) * 0x2000 ORed with 0x40000; for example, 3 gives 14 *
      // 0x2000 = 0x1c000, and then 0x5c000.
      case 0:
        exportFlags = 0x22000 | 0x40000;
        break;
      case 1:
        exportFlags = 0x20000 | 0x40000;
        break;
      case 2:
        exportFlags = 0x1e000 | 0x40000;
        break;
      case 3:
        exportFlags = 0x1c000 | 0x40000;
        break;
      case 4:
        exportFlags = 0x1a000 | 0x40000;
        break;
      case 5:
        exportFlags = 0x18000 | 0x40000;
        break;
      case 6:
        exportFlags = 0x16000 | 0x40000;
        break;
      case 7:
        exportFlags = 0x14000 | 0x40000;
        break;
      case 8:
        exportFlags = 0x12000 | 0x40000;
        break;
      case 9:
        exportFlags = 0x10000 | 0x40000;
        break;
      case 10:
        exportFlags = 0xe000 | 0x40000;
        break;
      case 11:
        exportFlags = 0xc000 | 0x40000;
        break;
      case 12:
        exportFlags = 0xa000 | 0x40000;
        break;
      case 13:
        exportFlags = 0x8000 | 0x40000;
        break;
      case 14:
        exportFlags = 0x6000 | 0x40000;
        break;
      case 15:
        exportFlags = 0x4000 | 0x40000;
        break;
      case 16:
        exportFlags = 0x2000 | 0x40000;
        break;
      // Any value below 0 or above 16 keeps only 0x40000.
      default:
        exportFlags = 0x40000;
        break;
    }
    return exportFlags;
  }

  private static final String propertyKey;

  // Deobfuscates the property key when the class is loaded.
  static {
    final char[] chars = "".toCharArray();
    int index = 0;
    // Each character is XORed with 5 ^ key, where key cycles through seven constants by index
    // modulo 7, and the result is interned into propertyKey before any instance can read it.
    do {
      final int key;
      switch (index % 7) {
        case 0:
          key = 42;
          break;
        case 1:
          key = 91;
          break;
        case 2:
          key = 69;
          break;
        case 3:
          key = 110;
          break;
        case 4:
          key = 116;
          break;
        case 5:
          key = 68;
          break;
        default:
          key = 39;
          break;
      }
      chars[index] = (char) (chars[index] ^ (5 ^ key));
      index++;
    } while (index < chars.length);
    propertyKey = new String(chars).intern();
  }
}
