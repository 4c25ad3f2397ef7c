/*
 * Administers the feature services kept by Initializer for one tid: it lists them, refreshes them,
 * creates them along three paths and deletes them. createFeatureService parses the JSON definition
 * and picks a path. Two of those paths wrap createService, which merges the definition with a
 * template or keeps it as given, fills in layer properties from a database connection, collects
 * metadata, registers the service and then edits any underlying services it refers to. All JSON
 * keys, message keys and template keys come from decode, which reads a string table that the
 * static initializer builds once when the class loads. Most methods report success by returning an
 * object holding a single true flag.
 */
package com.esri.sds.core;

import com.esri.sds.SpatialDialectProvider;
import com.esri.sds.core.util.CoreUtil;
import com.esri.sds.core.util.EditUtil;
import com.esri.sds.core.util.MetadataUtil;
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
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminServicesResource {

	/**
	 * Message bundle for the error texts of JavaSDSException; loaded in the static initializer
	 * after the string tables exist, because its bundle name also comes from decode.
	 */
	private static ResourceBundle messages;
	/**
	 * Bundle of JSON templates, each read with getString and parsed into a fresh JSONObject, so
	 * edits made here never touch the bundle text.
	 */
	private static ResourceBundle templates;
	private static Logger logger;
	/**
	 * The 84 masked entries built by the static initializer; decode indexes them by its first
	 * argument.
	 */
	private static final String[] encodedStrings;
	/**
	 * Lazily filled cache with the same length as encodedStrings; an entry stays null until decode
	 * first computes it.
	 */
	private static final String[] decodedStrings;
	
	/**
	 * Returns the tid's services as a JSON array sorted by service name, under one key of a new
	 * object, rather than as the keyed object that getServices returns.
	 */
	public JSONObject listServices(String tid) throws Exception {

		final JSONObject services = Initializer.getServices(tid);
		final String[] serviceNames = JSONObject.getNames(services);
                final JSONObject serviceDirectory = new JSONObject();
                
                // org.json's getNames gives null, not an empty array, when the object has no keys,
                // so this branch returns an empty array instead of passing null to Arrays.sort.
                if(serviceNames == null) {
					serviceDirectory.put(decode(-10528, 24315), new JSONArray());
                    return serviceDirectory;
                }
                
                // Sorting the names is what fixes the output order; the array built below follows
                // the order of the sorted names, whatever order the keys have in the services
                // object.
                Arrays.sort(serviceNames);

                final JSONArray servicesArray = new JSONArray();
				for (String serviceName : serviceNames) {
                    servicesArray.put(services.getJSONObject(serviceName));
				}
				
				serviceDirectory.put(decode(-10590, -9485), servicesArray);

		return serviceDirectory;
	}

    
    /**
     * Passes straight through to Initializer, returning its services object keyed by service name.
     */
    public JSONObject getServices(String tid) throws Exception {
        
        return Initializer.getServices(tid);

    }
    
    /**
     * Makes Initializer reload the tid's services, then reports success with an object holding one
     * true flag.
     */
    public JSONObject refresh(String tid) throws Exception {
        
        Initializer.refresh(tid);

        final JSONObject data = new JSONObject();
		data.put(decode(-10593, 13760), true);
        return data;

    }

    /**
     * Picks one of three creation paths from two boolean flags of the parsed definition: when both
     * are true it builds a location tracking service, when only the first is true a service with
     * rollback, and otherwise a plain service. A blank definition creates nothing and returns an
     * empty object; text that does not parse throws a JSONException from the JSONObject
     * constructor.
     */
    public JSONObject createFeatureService(
    	String tid,
    	String serviceDefinition,
    	String token,
    	String referer)
        throws Exception {
    
        JSONObject data = new JSONObject();
        if(!CoreUtil.isBlank(serviceDefinition)) {
        	final JSONObject jsonServiceDefinition = new JSONObject(serviceDefinition);
        	if(jsonServiceDefinition.optBoolean(decode(-10620, -28642))) {
                if(jsonServiceDefinition.optBoolean(decode(-10581, -23935))) {
                	data = createLocationTrackingService(tid, jsonServiceDefinition, token, referer);
                } else {
                	data = createServiceWithRollback(tid, jsonServiceDefinition);
                }
            } else {
            	data = createService(tid, jsonServiceDefinition);
            }
        }

        return data;
    }


    /**
     * Builds the final definition, fills in layer details, collects metadata, registers the
     * service with Initializer and then updates underlying services. The service object must hold
     * a name and its data source holder must hold a data source entry; either gap throws a
     * JavaSDSException with its own code before any connection is opened. The passed definition is
     * edited in place (keys removed, capabilities rewritten), so callers must not reuse it
     * expecting the original.
     */
    private JSONObject createService(String tid, JSONObject jsonServiceDefinition) throws Exception {
    	final JSONObject jsonService = jsonServiceDefinition.getJSONObject(decode(-10511, 4209));
    	
        String serviceName = Util.optString(jsonService, decode(-10595, -4075));
        if(serviceName == null) {
            throw new JavaSDSException(
            	SDSErrorCodes.SERVICE_DEFINITION_MUST_INCLUDE_NAME.getCode(),
                messages.getString(decode(-10594, 15833)), null);
        }
        
        final JSONObject jsonDataSourceHolder = jsonService.getJSONObject(decode(-10610, 10650));
        if(!jsonDataSourceHolder.has(decode(-10578, 29895))) {
            throw new JavaSDSException(
            		SDSErrorCodes.SERVICE_DEFINITION_MUST_INCLUDE_DATASOURCE.getCode(),
                messages.getString(decode(-10624, -7791)), null);
        }
        
        // Both capability flags stay false when the definition has no capabilities string, so
        // neither the sync template nor the capability filtering below can trigger then.
        boolean hasChangeTrackingCapability = false;
        boolean hasSyncCapability = false;
        String requestedCapabilitiesString = Util.optString(jsonServiceDefinition, decode(-10600, 16050));
        if(requestedCapabilitiesString != null) {
			hasChangeTrackingCapability = Util.hasChangeTrackingCapability(requestedCapabilitiesString);
			hasSyncCapability = Util.hasSyncCapability(requestedCapabilitiesString);
        }

        // empty arrays are dropped from the definition
        if(jsonServiceDefinition.has(decode(-10596, 6358))) {
        	final JSONArray layerArray = jsonServiceDefinition.getJSONArray(decode(-10596, 6358));
			if (layerArray.length() <= 0) {
				jsonServiceDefinition.remove(decode(-10596, 6358));
			}
        }
        
        if(jsonServiceDefinition.has(decode(-10525, -1889))) {
        	final JSONArray extraArray = jsonServiceDefinition.getJSONArray(decode(-10605, -15941));
			if (extraArray.length() <= 0) {
				jsonServiceDefinition.remove(decode(-10605, -15941));
			}
        }
        
        JSONObject jsonServiceDefinitionAfterMerge;
        JSONArray allLayerIds;
        JSONObject jsonTables;
        Connection conn = null;
        DatabaseMetaData dbMetaData = null;
        SpatialDialectProvider sdProvider = null;
		try {
			// Takes the template path only when both arrays are absent, which includes the case
			// where the steps above dropped them for being empty.
			if (!jsonServiceDefinition.has(decode(-10596, 6358)) && !jsonServiceDefinition.has(decode(-10605, -15941))) {
				// no layers given: start from the service template
				jsonServiceDefinitionAfterMerge = new JSONObject(templates.getString(decode(-10602, 14021)));
				// Util.update folds the caller's values into the parsed template, so the caller's
				// keys win over template defaults.
				Util.update(jsonServiceDefinitionAfterMerge, jsonServiceDefinition);
				// Change tracking together with sync is refused here, after the merge but before
				// anything is created; this check runs only on the template path.
				if (hasChangeTrackingCapability && hasSyncCapability) {
					throw new JavaSDSException(SDSErrorCodes.CANNOT_ENABLE_CHANGE_TRACKING_AND_SYNC.getCode(),
							messages.getString(decode(-10519, 17895)));
				}
				if (hasSyncCapability) {
					jsonServiceDefinitionAfterMerge.put(decode(-10517, 11684),
							new JSONObject(templates.getString(decode(-10591, -29805))));
				}
				if (jsonServiceDefinition.optBoolean(decode(-10609, -29833), false)) {
					jsonServiceDefinitionAfterMerge.put(decode(-10581, -23935), true);
					if (jsonServiceDefinition.optBoolean(decode(-10580, -25275), false)) {
						jsonServiceDefinitionAfterMerge.put(decode(-10582, 14803), true);
					} else {
						final String capabilities = jsonServiceDefinitionAfterMerge.optString(decode(-10600, 16050));
						if (capabilities != null) {
							// split("") breaks the string into single characters, so each
							// character is tested against CoreUtil.editCapabilities and kept only
							// when it is not contained; for example "abc" with "b" listed becomes
							// "ac".
							final String capabilitiesWithoutEditing = Stream.of(capabilities.split(""))
									.filter(c -> !CoreUtil.editCapabilities.contains(c))
									.collect(Collectors.joining(""));
							jsonServiceDefinitionAfterMerge.put(decode(-10600, 16050), capabilitiesWithoutEditing);
						}
					}
					// Each of these two copies runs only when the caller's definition has the
					// object, replacing whatever the template held under that key.
					if (jsonServiceDefinition.has(decode(-10589, 4763))) {
						jsonServiceDefinitionAfterMerge.put(decode(-10513, -24182), jsonServiceDefinition.getJSONObject(decode(-10513, -24182)));
					}
					if (jsonServiceDefinition.has(decode(-10621, 11455))) {
						jsonServiceDefinitionAfterMerge.put(decode(-10518, -8741), jsonServiceDefinition.getJSONObject(decode(-10518, -8741)));
					}
				}
				// Both branches normalize the merged definition before the layer loop reads its
				// tables and layer ids.
				EditUtil.normalizeInternalServiceDefinition(jsonServiceDefinitionAfterMerge);
			} else {
				jsonServiceDefinitionAfterMerge = jsonServiceDefinition;
				
				if(hasSyncCapability && requestedCapabilitiesString != null) {
					// Each character is trimmed and compared, ignoring case, against one token,
					// and every match is removed from the capabilities; this runs only when sync
					// was requested on the branch that keeps the caller's definition.
					final String filteredCapabilities = Stream.of(requestedCapabilitiesString.split("")).map(String::trim)
							.filter(c -> !decode(-10618, -7603).equalsIgnoreCase(c))
							.collect(Collectors.joining(""));
					jsonServiceDefinitionAfterMerge.put(decode(-10600, 16050), filteredCapabilities);
				}
				EditUtil.normalizeInternalServiceDefinition(jsonServiceDefinitionAfterMerge);
				
				// A database connection, its metadata and the spatial dialect provider are
				// obtained only when the definition has tables; the connection is fetched through
				// Initializer by the data source name under the data source holder.
				if(jsonServiceDefinitionAfterMerge.has(decode(-10596, 6358))) {
					conn = Initializer.getAdminConnection(tid,
							jsonDataSourceHolder.getJSONObject(decode(-10578, 29895)).getString(decode(-10595, -4075)), null, null);
					dbMetaData = conn.getMetaData();
					sdProvider = Initializer.getSpatialDialectProvider(conn);
				}
			}

			// Layer ids are read from a separate array and each id is looked up as a key of the
			// tables object, so every listed id must name a table or getJSONObject throws.
			jsonTables = jsonServiceDefinitionAfterMerge.getJSONObject(decode(-10596, 6358));
			allLayerIds = jsonServiceDefinitionAfterMerge.getJSONArray(decode(-10597, -13512));
			JSONObject jsonLayer;
			JSONObject jsonLayerElements;
			for (int i = 0; i < allLayerIds.length(); i++) {
				jsonLayer = jsonTables.getJSONObject(allLayerIds.getString(i));
				jsonLayerElements = jsonLayer.getJSONObject(decode(-10587, -27041));

				// The dialect provider reads the layer's properties through the open connection
				// and metadata and writes them into jsonLayer, before the corrections below run.
				sdProvider.discoverLayerProperties(conn, dbMetaData, jsonLayer);

				// move a value given in the layer elements up to the layer
				final String elementValue = Util.optString(jsonLayerElements, decode(-10622, 18378));
				// The value is put on the layer under one key and then removed from the elements
				// under another key.
				if(elementValue != null) {
					jsonLayer.put(decode(-10592, 23025), elementValue);
					jsonLayerElements.remove(decode(-10561, -26450));
				}
				
				// last minute corrections
				if (jsonLayer.has(decode(-10523, 30051))) {
					jsonLayer.put(decode(-10510, 28517), true);
				}

				// match the requested field name against the layer's field names
				final String requestedFieldName = Util.optString(jsonLayer, decode(-10588, 7154));
				
				if(requestedFieldName != null) {
					// The search stops at the first field name that matches ignoring case and
					// stores that name in the layer's own spelling; when nothing matches the layer
					// is left unchanged.
					final JSONArray jsonFieldNames = LyrDefUtil.getFieldNames(jsonLayer, true);
					for (int k = 0; k < jsonFieldNames.length(); k++) {
						final String fieldName = jsonFieldNames.getString(k);
						if (requestedFieldName.equalsIgnoreCase(fieldName)) {
							jsonLayer.put(decode(-10512, -18308), fieldName);
							break;
						}
					}
				}
			} // for each layer
		} catch (Exception e) {
			// Any failure is logged at severe level and rethrown unchanged, so callers still see
			// the original exception.
			logger.severe(e.getMessage());
			throw e;
		} finally {
			// Closing happens on success and failure alike; a failure while closing is only
			// logged, so it never hides the exception being rethrown from the block above.
			try {
				if (conn != null) { conn.close();}
			} catch (Exception e) {
				logger.severe(e.getMessage());
			}
		}


    	// cleanup
        if(jsonServiceDefinitionAfterMerge.optBoolean(decode(-10565, 19626))) {
        	final JSONObject jsonServiceElement = jsonServiceDefinitionAfterMerge.getJSONObject(decode(-10511, 4209));
			// The key is removed only when the flag is set and the service element lacks one
			// entry; the removed key is the same one whose flag later selects the
			// underlying-service update.
			if (!jsonServiceElement.has(decode(-10566, 7849))) {
				jsonServiceDefinitionAfterMerge.remove(decode(-10515, 447));
            }
        }

		MetadataUtil metadataUtil = new MetadataUtil();
		// Metadata is collected unless one flag is set; it receives the dialect provider, which is
		// still null when no connection was opened.
		if(!jsonServiceDefinitionAfterMerge.optBoolean(decode(-10571, -23119))) {
			metadataUtil.collectMetadata(tid,
				serviceName, jsonServiceDefinitionAfterMerge, sdProvider);
		}
		
		jsonServiceDefinitionAfterMerge.remove(decode(-10516, 11305));

		// right, finally create service
    	Initializer.createFeatureService(tid, jsonServiceDefinitionAfterMerge);
    	
    	
    	// update the underlying services referenced by the new service
    	
    	if(jsonServiceDefinitionAfterMerge.optBoolean(decode(-10515, 447))) {
    		final JSONObject jsonMergedService = jsonServiceDefinitionAfterMerge.getJSONObject(decode(-10511, 4209));
    		if(jsonMergedService.has(decode(-10577, 11554))) {
    			final JSONArray jsonUnderlyingServices = jsonMergedService.getJSONArray(decode(-10577, 11554));
        		for(int i = 0; i < jsonUnderlyingServices.length(); i++) {
        			final String underlyingServiceId = jsonUnderlyingServices.getJSONObject(i).getString(decode(-10595, -4075));
        			final JSONObject underlyingService = Initializer.getService(tid, underlyingServiceId);
        			if (underlyingService == null) {
						continue;
					}

        			// The stored service is deep-copied, changed and then written back through
        			// editService, so the object returned by getService is not edited in place.
        			final JSONObject jsonUnderlyingServiceCopy = JSONUtility.deepCopy(underlyingService);
        			final JSONObject jsonUnderlyingTables = jsonUnderlyingServiceCopy.getJSONObject(decode(-10596, 6358));
        			final JSONArray underlyingLayerIds = jsonUnderlyingServiceCopy.getJSONArray(decode(-10527, 17312));
        			for(int j = 0; j < underlyingLayerIds.length(); j++) {
        				final JSONObject table = jsonUnderlyingTables.getJSONObject(underlyingLayerIds.getString(j)).getJSONObject(decode(-10587, -27041));
        				// For each underlying table, the primary source layer id found in its view
        				// definition is turned into a string key and looked up in the new
        				// service's tables; up to two string values are copied from that layer's
        				// elements when present.
        				final JSONObject viewDefinition = jsonTables.getJSONObject(String.valueOf(ViewLyrDefUtil.getPrimarySourceLayerId(table.getJSONObject(decode(-10608, -24899))))).getJSONObject(decode(-10587, -27041));
						if (viewDefinition.has(decode(-10586, 8379))) {
							table.put(decode(-10576, 24893), viewDefinition.getString(decode(-10576, 24893)));
						}
						if (viewDefinition.has(decode(-10616, -12129))) {
							table.put(decode(-10612, -7170), viewDefinition.getString(decode(-10612, -7170)));
						}
					}
        			// Each underlying service is written back once, after all its tables were
        			// updated; services missing from Initializer are skipped above without an
        			// error.
        			Initializer.editService(tid, underlyingServiceId, jsonUnderlyingServiceCopy);
        		}
        	}
    	}
    	
        final JSONObject data = new JSONObject();
        // Success is reported with one true flag, the same key refresh uses.
        data.put(decode(-10593, 13760), true);
        return data;
    }

    
    /**
     * Creates a tracking service from an existing location service: the location service's service
     * object is deep-copied, renamed, placed into a parsed template and created through
     * createService, after which layers from a second template are added through
     * AdminFeatureServiceResource with the caller's token. A missing location name, a missing
     * service name, or a location service that Initializer does not know throws a
     * JavaSDSException.
     */
    private JSONObject createLocationTrackingService(
    	String tid,
    	JSONObject jsonServiceDefinition,
    	String token,
    	String referer)
        throws Exception {

    	String locationService = Util.optString(jsonServiceDefinition, decode(-10598, -1093));
    	// strip any prefix before the location service name
    	if(locationService != null) {
	    	// When the name holds one of two markers, everything up to and including the marker is
	    	// cut off, leaving only the text after it; the first marker checked wins.
	    	if(locationService.indexOf(decode(-10619, 28318)) >= 0) {
	    		locationService = locationService.substring(locationService.indexOf(decode(-10603, -21794)) + decode(-10603, -21794).length(), locationService.length());
	    	} else if(locationService.indexOf(decode(-10607, -4295)) >= 0) {
	    		locationService = locationService.substring(locationService.indexOf(decode(-10606, 1177)) + decode(-10606, 1177).length(), locationService.length());
	    	}
    	}
    	
        if(locationService == null) {
            throw new JavaSDSException(
    		SDSErrorCodes.LOCATION_TRACKING_SERVICE_NAME_NOT_PRESENT.getCode(),
                messages.getString(decode(-10522, 12194)), null);
        }
        
        String serviceName = Util.optString(jsonServiceDefinition, decode(-10595, -4075));
        if(serviceName == null) {
            throw new JavaSDSException(
    		SDSErrorCodes.SERVICE_DEFINITION_MUST_INCLUDE_NAME.getCode(),
                messages.getString(decode(-10594, 15833)), null);
        }
        
        // The name is normalized before it is used both as the new service's name and as the
        // target of addToDefinition, so both calls see the same spelling.
        serviceName = Util.normalizeServiceName(serviceName);
        
        final JSONObject jsonLocationService = Initializer.getService(tid, locationService);
        if(jsonLocationService == null) {
            throw new JavaSDSException(
    		SDSErrorCodes.LOCATION_TRACKING_SERVICE_NAME_NOT_PRESENT.getCode(),
                messages.getString(decode(-10522, 12194)), null);
        }
        final JSONObject jsonLocationServiceCopy = JSONUtility.deepCopy(jsonLocationService.getJSONObject(decode(-10511, 4209)));
        jsonLocationServiceCopy.put(decode(-10595, -4075), serviceName);
        
        final String serviceTemplate = templates.getString(decode(-10572, 941));
        final JSONObject jsonTrackingServiceDefinition = new JSONObject(serviceTemplate);
        // The template's own service element is replaced by the copied location service, so only
        // its surrounding settings come from the template.
        jsonTrackingServiceDefinition.remove(decode(-10511, 4209));
        jsonTrackingServiceDefinition.put(decode(-10511, 4209), jsonLocationServiceCopy);
        jsonTrackingServiceDefinition.put(decode(-10581, -23935), true);
        // The capabilities are set to one fixed string, regardless of what the caller's definition
        // asked for.
        jsonTrackingServiceDefinition.put(decode(-10600, 16050), decode(-10583, -5467));
        jsonTrackingServiceDefinition.put(decode(-10514, 18764), true);
        jsonTrackingServiceDefinition.put(decode(-10521, -17268), true);

        final JSONObject jsonTemplateSection = jsonTrackingServiceDefinition.getJSONObject(decode(-10509, -2329));
        jsonTemplateSection.put(decode(-10567, -2281), true);
        
        // createService edits this template definition in place and registers the service; the
        // layers below are added only after it returns.
        JSONObject result = createService(tid, jsonTrackingServiceDefinition);

        final String layersTemplate = templates.getString(decode(-10562, 10366));
        final JSONObject jsonLayersDefinition = new JSONObject(layersTemplate);
        final JSONArray jsonTables = jsonLayersDefinition.getJSONArray(decode(-10596, 6358));
        for(int i = 0; i < jsonTables.length(); i++) {
            final JSONObject layerToAdd = jsonTables.getJSONObject(i);
            final JSONObject jsonLayerElements = layerToAdd.getJSONObject(decode(-10587, -27041));
            // Every table in the layers template gets the location service name written into one
            // nested object of its elements, linking the new layers to that service.
            jsonLayerElements.getJSONObject(decode(-10604, -30345)).put(decode(-10623, 29066), locationService);
        }
 
        new AdminFeatureServiceResource().addToDefinition(null, null, token, null, null, null, false, null, null, false, tid, serviceName, jsonLayersDefinition);
        
        result.put(decode(-10593, 13760), true);
        return result;
    }

    
    /**
     * Creates a base service from a template, adds two template layers and then locks, flags and
     * saves the service; if any step fails after the service was registered, it is deleted again.
     * The service name and data source are read from the caller's definition, and their absence
     * throws a JavaSDSException.
     */
    private JSONObject createServiceWithRollback(String tid, JSONObject jsonServiceDefinition) throws Exception {
        // result stays an empty object until createService returns, so a failure before that point
        // gives the catch block no flag and deletes nothing.
        JSONObject result = new JSONObject();
        String newServiceName = null;
        try {
        	jsonServiceDefinition.remove(decode(-10585, -446));
        	
            final JSONObject jsonService = jsonServiceDefinition.getJSONObject(decode(-10520, 31918));
            
            newServiceName = Util.optString(jsonService, decode(-10574, -4769));
            if(newServiceName == null) {
                throw new JavaSDSException(
    			SDSErrorCodes.SERVICE_DEFINITION_MUST_INCLUDE_NAME.getCode(),
                    messages.getString(decode(-10613, 22825)), null);
            }
            
            newServiceName = Util.normalizeServiceName(newServiceName);

            final JSONObject jsonDataSource = jsonService.getJSONObject(decode(-10563, -28454)).optJSONObject(decode(-10564, 2764));
            if(jsonDataSource == null) {
                throw new JavaSDSException(
    			SDSErrorCodes.SERVICE_DEFINITION_MUST_INCLUDE_DATASOURCE.getCode(),
                    messages.getString(decode(-10599, -19673)), null);
            }

            // Only the data source name is copied into the template; other data source entries of
            // the caller's definition are not carried over.
            final String dataSourceName = jsonDataSource.getString(decode(-10595, -4075));

            final String baseServiceTemplate = templates.getString(decode(-10569, 29655));
            final JSONObject jsonBaseServiceDefinition = new JSONObject(baseServiceTemplate);
            final JSONObject jsonBaseService = jsonBaseServiceDefinition.getJSONObject(decode(-10511, 4209));
            jsonBaseService.put(decode(-10595, -4075), newServiceName);
            
            final JSONObject jsonDataSourceHolder = jsonBaseService.getJSONObject(decode(-10610, 10650));
            final JSONObject jsonTableDataSource = jsonDataSourceHolder.optJSONObject(decode(-10578, 29895));
            jsonTableDataSource.put(decode(-10595, -4075), dataSourceName);
            
            jsonBaseServiceDefinition.put(decode(-10601, -25964), decode(-10579, 20354));
            // Two fixed settings on the base definition, one a string and one the number 50, set
            // before createService runs.
            jsonBaseServiceDefinition.put(decode(-10524, 25537), 50);


            result = createService(tid, jsonBaseServiceDefinition);

            final String firstLayerTemplate = templates.getString(decode(-10614, -23218));
            final String secondLayerTemplate = templates.getString(decode(-10575, 29544));
            final JSONObject jsonFirstLayer = new JSONObject(firstLayerTemplate);
            final JSONObject jsonSecondLayer = new JSONObject(secondLayerTemplate);
            
            final JSONArray jsonLayersToAdd = new JSONArray();
            jsonLayersToAdd.put(jsonFirstLayer);
            jsonLayersToAdd.put(jsonSecondLayer);
            
            final JSONArray jsonProvidedLayers = jsonServiceDefinition.optJSONArray(decode(-10573, -7040));
            if(jsonProvidedLayers != null && jsonProvidedLayers.length() != 0) {
	            // The loop runs over the two template layers, so at most the first two provided
	            // layers are used; it stops at the first index where no provided layer object
	            // exists.
	            for(int i = 0; i < jsonLayersToAdd.length(); i++) {
	            	final JSONObject jsonProvidedLayer = jsonProvidedLayers.optJSONObject(i);
					if (jsonProvidedLayer == null) {
						break;
					}
					final JSONObject jsonLayerToAdd = jsonLayersToAdd.getJSONObject(i).optJSONObject(decode(-10611, -22725));
					final JSONObject jsonProvidedElements = jsonProvidedLayer.optJSONObject(decode(-10587, -27041));
	            	if(jsonProvidedElements != null) {
						final JSONObject jsonProvidedValue = jsonProvidedElements.optJSONObject(decode(-10584, 17476));
						if (jsonProvidedValue != null) {
							// A provided object replaces the template's value under that key only
							// when both the elements and the object exist; otherwise the template
							// value stays.
							jsonLayerToAdd.put(decode(-10526, -24130), jsonProvidedValue);
						}
	            	}
	            }
            }

	        JSONObject definitionToAdd = new JSONObject();
	        definitionToAdd.put(decode(-10596, 6358), jsonLayersToAdd);
	        new AdminFeatureServiceResource().addToDefinition(null, null, null, null, null, null, false, null, null, false, tid, newServiceName, definitionToAdd);

	        // The created service is deep-copied before the flag is set, and the copy is saved
	        // with editService while the service is locked.
	        final JSONObject jsonCreatedService = JSONUtility.deepCopy(Initializer.getService(tid, newServiceName));
	        Initializer.lockService(tid, newServiceName);
	        jsonCreatedService.put(decode(-10570, 11922), true);
	        Initializer.editService(tid, newServiceName, jsonCreatedService);
        } catch(Exception e) {
			// roll back the partly created service
			if (result.optBoolean(decode(-10617, 25511)) && newServiceName != null) {
				// deleteFeatureService removes the partly built service before the original
				// exception is rethrown.
				deleteFeatureService(tid, newServiceName);
			}
			throw e;
        } finally {
        	// Unlocking runs on every exit, including failures that happen before lockService is
        	// reached.
        	Initializer.unlockService(tid, newServiceName);
        }

        return result;
    }

    /**
     * Passes the name to Initializer with a false third argument; the rollback in
     * createServiceWithRollback also deletes through this method.
     */
    public void deleteFeatureService(String tid, String serviceName) throws Exception {
        Initializer.deleteFeatureService(tid, serviceName, false);
    }

	static {
		// unpack the masked string table
		String[] table = new String[84];
		// Fills the table segment by segment: each segment is copied from the packed text, XORed
		// character by character with mask ^ salt, where salt cycles through seven values by
		// position, and the character after the segment gives the next segment's length.
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int segmentLength = '\u0011';
		int position = -1;
		int mask = 60;
		boolean secondPart = false;
		while (true) {
			position++;
			// position first moves past the previous length character, then the segment is taken
			// from there; the loop runs twice, and the second part restarts with its own first
			// length and mask.
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();
			int k = 0;
			do {
				int salt;
				switch (k % 7) {
					case 0: salt = 38; break;
					case 1: salt = 3; break;
					case 2: salt = 4; break;
					case 3: salt = 92; break;
					case 4: salt = 29; break;
					case 5: salt = 80; break;
					default: salt = 28; break;
				}
				chars[k] = (char) (chars[k] ^ (mask ^ salt));
				k++;
			} while (k < chars.length);
			// Entries are interned so equal strings share one instance.
			table[count++] = new String(chars).intern();
			position += segmentLength;
			if (position < packedLength) {
				segmentLength = packed.charAt(position);
				continue;
			}
			if (secondPart) {
				break;
			}
			secondPart = true;
			packed = "";
			packedLength = packed.length();
			segmentLength = '\u0012';
			position = -1;
			mask = 40;
		}
		// Both arrays are assigned before the bundles are loaded, because decode reads them to
		// produce the bundle names.
		encodedStrings = table;
		decodedStrings = new String[84];
		messages = ResourceBundle.getBundle(decode(-10615, 23435));
		templates = ResourceBundle.getBundle(decode(-10568, -17737));
		logger = Logger.getLogger(AdminServicesResource.class.getName());
	}

	/**
	 * Maps the first argument to a table index, then unmasks that entry once and caches the
	 * result, so later calls with the same index return the cached string whatever seed they pass.
	 */
	private static String decode(int id, int seed) {
		// The index is the XOR with a fixed constant, kept to 16 bits; for example -10591 XOR
		// 0xffffd6a1 is 0, the first entry.
		int index = (id ^ 0xffffd6a1) & 0xffff;
		if (decodedStrings[index] == null) {
			char[] chars = encodedStrings[index].toCharArray();
			int key;
			// The entry's first character, taken as a byte, selects a key from a fixed 256-entry
			// table, so every byte value has a key.
			switch (chars[0] & 0xff) {
				case 0: key = 39; break;
				case 1: key = 62; break;
				case 2: key = 168; break;
				case 3: key = 246; break;
				case 4: key = 213; break;
				case 5: key = 221; break;
				case 6: key = 123; break;
				case 7: key = 79; break;
				case 8: key = 194; break;
				case 9: key = 17; break;
				case 10: key = 247; break;
				case 11: key = 44; break;
				case 12: key = 200; break;
				case 13: key = 212; break;
				case 14: key = 70; break;
				case 15: key = 64; break;
				case 16: key = 199; break;
				case 17: key = 109; break;
				case 18: key = 252; break;
				case 19: key = 21; break;
				case 20: key = 23; break;
				case 21: key = 46; break;
				case 22: key = 10; break;
				case 23: key = 60; break;
				case 24: key = 255; break;
				case 25: key = 232; break;
				case 26: key = 93; break;
				case 27: key = 249; break;
				case 28: key = 65; break;
				case 29: key = 205; break;
				case 30: key = 100; break;
				case 31: key = 27; break;
				case 32: key = 67; break;
				case 33: key = 239; break;
				case 34: key = 71; break;
				case 35: key = 1; break;
				case 36: key = 108; break;
				case 37: key = 29; break;
				case 38: key = 40; break;
				case 39: key = 131; break;
				case 40: key = 49; break;
				case 41: key = 203; break;
				case 42: key = 126; break;
				case 43: key = 230; break;
				case 44: key = 88; break;
				case 45: key = 112; break;
				case 46: key = 73; break;
				case 47: key = 188; break;
				case 48: key = 83; break;
				case 49: key = 146; break;
				case 50: key = 218; break;
				case 51: key = 14; break;
				case 52: key = 163; break;
				case 53: key = 106; break;
				case 54: key = 148; break;
				case 55: key = 94; break;
				case 56: key = 132; break;
				case 57: key = 55; break;
				case 58: key = 156; break;
				case 59: key = 234; break;
				case 60: key = 206; break;
				case 61: key = 208; break;
				case 62: key = 96; break;
				case 63: key = 34; break;
				case 64: key = 118; break;
				case 65: key = 211; break;
				case 66: key = 138; break;
				case 67: key = 0; break;
				case 68: key = 103; break;
				case 69: key = 242; break;
				case 70: key = 41; break;
				case 71: key = 210; break;
				case 72: key = 125; break;
				case 73: key = 201; break;
				case 74: key = 107; break;
				case 75: key = 121; break;
				case 76: key = 143; break;
				case 77: key = 186; break;
				case 78: key = 42; break;
				case 79: key = 155; break;
				case 80: key = 235; break;
				case 81: key = 178; break;
				case 82: key = 48; break;
				case 83: key = 195; break;
				case 84: key = 158; break;
				case 85: key = 122; break;
				case 86: key = 20; break;
				case 87: key = 229; break;
				case 88: key = 159; break;
				case 89: key = 171; break;
				case 90: key = 144; break;
				case 91: key = 231; break;
				case 92: key = 52; break;
				case 93: key = 43; break;
				case 94: key = 150; break;
				case 95: key = 223; break;
				case 96: key = 119; break;
				case 97: key = 32; break;
				case 98: key = 240; break;
				case 99: key = 54; break;
				case 100: key = 169; break;
				case 101: key = 207; break;
				case 102: key = 202; break;
				case 103: key = 35; break;
				case 104: key = 98; break;
				case 105: key = 30; break;
				case 106: key = 228; break;
				case 107: key = 161; break;
				case 108: key = 145; break;
				case 109: key = 18; break;
				case 110: key = 238; break;
				case 111: key = 91; break;
				case 112: key = 92; break;
				case 113: key = 12; break;
				case 114: key = 137; break;
				case 115: key = 243; break;
				case 116: key = 117; break;
				case 117: key = 181; break;
				case 118: key = 66; break;
				case 119: key = 116; break;
				case 120: key = 179; break;
				case 121: key = 58; break;
				case 122: key = 89; break;
				case 123: key = 95; break;
				case 124: key = 56; break;
				case 125: key = 2; break;
				case 126: key = 172; break;
				case 127: key = 57; break;
				case 128: key = 177; break;
				case 129: key = 160; break;
				case 130: key = 192; break;
				case 131: key = 225; break;
				case 132: key = 90; break;
				case 133: key = 87; break;
				case 134: key = 120; break;
				case 135: key = 174; break;
				case 136: key = 113; break;
				case 137: key = 22; break;
				case 138: key = 154; break;
				case 139: key = 15; break;
				case 140: key = 140; break;
				case 141: key = 78; break;
				case 142: key = 236; break;
				case 143: key = 86; break;
				case 144: key = 74; break;
				case 145: key = 197; break;
				case 146: key = 31; break;
				case 147: key = 8; break;
				case 148: key = 28; break;
				case 149: key = 128; break;
				case 150: key = 130; break;
				case 151: key = 193; break;
				case 152: key = 110; break;
				case 153: key = 182; break;
				case 154: key = 33; break;
				case 155: key = 157; break;
				case 156: key = 3; break;
				case 157: key = 102; break;
				case 158: key = 217; break;
				case 159: key = 85; break;
				case 160: key = 16; break;
				case 161: key = 111; break;
				case 162: key = 224; break;
				case 163: key = 4; break;
				case 164: key = 204; break;
				case 165: key = 183; break;
				case 166: key = 37; break;
				case 167: key = 141; break;
				case 168: key = 241; break;
				case 169: key = 187; break;
				case 170: key = 45; break;
				case 171: key = 151; break;
				case 172: key = 176; break;
				case 173: key = 84; break;
				case 174: key = 105; break;
				case 175: key = 115; break;
				case 176: key = 251; break;
				case 177: key = 180; break;
				case 178: key = 245; break;
				case 179: key = 9; break;
				case 180: key = 237; break;
				case 181: key = 50; break;
				case 182: key = 24; break;
				case 183: key = 244; break;
				case 184: key = 153; break;
				case 185: key = 53; break;
				case 186: key = 170; break;
				case 187: key = 227; break;
				case 188: key = 75; break;
				case 189: key = 173; break;
				case 190: key = 250; break;
				case 191: key = 214; break;
				case 192: key = 72; break;
				case 193: key = 76; break;
				case 194: key = 97; break;
				case 195: key = 63; break;
				case 196: key = 133; break;
				case 197: key = 136; break;
				case 198: key = 139; break;
				case 199: key = 185; break;
				case 200: key = 152; break;
				case 201: key = 248; break;
				case 202: key = 26; break;
				case 203: key = 226; break;
				case 204: key = 189; break;
				case 205: key = 165; break;
				case 206: key = 254; break;
				case 207: key = 190; break;
				case 208: key = 6; break;
				case 209: key = 175; break;
				case 210: key = 82; break;
				case 211: key = 81; break;
				case 212: key = 184; break;
				case 213: key = 164; break;
				case 214: key = 233; break;
				case 215: key = 135; break;
				case 216: key = 59; break;
				case 217: key = 19; break;
				case 218: key = 51; break;
				case 219: key = 129; break;
				case 220: key = 166; break;
				case 221: key = 104; break;
				case 222: key = 77; break;
				case 223: key = 198; break;
				case 224: key = 147; break;
				case 225: key = 7; break;
				case 226: key = 215; break;
				case 227: key = 11; break;
				case 228: key = 5; break;
				case 229: key = 69; break;
				case 230: key = 149; break;
				case 231: key = 38; break;
				case 232: key = 191; break;
				case 233: key = 61; break;
				case 234: key = 124; break;
				case 235: key = 253; break;
				case 236: key = 68; break;
				case 237: key = 101; break;
				case 238: key = 80; break;
				case 239: key = 134; break;
				case 240: key = 216; break;
				case 241: key = 196; break;
				case 242: key = 114; break;
				case 243: key = 36; break;
				case 244: key = 162; break;
				case 245: key = 13; break;
				case 246: key = 219; break;
				case 247: key = 222; break;
				case 248: key = 47; break;
				case 249: key = 127; break;
				case 250: key = 209; break;
				case 251: key = 25; break;
				case 252: key = 220; break;
				case 253: key = 142; break;
				case 254: key = 167; break;
				default: key = 99; break;
			}
			// The seed's low byte minus the key, wrapped into 0 to 255, is the starting mask for
			// even positions; for example a low byte of 10 and a key of 30 give -20, which becomes
			// 236.
			int evenMask = (seed & 0xff) - key;
			if (evenMask < 0) {
				evenMask += 256;
			}
			// The seed's second byte gives the starting mask for odd positions in the same way.
			int oddMask = ((seed & 0xffff) >>> 8) - key;
			if (oddMask < 0) {
				oddMask += 256;
			}
			for (int i = 0; i < chars.length; i++) {
				if ((i % 2) == 0) {
					chars[i] = (char) (chars[i] ^ evenMask);
					// After each character is unmasked, the mask is rotated right by three bits
					// within a byte and XORed with the unmasked character, so every mask depends
					// on the earlier characters of the same parity.
					evenMask = ((evenMask >>> 3 | evenMask << 5) ^ chars[i]) & 0xff;
				} else {
					chars[i] = (char) (chars[i] ^ oddMask);
					oddMask = ((oddMask >>> 3 | oddMask << 5) ^ chars[i]) & 0xff;
				}
			}
			// The unmasked string is interned and stored, so each index is computed at most once,
			// unless two threads reach the null check at the same time and both compute it.
			decodedStrings[index] = new String(chars).intern();
		}
		return decodedStrings[index];
	}
}
