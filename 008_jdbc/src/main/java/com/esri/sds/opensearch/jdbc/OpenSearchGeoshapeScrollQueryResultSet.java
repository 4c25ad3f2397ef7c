/*
 * Returns column values for the document the scroll result set is positioned on, converting the
 * GeoJSON map in the geometry field through GeometryConverter and passing other fields through.
 * The constructor forwards the client, search source builder, table name and field metadata to the
 * superclass. getObject(int) forwards a 1-based index to getObject(String) by field name.
 */
package com.esri.sds.opensearch.jdbc;

import com.esri.arcgis.bds.opensearch.BDSRestHighLevelClient;
import com.esri.sds.util.GeometryConverter;

import java.sql.SQLException;
import java.util.Map;

import org.json.JSONObject;
import org.opensearch.search.builder.SearchSourceBuilder;

public class OpenSearchGeoshapeScrollQueryResultSet extends OpenSearchScrollQueryResultSet {


    public OpenSearchGeoshapeScrollQueryResultSet(BDSRestHighLevelClient restHighLevelClient, SearchSourceBuilder sourceBuilder, String tableName, String[] fields, JSONObject fieldInfos, String objectIdFieldName, String geometryFieldName) throws Exception {
                super(restHighLevelClient, sourceBuilder, tableName, fields, fieldInfos, objectIdFieldName, geometryFieldName);
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        // Index 1 reads fields[0].
        return this.getObject(this.fields[columnIndex - 1]);
    }


    @Override
    public Object getObject(String columnLabel) throws SQLException {
        Map source = this.getSource();
        Object obj = null;
        if (columnLabel.equals(this.geometryFieldName)) {
            // A null or absent geometry leaves obj null, which then sets wasNull; a non-map value
            // fails the cast with ClassCastException.
            Map geojson = (Map) source.get(this.geometryFieldName);
            if (geojson != null) {
                obj = GeometryConverter.fromGeoJsonGeometry(new JSONObject(geojson));
            }
        } else {
            obj = source.get(columnLabel);
        }
        if (obj == null || obj instanceof Number) {
            Number num = (Number) obj;
            // wasNull is true for null and for positive or negative infinity, and false for every
            // other value.
            wasNull = (num == null || num.doubleValue() == Double.POSITIVE_INFINITY || num.doubleValue() == Double.NEGATIVE_INFINITY);
        } else {
            wasNull = (obj == null);
        }
        return obj;
    }

}
