/*
 * Reads features from a shapefile one record at a time and exposes each record's attributes and
 * geometry through the FeatureReaderBase interface. The constructor loads the schema and spatial
 * reference, configures output projection and datum transformations, and opens the underlying
 * reader. Each call to next() replaces the shared attribute map and the current geometry, so the
 * getters always reflect the latest record. close() must be called once reading is finished to
 * release the underlying reader.
 */
package com.esri.sds.featurereader;

import com.esri.arcgis.st.io.shapefile.DBaseField;
import com.esri.arcgis.st.io.shapefile.NioFileSystem;
import com.esri.arcgis.st.io.shapefile.Shapefile;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.sds.util.JavaSDSException;
import com.esri.sds.util.OGCGeometryType;
import com.esri.sds.util.SDSErrorCodes;
import com.esri.sds.util.Util;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class ShapefileFeatureReader
  extends FeatureReaderBase
{
  private final SpatialReference m_inputSpatialReference;
  private final Shapefile.FeatureReader m_featureReader;
  private final List<DBaseField> m_schemaFields;
  /**
   * Captured once at construction, so getBytesRead reports the whole file size rather than
   * progress.
   */
  private final long m_fileLength;

  /**
   * Keyed by field name; it holds each schema field with a null value until the first record is
   * read.
   */
  private final Map<String, Object> m_attributes = new HashMap<>();
  private Geometry m_geometry;

  // Message used when an attribute value cannot be converted
  private static final String DATA_CONVERSION_MESSAGE = decodeString("");

  // Reverses the character encoding applied to the stored string literal
  private static String decodeString(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; ++index) {
      int key;
      switch (index % 7) {
        case 0:
          key = 8;
          break;
        case 1:
          key = 9;
          break;
        case 2:
          key = 76;
          break;
        case 3:
          key = 41;
          break;
        case 4:
          key = 111;
          break;
        case 5:
          key = 10;
          break;
        default:
          key = 69;
          break;
      }
      chars[index] = (char)(chars[index] ^ (120 ^ key));
    }
    return new String(chars).intern();
  }

  public ShapefileFeatureReader(Path shapefilePath, SpatialReference outSR, JSONArray datumTransformations)
      throws IOException
  {
    m_fileLength = shapefilePath.toFile().length();

    Shapefile shapefile = Shapefile.get(NioFileSystem.INSTANCE, shapefilePath.toString(), false);

    // Read the fields
    m_schemaFields = shapefile.readSchema();

    // Get the spatial reference of the shapefile
    m_inputSpatialReference = shapefile.readSpatialReference();

    // Set the output spatial reference
    setOutputSpatialReference(outSR);

    // Set the datum transformations
    setDatumTransformation(datumTransformations);

    // Initialize attribute map
    for (DBaseField field : m_schemaFields) {
      m_attributes.put(field.getName(), null);
    }

    // Create feature reader
    m_featureReader = shapefile.createFeatureReader();

    // Open reader
    m_featureReader.open();
  }

  private void clearAttributes()
  {
    m_attributes.clear();
  }

  @Override
  public boolean next(boolean calculateExtent) throws IOException
  {
    // When no record is left, the previous attributes and geometry are kept and false is returned.
    if (m_featureReader.next()) {
      clearAttributes();
      Object[] attributes = m_featureReader.getAttributes();
      // The reader's attribute array is indexed by schema position, so it must follow the same
      // field order as m_schemaFields.
      for (int i = 0; i < m_schemaFields.size(); ++i) {
        String name = m_schemaFields.get(i).getName();
        Object value = attributes[i];
        // Convert to epoch ms if value is Date
        if (value instanceof Date) {
          m_attributes.put(name, ((Date)value).getTime());
        }
        else if (value instanceof java.util.Date) {
          m_attributes.put(name, ((java.util.Date)value).toInstant().toEpochMilli());
        }
        else {
          m_attributes.put(name, value);
        }
      }
      // The stored geometry is the transformed one, so later getGeometry calls return
      // output-reference coordinates.
      m_geometry = transform(m_featureReader.getGeometry());
      if (calculateExtent) {
        updateExtent();
      }
      return true;
    }
    return false;
  }

  @Override
  public List<String> getAttributeNames()
  {
    // HashMap key order is unspecified, so the names may not come back in schema order.
    return new ArrayList<>(m_attributes.keySet());
  }

  @Override
  public boolean hasAttribute(String rawAttributeName, Map<String, String> serviceOutToEsriFieldMap)
  {
    String attrName = getLookupName(rawAttributeName, serviceOutToEsriFieldMap);
    // Returns false both for an unknown name and for a field whose current value is null.
    return m_attributes.get(attrName) != null;
  }

  @Override
  public Object getAttribute(String rawAttributeName, int targetSQLType, Map<String, String> serviceOutToEsriFieldMap)
  {
    String attrName = getLookupName(rawAttributeName, serviceOutToEsriFieldMap);
    Object value = null;
    try {
      // A missing name passes null into the conversion; any conversion exception is rethrown as a
      // data conversion error that names the attribute.
      value = FeatureReaderBase.convertToSqlEquivalent(m_attributes.get(attrName), targetSQLType);
    }
    catch (Exception e) {
      throw new JavaSDSException(SDSErrorCodes.DATA_CONVERSION_ERROR.getCode(),
                                 Util.getUserMessage(DATA_CONVERSION_MESSAGE, attrName));
    }
    return value;
  }

  @Override
  public Geometry getGeometry()
  {
    return m_geometry;
  }

  @Override
  public SpatialReference getInputSpatialReference()
  {
    return m_inputSpatialReference;
  }

  @Override
  public OGCGeometryType getGeometryType()
  {
    // Uses the untransformed geometry from the underlying reader and returns null when there is no
    // geometry or no type.
    return (m_featureReader.getGeometry() != null && m_featureReader.getGeometry().getType() != null) ?
        OGCGeometryType.fromGeometryType(m_featureReader.getGeometry().getType()) :
        null;
  }

  @Override
  public void close()
  {
    m_featureReader.close();
  }

  @Override
  public long getBytesRead()
  {
    return m_fileLength;
  }
}
