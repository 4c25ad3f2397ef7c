/*
 * Reads the current row of a scrolling OpenSearch query as JDBC values. The constructor passes the
 * client, request builder, table name and field details unchanged to the scrolling parent class.
 * The geometry column's GeoJSON map is converted to an Esri geometry, and other columns come
 * straight from getNested. Each getObject call sets the inherited wasNull field, so it must run
 * before wasNull is checked.
 */
package com.esri.sds.byref.opensearch.jdbc;

import com.esri.sds.util.GeometryConverter;

import java.sql.SQLException;
import java.util.Map;

import org.json.JSONObject;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch.core.SearchRequest;

/**
 * This class supports BYREF OpenSearch scroll geoshape result set.
 */
public class ByRefOpenSearchGeoshapeScrollQueryResultSet extends ByRefOpenSearchScrollQueryResultSet  {
    
    public ByRefOpenSearchGeoshapeScrollQueryResultSet(
            OpenSearchClient client, SearchRequest.Builder request, String tableName, String[] fields, JSONObject fieldInfos,
            String objectIdFieldName, String geometryFieldName) throws Exception {

        super(client, request, tableName, fields, fieldInfos, objectIdFieldName, geometryFieldName);
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
       // JDBC indexes start at 1, so index 2 reads fields[1].
       return getObject(fields[columnIndex - 1]);
    }
    
    @Override
    @SuppressWarnings("null")
    public Object getObject(String columnLabel) throws SQLException {
        Object value = null;
        if (columnLabel.equals(geometryFieldName)) {
            /* geo_shape(s) is a geojson object, so we need to convert from GeoJson to Esri geometry */
            Map geoJsonObj = (Map) getNested(geometryFieldName);
            
            if (geoJsonObj != null) {
                // Only a non-null map is converted, and a missing shape leaves value null. A
                // stored value that is not a Map fails the cast with ClassCastException.
                value = GeometryConverter.fromGeoJsonGeometry(new JSONObject(geoJsonObj));
            }
        }
        else {
            value = getNested(columnLabel);
        }
        
        if (value instanceof Number) {
            Number num = (Number) value;
            // Positive or negative infinity is returned unchanged but reports wasNull as true.
            this.wasNull = num == null
                    || num.doubleValue() == Double.POSITIVE_INFINITY
                    || num.doubleValue() == Double.NEGATIVE_INFINITY;
            
            return value;
        }
        
        // Converted geometries and all other non-number values are null-checked here.
        this.wasNull = value == null;
        return value;
    } 
    
}
