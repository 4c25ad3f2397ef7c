/*
 * Stand-in for the SQL library's Metadata (the fields and table a query is checked against), whose
 * build is not used here: only the members that this project calls, written from its callers.
 */
package com.esri.standardsql;

import java.util.HashMap;
import java.util.Map;

public final class Metadata {

    private final boolean caseInsensitiveWhenUnquoted;
    private final Map<String, Integer> fields;
    private final String table;
    private final String schema;
    private final String catalog;

    private Metadata(MetadataBuilder builder) {
        this.caseInsensitiveWhenUnquoted = builder.caseInsensitiveWhenUnquoted;
        this.fields = new HashMap<>(builder.fields);
        this.table = builder.table;
        this.schema = builder.schema;
        this.catalog = builder.catalog;
    }

    public static class MetadataBuilder {

        private boolean caseInsensitiveWhenUnquoted;
        private final Map<String, Integer> fields = new HashMap<>();
        private String table;
        private String schema;
        private String catalog;

        public MetadataBuilder() {
        }

        public MetadataBuilder caseInsensitiveWhenUnquoted(boolean caseInsensitive) {
            this.caseInsensitiveWhenUnquoted = caseInsensitive;
            return this;
        }

        /** Adds fields by name with their SQL type codes. */
        public MetadataBuilder addFields(Map<String, Integer> sqlTypes) {
            fields.putAll(sqlTypes);
            return this;
        }

        public MetadataBuilder table(String table) {
            this.table = table;
            return this;
        }

        public MetadataBuilder schema(String schema) {
            this.schema = schema;
            return this;
        }

        public MetadataBuilder catalog(String catalog) {
            this.catalog = catalog;
            return this;
        }

        public Metadata build() {
            return new Metadata(this);
        }
    }
}
