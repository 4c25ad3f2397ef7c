/*
 * Reads column values from a list of OpenSearch search hits as a JDBC result set, converting the
 * geometry column from a GeoJSON map into an Esri geometry through GeometryConverter. The index
 * overload forwards to the label overload, which sets the inherited wasNull field on every call.
 */
package com.esri.sds.byref.opensearch.jdbc;

import com.esri.sds.util.GeometryConverter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.opensearch.client.opensearch.core.search.Hit;

/**
 * This class supports BYREF OpenSearch geoshape result set.
 */
public class ByRefOpenSearchGeoshapeQueryResultSet extends ByRefOpenSearchQueryResultSet implements ResultSet {
        
    public ByRefOpenSearchGeoshapeQueryResultSet(
            List<Hit<HashMap>> hits, 
            String[] fields,
            JSONObject fieldInfos,
            String geometryFieldName) {
        super(hits, fields, fieldInfos, geometryFieldName);
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
       // Indexes are 1-based, so column 1 reads fields[0].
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
                // The map is wrapped in a JSONObject for the converter. A null map leaves value
                // null, so wasNull becomes true.
                value = GeometryConverter.fromGeoJsonGeometry(new JSONObject(geoJsonObj));
            }
        }
        else {
            value = getNested(columnLabel);
        }
        
        if (value instanceof Number) {
            Number num = (Number) value;
            // Infinite numbers count as null for wasNull, while the number itself is still
            // returned.
            this.wasNull = num == null
                    || num.doubleValue() == Double.POSITIVE_INFINITY
                    || num.doubleValue() == Double.NEGATIVE_INFINITY;
            
            return value;
        }
        
        this.wasNull = value == null;
        return value;
    } 
    
}
