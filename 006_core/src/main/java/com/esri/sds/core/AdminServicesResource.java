/*
 * Carries out tenant-level administration of feature services: listing, fetching, refreshing,
 * creating and deleting them, mostly by delegating to Initializer. Creation starts in
 * createFeatureService, which parses and secures a JSON definition and then uses two boolean flags
 * to pick one of three paths. The two template-based paths, createServiceFromExisting and
 * createServiceWithCleanup, each build a definition from resource-bundle JSON, pass it to
 * createServiceFromDefinition, and then add layers through
 * AdminFeatureServiceResource.addToDefinition. createServiceFromDefinition fills in layer
 * properties from the database through a SpatialDialectProvider, registers the service, and then
 * edits any dependent view services. Every JSON key, message key and bundle name is a constant
 * returned by decrypt, which reads a table that the static initializer builds along with the
 * shared bundle and logger.
 */
package com.esri.sds.core;

import com.esri.sds.SpatialDialectProvider;
import com.esri.sds.core.util.CoreUtil;
import com.esri.sds.core.util.EditUtil;
import com.esri.sds.core.util.MetadataUtil;
import com.esri.sds.util.EsriUtil;
import com.esri.sds.util.JavaSDSException;
import com.esri.sds.util.LyrDefUtil;
import com.esri.sds.util.SDSErrorCodes;
import com.esri.sds.util.Util;
import com.esri.sds.util.ViewLyrDefUtil;
import com.esri.sds.utility.JSONUtility;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminServicesResource {

  /**
   * Loaded once at class load under a decoded bundle name; it supplies the JSON templates that the
   * creation paths read with getString under decoded keys.
   */
  private static ResourceBundle resourceBundle;
  private static Logger logger;
  /**
   * Holds 87 encoded constants built by the static block; decrypt addresses them by a slot derived
   * from its index argument.
   */
  private static final String[] encryptedStrings;
  /**
   * Cache parallel to encryptedStrings; a slot stays null until decrypt first decodes it, and
   * after that decrypt returns the stored string.
   */
  private static final String[] decryptedStrings;

  // Builds the table of encoded string constants, then loads the resource bundle and logger.
  static {
    // The size must match decryptedStrings and the slot range decrypt can reach: indexes 14592 to
    // 14679 map to slots 0 to 86, for example 14593 = 0x3901 gives slot 0 and 14679 = 0x3957 gives
    // 0x56 = 86.
    String[] table = new String[87];
    int count = 0;
    String blob = "";
    int blobLength = "".length();
    // The first segment's length is fixed at 8; every later length is read from the char just
    // before its segment, so blob is a run of length chars, each followed by that many chars.
    char segmentLength = '\b';
    int offset = -1;
    readSegments:
    while (true) {
      // The base key is 73 for the first blob and 46 for the second; it is combined with a mask
      // that depends on position.
      int key = 73;
      offset++;
      // offset has just been moved past the length char, or from -1 to 0 at the start, so the
      // segment begins right after its length.
      String segment = blob.substring(offset, offset + segmentLength);
      // Mode -1 marks the first blob; once that blob is used up, mode becomes 0 for the second
      // blob, and the end of the second blob ends the outer loop.
      int mode = -1;
      while (true) {
        char[] chars = segment.toCharArray();
        int pos = 0;
        do {
          int mask;
          // Each char is XORed with key ^ mask, and the mask cycles through seven values by
          // position; for example, in the first pass position 0 uses 73 ^ 15 = 70, position 1 uses
          // 73 ^ 36 = 109, and position 7 uses 70 again.
          switch (pos % 7) {
            case 0:
              mask = 15;
              break;
            case 1:
              mask = 36;
              break;
            case 2:
              mask = 32;
              break;
            case 3:
              mask = 6;
              break;
            case 4:
              mask = 25;
              break;
            case 5:
              mask = 123;
              break;
            default:
              mask = 111;
              break;
          }
          chars[pos] = (char) (chars[pos] ^ (key ^ mask));
          pos++;
        } while (pos < chars.length);
        // intern returns the canonical copy, so decoded constants share storage with equal strings
        // elsewhere in the JVM.
        String value = new String(chars).intern();
        switch (mode) {
          case 0:
            table[count++] = value;
            // In the second pass: when chars remain, the next length is read and the plain break
            // leaves only the switch, so control reaches the setup below and decodes the next
            // segment with key 46; at the end of the blob the labelled break stops all decoding.
            if ((offset += segmentLength) < blobLength) {
              segmentLength = blob.charAt(offset);
              break;
            }
            break readSegments;
          default:
            table[count++] = value;
            // In the first pass: when chars remain, continue readSegments restarts the outer loop
            // with key 73; at the end of the blob the code switches to the second blob with
            // starting length 16 and offset -1.
            if ((offset += segmentLength) < blobLength) {
              segmentLength = blob.charAt(offset);
              continue readSegments;
            }
            blob = "";
            blobLength = "".length();
            segmentLength = '\u0010';
            offset = -1;
            break;
        }
        // Sets up the next second-pass segment: key 46, offset stepped over the length char (or
        // from -1 to 0), and mode 0 so the switch takes the second-pass branch.
        key = 46;
        offset++;
        segment = blob.substring(offset, offset + segmentLength);
        mode = 0;
      }
    }
    encryptedStrings = table;
    decryptedStrings = new String[87];
    // The bundle name itself is decoded, so both string tables must be assigned before this call;
    // if this line ran earlier, decrypt would hit null arrays.
    resourceBundle = ResourceBundle.getBundle(decrypt(14669, -30765));
    logger = Logger.getLogger(AdminServicesResource.class.getName());
  }

  /**
   * Returns every service of the tenant as an array sorted by name and stored under a decoded key;
   * org.json's getNames returns null for an object with no keys, which is handled by returning an
   * empty array.
   */
  public JSONObject listServices(String tid) throws Exception {
    JSONObject services = Initializer.getServices(tid);
    String[] serviceNames = JSONObject.getNames(services);
    JSONObject returnObj = new JSONObject();

    if (serviceNames == null) {
      returnObj.put(decrypt(14655, 6443), new JSONArray());
      return returnObj;
    }

    // Natural String order is case-sensitive, so a service named "B" sorts before one named "a".
    Arrays.sort(serviceNames);

    JSONArray serviceList = new JSONArray();
    for (String serviceName : serviceNames) {
      serviceList.put(services.getJSONObject(serviceName));
    }

    returnObj.put(decrypt(14677, -27616), serviceList);

    return returnObj;
  }

  /**
   * Gets all of the services.
   */
  public JSONObject getServices(String tid) throws Exception {
    return Initializer.getServices(tid);
  }

  /**
   * Refreshes the services of the tenant.
   */
  public JSONObject refresh(String tid) throws Exception {
    // The flag object is built only after Initializer.refresh returns; if refresh throws, the
    // exception propagates and no object is returned.
    Initializer.refresh(tid);

    JSONObject returnObj = new JSONObject();
    returnObj.put(decrypt(14637, -19319), true);

    return returnObj;
  }

  /**
   * Creates a feature service from the given service definition.
   *
   * @param tid The tenant ID.
   * @param serviceDefinition The service definition, as a JSON string.
   * @param token The token passed on when services are edited.
   * @param referer The referer of the request.
   * @return The result of the creation.
   */
  public JSONObject createFeatureService(String tid, String serviceDefinition, String token, String referer)
      throws Exception {

    // The guard skips building the concatenated string, which may be large, unless FINER logging
    // is enabled.
    if (logger.isLoggable(Level.FINER)) {
      logger.log(Level.FINER, decrypt(14668, 8229) + serviceDefinition);
    }

    JSONObject returnObj = new JSONObject();

    // When EsriUtil.isBlank accepts the definition as blank, nothing is created and the empty
    // object made above is returned.
    if (!EsriUtil.isBlank(serviceDefinition)) {
      JSONObject serviceDefinitionObj = new JSONObject(serviceDefinition);

      // Secure the service definition now, before it's referred to further.
      MetadataUtil.secureServiceDefinition(serviceDefinitionObj);

      // optBoolean gives false for a missing key. If the first flag and the second flag are both
      // true, the service is built from an existing template; if only the first is true, the
      // cleanup path runs; otherwise the definition is used as given.
      if (serviceDefinitionObj.optBoolean(decrypt(14596, 30632))) {
        if (serviceDefinitionObj.optBoolean(decrypt(14628, -9530))) {
          returnObj = createServiceFromExisting(tid, serviceDefinitionObj, token);
        }
        else {
          returnObj = createServiceWithCleanup(tid, token, serviceDefinitionObj);
        }
      }
      else {
        returnObj = createServiceFromDefinition(tid, token, serviceDefinitionObj);
      }
    }

    if (logger.isLoggable(Level.FINER)) {
      logger.log(Level.FINER, decrypt(14654, 581) + returnObj.toString());
    }

    return returnObj;
  }

  /**
   * Checks the definition, chooses between a bundle template and the caller's layers, fills each
   * layer from the database, registers the service, and then updates any view services it lists.
   * It returns a flag object on success.
   */
  private JSONObject createServiceFromDefinition(
      String tid, String token, JSONObject serviceDefinitionObj) throws Exception {

    final JSONObject initialDS = serviceDefinitionObj.getJSONObject(decrypt(14671, 4172));
    final String initialSID = Util.optString(initialDS, decrypt(14666, 16349));
    // A missing id fails with SERVICE_DEFINITION_MUST_INCLUDE, passing a decoded field name as the
    // message argument.
    if (initialSID == null) {
      String msg = Util.getUserMessage(
          decrypt(14672, 3684), new Object[]{decrypt(14622, -11372)});
      throw new JavaSDSException(
          SDSErrorCodes.SERVICE_DEFINITION_MUST_INCLUDE.getCode(), msg);
    }
    // getJSONObject throws JSONException if the nested object is absent; this happens before the
    // data-source key check below.
    final JSONObject initialDSX = initialDS.getJSONObject(decrypt(14643, 18291));
    if (!initialDSX.has(decrypt(14659, -21233))) {
      String msg = Util.getUserMessage(
          decrypt(14651, 29125), new Object[0]);
      throw new JavaSDSException(
          SDSErrorCodes.SERVICE_DEFINITION_MUST_INCLUDE_DATASOURCE.getCode(), msg);
    }

    // Both flags stay false when the definition has no capabilities string.
    boolean hasSync = false;
    boolean hasChangeTracking = false;
    String initialCapabilities = Util.optString(serviceDefinitionObj, decrypt(14625, 10094));
    if (initialCapabilities != null) {
      hasChangeTracking = Util.hasChangeTrackingCapability(initialCapabilities);
      hasSync = Util.hasSyncCapability(initialCapabilities);
    }

    // Empty arrays are removed from the definition.
    if (serviceDefinitionObj.has(decrypt(14679, -31141))) {
      JSONArray firstArr = serviceDefinitionObj.getJSONArray(decrypt(14636, 14904));
      if (firstArr.length() <= 0) {
        serviceDefinitionObj.remove(decrypt(14636, 14904));
      }
    }
    if (serviceDefinitionObj.has(decrypt(14621, 6933))) {
      JSONArray secondArr = serviceDefinitionObj.getJSONArray(decrypt(14608, -13136));
      if (secondArr.length() <= 0) {
        serviceDefinitionObj.remove(decrypt(14608, -13136));
      }
    }

    Connection conn = null;
    DatabaseMetaData dbmd = null;
    SpatialDialectProvider spatialDialect = null;
    JSONObject newServiceDefinition;
    JSONObject layerMap;
    try {
      // Because empty arrays were just removed, an empty array counts the same as a missing one
      // and selects the default bundle template.
      if (!serviceDefinitionObj.has(decrypt(14636, 14904)) && !serviceDefinitionObj.has(decrypt(14608, -13136))) {
        // Get the template for creating a default service definition.
        JSONObject defaultServiceDefinition = new JSONObject(resourceBundle.getString(decrypt(14599, -5819)));

        // Apply any properties in the service definition to the service.
        Util.update(defaultServiceDefinition, serviceDefinitionObj);

        // Both change tracking and sync are not allowed.
        if (hasChangeTracking && hasSync) {
          // This rejection happens after the merge but before any connection is opened, so a
          // conflicting request costs no database work.
          throw new JavaSDSException(SDSErrorCodes.CANNOT_ENABLE_CHANGE_TRACKING_AND_SYNC.getCode(),
              Util.getUserMessage(decrypt(14595, 18178), new Object[0]));
        }

        if (hasSync) {
          defaultServiceDefinition.put(decrypt(14650, 17465), new JSONObject(resourceBundle.getString(decrypt(14605, -9797))));
        }

        // When this flag is set, the template is marked with a decoded flag. Then either a second
        // flag is copied, or the edit capabilities are removed, and two nested objects are carried
        // over from the caller's definition if present.
        if (serviceDefinitionObj.optBoolean(decrypt(14629, 12286), false)) {
          defaultServiceDefinition.put(decrypt(14628, -9530), true);

          if (serviceDefinitionObj.optBoolean(decrypt(14607, -15684), false)) {
            defaultServiceDefinition.put(decrypt(14634, 26330), true);
          }
          else {
            // Remove the edit capabilities.
            String capabilities = defaultServiceDefinition.optString(decrypt(14639, 11226));
            if (capabilities != null) {
              // split("") gives one string per character, so the filter drops each character
              // listed in CoreUtil.editCapabilities; for example, "abc" with "b" listed becomes
              // "ac".
              String actualCaps = Stream.of(capabilities.split(""))
                .filter(ch -> !CoreUtil.editCapabilities.contains(ch))
                .collect(Collectors.joining(""));
              defaultServiceDefinition.put(decrypt(14639, 11226), actualCaps);
            }
          }

          // Transfer top-level objects from the provided definition.
          if (serviceDefinitionObj.has(decrypt(14614, -21572))) {
            defaultServiceDefinition.put(decrypt(14673, -25089), serviceDefinitionObj.getJSONObject(decrypt(14673, -25089)));
          }
          if (serviceDefinitionObj.has(decrypt(14627, 1720))) {
            defaultServiceDefinition.put(decrypt(14617, -15635), serviceDefinitionObj.getJSONObject(decrypt(14617, -15635)));
          }
        }

        // Normalize capabilities now while we have all of the updates.
        EditUtil.normalizeInternalServiceDefinition(defaultServiceDefinition);

        newServiceDefinition = defaultServiceDefinition;
      }
      else {
        if (hasSync && initialCapabilities != null) {
          // Each character is trimmed, so whitespace becomes an empty string and disappears on
          // joining: "a b" becomes "ab". Characters equal to the decoded token, ignoring case, are
          // then removed.
          String capStr = Stream.of(initialCapabilities.split(""))
            .map(String::trim)
            .filter(ch -> !decrypt(14649, -13490).equalsIgnoreCase(ch))
            .collect(Collectors.joining(""));
          serviceDefinitionObj.put(decrypt(14639, 11226), capStr);
        }

        // Normalize capabilities now while we have all of the updates.
        EditUtil.normalizeInternalServiceDefinition(serviceDefinitionObj);

        newServiceDefinition = serviceDefinitionObj;

        // A connection is opened only when the caller supplied the layer map; the data-source name
        // is read from the object nested in initialDSX.
        if (serviceDefinitionObj.has(decrypt(14636, 14904))) {
          conn = Initializer.getAdminConnection(tid,
              initialDSX.getJSONObject(decrypt(14601, 9236)).getString(decrypt(14622, -11372)), null, null);
          dbmd = conn.getMetaData();
          spatialDialect = Initializer.getSpatialDialectProvider(conn);
        }
      }

      // These getters throw JSONException if the chosen definition has no layer map or no id list,
      // which aborts creation before anything is registered.
      layerMap = newServiceDefinition.getJSONObject(decrypt(14636, 14904));
      JSONArray layerIds = newServiceDefinition.getJSONArray(decrypt(14657, 1860));

      // Each id in the list must key an entry in layerMap; a missing entry throws and goes through
      // the catch below.
      for (int ii=0; ii<layerIds.length(); ii++) {
        JSONObject layerDefinition = layerMap.getJSONObject(layerIds.getString(ii));
        JSONObject originalLayerDefinition = layerDefinition.getJSONObject(decrypt(14600, 11567));

        // All layers share the one connection and metadata object opened above, which stay open
        // until the finally block.
        spatialDialect.discoverLayerProperties(conn, dbmd, layerDefinition);

        // Move the name from the original definition to the layer definition.
        String name = Util.optString(originalLayerDefinition, decrypt(14626, -13458));
        // The name is moved only when present; removing it from the original definition leaves a
        // single copy on the layer.
        if (name != null) {
          layerDefinition.put(decrypt(14674, -13574), name);
          originalLayerDefinition.remove(decrypt(14606, 3870));
        }

        if (layerDefinition.has(decrypt(14635, -1016))) {
          layerDefinition.put(decrypt(14592, 2349), true);
        }

        // Store the matching field name with the case used by the layer.
        String officialGeometryField = Util.optString(layerDefinition, decrypt(14594, -1991));
        if (officialGeometryField != null) {
          JSONArray fieldNames = LyrDefUtil.getFieldNames(layerDefinition, true);
          for (int jj=0; jj<fieldNames.length(); jj++) {
            String orgFieldName = fieldNames.getString(jj);
            if (officialGeometryField.equalsIgnoreCase(orgFieldName)) {
              layerDefinition.put(decrypt(14656, 2607), orgFieldName);
              break;
            }
          }
        }
      }
    }
    catch (Exception e) {
      // The message is logged and the same exception is rethrown, so callers still receive the
      // original type and error code.
      logger.severe(e.getMessage());
      throw e;
    }
    finally {
      // A failure while closing is only logged, so it never replaces the result or the exception
      // already in flight.
      try {
        if (conn != null) {
          conn.close();
        }
      }
      catch (Exception e) {
        logger.severe(e.getMessage());
      }
    }

    // Removing this key here makes the later optBoolean check on the same key false, which skips
    // the view-service update for this service.
    if (newServiceDefinition.optBoolean(decrypt(14610, -24673))) {
      JSONObject serviceElement = newServiceDefinition.getJSONObject(decrypt(14676, -32449));
      if (!serviceElement.has(decrypt(14648, -19746))) {
        newServiceDefinition.remove(decrypt(14647, 2835));
      }
    }

    MetadataUtil metadataUtil = new MetadataUtil();
    // Metadata collection is skipped when the flag is true; spatialDialect is passed as it is,
    // which is null when no connection was opened.
    if (!newServiceDefinition.optBoolean(decrypt(14644, 12922))) {
      metadataUtil.collectMetadata(tid, initialSID,
          newServiceDefinition, spatialDialect);
    }

    newServiceDefinition.remove(decrypt(14630, -15099));

    // Registration happens only after all layer processing and metadata collection, so a failure
    // above leaves no service registered.
    Initializer.createFeatureService(tid, newServiceDefinition);

    // Copy source information from the new layers into the dependent view services.
    if (newServiceDefinition.optBoolean(decrypt(14647, 2835))) {
      // The view list is optional; each entry names a view service by a decoded key, and views
      // that Initializer cannot find are skipped.
      JSONArray viewInfos = newServiceDefinition.getJSONObject(decrypt(14676, -32449)).optJSONArray(decrypt(14623, 20070));
      if (viewInfos != null) {
        for (int ii=0; ii<viewInfos.length(); ii++) {
          final String viewSID = viewInfos.getJSONObject(ii).getString(decrypt(14622, -11372));
          final JSONObject viewService = Initializer.getService(tid, viewSID);
          if (viewService != null) {
            // The edits are made on a deep copy, which reaches the stored service only through
            // editService.
            final JSONObject viewServiceDefn = JSONUtility.deepCopy(viewService);
            final JSONObject viewServiceLayers = viewServiceDefn.getJSONObject(decrypt(14636, 14904));
            final JSONArray viewServiceLayerIds = viewServiceDefn.getJSONArray(decrypt(14632, 27394));
            for (int jj=0; jj<viewServiceLayerIds.length(); jj++) {
              final JSONObject viewLayerDefn = viewServiceLayers.getJSONObject(viewServiceLayerIds.getString(jj));
              final JSONObject viewLyrOrgLyrDefn = viewLayerDefn.getJSONObject(decrypt(14631, 11155));
              final JSONObject viewLayerSource = viewLyrOrgLyrDefn.getJSONObject(decrypt(14642, -7246));
              // The primary source layer id is turned into a string so it can key layerMap, which
              // holds the layers of the service just created.
              final JSONObject primaryLayerDef = layerMap
                  .getJSONObject(String.valueOf(ViewLyrDefUtil.getPrimarySourceLayerId(viewLayerSource)));
              final JSONObject primaryLyrOrgViewDef = primaryLayerDef.getJSONObject(decrypt(14631, 11155));
              // Each of the two string properties is copied only when the primary layer's nested
              // definition has it.
              if (primaryLyrOrgViewDef.has(decrypt(14612, 28700))) {
                viewLyrOrgLyrDefn.put(decrypt(14653, 17780), primaryLyrOrgViewDef.getString(decrypt(14653, 17780)));
              }
              if (primaryLyrOrgViewDef.has(decrypt(14615, -10903))) {
                viewLyrOrgLyrDefn.put(decrypt(14660, -31496), primaryLyrOrgViewDef.getString(decrypt(14660, -31496)));
              }
              String geomFieldFrom = Util.optString(viewLayerSource, decrypt(14640, -21493));
              // The array is copied only when the source's value is exactly the empty string; a
              // deep copy keeps the view from sharing the array with the new service.
              if ("".equals(geomFieldFrom)) {
                viewLayerDefn.put(decrypt(14609, 14911),
                    JSONUtility.deepCopy(primaryLayerDef.getJSONArray(decrypt(14624, -8432))));
              }
            }
            // The caller's token is passed on for each view edit; the views are edited one at a
            // time after the new service exists.
            Initializer.editService(tid, viewSID, token, viewServiceDefn);
          }
        }
      }
    }

    JSONObject returnObj = new JSONObject();
    // The success flag is set only after the service and every listed view have been processed
    // without an exception.
    returnObj.put(decrypt(14645, -16251), true);

    return returnObj;
  }

  /**
   * Builds a new service from a stored template service: it copies the template's service element
   * under a new normalized name, creates the service from a bundle definition, and then adds
   * bundle-defined layers that point back at the template name.
   */
  private JSONObject createServiceFromExisting(String tid,
      JSONObject serviceDefinitionObj, String token) throws Exception {
    String templateName = Util.optString(serviceDefinitionObj, decrypt(14663, 10421));
    if (templateName == null) {
      String msg = Util.getUserMessage(
          decrypt(14602, 21272), new Object[]{decrypt(14664, -8179)});
      throw new JavaSDSException(
          SDSErrorCodes.SERVICE_DEFINITION_MUST_INCLUDE.getCode(), msg);
    }

    // Keep only the part of the template reference after the marker.
    if (templateName.indexOf(decrypt(14618, 4921)) >= 0) {
      templateName = templateName.substring(
          templateName.indexOf(decrypt(14620, -6328)) + decrypt(14620, -6328).length(), templateName.length());
    }
    else if (templateName.indexOf(decrypt(14611, -5732)) >= 0) {
      templateName = templateName.substring(
          templateName.indexOf(decrypt(14658, -17130)) + decrypt(14658, -17130).length(), templateName.length());
    }

    String serviceName = Util.optString(serviceDefinitionObj, decrypt(14622, -11372));
    if (serviceName == null) {
      String msg = Util.getUserMessage(
          decrypt(14602, 21272), new Object[]{decrypt(14622, -11372)});
      throw new JavaSDSException(
          SDSErrorCodes.SERVICE_DEFINITION_MUST_INCLUDE.getCode(), msg);
    }
    // The normalized name is used for both the create call and addToDefinition, so both address
    // the same service.
    String normalizedServiceName = Util.normalizeServiceName(serviceName);

    // Copy the definition of the template service.
    JSONObject templateServiceDefinition = Initializer.getService(tid, templateName);
    if (templateServiceDefinition == null) {
      String msg = Util.getUserMessage(
          decrypt(14602, 21272), new Object[]{decrypt(14664, -8179)});
      throw new JavaSDSException(
          SDSErrorCodes.SERVICE_DEFINITION_MUST_INCLUDE.getCode(), msg);
    }
    // The deep copy keeps the stored template unchanged when the name is replaced below.
    JSONObject templateService = JSONUtility.deepCopy(
        templateServiceDefinition.getJSONObject(decrypt(14676, -32449)));

    // Apply the custom service name.
    templateService.put(decrypt(14622, -11372), normalizedServiceName);

    String createServiceResource = resourceBundle.getString(decrypt(14652, 6397));
    JSONObject createServiceObj = new JSONObject(createServiceResource);
    // Removing and then putting replaces the bundle's service element entirely with the template
    // copy.
    createServiceObj.remove(decrypt(14676, -32449));
    createServiceObj.put(decrypt(14676, -32449), templateService);
    createServiceObj.put(decrypt(14628, -9530), true);
    createServiceObj.put(decrypt(14639, 11226), decrypt(14646, 10690));
    createServiceObj.put(decrypt(14633, -27113), true);
    createServiceObj.put(decrypt(14638, -31467), true);
    createServiceObj.getJSONObject(decrypt(14667, -14304)).put(decrypt(14675, -18208), true);

    // This calls createServiceFromDefinition directly, so the definition is not secured again or
    // routed by the flags in createFeatureService.
    JSONObject returnObj = createServiceFromDefinition(tid, token, createServiceObj);

    // Point the added layers at the template service.
    String addToDefinitionResource = resourceBundle.getString(decrypt(14603, 14570));
    // Each bundle layer gets the template name in its nested source object before it is added.
    JSONObject addToDefinitionObj = new JSONObject(addToDefinitionResource);
    JSONArray layerArray = addToDefinitionObj.getJSONArray(decrypt(14636, 14904));
    for (int ii=0; ii<layerArray.length(); ii++) {
      layerArray.getJSONObject(ii).getJSONObject(decrypt(14631, 11155)).getJSONObject(decrypt(14613, 28144))
          .put(decrypt(14664, -8179), templateName);
    }

    // This must run after creation because it finds the service by its normalized name; the token
    // is passed, and the other options are null or false.
    new AdminFeatureServiceResource()
        .addToDefinition(null, null, token, null, null, null, false, null, null, false, tid, normalizedServiceName, addToDefinitionObj);

    // The flag is added to the object that createServiceFromDefinition returned, which already
    // carries its own success flag.
    returnObj.put(decrypt(14637, -19319), true);

    return returnObj;
  }

  /**
   * Creates a service from a bundle template using the caller's name and data source, adds two
   * bundle layers, and then sets a flag on the stored service while it is locked. If a step fails
   * after creation, the new service is deleted before the error is rethrown.
   */
  private JSONObject createServiceWithCleanup(String tid, String token, JSONObject serviceDefinitionObj) throws Exception {
    JSONObject returnObj = new JSONObject();
    String serviceName = null;
    try {
      // This key is removed before any reading, so it never reaches the definitions built below.
      serviceDefinitionObj.remove(decrypt(14641, 4829));

      JSONObject defnObj = serviceDefinitionObj.getJSONObject(decrypt(14676, -32449));
      serviceName = Util.optString(defnObj, decrypt(14622, -11372));
      if (serviceName == null) {
        String msg = Util.getUserMessage(
            decrypt(14602, 21272), new Object[]{decrypt(14622, -11372)});
        throw new JavaSDSException(
            SDSErrorCodes.SERVICE_DEFINITION_MUST_INCLUDE.getCode(), msg);
      }
      serviceName = Util.normalizeServiceName(serviceName);

      // getJSONObject throws if the outer object is absent, while a missing inner object gives
      // null and raises the data-source error below.
      JSONObject primaryDS = defnObj.getJSONObject(decrypt(14593, 29381))
          .optJSONObject(decrypt(14601, 9236));
      if (primaryDS == null) {
        String msg = Util.getUserMessage(
            decrypt(14598, 23491), new Object[0]);
        throw new JavaSDSException(
            SDSErrorCodes.SERVICE_DEFINITION_MUST_INCLUDE_DATASOURCE.getCode(), msg);
      }

      // Create the service from the template, using the provided name and data source.
      String ds = primaryDS.getString(decrypt(14622, -11372));
      String createServiceResource = resourceBundle.getString(decrypt(14665, 2518));
      JSONObject createServiceObj = new JSONObject(createServiceResource);
      JSONObject createDefnObj = createServiceObj.getJSONObject(decrypt(14676, -32449));
      createDefnObj.put(decrypt(14622, -11372), serviceName);
      // The bundle template must contain this nested data-source object for the put to work; it
      // receives the caller's data-source name.
      createDefnObj.getJSONObject(decrypt(14593, 29381)).optJSONObject(decrypt(14601, 9236)).put(decrypt(14622, -11372), ds);
      createServiceObj.put(decrypt(14639, 11226), decrypt(14661, -8476));
      // This property is fixed at 50, whatever the caller's definition says.
      createServiceObj.put(decrypt(14604, -15260), 50);

      returnObj = createServiceFromDefinition(tid, token, createServiceObj);

      String linkLayerResource = resourceBundle.getString(decrypt(14619, -15236));
      String layerOperatorsLayerResource = resourceBundle.getString(decrypt(14662, 14925));
      JSONObject linkLayerObj = new JSONObject(linkLayerResource);
      JSONObject operators = new JSONObject(layerOperatorsLayerResource);

      JSONArray templateLayers = new JSONArray();
      templateLayers.put(linkLayerObj);
      templateLayers.put(operators);

      // Carry over settings from the provided layers into the template layers.
      JSONArray providedLayers = serviceDefinitionObj.optJSONArray(decrypt(14636, 14904));
      // Provided layers are paired with template layers by index, for at most two layers. Pairing
      // stops at the first entry that is not an object, and extra provided layers are ignored;
      // with one provided layer, only the first template layer gets its nested object.
      if (providedLayers != null && providedLayers.length() != 0) {
        for (int ii=0; ii<templateLayers.length(); ii++) {
          JSONObject providedLayer = providedLayers.optJSONObject(ii);
          if (providedLayer == null) {
            break;
          }
          JSONObject tlLayerDefn = templateLayers.getJSONObject(ii).optJSONObject(decrypt(14631, 11155));
          JSONObject plLayerDefn = providedLayer.optJSONObject(decrypt(14631, 11155));
          if (plLayerDefn != null) {
            JSONObject orgGeometryLayerDefn = plLayerDefn.optJSONObject(decrypt(14597, 13383));
            if (orgGeometryLayerDefn != null) {
              tlLayerDefn.put(decrypt(14616, -10454), orgGeometryLayerDefn);
            }
          }
        }
      }

      JSONObject addToDefinitionObj = new JSONObject();
      addToDefinitionObj.put(decrypt(14636, 14904), templateLayers);

      AdminFeatureServiceResource adminFS = new AdminFeatureServiceResource();

      // Here addToDefinition receives a null token, unlike the template-based path, which passes
      // the caller's token.
      adminFS.addToDefinition(null, null, null, null, null,
          null, false, null, null, false, tid, serviceName, addToDefinitionObj);

      // The copy is taken before locking, and the lock is held while the flag is written back
      // through editService.
      JSONObject serviceCopy = JSONUtility.deepCopy(Initializer.getService(tid, serviceName));
      Initializer.lockService(tid, serviceName);
      serviceCopy.put(decrypt(14670, 18542), true);
      Initializer.editService(tid, serviceName, token, serviceCopy);
    }
    catch (Exception e) {
      // Remove the partly created service before passing the error on.
      if (returnObj.optBoolean(decrypt(14637, -19319)) && serviceName != null) {
        // returnObj stays the empty object created on entry until createServiceFromDefinition
        // returns, so a failure before creation deletes nothing.
        deleteFeatureService(tid, serviceName);
      }
      // The original exception is rethrown after any cleanup, so callers see the cause and not a
      // cleanup error.
      throw e;
    }
    finally {
      // This runs on every exit, including failures that happen before lockService is reached,
      // when serviceName may still be null.
      Initializer.unlockService(tid, serviceName);
    }

    return returnObj;
  }

  /**
   * Deletes a feature service.
   *
   * @param tid The tenant ID.
   * @param serviceIdOrName The service ID or its name.
   */
  public void deleteFeatureService(String tid, String serviceIdOrName) throws Exception {
    // The tenant and the id or name are passed through, with the third argument always false.
    Initializer.deleteFeatureService(tid, serviceIdOrName, false);
  }

  // Decodes the string constant with the given index and seed, caching the result.
  private static String decrypt(int index, int seed) {
    // Example: 14669 = 0x394D, and XOR with 0x3901 gives 0x4C, which is slot 76; the indexes used
    // in this class all land in slots 0 to 86.
    int slot = (index ^ 0x3901) & 0xffff;
    if (decryptedStrings[slot] == null) {
      char[] chars = encryptedStrings[slot].toCharArray();
      int base;
      // The low byte of the first encoded char picks a base from a fixed 256-entry lookup; the
      // base is subtracted from both key bytes.
      switch (chars[0] & 0xff) {
        case 0: base = 221; break;
        case 1: base = 180; break;
        case 2: base = 55; break;
        case 3: base = 241; break;
        case 4: base = 14; break;
        case 5: base = 129; break;
        case 6: base = 35; break;
        case 7: base = 48; break;
        case 8: base = 176; break;
        case 9: base = 22; break;
        case 10: base = 254; break;
        case 11: base = 51; break;
        case 12: base = 95; break;
        case 13: base = 50; break;
        case 14: base = 120; break;
        case 15: base = 186; break;
        case 16: base = 156; break;
        case 17: base = 3; break;
        case 18: base = 94; break;
        case 19: base = 127; break;
        case 20: base = 123; break;
        case 21: base = 223; break;
        case 22: base = 101; break;
        case 23: base = 148; break;
        case 24: base = 211; break;
        case 25: base = 244; break;
        case 26: base = 45; break;
        case 27: base = 139; break;
        case 28: base = 166; break;
        case 29: base = 141; break;
        case 30: base = 128; break;
        case 31: base = 57; break;
        case 32: base = 124; break;
        case 33: base = 83; break;
        case 34: base = 49; break;
        case 35: base = 173; break;
        case 36: base = 81; break;
        case 37: base = 26; break;
        case 38: base = 97; break;
        case 39: base = 185; break;
        case 40: base = 202; break;
        case 41: base = 32; break;
        case 42: base = 159; break;
        case 43: base = 175; break;
        case 44: base = 43; break;
        case 45: base = 117; break;
        case 46: base = 58; break;
        case 47: base = 253; break;
        case 48: base = 76; break;
        case 49: base = 232; break;
        case 50: base = 206; break;
        case 51: base = 106; break;
        case 52: base = 52; break;
        case 53: base = 212; break;
        case 54: base = 59; break;
        case 55: base = 210; break;
        case 56: base = 195; break;
        case 57: base = 39; break;
        case 58: base = 24; break;
        case 59: base = 237; break;
        case 60: base = 23; break;
        case 61: base = 193; break;
        case 62: base = 12; break;
        case 63: base = 209; break;
        case 64: base = 225; break;
        case 65: base = 82; break;
        case 66: base = 68; break;
        case 67: base = 204; break;
        case 68: base = 181; break;
        case 69: base = 213; break;
        case 70: base = 187; break;
        case 71: base = 178; break;
        case 72: base = 238; break;
        case 73: base = 169; break;
        case 74: base = 228; break;
        case 75: base = 217; break;
        case 76: base = 15; break;
        case 77: base = 251; break;
        case 78: base = 143; break;
        case 79: base = 6; break;
        case 80: base = 8; break;
        case 81: base = 21; break;
        case 82: base = 77; break;
        case 83: base = 252; break;
        case 84: base = 227; break;
        case 85: base = 115; break;
        case 86: base = 136; break;
        case 87: base = 167; break;
        case 88: base = 71; break;
        case 89: base = 91; break;
        case 90: base = 74; break;
        case 91: base = 207; break;
        case 92: base = 189; break;
        case 93: base = 11; break;
        case 94: base = 122; break;
        case 95: base = 105; break;
        case 96: base = 27; break;
        case 97: base = 64; break;
        case 98: base = 216; break;
        case 99: base = 192; break;
        case 100: base = 44; break;
        case 101: base = 188; break;
        case 102: base = 78; break;
        case 103: base = 17; break;
        case 104: base = 67; break;
        case 105: base = 198; break;
        case 106: base = 0; break;
        case 107: base = 231; break;
        case 108: base = 108; break;
        case 109: base = 197; break;
        case 110: base = 245; break;
        case 111: base = 214; break;
        case 112: base = 144; break;
        case 113: base = 41; break;
        case 114: base = 20; break;
        case 115: base = 102; break;
        case 116: base = 234; break;
        case 117: base = 249; break;
        case 118: base = 161; break;
        case 119: base = 201; break;
        case 120: base = 31; break;
        case 121: base = 155; break;
        case 122: base = 7; break;
        case 123: base = 236; break;
        case 124: base = 157; break;
        case 125: base = 229; break;
        case 126: base = 248; break;
        case 127: base = 160; break;
        case 128: base = 69; break;
        case 129: base = 56; break;
        case 130: base = 183; break;
        case 131: base = 220; break;
        case 132: base = 104; break;
        case 133: base = 233; break;
        case 134: base = 86; break;
        case 135: base = 61; break;
        case 136: base = 100; break;
        case 137: base = 163; break;
        case 138: base = 219; break;
        case 139: base = 116; break;
        case 140: base = 200; break;
        case 141: base = 34; break;
        case 142: base = 222; break;
        case 143: base = 70; break;
        case 144: base = 5; break;
        case 145: base = 42; break;
        case 146: base = 92; break;
        case 147: base = 190; break;
        case 148: base = 235; break;
        case 149: base = 110; break;
        case 150: base = 99; break;
        case 151: base = 73; break;
        case 152: base = 30; break;
        case 153: base = 96; break;
        case 154: base = 93; break;
        case 155: base = 218; break;
        case 156: base = 33; break;
        case 157: base = 135; break;
        case 158: base = 121; break;
        case 159: base = 54; break;
        case 160: base = 1; break;
        case 161: base = 19; break;
        case 162: base = 63; break;
        case 163: base = 246; break;
        case 164: base = 138; break;
        case 165: base = 10; break;
        case 166: base = 60; break;
        case 167: base = 109; break;
        case 168: base = 146; break;
        case 169: base = 4; break;
        case 170: base = 47; break;
        case 171: base = 250; break;
        case 172: base = 194; break;
        case 173: base = 111; break;
        case 174: base = 172; break;
        case 175: base = 38; break;
        case 176: base = 196; break;
        case 177: base = 119; break;
        case 178: base = 9; break;
        case 179: base = 85; break;
        case 180: base = 140; break;
        case 181: base = 239; break;
        case 182: base = 18; break;
        case 183: base = 13; break;
        case 184: base = 126; break;
        case 185: base = 171; break;
        case 186: base = 247; break;
        case 187: base = 53; break;
        case 188: base = 113; break;
        case 189: base = 112; break;
        case 190: base = 151; break;
        case 191: base = 79; break;
        case 192: base = 75; break;
        case 193: base = 65; break;
        case 194: base = 165; break;
        case 195: base = 149; break;
        case 196: base = 164; break;
        case 197: base = 46; break;
        case 198: base = 88; break;
        case 199: base = 87; break;
        case 200: base = 72; break;
        case 201: base = 133; break;
        case 202: base = 25; break;
        case 203: base = 145; break;
        case 204: base = 242; break;
        case 205: base = 80; break;
        case 206: base = 255; break;
        case 207: base = 131; break;
        case 208: base = 114; break;
        case 209: base = 90; break;
        case 210: base = 66; break;
        case 211: base = 170; break;
        case 212: base = 153; break;
        case 213: base = 125; break;
        case 214: base = 215; break;
        case 215: base = 177; break;
        case 216: base = 16; break;
        case 217: base = 130; break;
        case 218: base = 29; break;
        case 219: base = 152; break;
        case 220: base = 179; break;
        case 221: base = 89; break;
        case 222: base = 240; break;
        case 223: base = 137; break;
        case 224: base = 208; break;
        case 225: base = 132; break;
        case 226: base = 98; break;
        case 227: base = 142; break;
        case 228: base = 230; break;
        case 229: base = 28; break;
        case 230: base = 168; break;
        case 231: base = 243; break;
        case 232: base = 203; break;
        case 233: base = 224; break;
        case 234: base = 150; break;
        case 235: base = 226; break;
        case 236: base = 134; break;
        case 237: base = 84; break;
        case 238: base = 158; break;
        case 239: base = 103; break;
        case 240: base = 107; break;
        case 241: base = 182; break;
        case 242: base = 118; break;
        case 243: base = 37; break;
        case 244: base = 199; break;
        case 245: base = 154; break;
        case 246: base = 62; break;
        case 247: base = 147; break;
        case 248: base = 40; break;
        case 249: base = 205; break;
        case 250: base = 2; break;
        case 251: base = 36; break;
        case 252: base = 162; break;
        case 253: base = 184; break;
        case 254: base = 191; break;
        default: base = 174; break;
      }
      // The even key is the seed's low byte minus the base, wrapped into 0 to 255. For seed
      // -30765, seed & 0xffff is 0x87D3, so the low byte is 211, and with a base of 220 the key is
      // 211 - 220 = -9, which wraps to 247.
      int evenKey = (seed & 0xff) - base;
      if (evenKey < 0) {
        evenKey += 256;
      }
      // The odd key uses the second byte of the seed, which is 0x87 = 135 for seed -30765, with
      // the same subtraction and wrap.
      int oddKey = ((seed & 0xffff) >>> 8) - base;
      if (oddKey < 0) {
        oddKey += 256;
      }
      // Even and odd positions have separate keys. After each char, the key is rotated right by 3
      // bits within 8 bits and XORed with the decoded char, so key 1 rotates to 32; each key
      // therefore depends on every earlier decoded char of the same parity.
      for (int i = 0; i < chars.length; i++) {
        if (i % 2 == 0) {
          chars[i] = (char) (chars[i] ^ evenKey);
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
        }
        else {
          chars[i] = (char) (chars[i] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
        }
      }
      // The decoded string is interned and cached, so later calls with the same index return it
      // without decoding again.
      decryptedStrings[slot] = new String(chars).intern();
    }
    return decryptedStrings[slot];
  }

}
