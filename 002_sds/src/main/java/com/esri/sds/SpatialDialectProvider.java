package com.esri.sds;

import com.esri.sds.util.EsriUtil;
import com.esri.sds.util.Util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides the dialect used to perform particular CRUD operations on the source database.
 */
public interface SpatialDialectProvider {

  /**
   * Retrieves a SpatialDialect object capable of performing CRUD operations on a particular source
   * database.
   *
   * @param productName the name of the underlying database management system, as retrieved from
   * DatabaseMetaData.
   * @return a dialect capable of modifying data in the underlying database.
   */
  SpatialDialect getDialect(String productName, boolean cacheSet) throws Exception;

  /**
   * Provides the supported SpatialDialect name.
   * @return a String that represents the supported SpatialDialect implementation.
   */
  String getSupportedDialect();

  /**
   * Returns a set of supported spatial data types.
   *
   * @return a set containing supported spatial data types
   */
  Set<String> getSupportedSpatialDataTypes();

  /**
   * Provides the supported database product name.
   *
   * @return a String that represents the database product name that this provider supports
   */
  String getSupportedDatabaseProductName();

  /**
   * Provides an array of supported database product versions.
   *
   * @return an array containing supported database product versions
   */
  String[] getSupportedDatabaseProductVersions();

  /**
   * Returns the filtered names of the tables of an owner
   *
   * @param connection Connection to database
   * @param owner name of the owner (e.g. schema, database)
   * @return filtered table names
   * @throws SQLException
   */
  LinkedHashSet<String> getFilteredTableNames(Connection connection, String owner) throws SQLException;

  /**
   * The statement used to drop a table
   *
   * @param connection Connection to database
   * @param owner name of the owner (e.g. schema, database)
   * @param name table name
   * @param login user or role name
   * @throws SQLException
   */
  void deleteTable(Connection connection, String owner, String name, String login) throws SQLException;

  /**
   * Returns true if this dialect supports a precision descriptor for spatial references
   *
   * @return true when the dialect supports the descriptor
   */
  default boolean supportsSpRefPrecionsDescriptor()
  {
    // Defaults to false, so a dialect has to override this to declare support.
    return false;
  }

  /**
   * Gets the options that are supported on a particular AdministerDataSource API operation.
   *
   * @param operationLevel the level the operation works on
   * @param operationType the operation for which the supported options are to be retrieved.
   * @return the options that are supported on a particular AdministerDataSource API operation
   */
  Set<String> getSupportedOptionsForAdminOperation(Util.OperationLevel operationLevel, Util.OperationType operationType);

  /**
   * Provides a JSON representation of the GUID formats supported by the underlying
   * database management system.
   *
   * @return a JSON string with supported guid formats
   */
  String getSupportedGUIDFormats();

  /**
   * Provides a JSONObject that represents the options supported in the provisioning a layer (table).
   *
   * @return a JSONObject with layer provisioning options
   */
  JSONObject getLayerOperationOptions(Util.ServiceType serviceCategory);

  /**
   * Provides a JSONObject that represents the options supported in the provisioning a service.
   *
   * @return a JSONObject with service provisioning options
   */
  JSONObject getServiceOperationOptions(Util.ServiceType serviceCategory);

  /**
   * Provides a JSON representation of the { field types (from GPFieldType enum) -> default field
   * settings } supported by the underlying database management system, during layer creation.
   *
   * @return a JSONArray with supported field type metadata
   */
  JSONArray getSupportedFieldTypes(Util.ServiceType serviceCategory);

  /**
   * Discover and add supported optional layer properties depending on the dialect or database type.
   *
   * @param connection Connection to database
   * @param metaData DatabaseMetaData object
   * @param layerDef JSONObject containing an already existing layer definition
   */
  void discoverLayerProperties(Connection connection, DatabaseMetaData metaData, JSONObject layerDef) throws Exception;

  /**
   * Prepare the Service Definition JSON object that will be used during the publish-ServiceFromDataSource operation
   *
   * @param connection Connection to database
   * @param owner name of the owner (e.g. schema, database)
   * @param name table name
   * @param fullName full name of the table
   * @param serviceName name of the service
   * @param catalogPath JSON representation of the full catalog path to be used
   * @param type the type of capabilities
   * @param cacheDirectoryCapabilities the type of capabilities for which cache directories
   * will be created
   * @param cacheDirectory the cache directories
   * @return service definition JSONObject
   */
  JSONObject prepareServiceDefinition(Connection connection,
                                      String owner,
                                      String name,
                                      String fullName,
                                      String serviceName,
                                      String catalogPath,
                                      String type,
                                      String cacheDirectoryCapabilities,
                                      String cacheDirectory,
                                      String dataSourceName,
                                      JSONObject properties,
                                      String jdbcPropertiesString) throws Exception;

  /**
   * Escapes specified String for use in a JDBC call.
   *
   * @param string the String to be escaped
   * @return String representing the specified string with all its characters escaped
   */
  String escapeJDBCParameter(String string);

  /**
   * Returns true if append operation is supported
   */
  default boolean supportsAppend() {return false;}

  /**
   * Returns true if the user database index name is valid for the dialect
   * @param userIndexName User provided database index name
   */
  default boolean isValidUserIndexName(String userIndexName) {
    // Any non-blank name is accepted by default. Dialects with stricter naming rules must override
    // this.
    return !EsriUtil.isBlank(userIndexName);
  }

  /**
   * Validate service capabilities
   * @param serviceCapabilities Set of service capabilities to be validated
   * @param serviceDefinition JSONObject containing the service definition
   */
  default void validateServiceCapabilities(LinkedHashSet<String> serviceCapabilities, JSONObject serviceDefinition) {
    //do nothing
  }

  /**
   * Returns true if tables of this dialect can be used as the source of an append operation
   * @return true if tables of this dialect can be used as an append source
   */
  default boolean canBeUsedAsAppendSource() {
    // Defaults to false: a provider's tables are not offered as an append source unless it
    // overrides this.
    return false;
  }

  /**
   * Retrieve the last change tracking serverGen for the provided table
   * @param connection Connection to database
   * @param versionTableName full name of the version table name
   * @return a long representing the last change tracking serverGen
   * @throws SQLException
   */
  long getLastChangeTrackingServerGenNumber(Connection connection, String versionTableName) throws SQLException;
}
