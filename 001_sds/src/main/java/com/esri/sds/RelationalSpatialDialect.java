package com.esri.sds;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.sds.ftc.objectstore.ObjectstoreFeatureTileCache;
import com.esri.sds.util.OGCGeometryType;
import com.esri.sds.util.Pair;
import com.esri.standardsql.StandardSqlException;
import com.esri.standardsql.query.ExpressionList;
import com.esri.standardsql.query.OrderByList;
import com.esri.standardsql.query.Selection;
import com.esri.standardsql.query.SelectionList;
import com.esri.standardsql.query.expression.Expression;

import java.io.IOException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extensions to the SpatialDialect interface for dialects that implement table-based data repositories.
 */
public interface RelationalSpatialDialect extends SpatialDialect {


    /**
     * Gets the String name of the relate enum.
     *
     * @param relationString The String representation of relate.
     *
     * @return The String name of the relate enum.
     *
     */
    String getSpatialRelationName(String relationString);

    /**
     * Gets the String representation of the spatial relate.
     *
     * @param relationString The String name of the relate enum.
     * @param valueString An expression for the second geometry.
     * @param referenceSystem An indicator to turn off spatial reference testing.
     *
     * @return The String representation of the spatial relate.
     */
    String getSpatialRelation(String relationString, String valueString, Map<String,Object> referenceSystem);

    /**
     * Gets the Envelope geometry of the geometry.
     *
     * @param valueString An expression for the geometry.
     *
     * @return The String representation of the Envelope geometry of the geometry.
     */
    String getEnvelopeFunction(String valueString);

    /**
     * Conversion function from OGC geometry to the internal DB representation.
     *
     * @return The String representation of the conversion function
     */
    String getDBRepFromGeometryFunction(String valueString);


    /**
     * Conversion function from OGC geometry to the internal DB representation for LOD.
     *
     * @return The String representation of the conversion function
     */
    String getDBRepFromGeometryFunctionForLOD(String valueString);

    /**
     * Conversion function from the internal DB representation to OGC geometry.
     *
     * @return The String representation of conversion function
     */
    String getGeometryFromDBRepFunction(String... valueStrings);

    /**
     * Gets the String representation of the DBRep function geometry type function.
     *
     * @param valueString An expression for the geometry.
     *
     * @return The geometry type of the geometry.
     */
    String getGeometryTypeFunction(String valueString);

    /**
     * Gets the String representation of the DBRep function geometry type constant.  All database
     * geometries of the given type (point, multipoint, ...) will map to the returned constant.
     *
     * @param geometryType The geometry type of the geometry.
     *
     * @return The geometry type constant.
     */
    String getGeometryTypeConstant(OGCGeometryType geometryType);

    /**
     * Gets the String representation for a true value for the given dialect.
     *
     * @return The String representation of a true value.
     */
    String getTrueValue();

    /**
     * Gets the String portion of a SQL statement that limits the result set size.
     *
     * @param n The limit.
     *
     * @return The String portion of a SQL limit statement.
     */
    String getLimitClause(int n);

    /**
     * Gets the String portion of a SQL statement that returns a result set starting at a given row.
     *
     * @param n The offset.
     *
     * @return The String portion of a SQL offset statement.
     */
    String getOffsetClause(int n);

    /**
     * Forms the SQL to query the next valid sequence number from a database table.
     *
     * @param schema The schema name.
     *
     * @return The SQL.
     *
     * @throws SQLException if there is a problem with the database connection.
     */
    String formNextSequenceIdStatement(String schema) throws SQLException;

    /**
     * Queries the next valid sequence number from a database table.
     *
     * @param statement The prepared statement.
     * @param idRange The id range.
     * @param schema The schema name.
     *
     * @return A list of the next valid ids.
     *
     * @throws SQLException if there is a problem with the database connection.
     */
    Object getNextSequenceId(PreparedStatement statement, int idRange, String schema)
        throws SQLException;

    /**
     * Forms the SQL to query the next valid sequence number from a database function.
     *
     * @param schema The schema name.
     *
     * @return The next unique sequence number from the function.
     *
     * @throws SQLException if there is a problem with the database connection.
     */
    String formNextFunctionIdStatement(String schema) throws SQLException;

    /**
     * Queries the next valid sequence number from a database function.
     *
     * @param statement The callable statement.
     * @param idRange The id range.
     *
     * @return A list of the next valid ids.
     *
     * @throws SQLException if there is a problem with the database connection.
     */
    Object getNextFunctionId(CallableStatement statement, int idRange) throws SQLException;

    /**
     * Gets the name of the relational view that contains all versions.
     *
     * @param connection The database connection.
     * @param viewName The original versioned view name.
     *
     * @return The version relational view name.
     *
     * @throws SQLException if there is a problem with the database connection.
     */
    String getVersionViewName(Connection connection, String viewName) throws SQLException;

    /**
     * Adds the geometry to the prepared statement.
     *
     * @param connection The database connection.
     * @param preparedStatement The prepared statement.
     * @param index The prepared statement index.
     * @param wellKnownBinary The geometry.
     *
     * @return The geometry as a binary large object.
     *
     * @throws SQLException if there is a problem with the database connection.
     */
    Blob setGeometry(Connection connection, PreparedStatement preparedStatement, int index,
                 byte[] wellKnownBinary) throws SQLException;

    /**
     * Adds a null geometry to the prepared statement.
     *
     * @param connection The database connection.
     * @param preparedStatement The prepared statement.
     * @param index The prepared statement index.
     *
     * @throws SQLException if there is a problem with the database connection.
     */
    void setNullGeometry(Connection connection, PreparedStatement preparedStatement, int index)
        throws SQLException;

    /**
     * Forms the SQL to query features.
     *
     * @param connection The database connection.
     * @param schema The schema name.
     * @param objectIdField The oid field.
     * @param viewName The original versioned view name.
     * @param whereClause The SQL where clause.
     * @param selectionList The list of tables in the selection.
     * @param objectIds A list of the object ids to select.
     * @param geometryEncoding The geometry encoding method.
     * @param selectCount Select the number of rows in the table.
     * @param distinct Select unique rows only.
     * @param groupBy The grouping for the query.
     * @param fields The list of fields to select.
     * @param geometryTypes The geometry type of the geometry.
     * @param geometryFieldName The geometry field name.
     * @param returnEnvelope An indicator to return the envelope.
     * @param orderByList The ascending/descending order list.
     * @param extentFields The extent fields.
     * @param joins THe joins for the query.
     * @param expressionList The order by expression list
     * @param startIndex The start index for paging and statistics.
     * @param pageSize The page size for paging and statistics.
     * @param statisticsFields The statistical fields and operations.
     * @param extraFields The virtual fields and expressions.
     *
     * @return The SQL as a prepared statement.
     *
     * @throws SQLException if there is a problem with the database connection.
     */
    PreparedStatement formQueryStatement(Connection connection, String schema, String objectIdField,
                                  String viewName, SelectionList selectionList, JSONObject whereJson,
                                  String whereClause, int offset, String objectIds,
                                  Map<String,Object> geometryEncoding, boolean selectCount, boolean distinct,
                                  String aggregates, String groupBy, Expression having, Expression orderBy,
                                  String fields, String outSpatialReference, Set<OGCGeometryType> geometryTypes,
                                  String geometryFieldName, boolean returnEnvelope, OrderByList orderByList,
                                  String extentFields, List<Pair<JSONObject,Selection>> joins,
                                  ExpressionList expressionList, Expression virtualFields, int startIndex,
                                  int pageSize, JSONArray statisticsFields, List<JSONObject> extraFields)
        throws SQLException, JSONException, StandardSqlException;

    /**
     * Forms the SQL to query features on top of a filter view.
     *
     * @param connection The database connection.
     * @param schema The schema name.
     * @param objectIdField The oid field.
     * @param viewName The original versioned view name.
     * @param selectionList The list of tables in the selection.
     * @param objectIds A list of the object ids to select.
     * @param geometryEncoding The geometry encoding method.
     * @param selectCount Select the number of rows in the table.
     * @param groupBy The grouping for the query.
     * @param fields The list of fields to select.
     * @param geometryTypes The geometry type of the geometry.
     * @param geometryFieldName The geometry field name.
     * @param returnEnvelope An indicator to return the envelope.
     * @param orderByList The ascending/descending order list.
     * @param extentFields The extent fields.
     * @param joins THe joins for the query.
     * @param expressionList The order by expression list
     * @param startIndex The start index for paging and statistics.
     * @param pageSize The page size for paging and statistics.
     * @param statisticsFields The statistical fields and operations.
     * @param extraFields The virtual fields and expressions.
     *
     * @return The SQL as a prepared statement.
     *
     * @throws SQLException if there is a problem with the database connection.
     */
    PreparedStatement formQueryStatementOnTopFilterView(Connection connection, String schema, String objectIdField,
                                  String viewName, SelectionList selectionList, List<String> topFilter,
                                  String whereString, String objectIds, Map<String,Object> geometryEncoding,
                                  boolean selectCount, String groupBy, int offset,
                                  Pair<Expression, String> filter, Expression having, Expression orderBy,
                                  String fields, String outSpatialReference, Set<OGCGeometryType> geometryTypes,
                                  String geometryFieldName, boolean returnEnvelope, JSONObject topFilterJson,
                                  OrderByList orderByList, String extentFields, List<Pair<JSONObject,Selection>> joins,
                                  ExpressionList expressionList, int startIndex, int pageSize,
                                  JSONArray statisticsFields, List<JSONObject> extraFields)
        throws SQLException, JSONException, StandardSqlException;

    /**
     * Forms the SQL to query features by object ids.
     *
     * @param connection The sql connection.
     * @param schema The schema name.
     * @param objectIdField The oid field.
     * @param viewName The original versioned view name.
     * @param objectIdsJson A list of the object ids to select.
     * @param spatialReference The geometry spatial reference.
     *
     * @return The prepared SQL.
     *
     * @throws SQLException if there is a problem with the database connection.
     */
    PreparedStatement formFeatureObjectIdQueryStatement(Connection connection, String schema, String objectIdField,
                                  String viewName, JSONArray objectIdsJson, String spatialReference)
        throws SQLException, JSONException, StandardSqlException;

    /**
     * Forms the SQL to query attachments by object ids.
     *
     * @param connection The database connection.
     * @param tableName The original view name.
     * @param objectIdField The object id field.
     * @param schema The schema name.
     * @param globalIdField The global id field.
     * @param editViewName The versioned view name.
     * @param globalIds The global ids.
     * @param spatialReference The spatial reference.
     *
     * @return The SQL as a prepared statement.
     *
     * @throws SQLException if there is a problem with the database connection.
     */
    PreparedStatement formAttachmentObjectIdQueryStatement(Connection connection, String tableName, String objectIdField,
                                  String schema, String globalIdField, String editViewName,
                                  String globalIds, String spatialReference)
        throws SQLException, JSONException, StandardSqlException;

    /**
     * Forms the SQL to query the count, extent, or return geometry for the version view.
     *
     * @param connection The connection.
     * @param viewName The name of the version view or table to operate on.
     * @param tableName The original versioned view name.
     * @param schema The schema of the table.
     * @param selectCount An indicator to return the count of the table.
     * @param selectExtent An indicator to return the extent of the table.
     * @param selectGeometry An indicator to return the geometry as JSON.
     * @param geometryProperty The geometry filter property.
     * @param whereClause The SQL where clause.
     * @param objectIdField The object id field.
     * @param groupBy The grouping for the query.
     * @param derivedFields The derived field name.
     * @param outSpatialReference The output spatial reference.
     * @param geometryTypes The geometry types for GML output.
     * @param geometryFieldName The geometry field name.
     *
     * @return The SQL query statement.
     *
     * @throws SQLException if there is a problem with the database connection.
     */
    PreparedStatement formCountOrExtentOnlyQueryStatement(Connection connection, String viewName, String tableName,
                                  String schema, boolean selectCount, boolean selectExtent, boolean selectGeometry,
                                  String geometryProperty, SelectionList selectionList, String whereClause,
                                  Map<String,Object> geometryEncoding, String objectIdField, int offset,
                                  String groupBy, Expression having, Expression orderBy, String derivedFields,
                                  String outSpatialReference, Set<OGCGeometryType> geometryTypes,
                                  String geometryFieldName, JSONArray statisticsFields, List<JSONObject> extraFields)
        throws SQLException, StandardSqlException;

    /**
     * Forms the SQL to query the count, extent, or return geometry for the version view.
     *
     * @param connection The off-line connection.
     * @param viewName The name of the version view or table to operate on.
     * @param tableName The original versioned view name.
     * @param schema The schema of the table.
     * @param selectCount An indicator to return the count of the table.
     * @param selectExtent An indicator to return the extent of the table.
     * @param selectGeometry An indicator to return the geometry as JSON.
     * @param geometryProperty The geometry filter property.
     * @param whereClause The SQL where clause.
     * @param objectIdField The object id field.
     * @param derivedFields The derived field name.
     * @param outSpatialReference The output spatial reference.
     * @param geometryTypes The geometry types for GML output.
     * @param geometryFieldName The geometry field name.
     *
     * @return The SQL query statement.
     *
     * @throws SQLException if there is a problem with the database connection.
     */
    PreparedStatement formCountOrExtentOnlyQueryStatementOnTopFilterView(Connection connection,
                                  String viewName, String tableName, String schema, boolean selectCount,
                                  boolean selectExtent, boolean selectGeometry, String geometryProperty,
                                  SelectionList selectionList, String whereClause, Map<String,Object> geometryEncoding,
                                  String objectIdField, Pair<Expression, String> filter,
                                  Expression having, Expression orderBy, String derivedFields, String outSpatialReference,
                                  Set<OGCGeometryType> geometryTypes, JSONObject topFilterJson, String geometryFieldName)
        throws SQLException, StandardSqlException;

    /**
     * Performs the query.
     *
     * @param connection The database connection.
     * @param tableName The table or view name.
     * @param selectSql The select statement.
     * @param geometryFilter The geometry filter.
     * @param envelopeFilter The envelope filter.
     * @param geometryEncoding The geometry encoding.
     * @param defaultSpatialReference The default spatial reference.
     * @param objectIdField The object id field.
     * @param geometryColumn The geometry column.
     * @param maxRecords The max records to return.
     * @param selectParams The filter parameters.
     *
     * @return The result set for the query.
     *
     * @throws SQLException if there is a problem with the database connection.
     */
    ResultSet performQuery(Connection connection, String tableName,
                                  PreparedStatement selectSql, Geometry geometryFilter, Geometry envelopeFilter,
                                  Map<String,Object> geometryEncoding, SpatialReference defaultSpatialReference,
                                  String objectIdField, String geometryColumn, Integer maxRecords, List<?> selectParams)
        throws SQLException;

    /**
     * Forms the SQL to query related data.
     *
     * @param connection The connection.
     * @param tableName The original versioned view name.
     * @param relateTableName The name of the destination table to join.
     * @param schema The schema name.
     * @param geometryEncoding The geometry encoding.
     * @param outFields The output fields to return.
     * @param outSpatialReference The output spatial reference.
     * @param groupByFields The group by fields.
     * @param whereClause The where clause.
     * @param objectIdField The object id field.
     * @param startIndex The start index for paging and statistics.
     * @param pageSize The page size for paging and statistics.
     * @param outStatistics The statistical fields and operations.
     *
     * @return The SQL query statement.
     *
     * @throws SQLException if there is a problem with the database connection.
     */
    PreparedStatement formRelatedQueryStatement(Connection connection, String tableName, String relateTableName,
                                  OrderByList orderByList, boolean distinct, boolean returnGeometry,
                                  Expression orderBy, int startIndex, int pageSize, String schema,
                                  String objectIdField, String outFields, String outSpatialReference, int offset,
                                  Pair<Expression,String> filterDefs, Geometry geometryFilter, Expression having,
                                  String geometryColumn, Map<String,Object> geometryEncoding, String whereClause,
                                  List<Object> whereParams, String groupByFields, JSONArray outStatistics,
                                  JSONObject destinationFilterTable, Pair<Expression, String> destinationFilterDefs,
                                  Geometry destinationGeometry, String destinationTableFields,
                                  Map<String,Object> destinationTableGeometryEncoding, Expression destinationHaving,
                                  String destinationExtent, String outSR, String destinationGroupBy,
                                  String destinationOrderByFields)
        throws SQLException, StandardSqlException;

    /**
     * Performs the related data query.
     *
     * @param connection The database connection.
     * @param tableName The relation table or view name.
     * @param selectSql The select statement.
     * @param oidIndex The object id index.
     * @param objectId The object id value
     *
     * @return The result set for the query.
     *
     * @throws Exception if there is a problem with the database connection.
     */
    ResultSet performRelatedQuery(Connection connection, String tableName, PreparedStatement selectSql,
                                  int oidIndex, Object objectId)
        throws Exception;

    /**
     * Forms the SQL to query attributed related data.
     *
     * @param connection The connection.
     * @param tableName The original versioned view name.
     * @param relateTableName The name of the destination table to join.
     * @param schema The schema name.
     * @param geometryEncoding The geometry encoding.
     * @param outFields The output fields to return.
     * @param outSpatialReference The output spatial reference.
     * @param groupByFields The grouping for the query.
     * @param whereClause The where clause.
     * @param objectIdField The object id field.
     * @param startIndex The start index for paging and statistics.
     * @param pageSize The page size for paging and statistics.
     * @param outStatistics The statistical fields and operations.
     *
     * @return The SQL query statement.
     *
     * @throws SQLException if there is a problem with the database connection.
     * @throws StandardSqlException if there is a problem parsing the query.
     */
    PreparedStatement formAttributedRelatedQueryStatement(Connection connection, String tableName,
                                  String relateTableName, String attributedTableName, String originKeyField,
                                  String destinationKeyField, OrderByList orderByList, boolean distinct,
                                  boolean returnGeometry, Expression orderBy, int startIndex, int pageSize,
                                  String schema, String objectIdField, String outFields, String outSpatialReference,
                                  int offset, Pair<Expression,String> filterDefs, Geometry geometryFilter,
                                  Expression having, String geometryColumn, Map<String,Object> geometryEncoding,
                                  String whereClause, List<Object> whereParams, String groupByFields,
                                  JSONArray outStatistics, JSONObject destinationFilterTable,
                                  Pair<Expression, String> destinationFilterDefs, Geometry destinationGeometry,
                                  String destinationTableFields, Map<String,Object> destinationTableGeometryEncoding,
                                  Expression destinationHaving, String destinationExtent, String outSR,
                                  String destinationGroupBy, String destinationOrderByFields)
        throws SQLException, JSONException, StandardSqlException;

    /**
     * Forms the SQL to query top features.
     *
     * @param connection The sql connection.
     * @param schema The schema name.
     * @param objectIdField The object id field.
     * @param geometryFieldName The geometry field name.
     * @param returnGeometry An indicator to return the geometry as JSON.
     * @param outSpatialReference The output spatial reference.
     * @param geometryTypes The geometry type.
     * @param topFeaturesJson (optional) additional parameters
     * @param extentFields (optional) the extent fields
     * @param startIndex (optional) the start index into the result set for paging
     * @param pageSize (optional) the number of records to return for paging
     *
     * @return The prepared SQL.
     *
     * @throws SQLException if there is a problem with the database connection.
     */
    PreparedStatement formQueryTopFeaturesStatement(Connection connection, String schema, String objectIdField,
                                  String viewName, SelectionList selectionList, JSONObject whereJson,
                                  String whereClause, String objectIds, String geometryFieldName,
                                  Map<String,Object> geometryEncoding, boolean returnGeometry, String groupBy,
                                  int offset, Pair<Expression, String> filter, Expression having, Expression orderBy,
                                  String fields, String outSpatialReference, Set<OGCGeometryType> geometryTypes,
                                  JSONObject topFeaturesJson, String extentFields, int startIndex, int pageSize)
        throws SQLException, JSONException, StandardSqlException, IOException;

    /**
     * Forms the SQL query text for analytics.
     *
     * @param connection The sql connection.
     * @param schema The schema name.
     * @param orderByList The origin order by.
     * @param geometryFieldName The geometry field name.
     * @param objectIdField The object id field.
     * @param outSpatialReference The output spatial reference.
     * @param geometryTypes The geometry type.
     * @param analyticParams The analytic query parameters
     * @param startIndex The start index into the result set for paging
     * @param pageSize The number of records to return for paging
     *
     * @return The prepared SQL.
     *
     * @throws SQLException if there is a problem with the database connection.
     */
    PreparedStatement formQueryAnalyticStatement(Connection connection, String schema, String objectIdField,
                                  String viewName, JSONArray analyticFields, OrderByList orderByList,
                                  JSONObject whereJson, String whereClause, String objectIds,
                                  Map<String,Object> geometryEncoding, boolean returnGeometry, String groupBy,
                                  Pair<Expression, String> filter, Expression having, String fields,
                                  Expression orderBy, String outSpatialReference, String geometryFieldName,
                                  Set<OGCGeometryType> geometryTypes, JSONArray analyticParams, int startIndex, int pageSize)
        throws SQLException, JSONException, StandardSqlException;

    /**
     * Forms the SQL statement to perform an add.
     *
     * @param connection The database connection.
     * @param tableName The table or view name.
     * @param objectIdField The object id field.
     * @param globalIdField The global id field.
     * @param geometryColumn The geometry column name.
     * @param spatialReference The spatial reference.
     * @param viewName The original view name.
     * @param features Add features.
     * @param serviceDefinition The FeatureServer service definition.
     * @param insertParams The insert parameters.
     * @param updateParams The update parameters.
     * @param deleteJson The optional delete features in JSON.
     *
     * @return The SQL statement.
     *
     * @throws Exception if there is a problem with the database connection.
     */
    PreparedStatement formInsertStatement(Connection connection, String tableName, String objectIdField,
                                  String globalIdField, String geometryColumn, String spatialReference,
                                  String viewName, JSONObject features, Map<String,Object> serviceDefinition,
                                  JSONObject insertParams, JSONObject updateParams, JSONArray deleteJson)
        throws Exception;

    /**
     * Performs an insert.
     *
     * @return The inserted object ids, global ids, assigned object ids, failed object ids.
     *
     * @throws Exception if there is a problem with the database connection.
     */
    JSONObject performInsert(Connection connection, String tableName, PreparedStatement insertStatement,
                                  String objectIdField, Map<String,Object> serviceDefinition, String schema,
                                  String globalIdField, List<String> fieldNames, JSONObject editJson,
                                  boolean returnEditResults, boolean rollbackOnFailure, double tolerance,
                                  boolean useGlobalIds, JSONObject insertParams, Set<OGCGeometryType> geometryTypes,
                                  SpatialReference inputSpatialReference, SpatialReference spatialReference,
                                  JSONArray globalIds, String geometryColumn, Timestamp editTime,
                                  JSONObject editResult, JSONArray rejectedEdits, boolean returnGeometry)
        throws Exception;

    /**
     * Forms the SQL statement to perform an update.
     *
     * @param connection The database connection
     * @param tableName The original view name.
     * @param originalTableName The original view or table name.
     * @param schema The schema of the table.
     * @param globalIdField The global id field.
     * @param geometryColumn The geometry column name.
     * @param features The features to update.
     * @param serviceDefinition The FeatureServer service definition.
     * @param updateParams The update parameters.
     *
     * @return The SQL statement.
     *
     * @throws Exception if there is a problem with the database connection.
     */
    PreparedStatement formUpdateStatement(Connection connection, String tableName, String originalTableName,
                                  String schema, String globalIdField, String geometryColumn, JSONObject features,
                                  Map<String,Object> serviceDefinition, JSONObject updateParams,
                                  JSONObject versionParams, JSONArray deletes)
        throws Exception;

    /**
     * Performs an update.
     *
     * @return The update result.
     *
     * @throws Exception if there is a problem with the database connection.
     */
    JSONObject performUpdate(Connection connection, PreparedStatement updateStatement,
                                  String tableName, JSONObject editJson, boolean returnEditResults,
                                  boolean rollbackOnFailure, double tolerance, boolean useGlobalIds,
                                  boolean returnGeometry, JSONObject updateParams,
                                  Map<String,Object> serviceDefinition, String objectIdField, String globalIdField,
                                  Set<OGCGeometryType> geometryTypes, SpatialReference inputSpatialReference,
                                  SpatialReference spatialReference, JSONArray attachmentsJson,
                                  Integer blobCount, boolean hasGeometry, String geometryColumn,
                                  Timestamp editTime, String schema, Timestamp lastEditTime, JSONObject editResult,
                                  JSONArray rejectedEdits, boolean returnAttachmentDeletes)
        throws Exception;

    /**
     * Forms the SQL statement to delete features by id.
     *
     * @param connection The database connection
     * @param tableName The table or view name.
     * @param whereClause The SQL where clause.
     * @param schema The schema of the table.
     * @param featureIds A list of the object ids to delete.
     *
     * @return The SQL statement.
     *
     * @throws Exception if there is a problem with the database connection.
     */
    PreparedStatement formDeleteStatementByIds(Connection connection, String tableName, String whereClause,
                                  String schema, String featureIds)
        throws Exception;

    /**
     * Performs a delete.
     *
     * @return The delete result.
     *
     * @throws Exception if there is a problem with the database connection.
     */
    JSONObject performDelete(Object connection, int index, String tableName, String objectIdField,
                                  String globalIdField, String featureIds, PreparedStatement deleteStatement,
                                  List<PreparedStatement> cascadingStatements,
                                  PreparedStatement attachmentDeleteStatement, boolean useGlobalIds,
                                  String geometryColumn)
        throws Exception;



    /**
     * Builds a collection of prepared statements to propagate a cascading delete.
     *
     * @param relateInfo The relate information with all cascading delete table names.
     * @param objectId The object id of the feature to delete.
     * @param statements The empty list of statements to add to.
     *
     * @throws Exception if there is a problem with the database connection or edit.
     */
    void formCascadingStatements(Connection connection, String schema, JSONObject relateInfo, int objectId,
                                      List<PreparedStatement> statements)
        throws Exception;

    /**
     * Invalidates layer caches for tables that received cascading deletes.
     *
     * @param relateInfo The relate information with all cascading delete table names.
     * @param featureCache The feature cache for the parent layer.
     *
     * @throws Exception if there is a problem with the database connection or edit.
     */
    void cascadingInvalidateLayerCaches(Connection connection, JSONObject relateInfo, int objectId,
             ObjectstoreFeatureTileCache featureCache, Map<String, Object> serviceDefinition)
        throws Exception;

    /**
     * Forms a prepared statement to add an attachment.
     *
     * @param connection The database connection.
     * @param schema The name of the schema with attachment table.
     * @param objectIdField The core data object id field.
     * @param globalIdField The global id field.
     *
     * @return The add attachment prepared statement.
     *
     * @throws Exception if the query cannot be performed properly
     */
    PreparedStatement formAddAttachmentStatement(Connection connection, String schema, String objectIdField,
                                  String globalIdField, boolean blobCount)
        throws Exception;

    /**
     * Adds an attachment to a core data feature.
     *
     * @param connection The database connection.
     * @param preparedStatement The prepared statement to use for the add attachment query.
     * @param psIndex The statement index
     * @param name The name of the file to attach.
     * @param oidField The core data object id field.
     * @param globalIdField The global id field.
     * @param blob The attachment data.
     *
     * @return The global id of the added attachment.
     *
     * @throws Exception if the query cannot be performed properly
     */
    String performAddAttachment(Connection connection, PreparedStatement preparedStatement, int psIndex, String name,
                                  String oidField, String globalIdField, byte[] blob, String contentType,
                                  String putString, String gdbVersion, boolean useGlobalIds)
        throws Exception;

    /**
     * Forms a prepared statement to update an attachment.
     *
     * @param connection The database connection.
     * @param schema The name of the schema with attachment table.
     * @param objectIdField The core data object id field.
     *
     * @return The update attachment prepared statement.
     *
     * @throws Exception if the query cannot be performed properly
     */
    PreparedStatement formUpdateAttachmentStatement(Connection connection, String schema, String objectIdField,
                                  boolean blobCount)
        throws Exception;

    /**
     * Updates an attachment to a core data feature.
     *
     * @param connection The database connection.
     * @param preparedStatement The update SQL.
     * @param updateStatement The prepared statement to use for the update attachment query.
     * @param psIndex The statement index
     * @param name The name of the file to attach.
     * @param oidField The core data object id field.
     * @param blob The attachment data.
     *
     * @throws Exception if the query cannot be performed properly
     */
    String performUpdateAttachment(Connection connection, PreparedStatement preparedStatement,
                                  PreparedStatement updateStatement, int psIndex, String name,
                                  String oidField, byte[] blob, String contentType, String putString,
                                  boolean useGlobalIds)
        throws Exception;

    /**
     * Forms a prepared statement to query the global id instead of the attachment id.
     *
     * @param connection The database connection.
     * @param oidField The core data object id field.
     * @param globalIdField The global id field.
     * @param attachmentId The attachment id.
     *
     * @return The global id prepared statement.
     *
     * @throws Exception if the query cannot be performed properly
     */
    PreparedStatement formGetAttachmentGlobalId(Connection connection, String oidField, String schema,
                                  String objectIdField, String globalIdField, String attachmentId)
        throws Exception;

    /**
     * Forms a prepared statement to delete a list of attachments by attachment id.
     *
     * @param connection The database connection.
     * @param schema The name of the schema with attachment table.
     * @param attachmentIds The attachment ids.
     *
     * @return The delete attachment prepared statement.
     *
     * @throws Exception if the query cannot be performed properly
     */
    PreparedStatement formDeleteAttachmentByAttachmentIdStatement(Connection connection, String schema,
                                  String attachmentIds)
        throws Exception;

    /**
     * Forms a prepared statement to delete a list of attachments by object id.
     *
     * @param connection The database connection.
     * @param tableName The table name.
     * @param schema The name of the schema with attachment table.
     * @param objectIdField The core data object id field.
     * @param globalIdField The global id field.
     * @param attachmentId The attachment id.
     * @param oidList The object ids.
     *
     * @return The delete attachment by object id prepared statement.
     *
     * @throws Exception if the query cannot be performed properly
     */
    PreparedStatement formDeleteAttachmentByIdStatement(Connection connection, String tableName, String schema,
                                  String objectIdField, String globalIdField, String attachmentId, String oidList)
        throws Exception;

    /**
     * Deletes a list of attachments.
     *
     * @param schema The name of the schema with attachment table.
     * @param objectIdField The core data object id field.
     * @param deleteStatement The prepared statement.
     *
     * @return The delete result.
     *
     * @throws Exception if the query cannot be performed properly
     */
    JSONObject performDeleteAttachment(int index, String schema, String objectIdField,
                                  String attachmentIds, PreparedStatement deleteStatement)
        throws Exception;

    /**
     * Forms a prepared statement to query all attachments given a filter.
     *
     * @param connection The database connection.
     *
     * @return The list attachments prepared statement.
     *
     * @throws Exception if the query cannot be performed properly
     */
    PreparedStatement formListAttachmentsStatement(Connection connection, String schema, String tableName,
                                  String objectIdField, String globalIdField, Pair<Expression, String> filter,
                                  Expression having, String geometryColumn, Map<String,Object> geometryEncoding,
                                  String whereClause, String objectIds, String orderBy, String groupBy,
                                  String outFields, boolean returnGeometry)
        throws Exception;

    /**
     * Performs the list attachments query.
     *
     * @param connection The database connection.
     * @param listAttachmentsStatement The prepared statement.
     * @param geometryFilter The filter geometry.
     *
     * @return The result set for the query.
     *
     * @throws Exception if the query cannot be performed properly
     */
    ResultSet performListAttachments(Connection connection, PreparedStatement listAttachmentsStatement,
                                  int index, Object objectId, Geometry geometryFilter,
                                  Map<String,Object> geometryEncoding)
        throws Exception;

    /**
     * Forms a prepared statement to get an attachment.
     *
     * @param connection The database connection.
     * @param schema The name of the owner of the database feature and attachment table.
     * @param objectId The core data object id.
     *
     * @return The get attachment prepared statement.
     *
     * @throws Exception if the query cannot be performed properly
     */
    PreparedStatement formGetAttachmentStatement(Connection connection, String schema, String objectId)
        throws Exception;

    /**
     * Gets an attachment as a JSON object.
     *
     * @param getAttachmentStatement The get attachment prepared statement.
     * @param attachmentId The attachment id.
     *
     * @return The attachment.
     *
     * @throws Exception if the query cannot be performed properly
     */
    JSONObject performGetAttachment(PreparedStatement getAttachmentStatement, int attachmentId)
        throws Exception;

    /**
     * Forms the statement to get the total size of a relation.
     *
     * @param connection The database connection.
     *
     * @return The prepared statement.
     *
     * @throws SQLException if the query cannot be performed properly
     */
    PreparedStatement formGetTotalRelationSize(Connection connection) throws SQLException;

    /**
     * Gets the total size of a relation.
     *
     * @param preparedStatement The relation size prepared statement.
     * @param tableName The relation name.
     *
     * @return The total size.
     *
     * @throws SQLException if the query cannot be performed properly
     */
    long performGetTotalRelationSize(PreparedStatement preparedStatement, String tableName)
        throws SQLException;

    /**
     * Forms a prepared SQL statement to calculate a field from an expression.
     *
     * @param connection The database connection.
     *
     * @return The calculate prepared statement.
     *
     * @throws Exception if the query cannot be performed properly
     */
    PreparedStatement formCalculateStatement(Connection connection, String tableName, JSONObject calculateParams,
                             int offset, String whereClause, JSONArray calcExpression, String objectIdField,
                             Expression filterExpression, Expression geometryExpression, String geometryColumn,
                             String outSpatialReference, Map<String,Object> serviceDefinition, String schema,
                             String globalIdField, JSONObject editParams, JSONObject editResult,
                             String sqlFormat, boolean useGlobalIds)
        throws Exception;

    /**
     * Performs a field calculation.
     *
     * @param connection The database connection.
     * @param calculateStatement The calculate prepared statement.
     *
     * @return The calculate count.
     *
     * @throws Exception if the query cannot be performed properly
     */
    int performCalculate(Connection connection, PreparedStatement calculateStatement, JSONObject calculateParams,
                           JSONArray calcExpression, boolean returnEditResults, boolean rollbackOnFailure,
                           Set<String> fieldNames, Geometry geometryFilter, Map<String,Object> serviceDefinition,
                           String geometryColumn, Timestamp editTime, JSONObject editResult, boolean useGlobalIds)
        throws Exception;

    /**
     * Forms the SQL to query features for a level of detail.
     *
     * @param connection The database connection.
     *
     * @return The SQL as a prepared statement.
     *
     * @throws SQLException if there is a problem with the database connection.
     */
    PreparedStatement formLODQueryStatement(Connection connection, String schema, String objectIdField,
                                  String viewName, SelectionList selectionList, JSONObject whereJson,
                                  String whereClause, Map<String,Object> geometryEncoding, String objectIds,
                                  boolean selectCount, String aggregates, int offset, String groupBy,
                                  Expression having, Expression orderBy, String fields, String outSpatialReference,
                                  Set<OGCGeometryType> geometryTypes, String geometryFieldName, String extentFields,
                                  List<Pair<JSONObject,Selection>> joins, int startIndex, int pageSize,
                                  Integer lod, String lodType, String lodSpatialReference, String lodGeometryField,
                                  int lodSize)
        throws SQLException, JSONException, StandardSqlException;

    /**
     * Gets the function that converts well known text to a geometry.
     *
     * @param wktGeometry The well known text geometry.
     * @param geometryType The geometry type.
     * @param tableSrId The spatial reference id of the table.
     *
     * @return The String representation of the conversion function.
     *
     * @throws UnsupportedOperationException if the dialect does not support it.
     */
    default String getWKTGeometryFunction(String wktGeometry, String geometryType, Integer tableSrId) {
        // Every dialect that does not override this inherits a method that always throws
        // UnsupportedOperationException, with no fallback or empty string. A caller that builds
        // SQL from well known text must either know the dialect overrides it or catch the
        // exception. An override should return an expression that goes straight into SQL text,
        // like the other string-returning methods here, and it may receive a null table spatial
        // reference id because the parameter is a boxed Integer.
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the size of the database service in number of bytes.
     *
     * @param connection The off-line database connection.
     * @param catalog The service catalog.
     *
     * @return the size (in bytes).
     *
     * @throws Exception if there is a problem with the query or database connection.
     */
    long executeGetServiceSize(Connection connection, String catalog, List<String> schema) throws Exception;

    /**
     * Unlike the methods above that take a value expression and return a complete expression, this
     * returns only a function name, and the caller supplies the parentheses and argument. An
     * implementation should return a bare name such as a point-count function and never a call
     * with arguments, or the composed SQL will have the argument twice.
     */
    String getNumPointsFunctionName();
    /**
     * This returns only a bare function name, like the point-count name above, and the caller
     * applies it to a geometry expression. It is one of four coordinate bound names that callers
     * are likely to combine, so all four should come from the same family of functions in the
     * target database. Otherwise one query could mix functions that treat empty or null geometries
     * differently.
     */
    String getMinXFunctionName();
    /**
     * This is the bare name for the minimum Y bound and follows the same rules as the minimum X
     * name: no arguments and the same function family as its three companions.
     */
    String getMinYFunctionName();
    /**
     * This is the bare name for the maximum X bound. Together with the minimum X name, an extent
     * built from both should satisfy min X not greater than max X for any non-empty geometry, and
     * that only holds if both names read the same geometry representation.
     */
    String getMaxXFunctionName();
    /**
     * This is the bare name for the maximum Y bound. It pairs with the minimum Y name in the same
     * way the X names pair, so changing one of them without the other can give inconsistent
     * extents.
     */
    String getMaxYFunctionName();
}
