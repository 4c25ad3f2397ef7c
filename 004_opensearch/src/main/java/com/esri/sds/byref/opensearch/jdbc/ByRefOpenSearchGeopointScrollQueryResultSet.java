package com.esri.sds.byref.opensearch.jdbc;

import com.esri.core.geometry.Point;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch.core.SearchRequest;

/**
 * This class supports BYREF OpenSearch scroll geopoint result set.
 */
public class ByRefOpenSearchGeopointScrollQueryResultSet extends ByRefOpenSearchScrollQueryResultSet {

    /**
     * Constructor
     * @param client - OpenSearchClient object
     * @param request - request object used in the query
     * @param tableName - name of table being queried (i.e. opensearch index)
     * @param fields - the fields being returned
     * @param fieldInfos - json object containing fields being returned and the field types
     * @param objectIdFieldName - object id
     * @param geometryFieldName - shape/geometry field
     * @throws java.lang.Exception 
     */
    public ByRefOpenSearchGeopointScrollQueryResultSet(
            OpenSearchClient client, SearchRequest.Builder request, String tableName, String[] fields,
            JSONObject fieldInfos, String objectIdFieldName, String geometryFieldName) throws Exception {

        super(client, request, tableName, fields, fieldInfos, objectIdFieldName, geometryFieldName);
    }
      
    @Override
    public Object getObject(int columnIndex) throws SQLException {
       // JDBC column indexes start at 1, so index 1 maps to fields[0].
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
                ArrayList latlng = (ArrayList) geoObj;
                // Array elements are used in stored order as x then y, with an optional third as
                // z; lists of other sizes fall to the three-value branch and fail if shorter.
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
                value = new Point(((Number) latlon.get("lon")).doubleValue(), ((Number) latlon.get("lat")).doubleValue());
            }
            else {
                /* generally, geo_point could be string of two values: lat, lon OR three values: lat, lon, alt */
                String coordsStr = (String) geoObj;

                // A string geo point lists latitude first, so the point below is built with the
                // order reversed to x = lon, y = lat.
                String[] latlon = coordsStr.split(",");
                if (latlon != null && latlon.length == 2) {
                    double lat = Double.parseDouble(latlon[0].trim());
                    double lon = Double.parseDouble(latlon[1].trim());
                    // For "10.5,20.0" the point is Point(20.0, 10.5).
                    value = new Point(lon, lat);
                }
                else {
                    // Three parts are read as lat, lon, alt; fewer than two parts throw
                    // ArrayIndexOutOfBoundsException and unparsable text throws
                    // NumberFormatException.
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
            // Positive or negative infinity sets wasNull even though the value is returned as is.
            this.wasNull = num == null
                    || num.doubleValue() == Double.POSITIVE_INFINITY
                    || num.doubleValue() == Double.NEGATIVE_INFINITY;

            return value;
        }
        
        this.wasNull = value == null;
        return value;
    }
    
}
