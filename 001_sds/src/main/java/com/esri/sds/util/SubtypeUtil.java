package com.esri.sds.util;

import com.esri.sds.utility.JSONUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Utility class that performs operations and validations for on a layer's subtype definitions.
 * 
 */
public class SubtypeUtil {
	
	// Encoded string table and the cache of the strings decoded from it
	private static final String[] ENCODED_STRINGS;
	private static final String[] DECODED_STRINGS;
	
	static {
		String[] decoded = new String[42];
		int count = 0;
		String blob = "";
		int blobLength = blob.length();
		int chunkLength = 4;
		int pos = -1;
		int key = 45;
		while (true) {
			pos++;
			char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
			int j = 0;
			do {
				int mask;
				switch (j % 7) {
				case 0: mask = 70; break;
				case 1: mask = 10; break;
				case 2: mask = 22; break;
				case 3: mask = 8; break;
				case 4: mask = 118; break;
				case 5: mask = 93; break;
				default: mask = 86; break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
				j++;
			} while (j < chars.length);
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < blobLength) {
				// The next character holds the length of the following chunk
				chunkLength = blob.charAt(pos);
				continue;
			}
			if (key == 48) break;
			// Continue with the second encoded block
			blob = "";
			blobLength = blob.length();
			chunkLength = 4;
			pos = -1;
			key = 48;
		}
		ENCODED_STRINGS = decoded;
		DECODED_STRINGS = new String[42];
	}
	
	/** Validates the subtype definitions to add to a layer by verifying that these subtypes do not
	 * already exist in the layer and that their default values fit the layer's field types.
	 * 
	 * @param subtypeDefs JSONArray of the subtype definitions to add
	 * @param layerDef JSONObject of the layer that requires the subtypes to be added to
	 * @throws Exception 
	 */
	public static void validateSubtypeDefinitionsToAdd(JSONArray subtypeDefs, JSONObject layerDef) throws JSONException, Exception {
		Map<Integer, JSONObject> processedDefs = new HashMap<>();
		Map<String, String> layerFieldTypes = new HashMap<>();
		JSONArray fieldDefs = layerDef.getJSONArray(decode(9651, -26721));
		for (int i = 0; i < fieldDefs.length(); i++) {
			JSONObject fieldDef = fieldDefs.getJSONObject(i);
			layerFieldTypes.put(fieldDef.getString(decode(9659, 9222)), fieldDef.getString(decode(9633, 8931)));
		}
		
		// Check that new IDs and names are there and that there are no duplicates
		for (int i = 0; i < subtypeDefs.length(); i++) {
			JSONObject subtypeDef = subtypeDefs.getJSONObject(i);
			if (subtypeDef.isNull(decode(9631, -14564))) throw new JavaSDSException(SDSErrorCodes.ADD_SUBTYPES_OPERATION_ERROR.getCode(), Util.getUserMessage(decode(9641, 16507)));
			if (subtypeDef.isNull(decode(9659, 9222))) throw new JavaSDSException(SDSErrorCodes.ADD_SUBTYPES_OPERATION_ERROR.getCode(), Util.getUserMessage(decode(9641, 16507)));
			Integer key = subtypeDef.getInt(decode(9631, -14564));
			// Check that IDs are not duplicated within this service call
			if (processedDefs.containsKey(key)) throw new JavaSDSException(SDSErrorCodes.DUPLICATE_SUBTYPE_KEY.getCode(), Util.getUserMessage(decode(9656, -18741)));
			
			// Set any default or inherited values
			enforceUsingInheritedKeyword(subtypeDef, layerDef); // from preexisting domains
			processDefaultAndNullValuesToAdd(subtypeDef, layerDef);
			
			// Check the default values against the layer field types
			validateSubtypeDefToAdd(subtypeDef, layerFieldTypes);
			processedDefs.put(key, subtypeDef);
		}
		
		// Check against preexisting subtypes IDs
		JSONArray existingDefs = layerDef.optJSONArray(decode(9661, 6681));
		if (existingDefs != null) {
			for (int i = 0; i < existingDefs.length(); i++) {
				JSONObject existingDef = existingDefs.getJSONObject(i);
				Integer key = existingDef.getInt(decode(9631, -14564));
				// Check that IDs are not duplicated across sent request & preexisting definitions
				if (processedDefs.containsKey(key)) throw new JavaSDSException(SDSErrorCodes.DUPLICATE_SUBTYPE_KEY.getCode(), Util.getUserMessage(decode(9656, -18741)));
			}
		}
	}
	
	/** Verifies that the default values of a subtype definition can be read as the types of 
	 * their layer fields and gives every domain that is not inherited a code built from its name.
	 * 
	 * @param subtypeDef JSONObject of the subtype definition to add to the layer
	 * @param fieldTypes mapping of the layer's field names and their data types
	 * @return boolean valid/invalid
	 */
	public static boolean validateSubtypeDefToAdd(JSONObject subtypeDef, Map<String, String> fieldTypes) throws JSONException {
		try {
			// 1. Check that the default values fit the field types
			JSONObject defaultValues = subtypeDef.optJSONObject(decode(9649, 24671));
			if (defaultValues != null) {
				Iterator<String> valueFields = defaultValues.keys();
				while (valueFields.hasNext()) {
					String fieldName = valueFields.next();
					if (fieldTypes.containsKey(fieldName)) {
						String dataType = fieldTypes.get(fieldName);
						if (defaultValues.isNull(fieldName)) continue;
						else if (dataType.equals(decode(9643, 23370))) {
							String strVal = defaultValues.getString(fieldName);
						} else if (dataType.equals(decode(9635, -31740)) || dataType.equals(decode(9628, 25944))) {
							Integer intVal = defaultValues.getInt(fieldName);
						} else if (dataType.equals(decode(9644, 30872))) {
							Double dblVal = defaultValues.getDouble(fieldName);
						} else if (dataType.equals(decode(9648, 31246))) {
							Long longVal = defaultValues.getLong(fieldName);
						} else if (dataType.equals(decode(9634, -31893))) {
							Long longVal = defaultValues.getLong(fieldName);
						}
					}
				}
			}
			
			JSONObject domainDefs = subtypeDef.optJSONObject(decode(9629, -2723));
			if (domainDefs == null) return true;
			
			// 2. Give each domain that is not inherited a code when it has none
			Iterator<String> fields = domainDefs.keys();
			while (fields.hasNext()) {
				String key = fields.next();
				JSONObject domainDef = domainDefs.optJSONObject(key);
				
				// An exception is not thrown if a domain exists because the domain may be preexisting.
				if (domainDef == null) continue;
				if (decode(9638, 20241).equals(domainDef.getString(decode(9633, 8931)))) continue;
				
				String domName = Util.optString(domainDef, decode(9659, 9222));
				String domCode = Util.optString(domainDef, decode(9640, 24766));
				if (domCode == null) domainDef.put(decode(9640, 24766), decode(9618, 1920) + domName);
			}
			return true;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	
	/** Validates that the subtype definitions to update should not be duplicates and that those 
	 * to be updated do exist within the layer properties.
	 * 
	 * @param subtypeDefs JSONArray of the subtype definitions to update
	 * @param layerDef JSONObject of the layer that requires the subtype definitions to be updated
	 * @throws JSONException
	 * @throws Exception
	 */
	public static void validateSubtypeDefinitionsToUpdate(JSONArray subtypeDefs, JSONObject layerDef) throws JSONException, Exception {
		Map<Integer, JSONObject> processedDefs = new HashMap<>();
		Map<Integer, JSONObject> layerSubtypeDefs = new HashMap<>();
		Map<String, String> layerFieldTypes = new HashMap<>();
		
		JSONArray fieldDefs = layerDef.getJSONArray(decode(9658, 22165));
		for (int i = 0; i < fieldDefs.length(); i++) {
			JSONObject fieldDef = fieldDefs.getJSONObject(i);
			layerFieldTypes.put(fieldDef.getString(decode(9619, -26167)), fieldDef.getString(decode(9663, -22361)));
		}
		
		// Check that IDs are there and that there are no duplicates within the request
		for (int i = 0; i < subtypeDefs.length(); i++) {
			JSONObject subtypeDef = subtypeDefs.getJSONObject(i);
			if (subtypeDef.isNull(decode(9630, 769))) throw new JavaSDSException(SDSErrorCodes.UPDATE_SUBTYPES_OPERATION_ERROR.getCode(), Util.getUserMessage(decode(9624, -19256)));
			Integer key = subtypeDef.getInt(decode(9631, -14564));
			if (processedDefs.containsKey(key)) throw new JavaSDSException(SDSErrorCodes.DUPLICATE_SUBTYPE_KEY.getCode(), Util.getUserMessage(decode(9642, -8892)));
			
			// Set any default or inherited values
			enforceUsingInheritedKeyword(subtypeDef, layerDef);
			processDefaultAndNullValuesToUpdate(subtypeDef, layerDef);
			
			// Check the default values against the layer field types
			validateSubtypeDefToAdd(subtypeDef, layerFieldTypes);
			processedDefs.put(key, subtypeDef);
		}
		
		// Make sure that updated subtype definitions exist in layer definition
		JSONArray esriSubtypeDefs = layerDef.optJSONArray(decode(9660, 4495));
		if (esriSubtypeDefs != null) {
			for (int i = 0; i < esriSubtypeDefs.length(); i++) {
				JSONObject esriSubtypeDef = esriSubtypeDefs.getJSONObject(i);
				Integer key = esriSubtypeDef.getInt(decode(9631, -14564));
				layerSubtypeDefs.put(key, esriSubtypeDef);
			}
		}
		for (int i = 0; i < subtypeDefs.length(); i++) {
			Integer key = subtypeDefs.getJSONObject(i).getInt(decode(9631, -14564));
			if (!layerSubtypeDefs.containsKey(key)) throw new JavaSDSException(SDSErrorCodes.SUBTYPE_DOES_NOT_EXIST.getCode(), Util.getUserMessage(decode(9653, 27285)));
		}
	}
	
	/** Verifies that the default values of a subtype definition can be read as the types of 
	 * their layer fields and gives every domain that is not inherited a code built from its name.
	 * 
	 * @param subtypeDef JSONObject of the subtype definition to modify on the layer
	 * @param fieldTypes mapping of the layer's field names and their data types
	 * @return boolean valid/invalid
	 */
	public static boolean validateSubtypeDefToUpdate(JSONObject subtypeDef, Map<String, String> fieldTypes) throws JSONException {
		try {
			// 1. Check that the default values fit the field types
			JSONObject defaultValues = subtypeDef.optJSONObject(decode(9649, 24671));
			if (defaultValues != null) {
				Iterator<String> valueFields = defaultValues.keys();
				while (valueFields.hasNext()) {
					String fieldName = valueFields.next();
					if (fieldTypes.containsKey(fieldName)) {
						String dataType = fieldTypes.get(fieldName);
						if (defaultValues.isNull(fieldName)) continue;
						else if (dataType.equals(decode(9627, -12620))) {
							String strVal = defaultValues.getString(fieldName);
						} else if (dataType.equals(decode(9625, -30632)) || dataType.equals(decode(9650, 24747))) {
							Integer intVal = defaultValues.getInt(fieldName);
						} else if (dataType.equals(decode(9657, -16789)))  {
							Double dblVal = defaultValues.getDouble(fieldName);
						} else if (dataType.equals(decode(9626, -7395)))  {
							Long longVal = defaultValues.getLong(fieldName);
						} else if (dataType.equals(decode(9645, 25297)))  {
							Long longVal = defaultValues.getLong(fieldName);
						}
					}
				}
			}
			
			JSONObject domainDefs = subtypeDef.optJSONObject(decode(9629, -2723));
			if (domainDefs == null) return true;
			
			// 2. Give each domain that is not inherited a code when it has none
			Iterator<String> fields = domainDefs.keys();
			while (fields.hasNext()) {
				String key = fields.next();
				JSONObject domainDef = domainDefs.getJSONObject(key);
				
				// An exception is not thrown if a domain exists because the domain may be preexisting.
				if (decode(9638, 20241).equals(domainDef.getString(decode(9633, 8931)))) continue;
				
				String domName = Util.optString(domainDef, decode(9659, 9222));
				String domCode = Util.optString(domainDef, decode(9647, 13703));
				if (domCode == null) domainDef.put(decode(9640, 24766), decode(9652, -26126) + domName);
			}
			return true;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	
	/** Creates a copy of a subtype definition that can be used in a request, leaving out the 
	 * domain entry of the field that the layer definition names.
	 * 
	 * @param subtypeDef JSONObject of the subtype definition to copy
	 * @param layerDef JSONObject of the layer that holds the subtype definition
	 * @return JSONObject with the copied subtype definition
	 * @throws Exception
	 */
	public static JSONObject getSubtypeDefForRequest(JSONObject subtypeDef, JSONObject layerDef) throws Exception  {
		JSONObject deleteDomainsDef = JSONUtility.deepCopy(subtypeDef);
		String subtypeDefSubtypeCode = Util.optString(layerDef, decode(9639, 9831));
		if (subtypeDefSubtypeCode != null) {
			JSONObject fieldDomainDefs = deleteDomainsDef.optJSONObject(decode(9655, 26352));
			if (fieldDomainDefs != null) {
				try { fieldDomainDefs.remove(subtypeDefSubtypeCode); } 
				catch (Exception ex) { throw ex; }
			}
		}
		return deleteDomainsDef;
	}
	
	/** Takes the existing stored definitions for a subtype on the layer and modifies them by 
	 * deleting properties that have been removed in the request.
	 * 
	 * @param layerSubtypeDef JSONObject of the preexisting subtype definition on the layer
	 * @param requestSubtypeDef JSONObject of the updated subtype definition to update the layer with
	 * @return ArrayList of UUID-based domain names of those removed in request
	 * @throws Exception
	 */
	public static ArrayList<String> adjustSubtypeDefsToDelete(JSONObject layerSubtypeDef, JSONObject requestSubtypeDef) throws Exception {
		if (requestSubtypeDef == null || requestSubtypeDef.isEmpty()) return new ArrayList<String>();	
		ArrayList<String> removedDomainNames = new ArrayList<String>();
		
		Iterator<String> subtypeProps = requestSubtypeDef.keys();
		while (subtypeProps.hasNext()) {
			String key = subtypeProps.next();
			try {
				if (key.equals(decode(9649, 24671))) {
					Iterator<String> domainProps = requestSubtypeDef.getJSONObject(key).keys();
					while (domainProps.hasNext()) {
						String domainKey = domainProps.next();
						if (layerSubtypeDef.has(key) && layerSubtypeDef.getJSONObject(key).has(domainKey)) {
							layerSubtypeDef.getJSONObject(key).remove(domainKey);
						}
					}
				} else if (key.equals(decode(9629, -2723))) {
					JSONObject subtypeUserDefinedDomains = requestSubtypeDef.getJSONObject(key);
					JSONObject existingSubtypes = layerSubtypeDef.optJSONObject(key);
					if (existingSubtypes != null) {
						// Iterate over a copy of the names since entries are removed on the way
						Iterator<String> fieldNames = new ArrayList<String>(existingSubtypes.keySet()).iterator();
						while (fieldNames.hasNext()) {
							String fieldName = fieldNames.next();
							if (subtypeUserDefinedDomains.has(fieldName)) {
								JSONObject fieldDomainDef = existingSubtypes.optJSONObject(fieldName);
								if (fieldDomainDef != null && fieldDomainDef.has(decode(9633, 8931))) {
									String inheritedFlag = fieldDomainDef.getString(decode(9633, 8931));
									if (inheritedFlag.equals(decode(9638, 20241))) {
										existingSubtypes.remove(fieldName);
										continue;
									}
									String existingDomain = fieldDomainDef.getString(decode(9659, 9222));
									removedDomainNames.add(existingDomain);
									subtypeUserDefinedDomains.put(fieldName, new JSONObject().put(decode(9659, 9222), existingDomain));
									existingSubtypes.remove(fieldName); // no longer updating this user-defined domain
								}
							}
						}
					}
				}
			} catch (Exception ex) { throw ex; }
		}
		return removedDomainNames;
	}
	
	/** Takes the existing stored definitions for a subtype on the layer and modifies them with
	 * those from the request for update. In addition, new domains and those changing inherited
	 * status are given UUID-based names and stored in the domain lists.
	 * 
	 * @param layerSubtypeDef JSONObject of the preexisting subtype definition on the layer
	 * @param requestSubtypeDef JSONObject of the updated subtype definition to update the layer with
	 * @param domainsToAdd ArrayList of UUID-based domain names of those added/changed to user-defined in the request
	 * @param domainsToDelete ArrayList of UUID-based domain names of those removed in request
	 * @throws Exception
	 */
	public static void adjustSubtypeDefsToUpdate(JSONObject layerSubtypeDef, JSONObject requestSubtypeDef, ArrayList<String> domainsToAdd, ArrayList<String> domainsToDelete) throws Exception {
		Iterator<String> subtypeProps = requestSubtypeDef.keys();
		while (subtypeProps.hasNext()) {
			String key = subtypeProps.next();
			if (key.equals(decode(9649, 24671))) {
				
				// Handle the new incoming defaults
				JSONObject defaultsToUpdate = requestSubtypeDef.getJSONObject(key);
				JSONObject existingDefaults = layerSubtypeDef.optJSONObject(key);
				// If no default definitions are stored for this subtype, then create the foundation in the layer JSON 
				if (existingDefaults == null) {
					existingDefaults = new JSONObject();
					layerSubtypeDef.put(decode(9649, 24671), existingDefaults);
				}
				Iterator<String> fieldNames = defaultsToUpdate.keys();
				while (fieldNames.hasNext()) {
					String fieldName = fieldNames.next();
					existingDefaults.put(fieldName, defaultsToUpdate.get(fieldName));
				}
				
			} else if (key.equals(decode(9629, -2723))) {
				
				// Delete any existing user-defined domains that are being replaced in the request
				JSONObject subtypeDomainsToUpdate = requestSubtypeDef.getJSONObject(key);
				JSONObject subtypeDomains = layerSubtypeDef.optJSONObject(key);
				// If no domain definitions are stored for this subtype, then create the foundation in the layer JSON 
				if (subtypeDomains == null) {
					subtypeDomains = new JSONObject();
					layerSubtypeDef.put(decode(9629, -2723), subtypeDomains);
				}
				Iterator<String> subtypeFieldNames = subtypeDomainsToUpdate.keys();
				// For all the subtype user-defined domains
				while (subtypeFieldNames.hasNext()) {
					String existingFieldName = subtypeFieldNames.next();
					
					// If updating an existing domain, add that domain to the list of deleted
					if (subtypeDomains.has(existingFieldName)) {
						JSONObject curSubtypeDomain = subtypeDomains.optJSONObject(existingFieldName);
						if (curSubtypeDomain != null && curSubtypeDomain.has(decode(9633, 8931))) {
							
							// Inherited domains are not owned by the subtype, so they are not deleted
							String inheritedFlg = curSubtypeDomain.getString(decode(9633, 8931));
							if (!inheritedFlg.equals(decode(9638, 20241))) {
								domainsToDelete.add(curSubtypeDomain.getString(decode(9659, 9222)));
							}
						}
					}
					
					JSONObject incomingDomain = subtypeDomainsToUpdate.optJSONObject(existingFieldName);
					if (incomingDomain != null) {
						subtypeDomains.put(existingFieldName, incomingDomain);
						if (!incomingDomain.has(decode(9633, 8931))) continue;
						boolean hasInherited = incomingDomain.getString(decode(9633, 8931)).equals(decode(9638, 20241));
						if (hasInherited) continue;
						String udDomainName = uuidBasedDomainName(incomingDomain.getString(decode(9659, 9222)), UUID.randomUUID());
						
						// For any added or updated user-defined domain name, make sure there is no conflict by making it unique by appending UUID
						incomingDomain.put(decode(9659, 9222), udDomainName);
						domainsToAdd.add(udDomainName);
					} else {
						// A null means this field gets no user-defined domain
						subtypeDomains.put(existingFieldName, JSONObject.NULL);
					}
				}
				
			} else if (key.equals(decode(9659, 9222))) {
				
				// Take over a new name unless it is missing or blank
				if (requestSubtypeDef.isNull(decode(9659, 9222))) continue;
				if (requestSubtypeDef.getString(decode(9659, 9222)).trim().isEmpty()) continue;
				layerSubtypeDef.put(decode(9659, 9222), requestSubtypeDef.getString(decode(9659, 9222)));
			}
		}
	}
	
	/** Processes a subtype definition to add and updates any user-defined domains to use 
	 * UUID-based names.
	 * 
	 * @param requestSubtypeDef JSONObject of the new subtype definition to add to the layer
	 * @return ArrayList of the UUID-based names of the new user-defined domains 
	 * @throws Exception
	 */
	public static ArrayList<String> adjustSubtypeDefsToAdd(JSONObject requestSubtypeDef) throws Exception {
		ArrayList<String> newDomainNames = new ArrayList<String>();
		
		Iterator<String> subtypeProps = requestSubtypeDef.keys();
		while (subtypeProps.hasNext()) {
			String key = subtypeProps.next();
			if (key.equals(decode(9629, -2723))) {
				JSONObject subtypeDomains = requestSubtypeDef.getJSONObject(key);
				if (subtypeDomains == null || subtypeDomains.isEmpty()) continue;
				Iterator<String> subtypeFieldNames = subtypeDomains.keys();
				while (subtypeFieldNames.hasNext()) {
					String fieldName = subtypeFieldNames.next();
					JSONObject incomingDomain = subtypeDomains.optJSONObject(fieldName);
					if (incomingDomain == null) continue;
					if (!incomingDomain.has(decode(9633, 8931))) continue;
					boolean hasInherited = incomingDomain.getString(decode(9633, 8931)).equals(decode(9638, 20241));
					if (hasInherited) continue;
					String udDomainName = 
					uuidBasedDomainName(incomingDomain.getString(decode(9659, 9222)), UUID.randomUUID());
					incomingDomain.put(decode(9659, 9222), udDomainName);
					newDomainNames.add(udDomainName);
				}
			}
		}
		return newDomainNames;
	}

	/** Generates name for user-defined domain using the name and a UUID.
	 * 
	 * @param originalDomainName User entered name of the domain
	 * @param domainUuid UUID to add to name
	 * @return String with UUID-based domain name
	 * @throws Exception
	 */
	public static String uuidBasedDomainName(String originalDomainName, UUID domainUuid) throws Exception {
		StringBuffer sb = new StringBuffer();
        sb.append(originalDomainName);
        sb.append("");
		sb.append(domainUuid.toString().toUpperCase(Locale.ENGLISH).replace("", ""));
		return sb.toString();
	}
	
	/** Extracts UUID portion from user-defined UUID-based domain names.
	 * 
	 * @param uuidBasedDName Name of the domain with UUID appended and separated by special divider
	 * @return String with only the embedded UUID
	 * @throws Exception
	 */
	public static String getUuidFromBasedDomainName(String uuidBasedDName) throws Exception {
		int divIndex = uuidBasedDName.lastIndexOf("");
		String justUUID = uuidBasedDName.substring(divIndex + 1);
		StringBuffer sb = new StringBuffer(justUUID);
        sb.insert(8, '-');
        sb.insert(13, '-');
        sb.insert(18, '-');
        sb.insert(23, '-');
        return sb.toString();
	}
	
	/** Sets the subtype's domains to use/inherit domains from the parent layer.
	 * 
	 * @param subtypeDefinition JSONObject of the sent subtype definition
	 * @param layerDefiniton JSONObject of the target layer
	 * @throws Exception
	 */
	public static void enforceUsingInheritedKeyword(JSONObject subtypeDefinition, JSONObject layerDefiniton) throws Exception {
		
		// First get the field def
		JSONObject fields = LyrDefUtil.getFieldInfos(layerDefiniton);
		if (!subtypeDefinition.isNull(decode(9662, 1322))) {
			JSONObject domains = subtypeDefinition.getJSONObject(decode(9629, -2723));
			Iterator<String> keys = domains.keys();
			while (keys.hasNext()) {
				String fieldName = keys.next();
				if (domains.isNull(fieldName)) continue; // leave this one alone
				JSONObject domain = domains.getJSONObject(fieldName);
				if (domain.has(decode(9633, 8931))) {
					if (!domain.getString(decode(9633, 8931)).equals(decode(9632, -18334))) {
						JSONObject aField = fields.getJSONObject(fieldName);
						if (aField.isNull(decode(9654, -6777))) continue; // if field has no domain, leave alone
						// A domain equal to the field's domain is marked as inherited
						boolean sameDomain = Util.compareDomains(aField.getJSONObject(decode(9646, -2266)), domain, false);
						if (sameDomain) subtypeDefinition.getJSONObject(decode(9629, -2723)).put(fieldName, new JSONObject().put(decode(9633, 8931), decode(9638, 20241)));
					}
				}
			}
		}
	}
	
	/** Completes the default values and domains of a subtype definition to add from the layer 
	 * fields. Missing defaults take the layer's default values and missing domains become null
	 * or are marked as inherited where the layer field has a domain.
	 * 
	 * @param subtypeDefinition JSONObject of the sent subtype definition
	 * @param layerDefinition	JSONObject of the target layer
	 * @throws Exception
	 */
	public static void processDefaultAndNullValuesToAdd(JSONObject subtypeDefinition, JSONObject layerDefinition) throws Exception {
		JSONObject fieldInfos = LyrDefUtil.getFieldInfos(layerDefinition);
		Iterator<String> layerFieldNames = fieldInfos.keys();
		
		// Defaults - If not set, set them from the layer, otherwise fill in the missing ones
		JSONObject defaults = new JSONObject();
		JSONObject defaultValues = new JSONObject().put(decode(9633, 8931), decode(9638, 20241));
		if (!subtypeDefinition.isNull(decode(9649, 24671))) {
			JSONObject subtypeDefaults = subtypeDefinition.getJSONObject(decode(9649, 24671));
			while (layerFieldNames.hasNext()) {
				String fieldNm = layerFieldNames.next();
				if (fieldNm.equals(LyrDefUtil.getObjectIdFieldName(layerDefinition))) continue; // filter out OBJECTIDs
				if (fieldNm.equals(LyrDefUtil.getGeometryFieldName(layerDefinition))) continue; // filter out shape fields
				if (subtypeDefaults.has(fieldNm)) continue; // keep the sent values
				JSONObject aField = fieldInfos.getJSONObject(fieldNm);
				if (aField.has(decode(9636, 20615))) subtypeDefaults.put(fieldNm, aField.get(decode(9636, 20615)));
			}
		}
		else {
			while (layerFieldNames.hasNext()) {
				String fieldNm = layerFieldNames.next();
				if (fieldNm.equals(LyrDefUtil.getObjectIdFieldName(layerDefinition))) continue; // filter out OBJECTIDs
				if (fieldNm.equals(LyrDefUtil.getGeometryFieldName(layerDefinition))) continue; // filter out shape fields
				JSONObject aField = fieldInfos.getJSONObject(fieldNm);
				if (subtypeDefinition.has(decode(9649, 24671))) {
					// Defaults sent as null get an empty value of the field type
					String type = aField.getString(decode(9633, 8931));
					if (type.equals(decode(9643, 23370))) defaults.put(fieldNm, "");
					else if (type.equals(decode(9635, -31740)) || type.equals(decode(9628, 25944))) defaults.put(fieldNm, 0);
					else if (type.equals(decode(9644, 30872)) || type.equals(decode(9648, 31246))) defaults.put(fieldNm, 0);
					else if (type.equals(decode(9634, -31893))) {
						if (aField.has(decode(9636, 20615))) defaults.put(fieldNm, aField.get(decode(9636, 20615)));
					}
				} else if (aField.has(decode(9636, 20615))) {
					// No defined defaults, so mirror values from layer
					defaults.put(fieldNm, aField.get(decode(9636, 20615)));
				}
			}
			subtypeDefinition.put(decode(9649, 24671), defaults);
		}
		
		// Domains
		Iterator<String> domainLayerFieldNames = fieldInfos.keys();
		if (!subtypeDefinition.isNull(decode(9629, -2723))) {
			JSONObject subtypeDomains = subtypeDefinition.getJSONObject(decode(9629, -2723));
			while (domainLayerFieldNames.hasNext()) {
				String fieldNm = domainLayerFieldNames.next();
				if (fieldNm.equals(LyrDefUtil.getObjectIdFieldName(layerDefinition))) continue; // filter out OBJECTIDs
				if (fieldNm.equals(LyrDefUtil.getGeometryFieldName(layerDefinition))) continue; // filter out shape fields
				String subtypeFieldName = LyrDefUtil.getSubtypeFieldName(layerDefinition);
				if (subtypeFieldName != null && fieldNm.equals(subtypeFieldName)) continue; // filter out subtypeFieldName
				if (subtypeDomains.has(fieldNm)) continue;
				JSONObject aField = fieldInfos.getJSONObject(fieldNm);
				if (aField.isNull(decode(9646, -2266))) subtypeDomains.put(fieldNm, JSONObject.NULL);
				else                               subtypeDomains.put(fieldNm, defaultValues);
			}
		} else if (subtypeDefinition.has(decode(9629, -2723))) {
			JSONObject subtypeDomains = new JSONObject();
			while (domainLayerFieldNames.hasNext()) {
				String fieldNm = domainLayerFieldNames.next();
				if (fieldNm.equals(LyrDefUtil.getObjectIdFieldName(layerDefinition))) continue; // filter out OBJECTIDs
				if (fieldNm.equals(LyrDefUtil.getGeometryFieldName(layerDefinition))) continue; // filter out shape fields
				String subtypeFieldName = LyrDefUtil.getSubtypeFieldName(layerDefinition);
				if (subtypeFieldName != null && fieldNm.equals(subtypeFieldName)) continue; // filter out subtypeFieldName
				subtypeDomains.put(fieldNm, JSONObject.NULL);
			}
			subtypeDefinition.put(decode(9629, -2723), subtypeDomains);
		} else {
			JSONObject subtypeDomains = new JSONObject();
			while (domainLayerFieldNames.hasNext()) {
				String fieldNm = domainLayerFieldNames.next();
				if (fieldNm.equals(LyrDefUtil.getObjectIdFieldName(layerDefinition))) continue; // filter out OBJECTIDs
				if (fieldNm.equals(LyrDefUtil.getGeometryFieldName(layerDefinition))) continue; // filter out shape fields
				String subtypeFieldName = LyrDefUtil.getSubtypeFieldName(layerDefinition);
				if (subtypeFieldName != null && fieldNm.equals(subtypeFieldName)) continue; // filter out subtypeFieldName
				
				// Fields without a domain get null, the others inherit the layer domain
				JSONObject aField = fieldInfos.getJSONObject(fieldNm);
				if (aField.isNull(decode(9646, -2266))) subtypeDomains.put(fieldNm, JSONObject.NULL);
				else                               subtypeDomains.put(fieldNm, defaultValues);
			}
			subtypeDefinition.put(decode(9629, -2723), subtypeDomains);
		}
	}
	
	/** Replaces default values and domains that the update request sends as null: the defaults 
	 * get a value of each field's type and the domains are set to null for every field.
	 * 
	 * @param subtypeDefinition JSONObject of the subtype definition to update as provided in the request
	 * @param layerDefinition JSONObject of the layer to update
	 * @throws Exception
	 */
	public static void processDefaultAndNullValuesToUpdate(JSONObject subtypeDefinition, JSONObject layerDefinition) throws Exception {
		JSONObject fieldInfos = LyrDefUtil.getFieldInfos(layerDefinition);
		Iterator<String> layerFieldNames = fieldInfos.keys();
		
		// Defaults - only when sent as null
		JSONObject defaults = new JSONObject();
		if (subtypeDefinition.isNull(decode(9649, 24671)) && subtypeDefinition.has(decode(9649, 24671))) {
			while (layerFieldNames.hasNext()) {
				String fieldNm = layerFieldNames.next();
				if (fieldNm.equals(LyrDefUtil.getObjectIdFieldName(layerDefinition))) continue; // filter out OBJECTIDs
				if (fieldNm.equals(LyrDefUtil.getGeometryFieldName(layerDefinition))) continue; // filter out shape fields
				String subtypeFieldName = LyrDefUtil.getSubtypeFieldName(layerDefinition);
				if (subtypeFieldName != null && fieldNm.equals(subtypeFieldName)) continue; // filter out subtypeFieldName
				JSONObject aField = fieldInfos.getJSONObject(fieldNm);
				if (subtypeDefinition.has(decode(9649, 24671))) {
					String type = aField.getString(decode(9633, 8931));
					if (type.equals(decode(9643, 23370))) defaults.put(fieldNm, "");
					else if (type.equals(decode(9635, -31740)) || type.equals(decode(9628, 25944))) defaults.put(fieldNm, 0);
					else if (type.equals(decode(9644, 30872)) || type.equals(decode(9648, 31246))) defaults.put(fieldNm, 0);
					else if (type.equals(decode(9634, -31893))) {
						if (aField.has(decode(9637, 4062)))     defaults.put(fieldNm, aField.get(decode(9636, 20615)));
					}
				} else if (aField.has(decode(9636, 20615))) {
					defaults.put(fieldNm, aField.get(decode(9636, 20615)));
				}
			}
			subtypeDefinition.put(decode(9649, 24671), defaults);
		}
		
		// Domains - only when sent as null
		Iterator<String> domainLayerFieldNames = fieldInfos.keys();
		if (subtypeDefinition.isNull(decode(9629, -2723)) && subtypeDefinition.has(decode(9629, -2723))) {
			JSONObject subtypeDomains = new JSONObject();
			while (domainLayerFieldNames.hasNext()) {
				String fieldNm = domainLayerFieldNames.next();
				if (fieldNm.equals(LyrDefUtil.getObjectIdFieldName(layerDefinition))) continue; // filter out OBJECTIDs
				if (fieldNm.equals(LyrDefUtil.getGeometryFieldName(layerDefinition))) continue; // filter out shape fields
				String subtypeFieldName = LyrDefUtil.getSubtypeFieldName(layerDefinition);
				if (subtypeFieldName != null && fieldNm.equals(subtypeFieldName)) continue; // filter out subtypeFieldName
				subtypeDomains.put(fieldNm, JSONObject.NULL);
			}
			subtypeDefinition.put(decode(9629, -2723), subtypeDomains);
		}
	}
	
	// Decodes the string with the given id; the result is cached per id
	private static String decode(int id, int key) {
		int index = (id ^ 0x25bb) & 0xffff;
		if (DECODED_STRINGS[index] == null) {
			char[] chars = ENCODED_STRINGS[index].toCharArray();
			int seed;
			switch (chars[0] & 0xff) {
			case 0: seed = 68; break;
			case 1: seed = 31; break;
			case 2: seed = 162; break;
			case 3: seed = 248; break;
			case 4: seed = 249; break;
			case 5: seed = 182; break;
			case 6: seed = 127; break;
			case 7: seed = 199; break;
			case 8: seed = 33; break;
			case 9: seed = 253; break;
			case 10: seed = 153; break;
			case 11: seed = 219; break;
			case 12: seed = 244; break;
			case 13: seed = 89; break;
			case 14: seed = 198; break;
			case 15: seed = 78; break;
			case 16: seed = 59; break;
			case 17: seed = 229; break;
			case 18: seed = 230; break;
			case 19: seed = 237; break;
			case 20: seed = 224; break;
			case 21: seed = 205; break;
			case 22: seed = 174; break;
			case 23: seed = 20; break;
			case 24: seed = 66; break;
			case 25: seed = 142; break;
			case 26: seed = 171; break;
			case 27: seed = 176; break;
			case 28: seed = 185; break;
			case 29: seed = 88; break;
			case 30: seed = 177; break;
			case 31: seed = 211; break;
			case 32: seed = 24; break;
			case 33: seed = 23; break;
			case 34: seed = 17; break;
			case 35: seed = 134; break;
			case 36: seed = 56; break;
			case 37: seed = 126; break;
			case 38: seed = 124; break;
			case 39: seed = 10; break;
			case 40: seed = 225; break;
			case 41: seed = 251; break;
			case 42: seed = 200; break;
			case 43: seed = 223; break;
			case 44: seed = 197; break;
			case 45: seed = 167; break;
			case 46: seed = 25; break;
			case 47: seed = 133; break;
			case 48: seed = 87; break;
			case 49: seed = 1; break;
			case 50: seed = 42; break;
			case 51: seed = 100; break;
			case 52: seed = 39; break;
			case 53: seed = 196; break;
			case 54: seed = 160; break;
			case 55: seed = 228; break;
			case 56: seed = 231; break;
			case 57: seed = 148; break;
			case 58: seed = 252; break;
			case 59: seed = 95; break;
			case 60: seed = 30; break;
			case 61: seed = 19; break;
			case 62: seed = 118; break;
			case 63: seed = 172; break;
			case 64: seed = 51; break;
			case 65: seed = 75; break;
			case 66: seed = 130; break;
			case 67: seed = 96; break;
			case 68: seed = 250; break;
			case 69: seed = 221; break;
			case 70: seed = 129; break;
			case 71: seed = 226; break;
			case 72: seed = 232; break;
			case 73: seed = 40; break;
			case 74: seed = 194; break;
			case 75: seed = 235; break;
			case 76: seed = 147; break;
			case 77: seed = 14; break;
			case 78: seed = 62; break;
			case 79: seed = 85; break;
			case 80: seed = 28; break;
			case 81: seed = 113; break;
			case 82: seed = 208; break;
			case 83: seed = 212; break;
			case 84: seed = 77; break;
			case 85: seed = 103; break;
			case 86: seed = 43; break;
			case 87: seed = 180; break;
			case 88: seed = 101; break;
			case 89: seed = 243; break;
			case 90: seed = 71; break;
			case 91: seed = 110; break;
			case 92: seed = 111; break;
			case 93: seed = 5; break;
			case 94: seed = 247; break;
			case 95: seed = 12; break;
			case 96: seed = 34; break;
			case 97: seed = 46; break;
			case 98: seed = 204; break;
			case 99: seed = 6; break;
			case 100: seed = 122; break;
			case 101: seed = 7; break;
			case 102: seed = 166; break;
			case 103: seed = 137; break;
			case 104: seed = 115; break;
			case 105: seed = 207; break;
			case 106: seed = 92; break;
			case 107: seed = 44; break;
			case 108: seed = 149; break;
			case 109: seed = 55; break;
			case 110: seed = 90; break;
			case 111: seed = 117; break;
			case 112: seed = 18; break;
			case 113: seed = 181; break;
			case 114: seed = 206; break;
			case 115: seed = 70; break;
			case 116: seed = 192; break;
			case 117: seed = 139; break;
			case 118: seed = 146; break;
			case 119: seed = 91; break;
			case 120: seed = 105; break;
			case 121: seed = 154; break;
			case 122: seed = 140; break;
			case 123: seed = 97; break;
			case 124: seed = 63; break;
			case 125: seed = 11; break;
			case 126: seed = 217; break;
			case 127: seed = 119; break;
			case 128: seed = 83; break;
			case 129: seed = 123; break;
			case 130: seed = 184; break;
			case 131: seed = 35; break;
			case 132: seed = 132; break;
			case 133: seed = 227; break;
			case 134: seed = 209; break;
			case 135: seed = 79; break;
			case 136: seed = 60; break;
			case 137: seed = 213; break;
			case 138: seed = 141; break;
			case 139: seed = 240; break;
			case 140: seed = 254; break;
			case 141: seed = 135; break;
			case 142: seed = 233; break;
			case 143: seed = 189; break;
			case 144: seed = 159; break;
			case 145: seed = 116; break;
			case 146: seed = 128; break;
			case 147: seed = 52; break;
			case 148: seed = 49; break;
			case 149: seed = 106; break;
			case 150: seed = 65; break;
			case 151: seed = 82; break;
			case 152: seed = 173; break;
			case 153: seed = 150; break;
			case 154: seed = 109; break;
			case 155: seed = 9; break;
			case 156: seed = 15; break;
			case 157: seed = 16; break;
			case 158: seed = 47; break;
			case 159: seed = 242; break;
			case 160: seed = 214; break;
			case 161: seed = 57; break;
			case 162: seed = 86; break;
			case 163: seed = 144; break;
			case 164: seed = 37; break;
			case 165: seed = 202; break;
			case 166: seed = 64; break;
			case 167: seed = 41; break;
			case 168: seed = 138; break;
			case 169: seed = 179; break;
			case 170: seed = 3; break;
			case 171: seed = 4; break;
			case 172: seed = 22; break;
			case 173: seed = 32; break;
			case 174: seed = 210; break;
			case 175: seed = 136; break;
			case 176: seed = 236; break;
			case 177: seed = 73; break;
			case 178: seed = 218; break;
			case 179: seed = 201; break;
			case 180: seed = 2; break;
			case 181: seed = 161; break;
			case 182: seed = 27; break;
			case 183: seed = 36; break;
			case 184: seed = 114; break;
			case 185: seed = 234; break;
			case 186: seed = 169; break;
			case 187: seed = 108; break;
			case 188: seed = 164; break;
			case 189: seed = 222; break;
			case 190: seed = 195; break;
			case 191: seed = 53; break;
			case 192: seed = 187; break;
			case 193: seed = 241; break;
			case 194: seed = 168; break;
			case 195: seed = 107; break;
			case 196: seed = 98; break;
			case 197: seed = 155; break;
			case 198: seed = 8; break;
			case 199: seed = 170; break;
			case 200: seed = 216; break;
			case 201: seed = 157; break;
			case 202: seed = 183; break;
			case 203: seed = 102; break;
			case 204: seed = 99; break;
			case 205: seed = 131; break;
			case 206: seed = 190; break;
			case 207: seed = 93; break;
			case 208: seed = 163; break;
			case 209: seed = 145; break;
			case 210: seed = 175; break;
			case 211: seed = 50; break;
			case 212: seed = 220; break;
			case 213: seed = 193; break;
			case 214: seed = 61; break;
			case 215: seed = 72; break;
			case 216: seed = 215; break;
			case 217: seed = 158; break;
			case 218: seed = 74; break;
			case 219: seed = 121; break;
			case 220: seed = 0; break;
			case 221: seed = 94; break;
			case 222: seed = 188; break;
			case 223: seed = 81; break;
			case 224: seed = 156; break;
			case 225: seed = 58; break;
			case 226: seed = 84; break;
			case 227: seed = 151; break;
			case 228: seed = 203; break;
			case 229: seed = 26; break;
			case 230: seed = 80; break;
			case 231: seed = 13; break;
			case 232: seed = 245; break;
			case 233: seed = 104; break;
			case 234: seed = 191; break;
			case 235: seed = 143; break;
			case 236: seed = 29; break;
			case 237: seed = 76; break;
			case 238: seed = 48; break;
			case 239: seed = 165; break;
			case 240: seed = 125; break;
			case 241: seed = 239; break;
			case 242: seed = 246; break;
			case 243: seed = 21; break;
			case 244: seed = 120; break;
			case 245: seed = 112; break;
			case 246: seed = 178; break;
			case 247: seed = 38; break;
			case 248: seed = 45; break;
			case 249: seed = 54; break;
			case 250: seed = 69; break;
			case 251: seed = 186; break;
			case 252: seed = 255; break;
			case 253: seed = 67; break;
			case 254: seed = 238; break;
			default: seed = 152; break;
			}
			int evenKey = (key & 0xff) - seed;
			if (evenKey < 0) {
				evenKey += 256;
			}
			int oddKey = ((key & 0xffff) >>> 8) - seed;
			if (oddKey < 0) {
				oddKey += 256;
			}
			for (int j = 0; j < chars.length; j++) {
				if (j % 2 == 0) {
					chars[j] = (char) (chars[j] ^ evenKey);
					evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[j]) & 0xff;
				} else {
					chars[j] = (char) (chars[j] ^ oddKey);
					oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[j]) & 0xff;
				}
			}
			DECODED_STRINGS[index] = new String(chars).intern();
		}
		return DECODED_STRINGS[index];
	}
	
	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
