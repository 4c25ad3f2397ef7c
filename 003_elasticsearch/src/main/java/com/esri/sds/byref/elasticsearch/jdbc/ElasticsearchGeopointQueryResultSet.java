/*
 * Reads Elasticsearch search hits as JDBC rows and turns the configured geometry column into an
 * Esri Point, while other columns pass through unchanged. Both getObject overloads lead to the
 * label form. It fetches the raw value with the inherited getNested and then sets the inherited
 * wasNull flag for that read. The geometry value can arrive as a list of numbers, a map that holds
 * a coordinate list, or delimited text, and each form has its own branch.
 */
package com.esri.sds.byref.elasticsearch.jdbc;

import co.elastic.clients.elasticsearch.core.search.Hit;

import com.esri.core.geometry.Point;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class ElasticsearchGeopointQueryResultSet extends ElasticsearchQueryResultSet implements ResultSet {

    private static final String COORDINATES_KEY = "";

    public ElasticsearchGeopointQueryResultSet(List<Hit<HashMap>> hits, String[] qParams,
                                               JSONObject fieldsMap, String geoField) {
        super(hits, qParams, fieldsMap, geoField);
    }

    /**
     * JDBC column indexes start at 1, so index 1 reads fields[0]; an index outside
     * 1..fields.length throws ArrayIndexOutOfBoundsException, not SQLException.
     */
    @Override public Object getObject(int columnIndex) throws SQLException {
        return getObject(fields[columnIndex - 1]);
    }

    @Override public Object getObject(String columnLabel) throws SQLException {
        Object value;
        if (columnLabel.equals(geometryFieldName)) {
            value = getNested(columnLabel);
            // A missing geometry returns early with wasNull set and skips the Number check below.
            if (value == null) {
                wasNull = true;
                return null;
            } else if (value instanceof ArrayList) {
                ArrayList<Object> elements = (ArrayList<Object>) value;
                value = toPoint(elements);
            } else if (value instanceof LinkedHashMap) {
                LinkedHashMap<String, Object> geometryValue = (LinkedHashMap<String, Object>) value;
                ArrayList<Object> elements = (ArrayList<Object>) geometryValue.get(COORDINATES_KEY);
                value = toPoint(elements);
            } else {
                String[] parts = ((String) value).split("");
                if (parts != null && parts.length == 2) {
                    // The text form lists latitude before longitude, so parts[0] becomes y and
                    // parts[1] becomes x.
                    double y = Double.parseDouble(parts[0].trim());
                    double x = Double.parseDouble(parts[1].trim());
                    value = new Point(x, y);
                } else {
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
            // Infinite numbers also count as SQL NULL, so a stored +Infinity is still returned but
            // with wasNull true.
            Number temp = (Number) value;
            wasNull = temp == null || temp.doubleValue() == Double.POSITIVE_INFINITY ||
                    temp.doubleValue() == Double.NEGATIVE_INFINITY;
        } else {
            wasNull = value == null;
        }

        return value;
    }

    /**
     * Reads the array form in x, y, optional z order, which is longitude, latitude, elevation; for
     * example [-117.2, 34.1] gives Point(x=-117.2, y=34.1). Each element must be a Number, and any
     * entries after the third are ignored.
     */
    private Object toPoint(ArrayList<Object> elements) {
        double x = ((Number) elements.get(0)).doubleValue();
        double y = ((Number) elements.get(1)).doubleValue();
        if (elements.size() == 2) {
            return new Point(x, y);
        }
        double z = ((Number) elements.get(2)).doubleValue();
        return new Point(x, y, z);
    }

}
