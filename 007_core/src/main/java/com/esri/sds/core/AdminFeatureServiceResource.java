package com.esri.sds.core;

import com.esri.sds.utility.JSONUtility;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Administration of the definition of one feature service.
 */
public class AdminFeatureServiceResource {

  private static final String LAYERS = "layers";

  public AdminFeatureServiceResource() {
  }

  /**
   * Adds the layers of the definition to the service definition and stores it. The parameters
   * before tid other than the token are the host's request details, which this operation does not
   * use: callers pass null and false.
   *
   * @param token token passed on to the service edit
   * @param tid Database ID
   * @param serviceName name of the service
   * @param definition object whose "layers" array holds the layers to add
   */
  public void addToDefinition(Object request, Object response, String token, Object referer, Object format,
      Object callback, boolean async, Object asyncCallback, Object options, boolean returnUpdates, String tid,
      String serviceName, JSONObject definition) throws Exception {
    // The definition is copied before layers are appended, so the definition getService returned
    // is not changed unless editService stores it.
    JSONObject service = JSONUtility.deepCopy(Initializer.getService(tid, serviceName));
    JSONArray layers = service.optJSONArray(LAYERS);
    if (layers == null) {
      layers = new JSONArray();
      service.put(LAYERS, layers);
    }
    // getJSONArray throws when the definition has no "layers" array; layers are appended as given,
    // without checking their ids.
    for (Object layer : definition.getJSONArray(LAYERS)) {
      layers.put(layer);
    }
    Initializer.editService(tid, serviceName, token, service);
  }
}
