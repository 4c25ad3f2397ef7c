package com.esri.sds.core.util;

import com.esri.sds.SpatialDialectProvider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for the metadata kept in service definitions.
 */
public class MetadataUtil {

  private static final String PASSWORD = "password";

  private static final String METADATA = "metadata";

  public MetadataUtil() {
  }

  /**
   * Removes every password from the service definition, at any depth, so that none is stored.
   */
  public static void secureServiceDefinition(JSONObject serviceDefinition) {
    // The password is removed before keys are walked, so it is never visited; nested objects and
    // arrays are cleaned recursively.
    serviceDefinition.remove(PASSWORD);
    for (String key : serviceDefinition.keySet()) {
      secure(serviceDefinition.get(key));
    }
  }

  private static void secure(Object value) {
    if (value instanceof JSONObject) {
      secureServiceDefinition((JSONObject) value);
    } else if (value instanceof JSONArray) {
      for (Object item : (JSONArray) value) {
        secure(item);
      }
    }
  }

  /**
   * Records in the service definition the service's tenant and name, and the database product and
   * dialect of its data source where a dialect provider is given.
   */
  public void collectMetadata(String tid, String serviceName, JSONObject serviceDefinition,
      SpatialDialectProvider provider) {
    JSONObject metadata = new JSONObject();
    metadata.put("tid", tid);
    metadata.put("serviceName", serviceName);
    if (provider != null) {
      metadata.put("databaseProductName", provider.getSupportedDatabaseProductName());
      metadata.put("dialect", provider.getSupportedDialect());
    }
    // This replaces any existing metadata object as a whole instead of merging into it.
    serviceDefinition.put(METADATA, metadata);
  }
}
