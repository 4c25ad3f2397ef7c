/*
 * Reads features one at a time from a shapefile on disk and exposes each record's attributes and
 * geometry through the FeatureReaderBase interface. The constructor opens the file and reads its
 * field schema and spatial reference. It then passes the output reference and datum
 * transformations to the base class and opens the underlying reader. Each successful next()
 * replaces the shared attribute map and the current geometry, so getAttribute, hasAttribute and
 * getGeometry report the last record read. close() releases the underlying reader.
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

import java.io.IOException;
import java.nio.file.Path;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class ShapefileFeatureReader extends FeatureReaderBase {

	private final SpatialReference inputSpatialReference;
	/**
	 * Fields in schema order; next() pairs position i here with position i of the record's
	 * attribute array.
	 */
	private final List<DBaseField> fields;

	private final com.esri.arcgis.st.io.shapefile.Shapefile.FeatureReader featureReader;
	
	private Geometry geometry;
	/**
	 * Keyed by field name. Before the first next() it holds every schema field mapped to null, so
	 * getAttributeNames already lists the fields.
	 */
	private final Map<String, Object> attributeValues = new HashMap<>();

	public ShapefileFeatureReader(Path shapeFilePath, SpatialReference outputSpatialReference, JSONArray datumTransformations) throws IOException {

		Shapefile shapefile = Shapefile.get(NioFileSystem.INSTANCE, shapeFilePath.toString(), false);
		fields = shapefile.readSchema();

		inputSpatialReference = shapefile.readSpatialReference();
		setOutputSpatialReference(outputSpatialReference);
		setDatumTransformation(datumTransformations);

		for(DBaseField field : fields){
			attributeValues.put(field.getName(), null);
		}

		featureReader = shapefile.createFeatureReader();
		// The reader must be opened here before next() can advance it.
		featureReader.open();
	}


	private void clearAttributes(){
		attributeValues.clear();
	}

	@Override
	public boolean next(boolean updateExtent) throws IOException {

		if (!featureReader.next()) {
			return false;
		}
		// Clearing drops every key, and the loop below puts one back per field, so the key set
		// stays the schema's field names. With duplicate names, the later value wins.
		clearAttributes();
		Object[] objects = featureReader.getAttributes();
		// Relies on getAttributes() returning at least fields.size() values in schema order; fewer
		// values would throw ArrayIndexOutOfBoundsException.
		for(int i = 0; i < fields.size(); i++){

			String fieldName = fields.get(i).getName();
			Object object = objects[i];
			// java.sql.Date extends java.util.Date, and its toInstant() throws
			// UnsupportedOperationException, so it must be matched first. Both branches store
			// epoch milliseconds as a Long.
			if(object instanceof Date){
				attributeValues.put(fieldName, ((Date) object).getTime());
			}else if(object instanceof java.util.Date){
				attributeValues.put(fieldName, ((java.util.Date) object).toInstant().toEpochMilli());
			}else{
				attributeValues.put(fieldName, object);
			}
		}

		// The base class projects the raw geometry into the output spatial reference.
		// getGeometryType below still inspects the untransformed geometry.
		this.geometry = transform(featureReader.getGeometry());

		if(updateExtent){
			updateExtent();
		}
		return true;

	}


	@Override
	public List<String> getAttributeNames() {
		// Names come from HashMap key order, which is not the schema order.
		return new ArrayList<String>(attributeValues.keySet());
	}

	@Override
	public boolean hasAttribute(String name, Map<String, String> fieldNameRemap) {
		String lookupName = getLookupName(name, fieldNameRemap);
		// A field whose value is null in the current record counts as absent, the same as an
		// unknown name.
		return attributeValues.get(lookupName) != null;
	}

	@Override
	public Object getAttribute(String name, int sqlTypeCode, Map<String, String> fieldNameRemap) {
		String lookupName = getLookupName(name, fieldNameRemap);

		Object value;
		try {
			// Any failure in the base-class conversion becomes a JavaSDSException with the
			// DATA_CONVERSION_ERROR code, and its message names the looked-up field.
			value = convertToSqlEquivalent(attributeValues.get(lookupName), sqlTypeCode);
		} catch (Exception ex) {
			throw new JavaSDSException(SDSErrorCodes.DATA_CONVERSION_ERROR.getCode(),
					MessageFormat.format(rb.getString(dataConversionErrorKey), lookupName));
		}
		return value;
	}

	@Override
	public Geometry getGeometry() {
		return geometry;
	}

	@Override
	public SpatialReference getInputSpatialReference() {
		return inputSpatialReference;
	}

	@Override
	public OGCGeometryType getGeometryType() {
		// Reads the reader's current raw geometry rather than the transformed field, and returns
		// null when there is no geometry or no type.
		if(featureReader.getGeometry() == null || featureReader.getGeometry().getType() == null)
			return null;
		return OGCGeometryType.fromGeometryType(featureReader.getGeometry().getType());
	}

	@Override
	public void close() {
		featureReader.close();
	}

    /**
     * Resolved once at class load; it is used as a key into the rb resource bundle for the
     * conversion error message.
     */
    private static final String dataConversionErrorKey = unscramble("");

    // Restores a string literal stored in scrambled form.
    private static String unscramble(String scrambled) {
        char[] chars = scrambled.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 7) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 105;
                    break;
                case 4:
                    key = 50;
                    break;
                case 5:
                    key = 92;
                    break;
                default:
                    key = 12;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (78 ^ key));
        }
        return new String(chars).intern();
    }
}
