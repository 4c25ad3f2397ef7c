/*
 * Declares what a relational database dialect must supply for spatial reads and edits over JDBC,
 * on top of the SpatialDialect contract it extends. String-returning members hand out fragments
 * and function names that callers place into statement text. Each form* member takes a Connection
 * and returns a PreparedStatement, and the perform* members later take a PreparedStatement, so a
 * caller keeps each statement between the two calls. Query builders combine parsed standardsql
 * pieces (SelectionList, Expression, OrderByList) with JSON layer metadata, spatial-reference
 * strings and Set<OGCGeometryType> filters. Only getWKTGeometryFunction has a body; every other
 * member must be implemented.
 */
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
 * An implementation must also meet every member of SpatialDialect, since this interface extends it
 * and adds only abstract methods plus one default.
 */
public interface RelationalSpatialDialect extends SpatialDialect {
  /**
   * Maps a relation supplied by the caller to the String the dialect uses for it. The contract
   * lists no accepted inputs, so what an unknown or null relation yields is up to each
   * implementation.
   */
  String getSpatialRelationName(String relation);

  /**
   * Builds a String from a column, a table and an open-ended parameter map. Because extraParams is
   * a Map<String, Object>, the keys an implementation reads and the types it casts their values to
   * are agreed with callers only by convention; the compiler checks neither.
   */
  String getSpatialRelation(String column,
                            String table,
                            Map<String, Object> extraParams);

  /**
   * Returns a String for the given column that the caller embeds in statement text, not a bound
   * parameter, so the column name goes into the text as given.
   */
  String getEnvelopeFunction(String column);

  /**
   * Takes one column and returns text. getDBRepFromGeometryFunctionForLOD has the same shape but
   * is a separate member, so an implementation may return a different expression for the LOD path
   * than for this plain one.
   */
  String getDBRepFromGeometryFunction(String column);

  /**
   * LOD counterpart of getDBRepFromGeometryFunction, in line with formLODQueryStatement and its
   * lodLevel and lodTableName parameters.
   */
  String getDBRepFromGeometryFunctionForLOD(String column);

  /**
   * Varargs: callers may pass zero, one or several Strings, and the implementation sees one
   * String[]. A call with no arguments gives length 0 and a call such as ("a", "b") gives length
   * 2, so the implementation decides how many it needs and what a short array means.
   */
  String getGeometryFromDBRepFunction(String... varargs);

  /**
   * Returns text for a column's geometry type. Together with getGeometryTypeConstant it lets a
   * caller write the column's type expression and an OGCGeometryType literal side by side in
   * statement text, as the Set<OGCGeometryType> filter parameters of the query builders suggest.
   */
  String getGeometryTypeFunction(String column);

  /**
   * Maps one OGCGeometryType enum value to the dialect's literal for it. The enum keeps the inputs
   * to a closed set, though a null argument is not excluded by the signature.
   */
  String getGeometryTypeConstant(OGCGeometryType type);

  /**
   * Returns the dialect's literal for true as a String, for callers that build predicates as text;
   * databases spell boolean truth differently, which is why the dialect supplies it.
   */
  String getTrueValue();

  /**
   * Limit and offset come as separate clause strings built from plain ints, so a caller can emit
   * either one alone. The contract does not say what zero or a negative value produces.
   */
  String getLimitClause(int limit);

  /**
   * Counterpart of getLimitClause for the row offset; the caller decides where each clause goes in
   * the statement.
   */
  String getOffsetClause(int offset);

  /**
   * Returns statement text for the named sequence. It declares SQLException although it receives
   * no Connection, so callers must handle that checked exception even for this text-only step. The
   * PreparedStatement and sequence name that getNextSequenceId takes match this step.
   */
  String formNextSequenceIdStatement(String sequence) throws SQLException;

  /**
   * Reads an id from the given statement at columnIndex and returns it as Object, so the id's Java
   * type (an Integer, a Long or something else) is left to the implementation and callers must not
   * assume one. JDBC column indexes start at 1.
   */
  Object getNextSequenceId(PreparedStatement stmt,
                              int columnIndex,
                              String sequence) throws SQLException;

  /**
   * Same text-then-read split as the sequence pair, but for a named function. Its read counterpart
   * takes a CallableStatement, the JDBC PreparedStatement subtype used for stored procedure and
   * function calls.
   */
  String formNextFunctionIdStatement(String function) throws SQLException;

  /**
   * Reads the id from the given CallableStatement column and returns it as Object, with the same
   * open result type as getNextSequenceId.
   */
  Object getNextFunctionId(CallableStatement stmt, int column) throws SQLException;

  /**
   * Unlike the text-only members, this takes a live Connection, so an implementation can query the
   * database to resolve the owner's view name and can fail with SQLException from that query.
   */
  String getVersionViewName(Connection connection, String owner) throws SQLException;

  /**
   * Binds geometry bytes to the column'th parameter of stmt. It receives the Connection as well as
   * the statement and returns a Blob, so an implementation may create the Blob from the connection
   * and hand it back; the caller then holds that reference, and JDBC Blob.free releases such a
   * value's resources.
   */
  Blob setGeometry(Connection connection,
                   PreparedStatement stmt,
                   int column,
                   byte[] buffer) throws SQLException;

  /**
   * Null counterpart of setGeometry: it receives the same Connection, statement and parameter
   * index but no bytes, so both paths bind the same parameter position.
   */
  void setNullGeometry(Connection connection,
                       PreparedStatement stmt,
                       int column) throws SQLException;

  /**
   * The main query builder, with thirty-two parameters. Several same-typed ones sit together
   * (distinct and countOnly, limit and offset, groupBys and afterGroupBy), so the compiler will
   * not catch two of them swapped. outFieldsMetadata is a List<JSONObject> passed in while the
   * return is the statement, so any field metadata the implementation produces has to come back
   * through that list or another passed object.
   */
  PreparedStatement formQueryStatement(Connection connection,
                                       String ownerHint,
                                       String objectIdFieldName,
                                       String globalIdFieldName,
                                       SelectionList selectionList,
                                       JSONObject layerDefinition,
                                       String tableFilter,
                                       String fields,
                                       boolean resultOnly,
                                       String afterWhere,
                                       Map<String, Object> extraParams,
                                       boolean distinct,
                                       boolean countOnly,
                                       String groupBys,
                                       String afterGroupBy,
                                       Pair<Expression, String> srefXPair,
                                       Expression geometryExpression,
                                       Expression origTimeExpression,
                                       String origTimeFieldName,
                                       String timeZoneStr,
                                       Set<OGCGeometryType> filterTypes,
                                       String outSr,
                                       boolean noReOrder,
                                       OrderByList orderBys,
                                       String noObjectIds,
                                       List<Pair<JSONObject,Selection>> joins,
                                       ExpressionList joinDataList,
                                       Expression origHaving,
                                       int limit,
                                       int offset,
                                       JSONArray origColumnMetadata,
                                       List<JSONObject> outFieldsMetadata) throws SQLException, JSONException, StandardSqlException;

  /**
   * Top-filter variant of formQueryStatement. It adds topFilter and additionalSelect and drops
   * layerDefinition, distinct, countOnly, groupBys and origHaving. Its order also differs:
   * extraParams comes before resultOnly and afterWhere here but after them in formQueryStatement,
   * so a call cannot be copied between the two unchanged.
   */
  PreparedStatement formQueryStatementOnTopFilterView(Connection connection,
                                                      String ownerHint,
                                                      String objectIdFieldName,
                                                      String globalIdFieldName,
                                                      SelectionList selectionList,
                                                      List<String> additionalSelect,
                                                      String tableFilter,
                                                      String columns,
                                                      Map<String, Object> extraParams,
                                                      boolean resultOnly,
                                                      String afterWhere,
                                                      String afterGroupBy,
                                                      Pair<Expression, String> srefXPair,
                                                      Expression geometryExpression,
                                                      Expression origTimeExpression,
                                                      String origTimeFieldName,
                                                      String timeZoneStr,
                                                      Set<OGCGeometryType> filterTypes,
                                                      String outSr,
                                                      boolean noReOrder,
                                                      JSONObject topFilter,
                                                      OrderByList orderBys,
                                                      String noObjectIds,
                                                      List<Pair<JSONObject,Selection>> joins,
                                                      ExpressionList joinDataList,
                                                      int limit,
                                                      int offset,
                                                      JSONArray origColumnMetadata,
                                                      List<JSONObject> outFieldsMetadata) throws SQLException, JSONException, StandardSqlException;

  /**
   * Builds a query keyed by an explicit JSONArray of objectIds rather than a SelectionList, with
   * isInsert as its only switch. The contract does not say what an empty or null objectIds array
   * produces.
   */
  PreparedStatement formObjectIdQueryStatement(Connection connection,
                                               String ownerHint,
                                               String objectIdFieldName,
                                               Pair<Expression, String> srefXPair,
                                               Expression geometryExpression,
                                               JSONArray objectIds,
                                               String timeFieldName,
                                               String timeZoneStr,
                                               boolean isInsert) throws SQLException, JSONException, StandardSqlException;

  /**
   * One builder serves count-only and extent-only requests through two booleans. Nothing here
   * rules out both being true or both false; implementations decide those cases.
   */
  PreparedStatement formCountOrExtentOnlyQueryStatement(Connection connection,
                                                        String ownerHint,
                                                        String objectIdFieldName,
                                                        String globalIdFieldName,
                                                        boolean countOnly,
                                                        boolean extentOnly,
                                                        boolean distinct,
                                                        String tableFilter,
                                                        SelectionList selectionList,
                                                        String afterOrderBy,
                                                        Map<String, Object> orderByExtraParams,
                                                        String groupBys,
                                                        String fieldNames,
                                                        Pair<Expression, String> srefXPair,
                                                        Expression geometryExpression,
                                                        Expression origTimeExpression,
                                                        String origTimeFieldName,
                                                        String timeZoneStr,
                                                        Set<OGCGeometryType> filterTypes,
                                                        String outSr) throws SQLException, StandardSqlException;

  /**
   * Top-filter counterpart of formCountOrExtentOnlyQueryStatement: same parameters in the same
   * order, with topFilter inserted just before outSr, so the two calls stay aligned apart from
   * that one argument.
   */
  PreparedStatement formCountOrExtentOnlyQueryStatementOnTopFilterView(Connection connection,
                                                                       String ownerHint,
                                                                       String objectIdFieldName,
                                                                       String globalIdFieldName,
                                                                       boolean countOnly,
                                                                       boolean extentOnly,
                                                                       boolean distinct,
                                                                       String tableFilter,
                                                                       SelectionList selectionList,
                                                                       String afterOrderBy,
                                                                       Map<String, Object> orderByExtraParams,
                                                                       String groupBys,
                                                                       String fieldNames,
                                                                       Pair<Expression, String> srefXPair,
                                                                       Expression geometryExpression,
                                                                       Expression origTimeExpression,
                                                                       String origTimeFieldName,
                                                                       String timeZoneStr,
                                                                       Set<OGCGeometryType> filterTypes,
                                                                       JSONObject topFilter,
                                                                       String outSr) throws SQLException, StandardSqlException;

  /**
   * Executes an already formed statement and returns its ResultSet. It receives geom, filterGeom,
   * sr and outSr at this point, so geometry-dependent values can be supplied at run time rather
   * than when the statement was formed. In JDBC, closing the statement also closes its current
   * ResultSet, so the caller must keep the statement open while reading.
   */
  ResultSet performQuery(Connection connection,
                         String cacheFileName,
                         PreparedStatement preparedStatement,
                         Geometry geom,
                         Geometry filterGeom,
                         Map<String, Object> extraParams,
                         SpatialReference sr,
                         String outSr) throws SQLException;

  /**
   * Related-records query builder with thirty-three parameters that mix the origin side
   * (ownerHint, objectIdFieldName, globalIdFieldName, originKeyField) and the related side
   * (relatedOwnerHint, relatedTableName, relatedObjectIdFieldName, relatedGlobalIdFieldName,
   * relatedKeyField). All of these are Strings, so swapping an origin argument with a related one
   * still compiles. Having arrives both as a String and as the Expression origHaving.
   */
  PreparedStatement formRelatedQueryStatement(Connection connection,
                                              String ownerHint,
                                              String objectIdFieldName,
                                              OrderByList orderBys,
                                              boolean noReOrder,
                                              boolean distinct,
                                              Expression origWhere,
                                              int limit,
                                              int offset,
                                              String columns,
                                              String groupBys,
                                              String having,
                                              String fromClause,
                                              Pair<Expression, String> geometryXPair,
                                              Geometry geometry,
                                              Expression origTimeExpression,
                                              String timeZoneStr,
                                              Map<String, Object> extraParams,
                                              String relatedOwnerHint,
                                              String relatedTableName,
                                              String relatedObjectIdFieldName,
                                              JSONArray objectIds,
                                              JSONObject layerDefinition,
                                              Pair<Expression, String> srefXPair,
                                              Geometry filterGeom,
                                              String outSr,
                                              Map<String, Object> orderByExtraParams,
                                              Expression origHaving,
                                              String globalIdFieldName,
                                              String tileInfoGraphicsLayerOffsetSR,
                                              String relatedGlobalIdFieldName,
                                              String relatedKeyField,
                                              String originKeyField) throws SQLException, StandardSqlException;

  /**
   * Runs a related-query statement with an int and an Object supplied per call, apart from the
   * statement itself. It declares plain Exception, so callers must catch broadly.
   */
  ResultSet performRelatedQuery(Connection connection,
                                String owner,
                                PreparedStatement preparedStatement,
                                int where,
                                Object value) throws Exception;

  /**
   * Attributed variant of formRelatedQueryStatement. It adds objectIdAlias, relatedObjectIdAlias
   * and filterSr, has no originKeyField, and puts origGeometryExpression where the other takes
   * origTimeExpression. The related table names also come right after objectIdFieldName here, so
   * argument lists are not interchangeable between the two.
   */
  PreparedStatement formAttributedRelatedQueryStatement(Connection connection,
                                                        String ownerHint,
                                                        String objectIdFieldName,
                                                        String relatedOwnerHint,
                                                        String relatedTableName,
                                                        String relatedObjectIdFieldName,
                                                        OrderByList orderBys,
                                                        boolean noReorder,
                                                        boolean distinct,
                                                        Expression origWhere,
                                                        int limit,
                                                        int offset,
                                                        String columns,
                                                        String groupBys,
                                                        String having,
                                                        String fromClause,
                                                        Pair<Expression, String> geometryXPair,
                                                        Geometry geometry,
                                                        Expression origGeometryExpression,
                                                        String timeZoneStr,
                                                        Map<String, Object> extraParams,
                                                        String outSr,
                                                        String objectIdAlias,
                                                        String relatedObjectIdAlias,
                                                        JSONArray objectIds,
                                                        JSONObject layerDefinition,
                                                        Pair<Expression, String> srefXPair,
                                                        Geometry filterGeom,
                                                        String filterSr,
                                                        Map<String, Object> orderByExtraParams,
                                                        Expression origHaving,
                                                        String globalIdFieldName,
                                                        String tileInfoGraphicsLayerOffsetSR,
                                                        String relatedGlobalIdFieldName,
                                                        String relatedKeyField) throws SQLException, JSONException, StandardSqlException;

  /**
   * Top-features builder driven by a JSONObject filter with int limit and offset; it is the only
   * member here that also declares IOException, so its callers must handle that too.
   */
  PreparedStatement formQueryTopFeaturesStatement(Connection connection,
                                                  String ownerHint,
                                                  String objectIdFieldName,
                                                  String globalIdFieldName,
                                                  SelectionList selectionList,
                                                  JSONObject layerDefinition,
                                                  String tableFilter,
                                                  String columns,
                                                  String afterWhere,
                                                  Map<String, Object> extraParams,
                                                  boolean resultOnly,
                                                  String groupBys,
                                                  String afterGroupBy,
                                                  Pair<Expression, String> srefXPair,
                                                  Expression geometryExpression,
                                                  Expression origTimeExpression,
                                                  String origTimeFieldName,
                                                  String timeZoneStr,
                                                  Set<OGCGeometryType> filterGeomTypes,
                                                  JSONObject filter,
                                                  String outSr,
                                                  int limit,
                                                  int offset) throws SQLException, JSONException, StandardSqlException, IOException;

  /**
   * Analytic builder driven by a JSONArray of stats and an OrderByList. Here origTimeFieldName
   * comes before origTimeExpression, the reverse of the other builders, though their different
   * types (String and Expression) make a swap a compile error.
   */
  PreparedStatement formQueryAnalyticStatement(Connection connection,
                                               String ownerHint,
                                               String objectIdFieldName,
                                               String globalIdFieldName,
                                               JSONArray stats,
                                               OrderByList orderBys,
                                               JSONObject layerDefinition,
                                               String tableFilter,
                                               String columns,
                                               Map<String, Object> extraParams,
                                               boolean resultOnly,
                                               String groupBys,
                                               Pair<Expression, String> srefXPair,
                                               Expression geometryExpression,
                                               String origTimeFieldName,
                                               Expression origTimeExpression,
                                               String timeZoneStr,
                                               String outSr,
                                               Set<OGCGeometryType> filterGeomTypes,
                                               JSONArray columnMetadata,
                                               int limit,
                                               int offset) throws SQLException, JSONException, StandardSqlException;

  /**
   * Insert builder that declares plain Exception. It receives JSON containers named exception,
   * errorMessage and errorCode alongside layerDefinition, and since it returns only the statement,
   * any details it reports back have to go into those passed objects.
   */
  PreparedStatement formInsertStatement(Connection connection,
                                       String owner,
                                       String objectIdFieldName,
                                       String globalIdFieldName,
                                       String shapeFieldName,
                                       String timeField,
                                       String timeZone,
                                       JSONObject layerDefinition,
                                       Map<String, Object> extraParams,
                                       JSONObject exception,
                                       JSONObject errorMessage,
                                       JSONArray errorCode) throws Exception;

  /**
   * Runs an insert with an already formed statement and returns a JSONObject. Geometry arrives as
   * JSON together with sr, outSr, the two validation switches, a double range and
   * rollbackOnFailure, so these choices are made per call rather than fixed when the statement was
   * built.
   */
  JSONObject performInsert(Connection connection,
                           String cacheFileName,
                           PreparedStatement preparedStatement,
                           String objectIdFieldName,
                           Map<String, Object> extraParams,
                           String globalIdFieldName,
                           String shapeFieldName,
                           JSONObject geometry,
                           boolean validateAttributes,
                           boolean validateGeometry,
                           double range,
                           boolean rollbackOnFailure,
                           JSONObject layerDefinition,
                           Set<OGCGeometryType> filterGeomTypes,
                           SpatialReference sr,
                           SpatialReference outSr,
                           JSONArray additionalParameter,
                           String timeFieldName,
                           Timestamp islast,
                           JSONObject isCancelled,
                           JSONArray isEditingVersionedData,
                           boolean isRelational) throws Exception;

  /**
   * Update builder. featureInfo carries the feature as JSON, and isCancelled and
   * isEditingVersionedData are passed as mutable JSON containers rather than booleans, so an
   * implementation can read or write state in them that the caller sees afterwards.
   */
  PreparedStatement formUpdateStatement(Connection connection,
                                        String ownerHint,
                                        String objectIdField,
                                        String globalIdField,
                                        String shapeFieldName,
                                        String timeField,
                                        JSONObject featureInfo,
                                        Map<String, Object> extraParams,
                                        JSONObject updateTS,
                                        JSONObject isCancelled,
                                        JSONArray isEditingVersionedData) throws Exception;

  /**
   * Builder for updates where no update result is wanted; bDisableTriggers is its only boolean,
   * and the request, selectedField and withGeometry inputs all come as JSON.
   */
  PreparedStatement formUpdateStatementNoUpdateResult(Connection connection,
                                                      String ownerHint,
                                                      String objectIdField,
                                                      String globalIdField,
                                                      String shapeFieldName,
                                                      String timeField,
                                                      JSONObject request,
                                                      Map<String, Object> extraParams,
                                                      JSONObject selectedField,
                                                      JSONObject withGeometry,
                                                      JSONArray geometry,
                                                      boolean bDisableTriggers) throws Exception;

  /**
   * Runs an update. Its limit is a boxed Integer, unlike the int limits elsewhere, so it can be
   * null and implementations must allow for that. onLastRow and useGSRUUID are adjacent booleans,
   * as are filterApplied and hasNoDefinedTimeInfo, so argument order matters at every call site.
   */
  JSONObject performUpdate(Connection connection,
                           PreparedStatement stmt,
                           String cacheFileName,
                           JSONObject featureInfo,
                           boolean onLastRow,
                           boolean useGSRUUID,
                           double effectiveDigits,
                           boolean filterApplied,
                           boolean hasNoDefinedTimeInfo,
                           JSONObject withGeometry,
                           Map<String, Object> extraParams,
                           String objectIdField,
                           String globalIdField,
                           Set<OGCGeometryType> filterGeomTypes,
                           SpatialReference sr,
                           SpatialReference outSr,
                           JSONArray additionalParameter,
                           Integer limit,
                           boolean bEdgeConnection,
                           String shapeFieldName,
                           Timestamp islast,
                           String timeField,
                           Timestamp updateTS,
                           JSONObject isCancelled,
                           JSONArray isEditingVersionedData,
                           boolean isRelational) throws Exception;

  /**
   * Delete builder that selects rows through an Expression and String pair rather than an ids
   * array.
   */
  PreparedStatement formDeleteStatementByIds(Connection connection,
                                             String ownerHint,
                                             String objectIdField,
                                             Pair<Expression, String> expressionStrPair,
                                             String globalIdField) throws Exception;

  /**
   * Runs one delete for an int objectId and String globalId. connection is typed Object, not
   * Connection, so no compile-time check guards what is passed. Besides the main statement it
   * receives a list of attachment statements and a separate statement, so more than one statement
   * is available to it for each delete.
   */
  JSONObject performDelete(Object connection,
                           int objectId,
                           String globalId,
                           String owner,
                           String objectIdField,
                           String globalIdField,
                           PreparedStatement stmt,
                           List<PreparedStatement> attachmentStatements,
                           PreparedStatement cntRef,
                           boolean cancel,
                           String cancelFlag) throws Exception;

  /**
   * Returns void while taking a List<PreparedStatement>, so any statements it builds can reach the
   * caller only by being added to that list or through effects on the connection.
   */
  void formCascadingStatements(Connection connection,
                               String owner,
                               JSONObject objectIdField,
                               int layerDefinition,
                               List<PreparedStatement> stmt) throws Exception;

  /**
   * Takes an ObjectstoreFeatureTileCache with the layer definition and a map and returns nothing,
   * so its whole effect is on the cache or the database.
   */
  void cascadingInvalidateLayerCaches(Connection connection,
                                      JSONObject layerDefinition,
                                      int tableName,
                                      ObjectstoreFeatureTileCache relatedTileCache,
                                      Map<String, Object> relatedJoinTableName) throws Exception;

  /**
   * Forms the add-attachment statement. The oneToOneAttachment flag is passed here and a oneToOne
   * flag again in performAddAttachment, so callers should give both the same value.
   */
  PreparedStatement formAddAttachmentStatement(Connection connection,
                                               String ownerHint,
                                               String objectIdFieldName,
                                               String globalIdFieldName,
                                               boolean oneToOneAttachment) throws Exception;

  /**
   * Runs an add-attachment with raw byte[] content and returns a String rather than JSON. It takes
   * the object id both as an int and as a globalId String, with a separate field name and alias
   * for the global id.
   */
  String performAddAttachment(Connection connection,
                              PreparedStatement stmt,
                              int objectId,
                              String globalId,
                              String name,
                              String contentType,
                              byte[] byteArray,
                              String attachmentIdField,
                              String globalIdField,
                              String globalIdNullABV,
                              boolean oneToOne) throws Exception;

  /**
   * Returns a single statement, while performUpdateAttachment takes two (stmt and stmt2), so the
   * second must come from another call.
   */
  PreparedStatement formUpdateAttachmentStatement(Connection connection,
                                                  String ownerHint,
                                                  String objectIdFieldName,
                                                  boolean isOneToOne) throws Exception;

  /**
   * Runs an attachment update with content bytes, content type and display name; the two
   * statements it receives mean one call can work through both in order.
   */
  String performUpdateAttachment(Connection connection,
                                 PreparedStatement stmt,
                                 PreparedStatement stmt2,
                                 int objectId,
                                 String contentType,
                                 String displayName,
                                 byte[] byteArray,
                                 String globalIdFieldName,
                                 String globalIdFieldNameAlias,
                                 boolean bageShapeDiagram) throws Exception;

  /**
   * Builds a statement for a global-id lookup on the attachment table named by the caller.
   */
  PreparedStatement formGetAttachmentGlobalId(Connection connection,
                                                    String ownerHint,
                                                    String attachmentTableName) throws Exception;

  /**
   * The narrower of the two attachment-delete builders: it takes only the owner and the object id
   * field.
   */
  PreparedStatement formDeleteAttachmentByAttachmentIdStatement(Connection connection,
                                                               String ownerHint,
                                                               String objectIdFieldName) throws Exception;

  /**
   * The wider attachment-delete builder: besides the object id field it takes the attachment id
   * field, the global id field, an alias and an attachment global id.
   */
  PreparedStatement formDeleteAttachmentByIdStatement(Connection connection,
                                                      String ownerHint,
                                                      String objectIdFieldName,
                                                      String attachmentIdFieldName,
                                                      String globalIdFieldName,
                                                      String globalIdNullABV,
                                                      String attachmentGlobalId) throws Exception;

  /**
   * Runs an attachment delete without a Connection, so it works only through the statement it is
   * given, and reports the outcome as a JSONObject.
   */
  JSONObject performDeleteAttachment(int objectId,
                                     String attachmentIdFieldName,
                                     String attachmentIdFieldNameAlias,
                                     String globalIdFieldName,
                                     PreparedStatement stmt) throws Exception;

  /**
   * List-attachments builder with fifteen parameters, many of them adjacent Strings (whereClause,
   * globalIdField, fromClause, orderByGlobalIdField, globalId, globalIdWhereClause), so argument
   * order is easy to break. It takes both an Expression and String pair and a separate Expression.
   */
  PreparedStatement formListAttachmentsStatement(Connection connection,
                                                 String ownerHint,
                                                 String objectIdFieldName,
                                                 String globalIdFieldName,
                                                 String attachmentIdFieldName,
                                                 Pair<Expression, String> expressionStrPair,
                                                 Expression expression,
                                                 String whereClause,
                                                 Map<String, Object> extraParams,
                                                 String globalIdField,
                                                 String fromClause,
                                                 String orderByGlobalIdField,
                                                 String globalId,
                                                 String globalIdWhereClause,
                                                 boolean returnIdentity) throws Exception;

  /**
   * Runs a list-attachments statement and returns a ResultSet, which in JDBC closes when stmt is
   * closed, so the caller must read it first.
   */
  ResultSet performListAttachments(Connection connection,
                                   PreparedStatement stmt,
                                   int distinct,
                                   Object objectId,
                                   Geometry fromClause,
                                   Map<String, Object> tileInfoGraphicsLayerBatchQueryPolygon) throws Exception;

  /**
   * Builds the get-attachment statement from the owner and global id field only.
   */
  PreparedStatement formGetAttachmentStatement(Connection connection,
                                              String ownerHint,
                                              String globalIdFieldName) throws Exception;

  /**
   * Reads one attachment through an already formed statement for an int objectId and returns it as
   * a JSONObject.
   */
  JSONObject performGetAttachment(PreparedStatement stmt,
                                  int objectId) throws Exception;

  /**
   * Forms a size statement from the Connection alone; the owner arrives only later, in
   * performGetTotalRelationSize.
   */
  PreparedStatement formGetTotalRelationSize(Connection connection) throws SQLException;

  /**
   * Runs the size statement for an owner supplied at run time and returns a long, which is large
   * enough for byte totals beyond the int range.
   */
  long performGetTotalRelationSize(PreparedStatement ownerPart,
                                   String owner) throws SQLException;

  /**
   * Calculate builder with eighteen parameters; among them a destination geometry field name, a
   * source geometry Expression and an isOneToOneAttachmentTable switch.
   */
  PreparedStatement formCalculateStatement(Connection connection,
                                           String ownerHint,
                                           JSONObject selectionList,
                                           int layerDefinition,
                                           String validSRefId,
                                           JSONArray tableName,
                                           Pair<Expression, String> srefXPair,
                                           Expression condition,
                                           Expression sourceGeometryExpression,
                                           String destGeometryFieldName,
                                           String timeZoneStr,
                                           Map<String, Object> orderByExtraParams,
                                           String whereClause,
                                           String fromClause,
                                           JSONObject parent,
                                           JSONObject groupExpression,
                                           String outSr,
                                           boolean isOneToOneAttachmentTable) throws Exception;

  /**
   * Runs a calculate and returns an int rather than JSON. isEditingVersionedData is a plain
   * boolean here but a JSONArray in performInsert and performUpdate, so values cannot be passed
   * straight from one call to the other.
   */
  int performCalculate(Connection connection,
                       PreparedStatement preparedStatement,
                       JSONObject layerDefinition,
                       JSONArray tileInfoGraphicsLayerOffsetSR,
                       boolean useGSRUUID,
                       boolean filterApplied,
                       Set<String> validateAttributes,
                       Geometry filterRings,
                       Map<String, Object> extraParams,
                       String globalIdFieldName,
                       Timestamp islast,
                       JSONObject isCancelled,
                       boolean isEditingVersionedData) throws Exception;

  /**
   * LOD query builder. lodLevel is a boxed Integer that may be null, next to the plain int
   * lodIndex. afterWhere is a Map here but a String in formQueryStatement, and origHaving is a
   * String here but an Expression there, so arguments do not carry over between the two.
   */
  PreparedStatement formLODQueryStatement(Connection connection,
                                          String ownerHint,
                                          String objectIdFieldName,
                                          String globalIdFieldName,
                                          SelectionList selectionList,
                                          JSONObject layerDefinition,
                                          String tableFilter,
                                          Map<String, Object> afterWhere,
                                          String fields,
                                          boolean resultOnly,
                                          String afterGroupBy,
                                          String groupBys,
                                          Pair<Expression, String> srefXPair,
                                          Expression geometryExpression,
                                          Expression origTimeExpression,
                                          String origTimeFieldName,
                                          String timeZoneStr,
                                          Set<OGCGeometryType> filterTypes,
                                          String outSr,
                                          String origHaving,
                                          List<Pair<JSONObject,Selection>> joins,
                                          int limit,
                                          int offset,
                                          Integer lodLevel,
                                          String lodTableName,
                                          String layerFields,
                                          String columns,
                                          int lodIndex) throws SQLException, JSONException, StandardSqlException;

  /**
   * The only member with a body; its default rejects every input, null included.
   */
  default String getWKTGeometryFunction(String wktGeometry, String geometryType, Integer tableSrId) {
    // Unchecked, so callers compile without handling it; a dialect that supports this must
    // override it, and callers on other dialects must expect the exception at run time.
    throw new UnsupportedOperationException();
  }

  /**
   * Computes a long total for an owner over a list of views with a live Connection, and declares
   * plain Exception.
   */
  long executeGetServiceSize(Connection connection,
                             String owner,
                             List<String> views) throws Exception;

  /**
   * Returns a function name as a String for callers that build expressions as text; the four
   * bound-name members below work the same way.
   */
  String getNumPointsFunctionName();

  /**
   * Returns the function name used for the minimum X bound.
   */
  String getMinXFunctionName();

  /**
   * Returns the function name used for the minimum Y bound.
   */
  String getMinYFunctionName();

  /**
   * Returns the function name used for the maximum X bound.
   */
  String getMaxXFunctionName();

  /**
   * Returns the function name used for the maximum Y bound; with the other three, a caller can
   * fetch each bound's name separately.
   */
  String getMaxYFunctionName();
}
