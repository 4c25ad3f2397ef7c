package com.esri.sds.core.util;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * A repository of service definitions, kept by tenant id (tid).
 */
public interface ServiceManager {

  void clearCache(String tid) throws Exception;

  void clearServiceCache(String tid, String serviceName) throws Exception;

  /**
   * Returns the names of the tenant's services; by default the names of {@link #getServices(String)}.
   */
  default Set<String> getServiceNames(String tid) throws Exception {
    // TreeSet sorts names in natural string order, where upper case comes before lower case.
    return new TreeSet<>(getServices(tid).keySet());
  }

  /**
   * Returns the tenant's service definitions, keyed by service name.
   */
  JSONObject getServices(String tid) throws Exception;

  JSONObject getService(String tid, String serviceName) throws Exception;

  void storeService(String tid, JSONObject service) throws Exception;

  void deleteService(String tid, String serviceName) throws Exception;

  void editService(String tid, String serviceName, JSONObject serviceDefinition) throws Exception;

  void close() throws Exception;

  /**
   * Initializer calls this, and createEmptyServicesRepository when it returns false, once, when
   * the manager is first created.
   */
  boolean servicesRepositoryAvailable() throws Exception;

  void createEmptyServicesRepository() throws Exception;
}
