/*
 * Reads column values from the scroll-based result set's current document: the geometry field
 * becomes a Point and all other fields come back as raw source values. The constructor hands the
 * client, search source builder, table name and field metadata to the superclass. getObject(int)
 * resolves a 1-based index to a field name and forwards to getObject(String), which looks the
 * label up in the inherited getSource() map. Each read overwrites the inherited wasNull flag, so
 * wasNull reflects only the most recent getObject call.
 */
package com.esri.sds.opensearch.jdbc;

import com.esri.arcgis.bds.opensearch.BDSRestHighLevelClient;
import com.esri.core.geometry.Point;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
import org.opensearch.search.builder.SearchSourceBuilder;

public class OpenSearchGeopointScrollQueryResultSet extends OpenSearchScrollQueryResultSet {

    /**
     * Any exception raised by the superclass constructor propagates unchanged.
     */
    public OpenSearchGeopointScrollQueryResultSet(BDSRestHighLevelClient restHighLevelClient, SearchSourceBuilder sourceBuilder, String tableName, String[] fields, JSONObject fieldInfos, String objectIdFieldName, String geometryFieldName) throws Exception {
        super(restHighLevelClient, sourceBuilder, tableName, fields, fieldInfos, objectIdFieldName, geometryFieldName);
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        // Index 1 is fields[0]; an index outside 1 to fields.length throws
        // ArrayIndexOutOfBoundsException.
        return this.getObject(this.fields[columnIndex - 1]);
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        Object obj = null;
        Map source = getSource();
        // Parse geometry.
        if (columnLabel.equals(this.geometryFieldName)) {
            // The point arrives as a list of numbers, an object with lat and lon keys or a
            // comma-separated string.
            Object objJson = source.get(columnLabel);
            if (objJson == null) {
                // Do nothing.
            } else if (objJson instanceof ArrayList) {
                ArrayList<Number> coordList = (ArrayList<Number>) objJson;
                if (coordList.size() == 2) {
                    // Lists hold x then y, the reverse of the string form below.
                    obj = new Point(coordList.get(0).doubleValue(), coordList.get(1).doubleValue());
                } else {
                    obj = new Point(coordList.get(0).doubleValue(), coordList.get(1).doubleValue(),
                            coordList.get(2).doubleValue());
                }
            } else if (objJson instanceof Map) {
                // Object form: separate lat and lon keys.
                Map<String, Number> latlon = (Map<String, Number>) objJson;
                // lon becomes x and lat becomes y; a missing key throws NullPointerException on
                // doubleValue.
                obj = new Point(latlon.get("lon").doubleValue(), latlon.get("lat").doubleValue());
            } else {
                // Assume old string format.
                String[] coord = ((String) objJson).split(",");
                // Exactly two parts mean lat, lon; otherwise the first three parts are read as
                // lat, lon and z, so "40.7,-74.0,12" gives Point(-74.0, 40.7, 12.0).
                if (coord == null || coord.length != 2){
                    double lat = Double.parseDouble(coord[0].trim());
                    double lon = Double.parseDouble(coord[1].trim());
                    double z = Double.parseDouble(coord[2].trim());
                    obj = new Point(lon, lat, z);
                } else {
                    double lat = Double.parseDouble(coord[0].trim());
                    double lon = Double.parseDouble(coord[1].trim());
                    obj = new Point(lon, lat);
                }
            }
        } else {
            obj = source.get(columnLabel);
        }
        if (obj == null || obj instanceof Number) {
            Number num = (Number) obj;
            // An infinite number is flagged as SQL NULL through wasNull, while the number itself
            // is still returned.
            wasNull = (num == null || num.doubleValue() == Double.POSITIVE_INFINITY || num.doubleValue() == Double.NEGATIVE_INFINITY);
        } else {
            wasNull = (obj == null);
        }
        return obj;
    }
}
