/*
 * Reads Elasticsearch search hits as JDBC rows. It converts the configured geometry column from
 * its GeoJSON map into a geometry through GeometryConverter and returns other columns as stored.
 * Both getObject overloads lead to the label form, which fetches values with the inherited
 * getNested and then sets wasNull for that read.
 */
package com.esri.sds.byref.elasticsearch.jdbc;

import co.elastic.clients.elasticsearch.core.search.Hit;

import com.esri.sds.util.GeometryConverter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ElasticsearchGeoshapeQueryResultSet extends ElasticsearchQueryResultSet implements ResultSet {

    public ElasticsearchGeoshapeQueryResultSet(List<Hit<HashMap>> hits, String[] qParams,
                                               JSONObject fieldsMap, String geoField) {
        super(hits, qParams, fieldsMap, geoField);
    }

    @Override public Object getObject(int columnIndex) throws SQLException {
        // JDBC index 1 maps to fields[0].
        return getObject(fields[columnIndex - 1]);
    }

    @Override public Object getObject(String columnLabel) throws SQLException {
        Object value = null;
        if (columnLabel.equals(geometryFieldName)) {
            // The shape value is cast to a Map, so a value of another type, such as a String,
            // throws ClassCastException.
            Map<String, Object> geoJsonGeom = (Map<String, Object>)getNested(columnLabel);
            if (geoJsonGeom != null) {
                // Wrapping the map in JSONObject gives the converter the GeoJSON object it reads;
                // a null geometry skips conversion, leaving value null so wasNull becomes true.
                JSONObject jsonObject = new JSONObject(geoJsonGeom);
                value = GeometryConverter.fromGeoJsonGeometry(jsonObject);
            }
        } else {
            value = getNested(columnLabel);
        }

        // Set wasNull.
        if (value instanceof Number) {
            // Infinite numbers are reported as NULL as well.
            Number temp = (Number)value;
            wasNull = temp == null || temp.doubleValue() == Double.POSITIVE_INFINITY ||
                    temp.doubleValue() == Double.NEGATIVE_INFINITY;
        } else {
            wasNull = value == null;
        }

        return value;
    }

}
