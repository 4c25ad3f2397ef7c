/*
 * Exposes scrolled Elasticsearch results as a JDBC ResultSet whose configured geometry column is
 * returned as a geometry that GeometryConverter builds from its GeoJSON map. Paging and row access
 * come from the scrolling parent. This class overrides only value reading, routing both getObject
 * overloads through the label form and setting the inherited wasNull flag on each read.
 */
package com.esri.sds.byref.elasticsearch.jdbc;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch.core.SearchRequest;

import com.esri.sds.util.GeometryConverter;

import java.sql.SQLException;
import java.util.Map;

import org.json.JSONObject;

public class ElasticsearchGeoshapeScrollQueryResultSet extends ElasticsearchScrollQueryResultSet {

    public ElasticsearchGeoshapeScrollQueryResultSet(ElasticsearchClient client,
                                                     SearchRequest.Builder builder,
                                                     String indexName, String[] selectFields,
                                                     JSONObject fieldsMap, String idField,
                                                     String geoField)
            throws Exception {
        super(client, builder, indexName, selectFields, fieldsMap, idField, geoField);
    }

    @Override public Object getObject(int columnIndex) throws SQLException {
        // JDBC indexes start at 1: index n reads fields[n - 1].
        return getObject(fields[columnIndex - 1]);
    }

    @Override public Object getObject(String columnLabel) throws SQLException {
        Object value = null;
        if (columnLabel.equals(geometryFieldName)) {
            // Looks up by geometryFieldName, which equals columnLabel in this branch; a shape
            // value that is not a map throws ClassCastException.
            Map<String, Object> geoJsonGeom = (Map<String, Object>)getNested(geometryFieldName);
            if (geoJsonGeom != null) {
                JSONObject jsonObject = new JSONObject(geoJsonGeom);
                // An absent shape leaves value null, which the check below turns into wasNull
                // true.
                value = GeometryConverter.fromGeoJsonGeometry(jsonObject);
            }
        } else {
            value = getNested(columnLabel);
        }

        // Set wasNull.
        if (value instanceof Number) {
            // Positive or negative infinity is treated as SQL NULL, so wasNull is true even though
            // the number itself is returned.
            Number temp = (Number) value;
            wasNull = temp == null || temp.doubleValue() == Double.POSITIVE_INFINITY ||
                    temp.doubleValue() == Double.NEGATIVE_INFINITY;
        } else {
            wasNull = value == null;
        }

        return value;
    }

}
