/*
 * Reads columns of the current search hit, converting the geometry field's GeoJSON map through
 * GeometryConverter and returning other fields as stored. getObject(int) maps a 1-based index to a
 * field name for getObject(String), which also updates the inherited wasNull flag.
 */
package com.esri.sds.opensearch.jdbc;

import com.esri.sds.util.GeometryConverter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.json.JSONObject;
import org.opensearch.search.SearchHit;

public class OpenSearchGeoshapeQueryResultSet extends OpenSearchQueryResultSet implements ResultSet {

    public OpenSearchGeoshapeQueryResultSet(SearchHit[] hits, String[] fields, JSONObject fieldInfos, String geometryFieldName) {
        super(hits, fields, fieldInfos, geometryFieldName);
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        return this.getObject(this.fields[columnIndex - 1]);
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        Object obj = null;
        Map source = getSource();
        // Parse geometry.
        if (columnLabel.equals(this.geometryFieldName)) {
            // The geometry value must be a map; when it is absent, obj stays null and wasNull
            // becomes true.
            Map geojson = (Map) source.get(this.geometryFieldName);
            if (geojson != null) {
                obj = GeometryConverter.fromGeoJsonGeometry(new JSONObject(geojson));
            }
        } else {
            obj = source.get(columnLabel);
        }
        if (obj == null || obj instanceof Number) {
            Number num = (Number) obj;
            // Positive and negative infinity count as SQL NULL for wasNull, though the number is
            // still returned.
            wasNull = (num == null || num.doubleValue() == Double.POSITIVE_INFINITY || num.doubleValue() == Double.NEGATIVE_INFINITY);
        } else {
            wasNull = (obj == null);
        }
        return obj;
    }
}
