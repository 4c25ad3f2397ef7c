/*
 * Supplies the Elasticsearch-specific answers that the spatial data service asks of a dialect
 * provider: product name and versions, geometry types, per-service edit options, field limits, and
 * a built service definition for one index. The static initializer first unpacks a table of
 * encoded strings. Every later string constant comes from decode, which reads that table by id and
 * caches each result, so the table must be filled before any other static field.
 * getFilteredTableNames lists indices through the client behind ElasticsearchConnection.
 * discoverLayerProperties reads column metadata to set a layer's geometry property, and
 * prepareServiceDefinition fills a resource-bundle template with field, extent and geometry
 * details.
 */
package com.esri.sds.byref.elasticsearch;

import co.elastic.clients.elasticsearch.cat.IndicesResponse;
import co.elastic.clients.elasticsearch.cat.indices.IndicesRecord;

import com.esri.sds.BaseDialectProvider;
import com.esri.sds.SpatialDialect;
import com.esri.sds.SpatialDialectProvider;
import com.esri.sds.byref.elasticsearch.jdbc.ElasticsearchConnection;
import com.esri.sds.util.JavaSDSException;
import com.esri.sds.util.LyrDefUtil;
import com.esri.sds.util.SDSErrorCodes;
import com.esri.sds.util.SvcDefUtil;
import com.esri.sds.util.Util;
import com.esri.sds.utility.JSONUtility;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class responsible for handling supporting functionality, such as
 * identifying supported spatial types, as well as providing metadata that
 * spatial services utilize within ArcGIS.
 */
public class ElasticsearchDialectProvider extends BaseDialectProvider implements SpatialDialectProvider
{
    /**
     * Loaded at class initialization; supplies the service template, the default extents and the
     * two geometry-specific objects that prepareServiceDefinition parses as JSON.
     */
    private static ResourceBundle bundle;
    private static final Logger LOGGER;
    private static String databaseProductName;
    /**
     * Holds one version entry; the getter returns this same array instance to every caller.
     */
    private static String[] supportedProductVersions;
    /**
     * Holds four geometry type names; the same four decode ids form the keys of dialectClassNames,
     * so every supported type has a dialect class entry.
     */
    private static Set<String> supportedSpatialTypes;
    /**
     * Maps a set of geometry type names to one fully qualified class name; getDialect scans it to
     * choose the class to load.
     */
    private static Map<Set<String>, String> dialectClassNames;
    /**
     * Built with Set.of, which throws IllegalArgumentException on a repeated element, so the ids
     * in one call must decode to distinct strings or class initialization fails.
     */
    private static final Set<String> EXTRA_SERVICE_KEYS;
    private static final Set<String> UPDATABLE_LOCATION_TRACKING_SOURCE_KEYS;
    private static final Set<String> UPDATABLE_LOCATION_TRACKING_VIEW_KEYS;
    /**
     * Protected, so subclasses can read these immutable name sets; the service-level sets are the
     * ones getServiceOperationOptions publishes.
     */
    protected static final Set<String> ADDABLE_SOURCE_LAYER_KEYS;
    protected static final Set<String> UPDATABLE_SOURCE_SERVICE_KEYS;
    protected static final Set<String> UPDATABLE_VIEW_SERVICE_KEYS;
    protected static final Set<String> UPDATABLE_SOURCE_LAYER_KEYS;
    protected static final Set<String> DELETABLE_SOURCE_LAYER_KEYS;
    /**
     * Holds the 161 strings produced by the unpacking loop; decode reads an entry by index and
     * turns it into a usable string.
     */
    private static final String[] encoded;
    /**
     * Same length as encoded and filled lazily by decode, one slot per entry, so each entry is
     * decoded at most once once it is stored.
     */
    private static final String[] cache;

    static {
        // Unpack the string table: two blobs of length-prefixed segments, each XOR-masked by position
        String[] table = new String[161];
        // Next free slot in table; the two blobs together must yield at most 161 segments.
        int count = 0;
        String blob = "";
        int blobLength = "".length();
        // Length of the first segment of the first blob; each later length is read from the blob
        // itself.
        int segmentLength = 16;
        // Starts at -1 because the loop increments position before reading, which also skips each
        // length character.
        int position = -1;
        boolean secondBlob = false;
        while (true) {
            position++;
            // Copies the current segment so the masks can be applied in place.
            char[] chunkChars = blob.substring(position, position + segmentLength).toCharArray();
            int charIndex = 0;
            do {
                // The mask repeats with period 7 and restarts at each segment: for example,
                // characters 0 and 7 are both XORed with 32, and character 8 with 90.
                int mask = switch (charIndex % 7) {
                    case 0 -> 32;
                    case 1 -> 90;
                    case 2 -> 42;
                    case 3 -> 17;
                    case 4 -> 38;
                    case 5 -> 118;
                    default -> 55;
                };
                chunkChars[charIndex] = (char) (chunkChars[charIndex] ^ mask);
                charIndex++;
            } while (charIndex < chunkChars.length);
            // Interning lets equal strings share one instance.
            table[count++] = new String(chunkChars).intern();
            // Moves position onto the character right after the segment, which holds the next
            // segment's length.
            position += segmentLength;
            // While the current blob has characters left, read the next length and loop;
            // position++ then steps past that length character.
            if (position < blobLength) {
                segmentLength = blob.charAt(position);
                continue;
            }
            // Both blobs are consumed once the second one runs out, so the loop ends.
            if (secondBlob) {
                break;
            }
            // Switches to the second blob, whose first segment is 15 characters long, and restarts
            // the position.
            blob = "";
            blobLength = "".length();
            segmentLength = 15;
            position = -1;
            secondBlob = true;
        }
        // encoded and cache must both be assigned before the first decode call just below, because
        // decode reads both arrays.
        encoded = table;
        cache = new String[161];

        // First decode call of the initializer; it depends on the table assigned directly above.
        bundle = ResourceBundle.getBundle(decode(13204, 19641));
        LOGGER = Logger.getLogger(ElasticsearchDialectProvider.class.getName());

        databaseProductName = decode(13220, 30528);

        supportedProductVersions = new String[]
                                     {
                                         decode(13105, 3742),
                                     };

        supportedSpatialTypes = new HashSet<>(Arrays.asList(new String[]
                                  {
                                      decode(13199, 26362),
                                      decode(13241, 20542),
                                      decode(13101, 14466),
                                      decode(13238, -14619),
                                  }));

        dialectClassNames = new HashMap<>();
        // Two of the supported types share the first dialect class.
        dialectClassNames.put(new HashSet<>(Arrays.asList(new String[]
                                             {
                                                 decode(13199, 26362),
                                                 decode(13241, 20542),
                                             })), decode(13261, 24992));
        // The other two supported types share the second dialect class.
        dialectClassNames.put(new HashSet<>(Arrays.asList(new String[]
                                             {
                                                 decode(13101, 14466),
                                                 decode(13238, -14619),
                                             })), decode(13115, -27213));

        EXTRA_SERVICE_KEYS = Set.of(
            decode(13278, 20143),
            decode(13186, -7441),
            decode(13102, 15362)
        );
        UPDATABLE_LOCATION_TRACKING_SOURCE_KEYS = Set.of(
            decode(13203, -31067),
            decode(13298, 20429)
        );
        UPDATABLE_LOCATION_TRACKING_VIEW_KEYS = Set.of(
            decode(13295, 26228)
        );
        ADDABLE_SOURCE_LAYER_KEYS = Set.of(
            decode(13259, 11485)
        );
        // Published as the update list for source services; id 13295 also appears in the view and
        // location-tracking view sets, and each use of it returns the same cached string.
        UPDATABLE_SOURCE_SERVICE_KEYS = Set.of(
            decode(13222, 7229),
            decode(13215, -24220),
            decode(13295, 26228),
            decode(13270, 21964),
            decode(13286, 21853),
            decode(13253, 12374),
            decode(13290, 27001),
            decode(13116, -23183),
            decode(13113, -21092),
            decode(13246, -17704),
            decode(13214, 470),
            decode(13207, 21478),
            decode(13190, -2207),
            decode(13226, 13526),
            decode(13188, -195),
            decode(13228, -11536),
            decode(13263, 16006),
            decode(13280, 6577),
            decode(13088, 251),
            decode(13110, 7646),
            decode(13225, -27068),
            decode(13103, 5946),
            decode(13229, 30335),
            decode(13311, -27344)
        );
        // Published as the update list for view services.
        UPDATABLE_VIEW_SERVICE_KEYS = Set.of(
            decode(13308, -21836),
            decode(13242, 6513),
            decode(13295, 26228),
            decode(13218, 5903),
            decode(13108, -9505),
            decode(13106, 16939),
            decode(13206, 13780),
            decode(13252, -14875),
            decode(13216, -4622),
            decode(13112, -21517),
            decode(13249, 27107),
            decode(13109, 4086),
            decode(13207, 21478),
            decode(13212, -11723),
            decode(13185, -21673),
            decode(13257, 5277),
            decode(13269, -28103),
            decode(13198, -15421),
            decode(13209, 23879),
            decode(13104, 11473),
            decode(13095, -31622),
            decode(13232, 6295),
            decode(13275, -21829),
            decode(13239, 31540)
        );
        // Layer-level property names; like the other sets, immutable and free of duplicates.
        UPDATABLE_SOURCE_LAYER_KEYS = Set.of(
            decode(13272, 10689),
            decode(13189, 25949),
            decode(13106, 16939),
            decode(13218, 5903),
            decode(13099, 31632),
            decode(13243, 30557),
            decode(13237, -18982),
            decode(13207, 21478),
            decode(13291, 30943),
            decode(13292, -7923),
            decode(13097, -24742),
            decode(13091, 13777),
            decode(13210, 17353),
            decode(13119, -1355),
            decode(13233, 24334),
            decode(13118, -18221),
            decode(13234, 22343),
            decode(13201, 12793),
            decode(13303, 24026),
            decode(13191, -28185),
            decode(13271, 6063),
            decode(13300, 11831),
            decode(13282, -26234),
            decode(13295, 26228),
            decode(13308, -21836),
            decode(13302, 12203)
        );
        // Layer-level property names for deletion; id 13264 is also the key
        // prepareServiceDefinition fills from the bundle for point and polygon layers.
        DELETABLE_SOURCE_LAYER_KEYS = Set.of(
            decode(13272, 10689),
            decode(13187, 22489),
            decode(13217, -629),
            decode(13106, 16939),
            decode(13218, 5903),
            decode(13287, 28905),
            decode(13247, -29465),
            decode(13205, 11389),
            decode(13207, 21478),
            decode(13264, 25479),
            decode(13294, -31009),
            decode(13196, 9763),
            decode(13096, -27264),
            decode(13107, 1761),
            decode(13219, 12564)
        );
    }
    
    public ElasticsearchDialectProvider() {
        super();
    }
    
    /**
     * Provides the name of the supported database.
     */
    @Override
    public String getSupportedDatabaseProductName() {
        return databaseProductName;
    }
    
    /**
     * Provides the version of the supported database.
     */
    @Override
    public String[] getSupportedDatabaseProductVersions() {
        // Returns the shared static array, so a change made by a caller would be seen by all later
        // callers.
        return supportedProductVersions;
    }
    
    /**
     * Specifies what GUID format(s) this data source supports.
     */
    @Override
    public String getSupportedGUIDFormats() {
        // Decoded on each call, but decode returns the cached string after the first time.
        return decode(13098, 12045);
    }
    
    /**
     * Returns the names of the indices available through the given connection.
     * 
     * @param conn
     *            connection to Elasticsearch
     * @param catalogName
     *            catalog name (not used)
     * @return names of the indices
     * @throws SQLException
     *            if the indices cannot be listed
     */
    @SuppressWarnings("resource")
    @Override
    public LinkedHashSet<String> getFilteredTableNames(
            Connection conn, String catalogName) throws SQLException
    {
        // LinkedHashSet keeps the order of the cat response and collapses repeated index names
        // into one.
        LinkedHashSet<String> tableIndices = new LinkedHashSet<>();
        try {
            // The connection must be an ElasticsearchConnection, or the cast throws
            // ClassCastException; catalogName plays no part in the result.
            IndicesResponse response = ((ElasticsearchConnection) conn).getClient().cat().indices();
            // A null response yields an empty set rather than an error.
            if (response != null) {
                Iterator<IndicesRecord> iter = response.valueBody().iterator();
                while (iter.hasNext()) {
                    tableIndices.add(iter.next().index());
                }
            }
        } catch (IOException ex) {
            // Wraps the client's IOException so that callers deal only with SQLException.
            throw new SQLException(ex);
        }

        return tableIndices;
    }
    
    /**
     * Performs implementation-specific clean-up for the given table.
     */
    @Override
    public void deleteTable(Connection conn, String tableCatalog, String tableSchema, String tableName) throws SQLException {
        // Nothing to clean up for Elasticsearch
        return;
    }

    /**
     * Provides a SpatialDialect instance for the given geometry type name.
     */
    @Override
    public SpatialDialect getDialect(String geometryTypeName, boolean useTableSpRefPrecisionDesc)
        throws Exception
    {
        // A null type name returns the geopoint dialect directly, without reflection.
        if (geometryTypeName == null) {
            return new ElasticsearchGeopointDialect();
        } else {
            SpatialDialect dialect = null;

            // This approach allows for ONE fully-qualified class name per supported geometry type set.
            // Must be able to load a class for given dialectClassName and return a new instance of selected class.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();

            // HashMap iteration order is unspecified; the first entry whose set contains the name
            // wins, and the loop stops there.
            for (Map.Entry<Set<String>, String> entry : dialectClassNames.entrySet()) {
                Set<String> geomTypes = entry.getKey();
                String dialectClassName = entry.getValue();
                if (geomTypes.contains(geometryTypeName)) {
                    // Loads the class through the thread's context class loader and needs a
                    // no-argument constructor; ClassNotFoundException, NoSuchMethodException and
                    // instantiation errors pass to the caller.
                    Class<?> dialectClass = cl.loadClass(dialectClassName);
                    Constructor<?> dialectConstructor = dialectClass.getDeclaredConstructor();
                    dialect = (SpatialDialect) dialectConstructor.newInstance();
                    break;
                }
            }

            // Null when no entry's set contains the given type name.
            return dialect;
        }
    }

    /**
     * Provides the name of the supported SpatialDialect implementation class.
     */
    @Override
    public String getSupportedDialect()
    {
        // No single class name exists here; getDialect picks the class for each geometry type.
        return null;
    }
    
    /**
     * Provides the set of supported geometry types for this dialect. An empty
     * set indicates no supported types.
     */
    @Override
    public Set<String> getSupportedSpatialDataTypes()
    {
        // Returns the same mutable HashSet instance on every call.
        return supportedSpatialTypes;
    }
    
    /**
     * Builds an object that maps an operation key to the array of property names that operation
     * may touch. The loop visits every OperationType, but for each service type only three cases
     * write anything. A later put with the same key would overwrite an earlier one, and an
     * unlisted service type gives an empty object.
     */
    @Override
    public JSONObject getServiceOperationOptions(Util.ServiceType serviceType)
    { 
        JSONObject options = new JSONObject();

        switch (serviceType) {
        case sourceService:
            for (Util.OperationType opType : Util.OperationType.values()) {
                switch (opType) {
                case addToSource:
                    // Source and view services write under the same three keys; only the arrays
                    // differ.
                    options.put(decode(13309, -22354), new JSONArray(ADDABLE_SERVICE_KEYS));
                    break;
                case updateSource:
                    options.put(decode(13268, -25939), new JSONArray(UPDATABLE_SOURCE_SERVICE_KEYS));
                    break;
                case deleteFromSource:
                    options.put(decode(13117, 4857), new JSONArray(DELETABLE_SOURCE_SERVICE_KEYS));
                    break;
                default:
                }
            }
            
            break;
            
        case viewService:
            for (Util.OperationType opType : Util.OperationType.values()) {
                switch (opType) {
                case addToView:
                    options.put(decode(13309, -22354), new JSONArray(ADDABLE_SERVICE_KEYS));
                    break;
                case updateView:
                    options.put(decode(13268, -25939), new JSONArray(UPDATABLE_VIEW_SERVICE_KEYS));
                    break;
                case deleteFromView:
                    options.put(decode(13117, 4857), new JSONArray(DELETABLE_VIEW_SERVICE_KEYS));
                    break;
                default:
                }
            }
                
            break;
            
        case locationTrackingSource:
            for (Util.OperationType opType : Util.OperationType.values()) {
                switch (opType) {
                case addToSource:
                    // Location-tracking sources use their own three keys; add and delete get empty
                    // arrays, so only the update list names any properties.
                    options.put(decode(13245, 13220), new JSONArray());
                    break;
                case updateSource:
                    options.put(decode(13265, 30476), new JSONArray(UPDATABLE_LOCATION_TRACKING_SOURCE_KEYS));
                    break;
                case deleteFromSource:
                    options.put(decode(13260, -10240), new JSONArray());
                    break;
                default:
                }
            }

            break;
            
        case locationTrackingView:
            for (Util.OperationType opType : Util.OperationType.values()) {
                switch (opType) {
                case addToView:
                    // Location-tracking views allow no add or delete properties, which is shown by
                    // empty arrays under the usual view keys.
                    options.put(decode(13309, -22354), new JSONArray());
                    break;
                case updateView:
                    options.put(decode(13268, -25939), new JSONArray(UPDATABLE_LOCATION_TRACKING_VIEW_KEYS));
                    break;
                case deleteFromView:
                    options.put(decode(13117, 4857), new JSONArray());
                    break;
                default:
                }
            }
                
            break;
            
        default:
        }

        return options;
    }
    
    /**
     * View types report no field types; other types parse a fresh JSON array on each call, so
     * callers can change the result without affecting later calls.
     */
    @Override
    public JSONArray getSupportedFieldTypes(Util.ServiceType serviceType) {
        return (serviceType == Util.ServiceType.viewService || serviceType == Util.ServiceType.locationTrackingView) ?
            new JSONArray() : new JSONArray(decode(13279, 330));
    }
            
    /**
     * Fixed capability flags that are the same for every connection and layer.
     */
    @Override public boolean supportsAsyncApplyEdits() {return true;}
    @Override public boolean supportsReturnEditResults() {return true;}
    @Override public boolean supportsAppend() {return true;}
    @Override public boolean supportsAllowRegexLikeExpressions() { return true; }
    @Override public boolean supportsMultipleGroupByFields() {return false;}

    /**
     * Does nothing unless the capability set contains one particular capability; when it does, the
     * service definition must have at least one layer, and a null or empty layer array throws
     * JavaSDSException with the CANNOT_PUBLISH_SYNC_EMPTY code.
     */
    @Override
    public void validateServiceCapabilities(LinkedHashSet<String> serviceCapabilities,
            JSONObject serviceDefinition)
    {
        if (!serviceCapabilities.contains(decode(13100, 14998))) return;
            
        JSONArray layers = SvcDefUtil.getLayers(serviceDefinition);
        if (layers == null || layers.length() == 0) {
            throw new JavaSDSException(SDSErrorCodes.CANNOT_PUBLISH_SYNC_EMPTY.getCode(),
                    Util.getUserMessage(decode(13273, -26716)));
        }
    }

    @Override
    public long getLastChangeTrackingServerGenNumber(Connection conn, String featureServiceName) 
        throws SQLException
    {
        // Change tracking is not supported for Elasticsearch
        throw new UnsupportedOperationException();
    }

    /**
     * The limit is 128 no matter which flags are passed.
     */
    @Override
    public int getMaxFieldNameLength(boolean isDatabaseView, boolean isEmptyViewService) {
        return 128;
    }
    
    /**
     * Hook that provides additional discovery support: sets the layer's
     * geometry type from the native type of the matching column.
     */
    @Override
    public void discoverLayerProperties(Connection conn, DatabaseMetaData dbmd, JSONObject layer)
            throws Exception
    {
        // Any failure is logged at SEVERE with its message and then rethrown unchanged, so the
        // caller still sees it.
        try {
            // getJSONObject and getString throw JSONException if the layer definition or table
            // name is missing; field info, by contrast, is optional.
            JSONObject layerDef = layer.getJSONObject(decode(13090, 24050));
            String tableName = layerDef.getString(decode(13240, 13094));
            
            String fieldName = null;

            JSONObject fieldInfo = layerDef.optJSONObject(decode(13066, -30335));
            if (fieldInfo != null) {
                fieldName = Util.optString(fieldInfo, decode(13211, -22842));
            }
            
            // The column scan runs only when field info exists, the property read at 510 is
            // absent, and a field name was found; otherwise the layer is left untouched.
            if (fieldInfo != null) {
                String existingValue = Util.optString(layer, decode(13193, -2623));
                if (existingValue == null) {
                    if (fieldName != null) {
                        // Null catalog, schema and column pattern ask for every column of the
                        // table; try-with-resources closes the ResultSet even when the loop breaks
                        // early.
                        try (ResultSet rs = dbmd.getColumns(null, null, tableName, null)) {
                            while (rs.next()) {
                                String columnName = rs.getString(decode(13267, 22339));
                                // Matches by exact, case-sensitive name.
                                if (fieldName.equals(columnName)) {
                                    // A null type value would throw NullPointerException at the
                                    // equals calls below.
                                    String columnType = rs.getString(decode(13094, 22232));
                                    // Two pairs of native type names map to two geometry values;
                                    // any other type leaves the layer unchanged, but the scan
                                    // still stops at the first name match.
                                    if (columnType.equals(decode(13276, -14857)) || 
                                        columnType.equals(decode(13281, 3016))) {
                                        layer.put(decode(13195, -30088), decode(13223, -30522));
                                    } else if (columnType.equals(decode(13293, 9072)) || 
                                        columnType.equals(decode(13262, 429))) {
                                        layer.put(decode(13195, -30088), decode(13089, 6315));
                                    }
                                    // Only the first matching column is considered
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            
        } catch (Exception e) {
            LOGGER.severe(decode(13236, -24509) + e.getMessage());
            throw e;
        }
    }
    
    /**
     * Utilizes the fullTableName and allFields to build the service definition
     * for the corresponding table. The geometry field indicated by allFields is
     * processed separately from other fields, so it is removed from allFields
     * AFTER it is stored separately in the layer definition. Other fields are
     * processed as a batch AFTER the geometry field is removed.
     * 
     * The service definition template is retrieved from the resource bundle.
     *
     * @param conn
     *            connection to database
     * @param datasourceName
     *            name of the data source
     * @param fullTableName
     *            full table name
     * @param serviceName
     *            name of the service
     * @param layerName
     *            desired name of layer in service definition
     * @param geometryFieldName
     *            name of geometry field
     * @param geometryFieldType
     *            database-specific geometry type indication
     * @param displayFieldName
     *            name of display field, as indicated by user (this may not be
     *            the actual value for the layer definition)
     * @param objectIdFieldName
     *            name of OID field
     * @param initialExtent
     *            initial extent for layer
     * @param allFields
     *            table field descriptions, keyed by field name
     * @param currentVersion
     *            current version
     * @throws Exception
     */
    @SuppressWarnings("null")
    @Override
    public JSONObject prepareServiceDefinition(
            Connection conn, String datasourceName, String fullTableName,
            String serviceName, String layerName, String geometryFieldName,
            String geometryFieldType, String displayFieldName, String objectIdFieldName,
            String initialExtent, JSONObject allFields,
            String currentVersion) throws Exception
    {
        String[] oidFieldArray = objectIdFieldName.split("");
        if (oidFieldArray.length != 1) {
            throw new JavaSDSException(decode(13307, 12671) +
                    oidFieldArray.length);
        }
        
        // The single OID entry is trimmed; a blank result fails with OID_FIELDNAME_NOT_DEFINED.
        String oidFieldName = oidFieldArray[0].trim();
        if (oidFieldName.isEmpty()) {
            throw new JavaSDSException(SDSErrorCodes.OID_FIELDNAME_NOT_DEFINED.getCode(),
                    Util.getUserMessage(decode(13258, 23958)));
        }
        
        // The check ignores case; when no field matches, a default definition is added under the
        // trimmed name, so the OID field always ends up in the fields array.
        if (!JSONUtility.hasKeyIgnoreCase(allFields, oidFieldName)) {
            JSONObject oidFieldDef = getObjectFieldDefinition(oidFieldName);
            allFields.put(oidFieldName, oidFieldDef);
        }
        
        // A missing geometry field fails with GEOMETRY_FIELDNAME_NOT_DEFINED before the template
        // is touched.
        JSONObject geometryFieldDef = getGeometryFieldDefinition(allFields, geometryFieldName);
        if (geometryFieldDef == null) {
            throw new JavaSDSException(SDSErrorCodes.GEOMETRY_FIELDNAME_NOT_DEFINED.getCode(),
                    Util.getUserMessage(decode(13244, 28257)));
        }

        // Modify geometry field type definition for geometry-specific alterations
        geometryFieldDef.put(decode(13231, 23448), decode(13296, 31216));
        // These puts overwrite whatever the field description held, so the geometry entry always
        // carries these fixed values whatever the input was.
        geometryFieldDef.put(decode(13299, -27405), false);
        geometryFieldDef.put(decode(13254, 26880), decode(13251, 5459));
        geometryFieldDef.put(decode(13092, -9550), 12);
        geometryFieldDef.put(decode(13250, -23655), 65535);
        
        // Ensure that geometry field is removed from table fields
        allFields.remove(geometryFieldName);
        
        // geometryFieldDef was captured before the removal, so it is still usable; the fields that
        // remain, OID included, are turned into an array in names() order. This changes the
        // caller's allFields object.
        JSONArray layerTableFieldsJA = allFields.toJSONArray(allFields.names());
        
        // The template is parsed fresh on every call, so each returned definition is an
        // independent object; a missing bundle key throws MissingResourceException.
        String serviceJsonString = bundle.getString(decode(13184, -7423));
        JSONObject serviceJson = new JSONObject(serviceJsonString);
        
        // Service-specific modifications
        serviceJson.put(decode(13114, -20749), Float.valueOf(currentVersion));
        serviceJson.put(decode(13095, -31622), getXssPreventionInfoDefinition());
        
        // Layer-specific modifications
        JSONObject featureLayerJson = serviceJson.getJSONArray(decode(13283, 28337)).getJSONObject(0);
        // currentVersion must parse as a float, as at the service level: "11.1" gives 11.1, a
        // non-numeric value throws NumberFormatException, and null throws NullPointerException.
        featureLayerJson.put(decode(13284, 22471), Float.valueOf(currentVersion));
        // Only the first entry of the template's layer array is filled; any further template
        // layers stay as they are in the bundle.
        featureLayerJson.put(decode(13192, -28918), layerTableFieldsJA);
        featureLayerJson.put(decode(13255, -19836), oidFieldName);
        featureLayerJson.put(decode(13272, 10689), layerName);
        // Fall back to the OID field when no display field is given
        if (displayFieldName == null) {
            featureLayerJson.put(decode(13217, -629), oidFieldName);
        } else {
            featureLayerJson.put(decode(13217, -629), displayFieldName);
        }
            
        featureLayerJson.put(decode(13306, 23367), getDateFieldsTimeReference());
        
        // The nested layer definition receives the geometry description and the full table name
        // used for lookups.
        JSONObject featureLayerDefJson = featureLayerJson.getJSONObject(decode(13235, 18703));
        featureLayerDefJson.put(decode(13301, -10942), geometryFieldDef);
        featureLayerDefJson.put(decode(13111, -23235), fullTableName);
            
        // Handle extent modifications
        if (initialExtent == null) {
            // Has not been provided; use default
            featureLayerJson.put(decode(13194, -31905), new JSONObject(bundle.getString(decode(13221, 16402))));
            // The two service-level extents come from the same bundle key but are parsed into
            // separate objects, so a later change to one does not affect the other.
            serviceJson.put(decode(13249, 27107), new JSONObject(bundle.getString(decode(13277, 26384))));
            serviceJson.put(decode(13213, 9375), new JSONObject(bundle.getString(decode(13277, 26384))));
        } else {
            // The supplied extent string is parsed three times, giving three independent objects;
            // invalid JSON throws JSONException.
            featureLayerJson.put(decode(13285, 14000), new JSONObject(initialExtent));
            serviceJson.put(decode(13249, 27107), new JSONObject(initialExtent));
            serviceJson.put(decode(13248, -4181), new JSONObject(initialExtent));
        }
        
        // Four native type names are recognized. The first two also add a field array and a
        // bundle-sourced object, and three of the four rewrite the type name. A null
        // geometryFieldType throws NullPointerException here.
        if (geometryFieldType.equals(decode(13305, 8498))) {
            JSONArray pointFields = new JSONArray(decode(13093, 32735));
            featureLayerJson.put(decode(13197, -10249), pointFields);
            
            featureLayerJson.put(decode(13264, 25479), new JSONObject(bundle.getString(decode(13227, -9442))));
            geometryFieldType = decode(13310, -26174);
        } else if (geometryFieldType.equals(decode(13256, -22306))) {
            JSONArray polyFields = new JSONArray(decode(13274, -30952));
            featureLayerJson.put(decode(13208, -7493), polyFields);
            
            featureLayerJson.put(decode(13264, 25479), new JSONObject(bundle.getString(decode(13230, 9774))));
            geometryFieldType = decode(13256, -22306);
        } else if (geometryFieldType.equals(decode(13288, -18438))) {
            geometryFieldType = decode(13266, -30608);
        } else if (geometryFieldType.equals(decode(13202, -30470))) {
            geometryFieldType = decode(13202, -30470);
        } else {
            // With org.json, putting a null value removes the key, so an unrecognized type leaves
            // no geometry type entry on the layer.
            geometryFieldType = null;
        }
        
        // Store the resolved geometry type in the layer
        featureLayerJson.put(decode(13195, -30088), geometryFieldType);
        
        // The service-level entry gets the service name, and its nested object gets the data
        // source name.
        JSONObject serviceLayerJson = serviceJson.getJSONObject(decode(13304, 7936));
        serviceLayerJson.put(decode(13272, 10689), serviceName);
        serviceLayerJson.getJSONObject(decode(13297, -2258)).getJSONObject(decode(13289, 21806)).put(decode(13272, 10689), datasourceName);
        
        // Both flags are set to true on every call, whatever the input.
        serviceLayerJson.put(decode(13200, 5801), true);
        
        serviceJson.put(decode(13224, 26958), true);
        
        return serviceJson;
    }

    /**
     * A layer is read-only unless its OID field contains hash values.
     */
    @Override
    public boolean isReadOnly(JSONObject layer)
    {
        // A layer counts as writable only when LyrDefUtil reports hash values in its OID field.
        return !LyrDefUtil.oidFieldContainsHashValue(layer);
    }

    /**
     * Turns an id into a table index by XOR with 0x33aa, keeping 16 bits: 13204 is 0x3394, and
     * 0x3394 ^ 0x33AA = 0x3E = 62. The ids used here range from 13066 (index 160) to 13311 (index
     * 85), which fits the 161-entry table.
     */
    private static String decode(int id, int seed) {
        int index = (id ^ 0x33aa) & 0xffff;
        // The cache is keyed only by index, so after the first call the seed is ignored; each id
        // in this class is always passed with the same seed.
        if (cache[index] == null) {
            char[] chars = encoded[index].toCharArray();
            // The low 8 bits of the first encoded character choose the key byte through a fixed
            // 256-entry lookup; this is read before that character is itself XORed.
            int keyByte = switch (chars[0] & 0xff) {
                case 0 -> 96;
                case 1 -> 59;
                case 2 -> 39;
                case 3 -> 127;
                case 4 -> 73;
                case 5 -> 189;
                case 6 -> 94;
                case 7 -> 224;
                case 8 -> 141;
                case 9 -> 40;
                case 10 -> 186;
                case 11 -> 116;
                case 12 -> 138;
                case 13 -> 209;
                case 14 -> 114;
                case 15 -> 91;
                case 16 -> 7;
                case 17 -> 81;
                case 18 -> 0;
                case 19 -> 58;
                case 20 -> 125;
                case 21 -> 144;
                case 22 -> 107;
                case 23 -> 12;
                case 24 -> 157;
                case 25 -> 151;
                case 26 -> 195;
                case 27 -> 191;
                case 28 -> 198;
                case 29 -> 196;
                case 30 -> 124;
                case 31 -> 90;
                case 32 -> 89;
                case 33 -> 31;
                case 34 -> 95;
                case 35 -> 230;
                case 36 -> 62;
                case 37 -> 129;
                case 38 -> 252;
                case 39 -> 163;
                case 40 -> 247;
                case 41 -> 100;
                case 42 -> 218;
                case 43 -> 174;
                case 44 -> 217;
                case 45 -> 121;
                case 46 -> 221;
                case 47 -> 92;
                case 48 -> 242;
                case 49 -> 113;
                case 50 -> 105;
                case 51 -> 215;
                case 52 -> 171;
                case 53 -> 47;
                case 54 -> 248;
                case 55 -> 168;
                case 56 -> 231;
                case 57 -> 123;
                case 58 -> 3;
                case 59 -> 146;
                case 60 -> 180;
                case 61 -> 103;
                case 62 -> 80;
                case 63 -> 220;
                case 64 -> 85;
                case 65 -> 128;
                case 66 -> 194;
                case 67 -> 57;
                case 68 -> 18;
                case 69 -> 117;
                case 70 -> 155;
                case 71 -> 169;
                case 72 -> 19;
                case 73 -> 34;
                case 74 -> 45;
                case 75 -> 98;
                case 76 -> 207;
                case 77 -> 87;
                case 78 -> 134;
                case 79 -> 211;
                case 80 -> 21;
                case 81 -> 27;
                case 82 -> 50;
                case 83 ->238;
                case 84 -> 9;
                case 85 -> 15;
                case 86 -> 48;
                case 87 -> 84;
                case 88 -> 78;
                case 89 -> 156;
                case 90 -> 5;
                case 91 -> 142;
                case 92 -> 193;
                case 93 -> 56;
                case 94 -> 115;
                case 95 -> 178;
                case 96 -> 106;
                case 97 -> 251;
                case 98 -> 65;
                case 99 -> 36;
                case 100 -> 104;
                case 101 -> 167;
                case 102 -> 162;
                case 103 -> 203;
                case 104 -> 170;
                case 105 -> 182;
                case 106 -> 216;
                case 107 -> 126;
                case 108 -> 249;
                case 109 -> 206;
                case 110 -> 239;
                case 111 -> 213;
                case 112 -> 245;
                case 113 -> 201;
                case 114 -> 199;
                case 115 -> 55;
                case 116 -> 154;
                case 117 -> 72;
                case 118 -> 11;
                case 119 -> 200;
                case 120 -> 165;
                case 121 -> 4;
                case 122 -> 61;
                case 123 -> 26;
                case 124 -> 54;
                case 125 -> 83;
                case 126 -> 135;
                case 127 -> 38;
                case 128 -> 16;
                case 129 -> 149;
                case 130 -> 235;
                case 131 -> 1;
                case 132 -> 79;
                case 133 -> 205;
                case 134 -> 42;
                case 135 -> 234;
                case 136 -> 51;
                case 137 -> 33;
                case 138 -> 204;
                case 139 -> 110;
                case 140 -> 6;
                case 141 -> 136;
                case 142 -> 197;
                case 143 -> 8;
                case 144 -> 28;
                case 145 -> 37;
                case 146 -> 68;
                case 147 -> 226;
                case 148 -> 109;
                case 149 -> 153;
                case 150 -> 86;
                case 151 -> 143;
                case 152 -> 75;
                case 153 -> 137;
                case 154 -> 183;
                case 155 -> 244;
                case 156 -> 253;
                case 157 -> 99;
                case 158 -> 148;
                case 159 -> 214;
                case 160 -> 177;
                case 161 -> 133;
                case 162 -> 225;
                case 163 -> 132;
                case 164 -> 43;
                case 165 -> 82;
                case 166 -> 41;
                case 167 -> 190;
                case 168 -> 67;
                case 169 -> 176;
                case 170 -> 64;
                case 171 -> 147;
                case 172 -> 118;
                case 173 -> 166;
                case 174 -> 164;
                case 175 -> 130;
                case 176 -> 232;
                case 177 -> 10;
                case 178 -> 49;
                case 179 -> 24;
                case 180 -> 173;
                case 181 -> 112;
                case 182 -> 175;
                case 183 -> 131;
                case 184 -> 255;
                case 185 -> 152;
                case 186 -> 237;
                case 187 -> 17;
                case 188 -> 66;
                case 189 -> 233;
                case 190 -> 172;
                case 191 -> 52;
                case 192 -> 240;
                case 193 -> 23;
                case 194 -> 2;
                case 195 -> 208;
                case 196 -> 53;
                case 197 -> 140;
                case 198 -> 210;
                case 199 -> 139;
                case 200 -> 46;
                case 201 -> 202;
                case 202 -> 243;
                case 203 -> 254;
                case 204 -> 69;
                case 205 -> 30;
                case 206 -> 228;
                case 207 -> 223;
                case 208 -> 188;
                case 209 -> 32;
                case 210 -> 185;
                case 211 -> 212;
                case 212 -> 60;
                case 213 -> 22;
                case 214 -> 63;
                case 215 -> 161;
                case 216 -> 159;
                case 217 -> 70;
                case 218 -> 13;
                case 219 -> 119;
                case 220 -> 120;
                case 221 -> 122;
                case 222 -> 250;
                case 223 -> 229;
                case 224 -> 241;
                case 225 -> 184;
                case 226 -> 35;
                case 227 -> 71;
                case 228 -> 222;
                case 229 -> 145;
                case 230 -> 76;
                case 231 -> 93;
                case 232 -> 77;
                case 233 -> 97;
                case 234 -> 160;
                case 235 -> 246;
                case 236 -> 102;
                case 237 -> 181;
                case 238 -> 25;
                case 239 -> 111;
                case 240 -> 150;
                case 241 -> 74;
                case 242 -> 20;
                case 243 -> 108;
                case 244 -> 219;
                case 245 -> 29;
                case 246 -> 14;
                case 247 -> 227;
                case 248 -> 187;
                case 249 -> 179;
                case 250 -> 101;
                case 251 -> 158;
                case 252 -> 88;
                case 253 -> 192;
                case 254 -> 236;
                default -> 44;
            };

            // lowKey is the seed's low byte minus the key byte, modulo 256. For seed -14619, seed
            // & 0xffff gives 50917 = 0xC6E5, so the low byte is 229 and the high byte 198; with a
            // key byte of 230, lowKey = 229 - 230 + 256 = 255.
            int lowKey = (seed & 0xff) - keyByte;
            if (lowKey < 0) lowKey += 256;
            // Masking with 0xffff before the shift makes negative seeds give a high byte between 0
            // and 255.
            int highKey = ((seed & 0xffff) >>> 8) - keyByte;
            if (highKey < 0) highKey += 256;

            // Even positions use lowKey and odd positions use highKey. After each character, its
            // key becomes an 8-bit right rotation by 3 XORed with the decoded character; for
            // example, key 1 rotates to 32. Each character therefore depends on earlier ones of
            // the same parity, so decoding must run front to back.
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] ^= lowKey;
                    lowKey = (((lowKey >>> 3) | (lowKey << 5)) ^ chars[i]) & 0xff;
                } else {
                    chars[i] ^= highKey;
                    highKey = (((highKey >>> 3) | (highKey << 5)) ^ chars[i]) & 0xff;
                }
            }

            // The string is interned and stored, so later calls with this id return the same
            // instance.
            cache[index] = new String(chars).intern();
        }

        return cache[index];
    }
}
