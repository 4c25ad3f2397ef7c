/*
 * Reads column values from a list of OpenSearch search hits as a JDBC result set and turns the
 * geometry column into an Esri Point. Both getObject overloads end in the label-based one, which
 * fetches the raw value with getNested, converts it and then sets the inherited wasNull field, so
 * getObject must run before wasNull is checked.
 */
package com.esri.sds.byref.opensearch.jdbc;

import com.esri.core.geometry.Point;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.opensearch.client.opensearch.core.search.Hit;

/**
 * This class supports BYREF OpenSearch geopoint result set.
 */
public class ByRefOpenSearchGeopointQueryResultSet extends ByRefOpenSearchQueryResultSet implements ResultSet  {
    
    public ByRefOpenSearchGeopointQueryResultSet(List<Hit<HashMap>> hits, String[] fields, JSONObject fieldInfos, String geometryFieldName) {
        super(hits, fields, fieldInfos, geometryFieldName);
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
       // JDBC column indexes start at 1, so index 1 reads fields[0].
       return getObject(fields[columnIndex - 1]);
    }
    
    @Override
    @SuppressWarnings("null")
    public Object getObject(String columnLabel) throws SQLException {
        Object value = null;
        if (columnLabel.equals(geometryFieldName)) {
            Object geoObj = getNested(columnLabel);
            
            if (geoObj == null) {
                value = null;
            }
            else if (geoObj instanceof ArrayList) {
                // In array form, element 0 becomes x and element 1 becomes y, so [-118.25, 34.05]
                // gives Point(-118.25, 34.05). Any size other than 2 is read as three elements,
                // with element 2 as z.
                ArrayList latlng = (ArrayList) geoObj;
                if (latlng.size() == 2) {
                    value = new Point(((Number) latlng.get(0)).doubleValue(), ((Number) latlng.get(1)).doubleValue());
                }
                else {
                    value = new Point(((Number) latlng.get(0)).doubleValue(), ((Number) latlng.get(1)).doubleValue(),
                        ((Number) latlng.get(2)).doubleValue());
                }
            }
            else if (geoObj instanceof Map) {
                /* object form: separate lat and lon keys */
                Map latlon = (Map) geoObj;
                // In object form, "lon" becomes x and "lat" becomes y. If either key is missing,
                // the cast yields null and doubleValue throws NullPointerException.
                value = new Point(((Number) latlon.get("lon")).doubleValue(), ((Number) latlon.get("lat")).doubleValue());
            }
            else {
                /* generally, geo_point could be string of two values: lat, lon OR three values: lat, lon, alt */
                String coordsStr = (String) geoObj;

                String[] latlon = coordsStr.split(",");
                // The string puts latitude first, so the order is swapped for the Point: "34.05,
                // -118.25" gives lat 34.05 and lon -118.25, then Point(-118.25, 34.05).
                if (latlon != null && latlon.length == 2) {
                    double lat = Double.parseDouble(latlon[0].trim());
                    double lon = Double.parseDouble(latlon[1].trim());
                    value = new Point(lon, lat);
                }
                else {
                    // Any part count other than two is read as lat, lon, alt. A string without a
                    // comma makes latlon[1] throw ArrayIndexOutOfBoundsException.
                    double lat = Double.parseDouble(latlon[0].trim());
                    double lon = Double.parseDouble(latlon[1].trim());
                    double alt = Double.parseDouble(latlon[2].trim());
                    value = new Point(lon, lat, alt);
                }
            }
        }
        else {
            value = getNested(columnLabel);
        }
        
        if (value instanceof Number) {
            Number num = (Number) value;
            // Positive or negative infinity is still returned but flagged as SQL null, so callers
            // checking wasNull treat it as missing.
            this.wasNull = num == null
                    || num.doubleValue() == Double.POSITIVE_INFINITY
                    || num.doubleValue() == Double.NEGATIVE_INFINITY;
            
            return value;
        }
        

        // Every non-number result, including a null geometry, sets wasNull here.
        this.wasNull = value == null;
        return value;
    }    
    
}
