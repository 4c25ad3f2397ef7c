/*
 * Exposes scrolled Elasticsearch search results as a JDBC ResultSet and turns the configured
 * geometry column into an Esri Point. The constructor passes the client, request builder, index
 * and field setup to the scrolling parent, which owns paging. This class changes only how a column
 * value is read from the current row. Both getObject overloads lead to the label form, which takes
 * the raw value from getNested, converts the array, lat/lon object or comma-separated text form,
 * and sets the inherited wasNull flag.
 */
package com.esri.sds.byref.elasticsearch.jdbc;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch.core.SearchRequest;

import com.esri.core.geometry.Point;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class ElasticsearchGeopointScrollQueryResultSet extends ElasticsearchScrollQueryResultSet {

    public ElasticsearchGeopointScrollQueryResultSet(ElasticsearchClient client,
                                                     SearchRequest.Builder builder,
                                                     String indexName, String[] selectFields,
                                                     JSONObject fieldsMap, String idField,
                                                     String geoField)
            throws Exception {
        super(client, builder, indexName, selectFields, fieldsMap, idField, geoField);
    }

    @Override public Object getObject(int columnIndex) throws SQLException {
        // JDBC indexes start at 1: getObject(1) reads fields[0].
        return getObject(fields[columnIndex - 1]);
    }

    @Override public Object getObject(String columnLabel) throws SQLException {
        Object value;

        if (columnLabel.equals(geometryFieldName)) {
            value = getNested(columnLabel);
            if (value == null) {
                wasNull = true;
                return null;
            } else if (value instanceof ArrayList) {
                ArrayList<Number> elements = (ArrayList<Number>) value;
                // The array form is [lon, lat] or [lon, lat, z]; for example [4.9, 52.4] becomes
                // Point(x=4.9, y=52.4), and entries past the third are ignored.
                if (elements.size() == 2) {
                    value = new Point(elements.get(0).doubleValue(), elements.get(1).doubleValue());
                } else {
                    value = new Point(elements.get(0).doubleValue(), elements.get(1).doubleValue(),
                            elements.get(2).doubleValue());
                }
            } else if (value instanceof Map) {
                // object form: separate lat and lon keys
                Map<String, Number> latlon = (Map<String, Number>) value;
                // x takes lon and y takes lat; a map that lacks either key throws
                // NullPointerException on doubleValue.
                value = new Point(latlon.get("lon").doubleValue(), latlon.get("lat").doubleValue());
            } else {
                // The text form is "lat,lon" or "lat,lon,z"; for example "52.4, 4.9" splits into
                // two parts, trim drops the space, and the order is swapped to Point(x=4.9,
                // y=52.4).
                String[] parts = ((String) value).split(",");
                if (parts != null && parts.length == 2) {
                    double y = Double.parseDouble(parts[0].trim());
                    double x = Double.parseDouble(parts[1].trim());
                    value = new Point(x, y);
                } else {
                    // Any part count other than two is read as three values, with elevation third;
                    // parts beyond the third are ignored.
                    double y = Double.parseDouble(parts[0].trim());
                    double x = Double.parseDouble(parts[1].trim());
                    double z = Double.parseDouble(parts[2].trim());
                    value = new Point(x, y, z);
                }
            }
        } else {
            value = getNested(columnLabel);
        }

        // Set wasNull.
        if (value instanceof Number) {
            // Positive or negative infinity is reported as SQL NULL for wasNull, though the number
            // itself is still returned.
            Number temp = (Number)value;
            wasNull = temp == null || temp.doubleValue() == Double.POSITIVE_INFINITY ||
                    temp.doubleValue() == Double.NEGATIVE_INFINITY;
        } else {
            wasNull = value == null;
        }

        return value;
    }

}
