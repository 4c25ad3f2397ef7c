/*
 * Turns the stored document of the current search hit into JDBC column values: the configured
 * geometry field becomes a Point and every other field is returned as stored. getObject(int) maps
 * a 1-based column index onto the fields array and delegates to getObject(String). That method
 * reads the map from the inherited getSource() and sets the shared wasNull flag, which JDBC
 * callers check after each read.
 */
package com.esri.sds.opensearch.jdbc;

import com.esri.core.geometry.Point;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
import org.opensearch.search.SearchHit;

public class OpenSearchGeopointQueryResultSet extends OpenSearchQueryResultSet implements ResultSet {

    public OpenSearchGeopointQueryResultSet(SearchHit[] hits, String[] fields, JSONObject fieldInfos, String geometryFieldName) {
        super(hits, fields, fieldInfos, geometryFieldName);
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        // JDBC columns start at 1, so index 1 reads fields[0].
        return this.getObject(this.fields[columnIndex - 1]);
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        Object obj = null;
        Map source = getSource();
        // Parse geometry.
        if (columnLabel.equals(this.geometryFieldName)) {
            // The stored point is a numeric list, an object with lat and lon keys or a
            // comma-separated string, and each is handled below.
            Object objJson = source.get(columnLabel);
            if (objJson == null) {
                // Do nothing.
            } else if (objJson instanceof ArrayList) {
                ArrayList<Number> coordList = (ArrayList<Number>) objJson;
                if (coordList.size() == 2) {
                    // A two-element list is taken as x then y, so [-74.0, 40.7] gives Point(-74.0,
                    // 40.7); any other length also reads a third element as z.
                    obj = new Point(coordList.get(0).doubleValue(), coordList.get(1).doubleValue());
                } else {
                    obj = new Point(coordList.get(0).doubleValue(), coordList.get(1).doubleValue(),
                            coordList.get(2).doubleValue());
                }
            } else if (objJson instanceof Map) {
                // Object form: separate lat and lon keys.
                Map<String, Number> latlon = (Map<String, Number>) objJson;
                obj = new Point(latlon.get("lon").doubleValue(), latlon.get("lat").doubleValue());
            } else {
                // Assume old string format.
                String[] coord = ((String) objJson).split(",");
                if (coord == null || coord.length != 2){
                    // Any split count other than two reads three parts as lat, lon and z.
                    double lat = Double.parseDouble(coord[0].trim());
                    double lon = Double.parseDouble(coord[1].trim());
                    double z = Double.parseDouble(coord[2].trim());
                    obj = new Point(lon, lat, z);
                } else {
                    double lat = Double.parseDouble(coord[0].trim());
                    double lon = Double.parseDouble(coord[1].trim());
                    // The string order is lat then lon, so "40.7, -74.0" becomes Point(-74.0,
                    // 40.7) with lon as x.
                    obj = new Point(lon, lat);
                }
            }
        } else {
            obj = source.get(columnLabel);
        }
        // A numeric infinity is reported through wasNull as SQL NULL even though the value itself
        // is still returned; any other non-null value sets wasNull to false.
        if (obj == null || obj instanceof Number) {
            Number num = (Number) obj;
            wasNull = (num == null || num.doubleValue() == Double.POSITIVE_INFINITY || num.doubleValue() == Double.NEGATIVE_INFINITY);
        } else {
            wasNull = (obj == null);
        }
        return obj;
    }
}
