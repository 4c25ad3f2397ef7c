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

/**
 * Provides administration operations for feature services.
 */
public class AdminServicesResource {

	/* Key table used when decoding string constants, indexed by the first character */
	private static final int[] KEY_TABLE = {
		98, 220, 174, 134, 92, 149, 201, 161, 22, 162,
		198, 171, 186, 5, 122, 190, 1, 40, 9, 81,
		170, 7, 128, 49, 93, 242, 235, 56, 32, 85,
		107, 13, 0, 57, 192, 208, 65, 211, 234, 97,
		26, 184, 3, 226, 224, 159, 45, 18, 180, 225,
		141, 249, 104, 138, 189, 221, 157, 183, 100, 181,
		205, 236, 21, 77, 105, 199, 209, 29, 252, 35,
		212, 179, 90, 195, 75, 125, 102, 153, 172, 217,
		116, 251, 126, 137, 48, 246, 19, 239, 24, 254,
		101, 164, 28, 167, 133, 247, 166, 197, 219, 237,
		37, 131, 42, 53, 216, 69, 143, 74, 27, 215,
		193, 158, 231, 33, 238, 120, 233, 188, 94, 240,
		41, 123, 16, 244, 96, 87, 60, 8, 34, 103,
		89, 202, 80, 70, 124, 210, 214, 160, 25, 163,
		136, 95, 151, 118, 88, 11, 12, 165, 17, 176,
		156, 106, 55, 139, 187, 253, 132, 223, 148, 135,
		175, 46, 129, 99, 111, 50, 23, 130, 110, 76,
		222, 119, 196, 114, 113, 68, 58, 155, 177, 31,
		169, 10, 51, 191, 152, 79, 227, 84, 115, 248,
		245, 86, 64, 206, 39, 38, 204, 63, 71, 117,
		173, 66, 61, 140, 200, 2, 72, 182, 62, 36,
		78, 73, 150, 232, 154, 145, 241, 203, 44, 168,
		15, 91, 52, 67, 47, 109, 83, 59, 147, 218,
		14, 54, 255, 230, 229, 4, 207, 127, 142, 146,
		178, 243, 30, 112, 194, 43, 6, 108, 228, 144,
		185, 20, 250, 82, 121, 213
	};

	/* Encoded string constants */
	private static final String[] ENCODED_STRINGS;

	/* Decoded string constants, filled on first use */
	private static final String[] DECODED_STRINGS;
	
	/* Localization bundle */
	private static ResourceBundle bundle;
	
	/* Logger */
	private static Logger logger;

	static {
		// Unpack the length-prefixed segments of both blobs
		int[] masks = { 64, 87, 52, 100, 14, 84, 127 };
		String[] unpacked = new String[87];
		int count = 0;
		String blob = "";
		int blobLength = "".length();
		int segmentLength = 17;
		int position = -1;
		int seed = 106;
		boolean secondBlob = false;
		while (true) {
			position++;
			char[] chars = blob.substring(position, position + segmentLength).toCharArray();
			int index = 0;
			do {
				chars[index] = (char) (chars[index] ^ (seed ^ masks[index % 7]));
				index++;
			} while (index < chars.length);
			unpacked[count++] = new String(chars).intern();
			position += segmentLength;
			if (position < blobLength) {
				segmentLength = blob.charAt(position);
			} else if (!secondBlob) {
				blob = "";
				blobLength = "".length();
				segmentLength = 29;
				position = -1;
				seed = 68;
				secondBlob = true;
			} else {
				break;
			}
		}
		ENCODED_STRINGS = unpacked;
		DECODED_STRINGS = new String[87];
		bundle = ResourceBundle.getBundle(decode(19972, 28547));
		logger = Logger.getLogger(AdminServicesResource.class.getName());
	}

	public AdminServicesResource() {
		super();
	}
	
	/**
	 * Retrieves the definitions of all services, ordered by service name.
	 * @param tid Database ID.
	 * @return JSONObject holding an array with the service definitions.
	 * @throws Exception
	 */
	public JSONObject listServices(String tid) throws Exception {
		JSONObject servicesDef = Initializer.getServices(tid);
		
		String[] serviceNames = JSONObject.getNames(servicesDef);
		
		JSONObject response = new JSONObject();
		if (serviceNames == null) {
			response.put(decode(20035, -15538), new JSONArray());
			return response;
		}
		
		// Sort service names to return alphabetically ordered list
		Arrays.sort(serviceNames);

		JSONArray services = new JSONArray();
		for (String _serviceName : serviceNames) {
			JSONObject service = servicesDef.getJSONObject(_serviceName);
			services.put(service);
		}
		
		response.put(decode(19988, 23798), services);

		return response;
	}
	
	/**
	 * Retrieves services definition as JSONObject.
	 * @param tid Database ID.
	 * @return JSON object with all services definition.
	 * @throws Exception
	 */
	public JSONObject getServices(String tid) throws Exception {
		return Initializer.getServices(tid);
	}
	
	/**
	 * Refreshes the feature services of the given database.
	 * @param tid Database ID.
	 * @return Success feedback
	 * @throws Exception
	 */
	public JSONObject refresh(String tid) throws Exception {
		Initializer.refresh(tid);
		
		JSONObject response = new JSONObject();
		response.put(decode(20047, 4932), true);
		return response;
	}
	
	/**
	 * Creates a feature service for a database table or a view.
	 * @param tid Database ID.
	 * @param serviceDefinition service definition in JSON format
	 * @param token token passed on to the service edits
	 * @param referer referer of the request (not used)
	 * @return Success feedback
	 * @throws Exception
	 */
	public JSONObject createFeatureService(String tid, String serviceDefinition, String token, String referer)
			throws Exception {
		
		if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, decode(20055, -3805) + serviceDefinition);
		}
		
		JSONObject response = new JSONObject();
		if ( !EsriUtil.isBlank(serviceDefinition) ) {
			JSONObject serviceDef = new JSONObject(serviceDefinition);

			// Secure service definition
			MetadataUtil.secureServiceDefinition(serviceDef);
			
			if ( serviceDef.optBoolean(decode(20021, 9192)) ) {
				// In this case, service is created in steps: an internal service definition first,
				// then its layers are added using addToDefinition
				if (!serviceDef.optBoolean(decode(20032, -17068))) {
					response = createServiceWithRollback(tid, token, serviceDef);
				} else {
					response = createServiceFromTemplate(tid, serviceDef, token);
				}
			} else {
				// In this case, service definition is created directly from the given definition
				response = createServiceInternal(tid, token, serviceDef);
			}
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, decode(20014, -1128) + response.toString());
		}

		return response;
	}

	/**
	 * Creates a feature service for a database table or a view.
	 * @param tid Database ID.
	 * @param templateToken token passed on to the service edits
	 * @param serviceDef service definition in JSONObject format
	 * @return Success feedback
	 * @throws Exception
	 */
	private JSONObject createServiceInternal(String tid, String templateToken, JSONObject serviceDef) throws Exception {
		JSONObject response = new JSONObject();

		// Check that service definition includes a service name
		JSONObject serviceInfo = serviceDef.getJSONObject(decode(20025, -23569));
		String serviceName = Util.optString(serviceInfo, decode(20029, -3762));
		if (serviceName == null) {
			throw new JavaSDSException(SDSErrorCodes.SERVICE_DEFINITION_MUST_INCLUDE.getCode(), 
					                   Util.getUserMessage(decode(19969, 28786), new Object[]{decode(20053, -20890)}));
		}

		// Check that the data source is specified at the service level
		JSONObject dataSource = serviceInfo.getJSONObject(decode(19995, 1872));
		if ( !dataSource.has(decode(20038, 29327)) ) {
			throw new JavaSDSException(SDSErrorCodes.SERVICE_DEFINITION_MUST_INCLUDE_DATASOURCE.getCode(), 
									   Util.getUserMessage(decode(20049, -30320), new Object[0]));
		}
		
		// Extract capabilities settings
		boolean changeTracking = false;
		boolean sync = false;
		String capabilities = Util.optString(serviceDef, decode(19980, -31092));
		if (capabilities != null) {
			changeTracking = Util.hasChangeTrackingCapability(capabilities);
			sync = Util.hasSyncCapability(capabilities);
		}
		
		// Delete empty arrays (if any)
		if (serviceDef.has(decode(20023, 16461))) {
			JSONArray ds = serviceDef.getJSONArray(decode(20043, -9496));
			if (ds.length() <= 0) {
				serviceDef.remove(decode(20043, -9496));
			}
		}
		if (serviceDef.has(decode(20034, 5396))) {
			JSONArray layers = serviceDef.getJSONArray(decode(20028, 1314));
			if (layers.length() <= 0) {
				serviceDef.remove(decode(20028, 1314));
			}
		}
		
		Connection conn = null;
		DatabaseMetaData metaData = null;
		SpatialDialectProvider dialectProvider = null;
		JSONObject updatedServiceDef = null;
		JSONObject dataSources = null;
		
		try {

			if ( !serviceDef.has(decode(20043, -9496)) && !serviceDef.has(decode(20028, 1314)) ) {
				// Start from the template service definition of the resource bundle
				String s = bundle.getString(decode(19978, 15651));
				JSONObject template = new JSONObject(s);
	
				// Apply changes made by the user on the service definition to the template
				Util.update(template, serviceDef);
				
				// Change tracking and sync cannot be enabled together
				if (changeTracking && sync) {
					throw new JavaSDSException(SDSErrorCodes.CANNOT_ENABLE_CHANGE_TRACKING_AND_SYNC.getCode(), 
											   Util.getUserMessage(decode(19974, 23652), new Object[0]));
				}

				// Add the template sync properties
				if (sync) {
					String syncPropertiesJSON = bundle.getString(decode(19971, 32331));
					JSONObject sdeTemplateSyncProperties = new JSONObject(syncPropertiesJSON);
					template.put(decode(19977, -29246), sdeTemplateSyncProperties);
				}
				
				if ( serviceDef.optBoolean(decode(20010, -17870), false) ) {
					template.put(decode(20010, -17870), true);
					if ( serviceDef.optBoolean(decode(19968, -16947), false) ) {
						// Set flag
						template.put(decode(20048, -3409), true);
					} else {
						// Remove edit capabilities
						capabilities = template.optString(decode(20036, -27341));
						if ( capabilities != null ) {
							capabilities = Stream.of(capabilities.split(""))
									 .filter( capability -> !( CoreUtil.editCapabilities.contains(capability) ) )
									 .collect(Collectors.joining(""));
							template.put(decode(20036, -27341), capabilities);
						}
					}
					// Copy user settings to the template
					if (serviceDef.has(decode(19979, 5351))) {
						JSONObject copied = serviceDef.getJSONObject(decode(19991, 27645));
						template.put(decode(19991, 27645), copied);
					}
					if (serviceDef.has(decode(20044, -11295))) {
						JSONObject copied = serviceDef.getJSONObject(decode(20002, 14032));
						template.put(decode(20002, 14032), copied);
					}
				}
				
				// Normalize service definition
				EditUtil.normalizeInternalServiceDefinition(template);
				updatedServiceDef = template;
			
			} else {
				
				// Filter the capabilities of sync-enabled services
				if (sync && capabilities != null) {
					capabilities = Stream.of(capabilities.split(""))
							 .map(String::trim)
							 .filter( capability -> !( decode(20011, -6043).equalsIgnoreCase(capability) ) )
							 .collect(Collectors.joining(""));
					serviceDef.put(decode(20036, -27341), capabilities);
				}
				
				// Normalize service definition
				EditUtil.normalizeInternalServiceDefinition(serviceDef);
				
				updatedServiceDef = serviceDef;
				
				if (serviceDef.has(decode(20043, -9496))) {
					// Open connection to get gdb dialect
					conn = Initializer.getAdminConnection(tid, dataSource.getJSONObject(decode(20040, -27932)).getString(decode(20053, -20890)), null, null);
					metaData = conn.getMetaData();
					dialectProvider = Initializer.getSpatialDialectProvider(conn);
				}
			}
			
			// Update sublayer definition
			dataSources = updatedServiceDef.getJSONObject(decode(20043, -9496));
			JSONArray sources = updatedServiceDef.getJSONArray(decode(20051, -4345));
			for (int i=0; i<sources.length(); i++) {
				JSONObject layer = dataSources.getJSONObject(sources.getString(i));
				JSONObject dataSet = layer.getJSONObject(decode(20030, 18363));
				
				dialectProvider.discoverLayerProperties(conn, metaData, layer);
				
				// Move the user defined name to the layer
				String name = Util.optString(dataSet, decode(20015, -1048));
				if ( name != null ) {
					layer.put(decode(20013, -15480), name);
					dataSet.remove(decode(20003, 5333));
				}
				
				if (layer.has(decode(19970, -26933))) {
					layer.put(decode(19975, 30935), true);
				}
				
				// Use the exact case of the matching field name
				String configuredFieldName = Util.optString(layer, decode(20026, -22672));
				if (configuredFieldName != null) {
					JSONArray fields = LyrDefUtil.getFieldNames(layer, true);
					for (int j=0; j<fields.length(); j++) {
						String fieldName = fields.getString(j);
						if (configuredFieldName.equalsIgnoreCase(fieldName)) {
							layer.put(decode(20008, -24677), fieldName);
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			logger.severe(e.getMessage());
			throw e;
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				logger.severe(e.getMessage());
			}
		}

		if (updatedServiceDef.optBoolean(decode(19998, 28728))) {
			JSONObject serviceElement = updatedServiceDef.getJSONObject(decode(19993, 42));
			if ( !serviceElement.has(decode(19982, -4528)) ) {
				updatedServiceDef.remove(decode(20007, -802));
			}
		}
		
		// Collect metadata
		MetadataUtil metadataUtil = new MetadataUtil();
		if ( !updatedServiceDef.optBoolean(decode(20042, -6758)) ) {
			metadataUtil.collectMetadata(tid, serviceName, updatedServiceDef, dialectProvider);
		}
		
		updatedServiceDef.remove(decode(20009, 9447));
		Initializer.createFeatureService(tid, updatedServiceDef);
		
		// Update the related services with the properties of their source layers
		if (updatedServiceDef.optBoolean(decode(20007, -802))) {
			JSONObject serviceElement = updatedServiceDef.getJSONObject(decode(19993, 42));
			JSONArray children = serviceElement.optJSONArray(decode(19992, 8090));
			if ( children != null ) {
				for (int i = 0; i < children.length(); i++) {
					JSONObject child = children.getJSONObject(i);
					String _serviceName = child.getString(decode(20053, -20890));
					
					JSONObject _serviceDef = Initializer.getService(tid, _serviceName);
					if (_serviceDef != null) {
						_serviceDef = JSONUtility.deepCopy(_serviceDef);
	
						JSONObject _dataSources = _serviceDef.getJSONObject(decode(20043, -9496));
						JSONArray _layers = _serviceDef.getJSONArray(decode(20022, -24700));
						for (int j=0; j<_layers.length(); j++) {
							JSONObject _dataSource = _dataSources.getJSONObject(_layers.getString(j));
							JSONObject _dataSet = _dataSource.getJSONObject(decode(19986, 28726));
							JSONObject _viewDef = _dataSet.getJSONObject(decode(19984, 21690));
							
							// Primary source layer of the view in the newly created service
							JSONObject dbLayer = dataSources.getJSONObject(String.valueOf(ViewLyrDefUtil.getPrimarySourceLayerId(_viewDef)));
							JSONObject dbDataSet = dbLayer.getJSONObject(decode(19986, 28726));
							if (dbDataSet.has(decode(20012, 26447))) {
								String val = dbDataSet.getString(decode(20005, -25540));
								_dataSet.put(decode(20005, -25540), val);
							}
							if (dbDataSet.has(decode(20020, 13167))) {
								String val = dbDataSet.getString(decode(19989, -12521));
								_dataSet.put(decode(19989, -12521), val);
							}
							
							String viewSetting = Util.optString(_viewDef, decode(19996, -7569));
							if ("".equals(viewSetting)) {
								_dataSource.put(decode(20037, -14058), JSONUtility.deepCopy(dbLayer.getJSONArray(decode(20041, -4027))));
							}
						}
						
						// Update feature service
						Initializer.editService(tid, _serviceName, templateToken, _serviceDef);
					}
				}
			}
		}
		
		response.put(decode(20046, -11751), true);
		return response;
	}
	
	/**
	 * Creates a feature service from an existing service template.
	 * @param tid Database ID
	 * @param serviceDef Service definition
	 * @param templateToken token passed on to the service edits
	 * @return Success feedback
	 * @throws Exception
	 */
	private JSONObject createServiceFromTemplate(String tid, JSONObject serviceDef, String templateToken) throws Exception {
		// Check that template service name has been specified
		String templateName = Util.optString(serviceDef, decode(20050, 5275));
		if (templateName == null) {
			throw new JavaSDSException(SDSErrorCodes.SERVICE_DEFINITION_MUST_INCLUDE.getCode(),
									   Util.getUserMessage(decode(19973, -5606), new Object[]{decode(20039, 1843)}));
		}
		// Keep only the part after a known prefix
		if (templateName.indexOf(decode(19976, 14535)) >= 0) {
			templateName = templateName.substring(templateName.indexOf(decode(20019, -11368)) + decode(20019, -11368).length(), templateName.length());
		} else if (templateName.indexOf(decode(19994, -4221)) >= 0) {
			templateName = templateName.substring(templateName.indexOf(decode(19990, 24439)) + decode(19990, 24439).length(), templateName.length());
		}
		
		// Check that new service name has been provided
		String serviceName = Util.optString(serviceDef, decode(20053, -20890));
		if (serviceName == null) {
			throw new JavaSDSException(SDSErrorCodes.SERVICE_DEFINITION_MUST_INCLUDE.getCode(),
									   Util.getUserMessage(decode(19973, -5606), new Object[]{decode(20053, -20890)}));
		}
		serviceName = Util.normalizeServiceName(serviceName);
		
		// Get service definition to clone
		JSONObject _serviceDef = Initializer.getService(tid, templateName);
		if (_serviceDef == null) {
			throw new JavaSDSException(SDSErrorCodes.SERVICE_DEFINITION_MUST_INCLUDE.getCode(),
									   Util.getUserMessage(decode(19973, -5606), new Object[]{decode(20039, 1843)}));
		}
		JSONObject template = JSONUtility.deepCopy(_serviceDef.getJSONObject(decode(19993, 42)));

		// New Feature Service name
		template.put(decode(20053, -20890), serviceName);
		
		// Create internal service definition from template
		String templateFS = bundle.getString(decode(19999, 2966));
		JSONObject json = new JSONObject(templateFS);
		json.remove(decode(19993, 42));
		json.put(decode(19993, 42), template);

		// Create new Feature Service
		json.put(decode(20010, -17870), true);
		json.put(decode(20036, -27341), decode(20024, -18466));
		json.put(decode(20054, 25906), true);
		json.put(decode(19983, -20652), true);
		json.getJSONObject(decode(20004, -24859)).put(decode(20027, 20228), true);
		JSONObject restResponse = createServiceInternal(tid, templateToken, json);
		
		// Add the layers to the new service
		String jsonLayer = bundle.getString(decode(20001, 11811));
		JSONObject layersDef = new JSONObject(jsonLayer);
		JSONArray layers = layersDef.getJSONArray(decode(20043, -9496));
		for (int i=0; i<layers.length(); i++) {
			JSONObject layer = layers.getJSONObject(i);
			layer.getJSONObject(decode(19986, 28726)).getJSONObject(decode(20018, 15383)).put(decode(20039, 1843), templateName);
		}

		new AdminFeatureServiceResource().addToDefinition(null, null, templateToken, null, null, null, false, null, 
														  null, false, tid, serviceName, layersDef);
		
		restResponse.put(decode(20046, -11751), true);

		return restResponse;
	}

	/**
	 * Creates a feature service in three steps (internal service definition, layers, service edit) and
	 * deletes it again if a later step fails.
	 * @param tid Database ID
	 * @param templateToken token passed on to the service edits
	 * @param data Service definition
	 * @return Success feedback
	 * @throws Exception
	 */
	private JSONObject createServiceWithRollback(String tid, String templateToken, JSONObject data) throws Exception {
		JSONObject response = new JSONObject();
		String serviceName = null;
		
		try {
			
			data.remove(decode(20045, -21125));
			
			JSONObject createServiceDef = data.getJSONObject(decode(19993, 42));
			serviceName = Util.optString(createServiceDef, decode(20053, -20890));
			if (serviceName == null) {
				throw new JavaSDSException(SDSErrorCodes.SERVICE_DEFINITION_MUST_INCLUDE.getCode(),
										   Util.getUserMessage(decode(19973, -5606), new Object[]{decode(20053, -20890)}));
			}
			serviceName = Util.normalizeServiceName(serviceName);
			
			// The data source must be given - it is preserved in the template based creation
			JSONObject _dataSource = createServiceDef.getJSONObject(decode(20033, -18960)).optJSONObject(decode(20040, -27932));
			if (_dataSource == null) {
				throw new JavaSDSException(SDSErrorCodes.SERVICE_DEFINITION_MUST_INCLUDE_DATASOURCE.getCode(),
	                   					   Util.getUserMessage(decode(20031, -4030), new Object[0]));
			}
			String datasourceName = _dataSource.getString(decode(20053, -20890));
			
			/* STEP 1 - create basic service definition from template.
			 */
			
			String s = bundle.getString(decode(20000, 529));
			JSONObject template = new JSONObject(s);

			JSONObject templateService = template.getJSONObject(decode(19993, 42));
			templateService.put(decode(20053, -20890), serviceName);
			templateService.getJSONObject(decode(20033, -18960)).optJSONObject(decode(20040, -27932))
						   .put(decode(20053, -20890), datasourceName);

			// Create new Feature Service
			template.put(decode(20036, -27341), decode(19981, 4365));
			template.put(decode(19987, 1477), 50);
			
			response = createServiceInternal(tid, templateToken, template);

			
			/* STEP 2 - add the sublayers to the service (addToDefinition)
			 */
			
			String firstLayerJSON = bundle.getString(decode(20017, 9248));
			String secondLayerJSON = bundle.getString(decode(19985, 28900));
			JSONObject firstLayer = new JSONObject(firstLayerJSON);
			JSONObject secondLayer = new JSONObject(secondLayerJSON);
			JSONArray layers = new JSONArray();
			layers.put(firstLayer);
			layers.put(secondLayer);
			JSONArray inputLayers = data.optJSONArray(decode(20043, -9496));
			if (inputLayers != null && inputLayers.length() != 0) {
				for (int i=0; i<layers.length(); i++) {
					JSONObject inputLayer = inputLayers.optJSONObject(i);
					if (inputLayer == null) {
						break;
					}
					JSONObject layer = layers.getJSONObject(i).optJSONObject(decode(19986, 28726));
					JSONObject inputLayerInfo = inputLayer.optJSONObject(decode(19986, 28726));
					if (inputLayerInfo != null) {
						JSONObject inputSetting = inputLayerInfo.optJSONObject(decode(20006, -9955));
						if (inputSetting != null) {
							layer.put(decode(20016, -11101), inputSetting);
						}
					}					
				}
			}
			JSONObject addToDefinitionRequest = new JSONObject();
			addToDefinitionRequest.put(decode(20043, -9496), layers);
			AdminFeatureServiceResource adminFeatureService = new AdminFeatureServiceResource();
			adminFeatureService.addToDefinition(null, null, null, null, null, null, false, null, 
					                   			null, false, tid, serviceName, addToDefinitionRequest);

			
			/* STEP 3 - edit the service definition, final stage
			 */

			// Lock service
			JSONObject serviceDef = Initializer.getService(tid, serviceName);
			serviceDef = JSONUtility.deepCopy(serviceDef);
			Initializer.lockService(tid, serviceName);
			
			serviceDef.put(decode(19997, 31567), true);
			Initializer.editService(tid, serviceName, templateToken, serviceDef);

		} catch (Exception e) {
			if (response.optBoolean(decode(20046, -11751)) && serviceName != null) {
				// Roll back the created service
				deleteFeatureService(tid, serviceName);
			}
			throw e;
		} finally {
			Initializer.unlockService(tid, serviceName);
		}
		
		return response;
	}
	
	/**
	 * Deletes a feature service.
	 * @param tid Database ID.
	 * @param serviceName The service internal name.
	 * @throws Exception
	 */
	public void deleteFeatureService(String tid, String serviceName) throws Exception {
		Initializer.deleteFeatureService(tid, serviceName, false);
	}

	/**
	 * Returns the string constant of the given id, decoding it on first use.
	 */
	private static String decode(int id, int key) {
		int slot = (id ^ 0x4e03) & 0xffff;
		if (DECODED_STRINGS[slot] == null) {
			char[] chars = ENCODED_STRINGS[slot].toCharArray();
			int base = KEY_TABLE[chars[0] & 0xff];
			int low = (key & 0xff) - base;
			if (low < 0) {
				low += 256;
			}
			int high = ((key & 0xffff) >>> 8) - base;
			if (high < 0) {
				high += 256;
			}
			for (int i = 0; i < chars.length; i++) {
				if (i % 2 == 0) {
					chars[i] = (char) (chars[i] ^ low);
					low = ((low >>> 3 | low << 5) ^ chars[i]) & 0xff;
				} else {
					chars[i] = (char) (chars[i] ^ high);
					high = ((high >>> 3 | high << 5) ^ chars[i]) & 0xff;
				}
			}
			DECODED_STRINGS[slot] = new String(chars).intern();
		}
		return DECODED_STRINGS[slot];
	}
	
}
