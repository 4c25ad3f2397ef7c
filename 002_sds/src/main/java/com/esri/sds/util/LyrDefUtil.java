package com.esri.sds.util;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.SpatialReferencePrecisionDescriptor;
import com.esri.standardsql.Metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LyrDefUtil {
    
    static final ResourceBundle resourceBundle;
    static final Logger logger;
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;

    static {
        String[] strings = new String[108];
        int count = 0;
        String chunk = "";
        int chunkLength = "".length();
        int entryLength = '\u0004';
        int chunkKey = 33;
        boolean lastChunk = false;
        int pos = -1;
        // the table is stored as two chunks of length-prefixed entries, each entry XOR-masked
        while (true) {
            pos++;
            char[] entry = chunk.substring(pos, pos + entryLength).toCharArray();
            int j = 0;
            do {
                int mask;
                switch (j % 7) {
                case 0:
                    mask = 92;
                    break;
                case 1:
                    mask = 33;
                    break;
                case 2:
                    mask = 15;
                    break;
                case 3:
                    mask = 5;
                    break;
                case 4:
                    mask = 71;
                    break;
                case 5:
                    mask = 20;
                    break;
                default:
                    mask = 22;
                    break;
                }
                entry[j] = (char) (entry[j] ^ (chunkKey ^ mask));
                j++;
            } while (j < entry.length);
            strings[count++] = new String(entry).intern();
            if ((pos += entryLength) < chunkLength) {
                entryLength = chunk.charAt(pos);
                continue;
            }
            if (lastChunk) {
                break;
            }
            chunk = "";
            chunkLength = "".length();
            entryLength = '\t';
            chunkKey = 92;
            lastChunk = true;
            pos = -1;
        }
        encodedStrings = strings;
        decodedStrings = new String[108];
        resourceBundle = ResourceBundle.getBundle(LyrDefUtil.decodeString(-6378 , 12000));
        logger = Logger.getLogger(LyrDefUtil.class.getName());
    }
    
    public static String getLayerName(JSONObject layer) {
        return layer == null ? null : layer.getString(LyrDefUtil.decodeString(-6293 , 25680));
    }
    
    public static JSONObject getGeometryField(JSONObject layer) {
        JSONObject geometryField = null;
        if (layer != null  && !layer.getString(LyrDefUtil.decodeString(-6396 , -7987)).equalsIgnoreCase(LyrDefUtil.decodeString(-6353 , -23646))) {
            geometryField = layer.getJSONObject(LyrDefUtil.decodeString(-6371 , -32136))
                    .optJSONObject(LyrDefUtil.decodeString(-6367 , -6757));
        }
        return geometryField;
    }

    public static String getObjectIdFieldName(JSONObject layer) {
        String objectIdFieldName = null;
        if (layer != null) {
            objectIdFieldName = layer.getString(LyrDefUtil.decodeString(-6310 , 32424));
        }

        return objectIdFieldName;
    }

    public static String getGeometryFieldTypeName(JSONObject layer) {
        if (layer == null) {
            return null;
        }

        JSONObject geometryField = LyrDefUtil.getGeometryField(layer);
        if (geometryField == null) {
            return null;
        }

        return Util.optString(geometryField, LyrDefUtil.decodeString(-6389, -12507));
    }

    public static String getGeometryFieldName(JSONObject layer) {
        JSONObject geomField = LyrDefUtil.getGeometryField(layer);
        return geomField == null ? null : geomField.getString(LyrDefUtil.decodeString(-6293, 25680));
    }

    public static String getlastKnownLocationTimestampFieldName(JSONObject layer) {
        String mostRecentTimestampFieldName = null;
        if (layer != null) {
            mostRecentTimestampFieldName = Util.optString(layer, LyrDefUtil.decodeString(-6323, -25589));
        }
        return mostRecentTimestampFieldName;
    }

    public static String getDisplayFieldNameForQueries(JSONObject layer) {
        if (layer == null) {
            return null;
        }
        
        JSONObject fieldInfos = LyrDefUtil.getFieldInfos(layer);
        String displayField = Util.optString(layer, LyrDefUtil.decodeString(-6328, 22807));
        if (displayField == null) {
            return null;
        }
        
        JSONObject displayFieldInfo = fieldInfos.getJSONObject(displayField);
        if (!displayFieldInfo.optBoolean(LyrDefUtil.decodeString(-6309, 11061), true)) {
            return null;
        }
        
        return displayField;
    }

    public static JSONArray getFieldNames(JSONObject layer, boolean returnNotVisible) {
        JSONArray retval = null;
        JSONArray fields = layer.optJSONArray(LyrDefUtil.decodeString(-6381, 3767));
        JSONObject tmp = null;
        retval = new JSONArray();
        if (fields != null) {
            int i = 0;
            while (i < fields.length()) {
                tmp = fields.getJSONObject(i);
                if (returnNotVisible || tmp.optBoolean(LyrDefUtil.decodeString(-6395, 6146), true)) {
                    retval.put(tmp.getString(LyrDefUtil.decodeString(-6293, 25680)));
                }
                ++i;
            }
        }

        return retval;
    }

    public static List<String> getFieldNameList(JSONObject layer, boolean returnNotVisible) {
        JSONArray fields = layer.getJSONArray(LyrDefUtil.decodeString(-6381, 3767));
        List<String> retval = new ArrayList<String>();
        int i = 0;
        while (i < fields.length()) {
            JSONObject fieldObj = fields.getJSONObject(i);
            if (returnNotVisible || fieldObj.optBoolean(LyrDefUtil.decodeString(-6309, 11061), true)) {
                retval.add(fieldObj.getString(LyrDefUtil.decodeString(-6293, 25680)));
            }
            ++i;
        }

        return retval;
    }

    public static Map<String, Integer> getFieldTypeMap(JSONObject layer, boolean returnNotVisible) {
        JSONArray fields = layer.getJSONArray(LyrDefUtil.decodeString(-6381, 3767));
        JSONObject fieldObj = null;
        Map<String, Integer> retval = new HashMap<String, Integer>();
        int i = 0;
        while (i < fields.length()) {
            fieldObj = fields.getJSONObject(i);
            if (returnNotVisible || fieldObj.optBoolean(LyrDefUtil.decodeString(-6309, 11061), true)) {
                retval.put(fieldObj.getString(LyrDefUtil.decodeString(-6293, 25680)),
                        LyrDefUtil.getFieldTypeCode(fieldObj));
            }
            ++i;
        }

        JSONObject geomFieldType = LyrDefUtil.getGeometryField(layer);
        if (geomFieldType != null) {
            retval.put(geomFieldType.getString(LyrDefUtil.decodeString(-6293, 25680)),
                    geomFieldType.optInt(LyrDefUtil.decodeString(-6305, -18233), 1111));
        }
        return retval;
    }
    
    public static Map<String, Integer> getAttachmentDatabaseFieldTypeMap(JSONObject layer) {
        Map<String, Integer> retval = new HashMap<String, Integer>();
        if (!layer.has(LyrDefUtil.decodeString(-6360 , 1436))) {
            return retval;
        }
        JSONArray attFields = layer.getJSONArray(LyrDefUtil.decodeString(-6289 , -29928));
        JSONObject fld = null;

        int i = 0;
        while (i < attFields.length()) {
            fld = attFields.getJSONObject(i);
            if (fld.has(LyrDefUtil.decodeString(-6293 , 25680)) && fld.has(LyrDefUtil.decodeString(-6305 , -18233))) {
                retval.put(fld.getString(LyrDefUtil.decodeString(-6293 , 25680)),
                        LyrDefUtil.getFieldTypeCode(fld));
            }
            ++i;
        }

        return retval;
    }

    private static int getFieldTypeCode(JSONObject field) {
        String esriFieldType = field.getString(LyrDefUtil.decodeString(-6292 , -3077));
        int sqlFieldType = field.getInt(LyrDefUtil.decodeString(-6361 , 20018));
        if (LyrDefUtil.decodeString(-6372 , -28320).equals(esriFieldType) && sqlFieldType == 16) {
            sqlFieldType = -1900;
        }
        return sqlFieldType;
    }

    public static JSONObject getFieldInfos(JSONObject layer) {
        JSONArray fields = null;
        JSONObject fieldInfos = new JSONObject();

        if (layer != null) {
            fields = layer.getJSONArray(LyrDefUtil.decodeString(-6355 , -27504));
            JSONObject field = null;

            int i = 0;
            while (i < fields.length()) {
                field = fields.getJSONObject(i);
                fieldInfos.put(field.getString(LyrDefUtil.decodeString(-6293 , 25680)), field);
                ++i;
            }
        }

        return fieldInfos;
    }

    public static Map<String, Object> getTableSrids(JSONObject layer) {
        Map<String, Object> tableSrids = new HashMap<String, Object>();

        if (layer != null) {
            JSONObject fixedSrs = null;
            JSONObject adv = layer.getJSONObject(LyrDefUtil.decodeString(-6371 , -32136))
                .optJSONObject(LyrDefUtil.decodeString(-6379 , -27686));
            if (adv != null) {
                fixedSrs = adv.getJSONObject(LyrDefUtil.decodeString(-6303 , -18003));
                Integer srid = null;
                int sridGdb = fixedSrs.optInt(LyrDefUtil.decodeString(-6334 , 30688), -1);
                srid = sridGdb == -1 ? null : sridGdb;
                tableSrids.put(LyrDefUtil.decodeString(-6334 , 30688), srid);

                int wkidGdb = fixedSrs.optInt(LyrDefUtil.decodeString(-6399 , 14380), -1);
                srid = wkidGdb == -1 ? null : wkidGdb;
                int latestWkid = fixedSrs.optInt(LyrDefUtil.decodeString(-6337 , -20800), -1);
                tableSrids.put(LyrDefUtil.decodeString(-6358 , 27750), latestWkid == -1 ? srid : Integer.valueOf(latestWkid));
                tableSrids.put(LyrDefUtil.decodeString(-6399 , 14380), srid);

                String wkt = Util.optString(fixedSrs, LyrDefUtil.decodeString(-6393 , -26461));
                tableSrids.put(LyrDefUtil.decodeString(-6393 , -26461), wkt);

                String lwkt = Util.optString(fixedSrs, LyrDefUtil.decodeString(-6329 , 25730));
                tableSrids.put(LyrDefUtil.decodeString(-6329 , 25730), lwkt);
            }
        }

        return tableSrids;
    }

    public static Map<String, Object> getLayerSrids(JSONObject layer) {
        Map<String, Object> layerSrids = new HashMap<String, Object>();

        if (layer == null) {
            return layerSrids;
        }

        JSONObject extent = layer.optJSONObject(LyrDefUtil.decodeString(-6306 , -17117));
        if (extent != null) {
            JSONObject fixedSrs = extent.getJSONObject(LyrDefUtil.decodeString(-6338 , -12691));
            
            int sridGdb = fixedSrs.optInt(LyrDefUtil.decodeString(-6374 , 20590), -1);
            layerSrids.put(LyrDefUtil.decodeString(-6399 , 14380), sridGdb == -1 ? null : sridGdb);
            
            int wkidGdb = fixedSrs.optInt(LyrDefUtil.decodeString(-6304 , -22456), -1);
            layerSrids.put(LyrDefUtil.decodeString(-6334 , 30688), wkidGdb == -1 ? null : wkidGdb);
            
            String wkt1 = Util.optString(fixedSrs, LyrDefUtil.decodeString(-6322 , -2038));
            layerSrids.put(LyrDefUtil.decodeString(-6329 , 25730), wkt1);
            
            String wkt2 = Util.optString(fixedSrs, LyrDefUtil.decodeString(-6359 , -27518));
            layerSrids.put(LyrDefUtil.decodeString(-6393 , -26461), wkt2);
            
            int latestWkid = fixedSrs.optInt(LyrDefUtil.decodeString(-6370 , 5945), -1);
            layerSrids.put(LyrDefUtil.decodeString(-6388 , -28657), latestWkid == -1 ? null : latestWkid);
            
            int latestVcsWkid = fixedSrs.optInt(LyrDefUtil.decodeString(-6319 , -14568), -1);
            layerSrids.put(LyrDefUtil.decodeString(-6362 , 12064), latestVcsWkid == -1 ? null : latestVcsWkid);
        }

        return layerSrids;
    }

    public static JSONObject getTimeInfo(JSONObject layer) {
        if (layer == null) {
            return null;
        }
        return layer.optJSONObject(LyrDefUtil.decodeString(-6296 , -653));
    }

    public static boolean isSyncEnabled(JSONObject layer) {
        return layer.getJSONObject(LyrDefUtil.decodeString(-6371 , -32136))
            .optBoolean(LyrDefUtil.decodeString(-6391 , 12112));
    }

    public static boolean isLayerCacheEnabled(JSONObject layer) {
        JSONObject layerCache = layer.getJSONObject(LyrDefUtil.decodeString(-6371 , -32136))
            .optJSONObject(LyrDefUtil.decodeString(-6363 , -31455));
        return layerCache != null && layerCache.getBoolean(LyrDefUtil.decodeString(-6331 , 17237));
    }

    public static Integer getLayerCacheExpiration(JSONObject layer) {
        JSONObject layerCache = layer.getJSONObject(LyrDefUtil.decodeString(-6371 , -32136))
            .optJSONObject(LyrDefUtil.decodeString(-6369 , -16194));
        if (layerCache == null) {
            return null;
        }
        int expiration = layerCache.optInt(LyrDefUtil.decodeString(-6336 , 30010), 0);
        return expiration == 0 ? null : expiration;
    }

    public static String getTableName(JSONObject layer) {
        return layer == null ? null : layer.getJSONObject(LyrDefUtil.decodeString(-6371 , -32136))
            .getString(LyrDefUtil.decodeString(-6302 , -15429));
    }

    public static String getTableOrViewName(JSONObject layer) {
        String tblName = null;
        if (layer != null) {
            JSONObject advanced = layer.getJSONObject(LyrDefUtil.decodeString(-6371 , -32136));
            if (layer.optBoolean(LyrDefUtil.decodeString(-6351 , -24117)) && advanced
                .optBoolean(LyrDefUtil.decodeString(-6294 , 3269))) {
                tblName = advanced.getString(LyrDefUtil.decodeString(-6315 , 14168));
            } else if (advanced.optBoolean(LyrDefUtil.decodeString(-6376 , 28262))) {
                tblName = advanced.getString(LyrDefUtil.decodeString(-6397 , 14196));
            } else {
                tblName = advanced.getString(LyrDefUtil.decodeString(-6382 , -11895));
            }
        }
        return tblName;
    }

    public static int getLayerId(JSONObject layer) {
        return layer.getInt(LyrDefUtil.decodeString(-6346 , 14534));
    }

    public static String getAttachTableName(JSONObject layer) {
        JSONObject advanced = layer.getJSONObject(LyrDefUtil.decodeString(-6371 , -32136));
        JSONObject attachsyncdata = advanced.optJSONObject(LyrDefUtil.decodeString(-6313 , 11834));
        if (attachsyncdata == null) {
            return null;
        }
        JSONObject table = attachsyncdata.getJSONObject(LyrDefUtil.decodeString(-6384 , -9887));
        String tableName = null;

        if (layer.optBoolean(LyrDefUtil.decodeString(-6325 , 15994)) && advanced
            .optBoolean(LyrDefUtil.decodeString(-6330 , 27648))) {
            tableName = table.getString(LyrDefUtil.decodeString(-6397 , 14196));
            return tableName;
        } else if (advanced.optBoolean(LyrDefUtil.decodeString(-6376 , 28262))) {
            tableName = table.getString(LyrDefUtil.decodeString(-6397 , 14196));
            return tableName;
        }

        tableName = table.getString(LyrDefUtil.decodeString(-6293 , 25680));
        return tableName;
    }

    public static String getAttachTableForeignKey(JSONObject layer) {
        if (layer == null) {
            return null;
        }

        JSONObject adv = layer.getJSONObject(LyrDefUtil.decodeString(-6371 , -32136));
        JSONObject relInfo = adv.optJSONObject(LyrDefUtil.decodeString(-6311 , -7159));

        if (relInfo == null) {
            return null;
        }

        return Util.optString(relInfo.getJSONObject(LyrDefUtil.decodeString(-6335 , -29012)),
            LyrDefUtil.decodeString(-6344 , -9854));
    }

    public static String getAttachTablePrimaryKey(JSONObject layer) {
        if (layer == null) {
            return null;
        }

        JSONObject adv = layer.getJSONObject(LyrDefUtil.decodeString(-6371 , -32136));
        JSONObject attSyncData = adv.optJSONObject(LyrDefUtil.decodeString(-6313 , 11834));

        if (attSyncData == null) {
            return null;
        }

        return Util.optString(attSyncData.getJSONObject(LyrDefUtil.decodeString(-6384 , -9887)),
            LyrDefUtil.decodeString(-6295 , -1667), layer.getString(LyrDefUtil.decodeString(-6380 , 28827)));
    }

    public static Set<OGCGeometryType> getOGCGeometryTypes(JSONObject layer) {
        if (layer == null || layer.getString(LyrDefUtil.decodeString(-6292 , -3077))
            .equalsIgnoreCase(LyrDefUtil.decodeString(-6356 , 30539))) {
            return null;
        }

        Set<OGCGeometryType> ogcGeomTypes = new HashSet<OGCGeometryType>();
        JSONArray ogcGeomTypesArray = layer.getJSONArray(LyrDefUtil.decodeString(-6343 , 12283));

        int i = 0;
        while (true) {
            if (i >= ogcGeomTypesArray.length()) {
                return ogcGeomTypes;
            }
            ogcGeomTypes.add(OGCGeometryType.get(ogcGeomTypesArray.getString(i)));
            ++i;
        }
    }

    public static JSONArray getLayerViews(JSONObject layer) {
        if (layer == null) {
            return null;
        }
        return layer.getJSONObject(LyrDefUtil.decodeString(-6371 , -32136))
            .optJSONArray(LyrDefUtil.decodeString(-6394 , 2082));
    }

    public static String getGeometryType(JSONObject layer) {
        return layer == null || layer.getString(LyrDefUtil.decodeString(-6292 , -3077))
            .equalsIgnoreCase(LyrDefUtil.decodeString(-6356 , 30539)) ? null : layer
            .getString(LyrDefUtil.decodeString(-6317 , -9084));
    }

    public static String getGlobalIdFieldName(JSONObject layer) {
        if (layer == null) {
            return null;
        }
        return Util.optString(layer, LyrDefUtil.decodeString(-6332 , 29979));
    }

    public static boolean areGeometryUpdatesAllowed(JSONObject layer) {
        if (layer == null) {
            return true;
        }
        return layer.optBoolean(LyrDefUtil.decodeString(-6291 , 26191), true);
    }

    public static boolean allowUpdateWithoutMValues(JSONObject layer) {
        return layer.optBoolean(LyrDefUtil.decodeString(-6352 , 17593), true);
    }

    public static JSONObject getEditFieldsInfo(JSONObject layer) {
        if (layer == null) {
            return null;
        }
        return layer.optJSONObject(LyrDefUtil.decodeString(-6324 , 1533));
    }

    public static boolean hasAttachments(JSONObject layer) {
        boolean attachments = false;

        if (layer != null) {
            attachments = layer.getBoolean(LyrDefUtil.decodeString(-6347 , -739));
        }

        return attachments;
    }

    public static JSONArray getRelationships(JSONObject layer) {
        if (layer == null) {
            return null;
        }

        JSONArray relationships = layer.optJSONArray(LyrDefUtil.decodeString(-6316 , -15424));
        return relationships;
    }

    public static boolean isOriginRelationship(JSONObject layer) {
        JSONArray relationshipArray = layer.optJSONArray(LyrDefUtil.decodeString(-6316 , -15424));

        int i = 0;
        while (relationshipArray != null && i < relationshipArray.length()) {
            String role = relationshipArray.getJSONObject(i).getString(LyrDefUtil.decodeString(-6377 , -17686));
            if (LyrDefUtil.decodeString(-6301 , 21168).equals(role)) {
                return true;
            }
            ++i;
        }

        return false;
    }

    public static JSONObject getRelationship(JSONArray relationships, int relId) {
        int i = 0;
        while (i < relationships.length()) {
            JSONObject relationship = relationships.getJSONObject(i);
            if (relationship.getInt(LyrDefUtil.decodeString(-6346 , 14534)) == relId) {
                return relationship;
            }
            ++i;
        }
        return null;
    }

    public static JSONObject findDestinationRelationship(JSONObject destinationLayer, int destinationRelId) {
        JSONArray relationshipArray = destinationLayer.getJSONArray(LyrDefUtil.decodeString(-6375 , 5663));

        int i = 0;
        while (i < relationshipArray.length()) {
            JSONObject relationship = relationshipArray.getJSONObject(i);

            int relId = relationship.getInt(LyrDefUtil.decodeString(-6368 , -14968));
            if (relId == destinationRelId) {
                return relationship;
            }
            ++i;
        }
        return null;
    }

    public static Set<String> getLayerTrustedFields(JSONObject layer) {
        Set<String> trustedFields = new HashSet<String>();
        JSONObject adv = layer.getJSONObject(LyrDefUtil.decodeString(-6371 , -32136));
        JSONArray trustedFieldsArray = adv.getJSONArray(LyrDefUtil.decodeString(-6387 , -2201));

        int i = 0;
        while (i < trustedFieldsArray.length()) {
            trustedFields.add(trustedFieldsArray.getString(i));
            ++i;
        }
        return trustedFields;
    }
    
    /**
     * Indicates whether the layer has z-values or not
     */
    public static boolean hasZ(JSONObject layer) {
        return layer.optBoolean(LyrDefUtil.decodeString(-6398 , 22265));
    }
    
    /**
     * Indicates whether the layer has m-values or not
     */
    public static boolean hasM(JSONObject layer) {
        return layer.optBoolean(LyrDefUtil.decodeString(-6392 , 15834));
    }
    
    public static boolean enableZDefaults(JSONObject layer) {
        return layer.optBoolean(LyrDefUtil.decodeString(-6366 , -22131));
    }
    
    public static double getZDefault(JSONObject layer) {
        return layer.optDouble(LyrDefUtil.decodeString(-6383 , -30738), 0);
    }

    public static JSONArray getIndexes(JSONObject layer) {
        return layer.optJSONArray(LyrDefUtil.decodeString(-6400 , -5110));
    }

    public static JSONArray getLODInfos(JSONObject layer) {
        JSONArray lodInfos = null;

        if (layer != null) {
            lodInfos = layer.optJSONArray(LyrDefUtil.decodeString(-6357 , -18810));
        }

        return lodInfos;
    }

    public static SpatialReference getLayerSpatialReference(JSONObject layer) {
        SpatialReference spatialReference = null;

        if (layer != null) {
            JSONObject fullExtent = layer.optJSONObject(LyrDefUtil.decodeString(-6373 , -1417));
            if (fullExtent != null) {
                JSONObject spaRefObj = fullExtent.getJSONObject(LyrDefUtil.decodeString(-6303 , -18003));
                spatialReference = GeometryUtil.getSpatialReference(spaRefObj);
            }
        }

        return spatialReference;
    }

    public static SpatialReference getTableSpatialReference(JSONObject layer) {
        SpatialReference spatialReference = null;

        if (layer != null) {
            JSONObject advancedDrawingInfo = layer.getJSONObject(LyrDefUtil.decodeString(-6371 , -32136))
                .optJSONObject(LyrDefUtil.decodeString(-6379 , -27686));
            if (advancedDrawingInfo != null) {
                JSONObject spaRefObj = advancedDrawingInfo.getJSONObject(LyrDefUtil.decodeString(-6303 , -18003));
                spatialReference = GeometryUtil.getSpatialReference(spaRefObj);
            }
        }

        return spatialReference;
    }

    public static boolean isAttachmentKeywordsEnabled(JSONObject layer) {
        boolean keywordsEnabled = false;
        JSONArray capabilities = layer.optJSONArray(LyrDefUtil.decodeString(-6339 , 3083));

        if (capabilities == null) {
            return false;
        }

        int i = 0;
        while (i < capabilities.length()) {
            JSONObject capability = capabilities.getJSONObject(i);

            String esriCapability = Util.optString(capability, LyrDefUtil.decodeString(-6326 , -10271));
            if (LyrDefUtil.decodeString(-6385 , 1086).equals(esriCapability)) {
                keywordsEnabled = capability.optBoolean(LyrDefUtil.decodeString(-6290 , 5449));
                break;
            }
            ++i;
        }
        return keywordsEnabled;
    }

    public static String getFieldNameFromLayerIgnoreCase(JSONObject layer, String field) {
        if (layer == null || field == null) {
            return null;
        }
        String layerGeomFieldName = LyrDefUtil.getGeometryFieldName(layer);
        if (field.equalsIgnoreCase(layerGeomFieldName)) {
            return layerGeomFieldName;
        }

        JSONArray layerFieldNames = LyrDefUtil.getFieldNames(layer, false);

        Iterator it = layerFieldNames.iterator();
        String fieldName = null;

        while (it.hasNext()) {
            fieldName = (String) it.next();
            if (field.equalsIgnoreCase(fieldName)) {
                return fieldName;
            }
        }
        return null;
    }

    public static boolean hasLayerOverrides(JSONObject layer, String... overriddenProperties) {
        if (overriddenProperties == null) {
            return false;
        }

        JSONArray overridesArray = layer.optJSONArray(LyrDefUtil.decodeString(-6320 , -22532));
        if (overridesArray == null) {
            return false;
        }

        int i = 0;
        while (i < overridesArray.length()) {
            String overrideStr = overridesArray.getString(i);
            if (EsriUtil.in(overrideStr, overriddenProperties)) {
                return true;
            }
            ++i;
        }
        return false;
    }

    public static boolean isLastKnownLocationView(JSONObject layer) {
        boolean isLastKnownLocationView = false;
        if (layer != null) {
            JSONObject advDrawingInfo = layer.getJSONObject(LyrDefUtil.decodeString(-6307 , -15613))
                .optJSONObject(LyrDefUtil.decodeString(-6321 , -2375));
            if (advDrawingInfo != null) {
                isLastKnownLocationView = advDrawingInfo.optBoolean(LyrDefUtil.decodeString(-6354 , -31367));
            }
        }
        return isLastKnownLocationView;
    }

    public static SpatialReferencePrecisionDescriptor getSpatialReferencePrecisionDescriptor(JSONObject layer) {

        SpatialReferencePrecisionDescriptor sprDescriptor = null;

        if (layer != null) {
            JSONObject advDrawingInfo = layer.getJSONObject(LyrDefUtil.decodeString(-6371 , -32136))
                .optJSONObject(LyrDefUtil.decodeString(-6327 , -23177));

            if (advDrawingInfo != null) {

                JSONObject spatialReference = advDrawingInfo.getJSONObject(LyrDefUtil.decodeString(-6303 , -18003));

                double gridSize = spatialReference.optDouble(LyrDefUtil.decodeString(-6333 , -27179));
                double xyScale = spatialReference.optDouble(LyrDefUtil.decodeString(-6364 , 8690));
                double xyTolerance = spatialReference.optDouble(LyrDefUtil.decodeString(-6314 , -30982));

                double zScale = spatialReference.optDouble(LyrDefUtil.decodeString(-6386 , 22818));
                double zTolerance = spatialReference.optDouble(LyrDefUtil.decodeString(-6340 , -12060));

                double mScale = spatialReference.optDouble(LyrDefUtil.decodeString(-6348 , 10364));
                double mTolerance = spatialReference.optDouble(LyrDefUtil.decodeString(-6345 , -4001));

                if (!Double.isNaN(gridSize) && !Double.isNaN(xyScale) && !Double.isNaN(xyTolerance)) {
                    sprDescriptor = new SpatialReferencePrecisionDescriptor();
                    sprDescriptor.setGridParams(gridSize, xyScale, xyTolerance);

                    if (!Double.isNaN(zScale) && !Double.isNaN(zTolerance)) {
                        sprDescriptor.setZParams(zScale, zTolerance);
                    }

                    if (!Double.isNaN(mScale) && !Double.isNaN(mTolerance)) {
                        sprDescriptor.setMParams(mScale, mTolerance);
                    }
                }
            }
        }
        return sprDescriptor;
    }

    public static boolean hasSpatialReferencePrecisionDescriptor(JSONObject layer) {
        return LyrDefUtil.getSpatialReferencePrecisionDescriptor(layer) != null;
    }

    public static Set<String> getCapabilities(JSONObject layerOrService) {
        Set<String> capabilities = new HashSet<String>();
        if (layerOrService != null) {
            String serviceOrTableStr = layerOrService.getString(LyrDefUtil.decodeString(-6312 , -12123));

            String[] capabilitiesArray = serviceOrTableStr.split("");
            for (String capability : capabilitiesArray) {
                capabilities.add(capability.trim());
            }
        }
        return capabilities;
    }

    public static boolean getSupportsApplyEditsWithGlobalIds(JSONObject layerOrService) {
        if (layerOrService == null) {
            return false;
        }
        return layerOrService.optBoolean(LyrDefUtil.decodeString(-6349 , 13071));
    }

    public static List<String> getFieldNamesOfType(JSONObject layer, String... esriFieldTypes) {
        List<String> fieldList = new ArrayList<String>();
        JSONArray fields = layer.getJSONArray(LyrDefUtil.decodeString(-6381 , 3767));

        int i = 0;
        while (i < fields.length()) {
            JSONObject fieldObj = fields.getJSONObject(i);
            String fieldType = fieldObj.getString(LyrDefUtil.decodeString(-6292 , -3077));

            if (EsriUtil.in(fieldType, esriFieldTypes)) {
                fieldList.add(fieldObj.getString(LyrDefUtil.decodeString(-6293 , 25680)));
            }
            ++i;
        }
        return fieldList;
    }

    public static Metadata getMetadata(JSONObject layer, boolean addTableData, Map<String, Integer> otherFields, boolean caseSensitive, boolean allowInvisibleFields) {
        Metadata.MetadataBuilder mdb = new Metadata.MetadataBuilder()
            .caseInsensitiveWhenUnquoted(!caseSensitive)
            .addFields(LyrDefUtil.getFieldTypeMap(layer, allowInvisibleFields));
        if (otherFields != null) {
            mdb.addFields(otherFields);
        }
        String tblName = LyrDefUtil.getTableOrViewName(layer);
        if (addTableData && tblName != null && !tblName.trim().isEmpty()) {
            String[] tblAry = tblName.split(LyrDefUtil.decodeString(-6365 , -24680));
            String table = null;
            String schema = null;
            String catalog = null;
            // name parts are assigned from the last one backwards: table, schema, catalog
            for (int i = tblAry.length - 1; i >= 0; i--) {
                if (table == null) {
                    table = tblAry[i];
                    continue;
                }
                if (schema == null) {
                    schema = tblAry[i];
                    continue;
                }
                if (catalog == null) {
                    catalog = tblAry[i];
                }
            }
            mdb.table(table).schema(schema).catalog(catalog);
        }
        return mdb.build();
    }

    public static Metadata getAttachmentMetadata(JSONObject layer, boolean addTableData, boolean caseSensitive) {
        Metadata.MetadataBuilder mdb = new Metadata.MetadataBuilder()
            .caseInsensitiveWhenUnquoted(!caseSensitive);

        Map<String, Integer> sqlFieldTypes = LyrDefUtil.getAttachmentDatabaseFieldTypeMap(layer);
        mdb.addFields(sqlFieldTypes);
        String tblName = LyrDefUtil.getAttachTableName(layer);

        if (addTableData && tblName != null && !tblName.trim().isEmpty()) {
            String[] tblAry = tblName.split(LyrDefUtil.decodeString(-6308 , -21344));
            String table = null;
            String schema = null;
            String catalog = null;
            // name parts are assigned from the last one backwards: table, schema, catalog
            for (int i = tblAry.length - 1; i >= 0; i--) {
                if (table == null) {
                    table = tblAry[i];
                    continue;
                }
                if (schema == null) {
                    schema = tblAry[i];
                    continue;
                }
                if (catalog == null) {
                    catalog = tblAry[i];
                }
            }
            mdb.table(table).schema(schema).catalog(catalog);
        }
        return mdb.build();
    }

    public static boolean hasDateonlyTimeonlyTimestampoffsetBigintegerFields(JSONObject layer) {
        if (layer.isNull(LyrDefUtil.decodeString(-6381 , 3767))) {
            return false;
        }
        JSONArray fields = layer.getJSONArray(LyrDefUtil.decodeString(-6381 , 3767));
        JSONObject fieldObj = null;
        int i = 0;
        while (i < fields.length()) {
            fieldObj = fields.getJSONObject(i);
            String esriFieldType = fieldObj.getString(LyrDefUtil.decodeString(-6292 , -3077));
            if (LyrDefUtil.decodeString(-6318 , 20401).equalsIgnoreCase(esriFieldType) || LyrDefUtil.decodeString(-6342 , 15116).equalsIgnoreCase(esriFieldType) || LyrDefUtil.decodeString(-6390 , 8527).equalsIgnoreCase(esriFieldType) || LyrDefUtil.decodeString(-6341 , -19371).equalsIgnoreCase(esriFieldType)) {
                return true;
            }
            ++i;
        }
        return false;
    }

    public static boolean isFeatureLayer(JSONObject layer) {
        return LyrDefUtil.decodeString(-6350 , -7412).equalsIgnoreCase(layer.getString(LyrDefUtil.decodeString(-6292 , -3077)));
    }

    private static String decodeString(int offset, int keys) { 
        int index = (offset ^ 0xffffe708) & 0xffff;
        if (decodedStrings[index] == null) {
            char[] sca = encodedStrings[index].toCharArray();
            char k1;
            switch (sca[0] & '\u00ff') {
            case 0: 
                k1 = '\u00fa';
                break;
            case 1: 
                k1 = 'e';
                break;
            case 2: 
                k1 = 'c';
                break;
            case 3: 
                k1 = '\u00dd';
                break;
            case 4: 
                k1 = 'x';
                break;
            case 5: 
                k1 = '5';
                break;
            case 6: 
                k1 = 'm';
                break;
            case 7: 
                k1 = 'J';
                break;
            case 8: 
                k1 = '1';
                break;
            case 9: 
                k1 = 'P';
                break;
            case 10: 
                k1 = '%';
                break;
            case 11: 
                k1 = '\u00e3';
                break;
            case 12: 
                k1 = 'B';
                break;
            case 13: 
                k1 = '\u0090';
                break;
            case 14: 
                k1 = '\u0080';
                break;
            case 15: 
                k1 = '\u0095';
                break;
            case 16: 
                k1 = '\u009a';
                break;
            case 17: 
                k1 = '\u0002';
                break;
            case 18: 
                k1 = '\u00fd';
                break;
            case 19: 
                k1 = '\u0018';
                break;
            case 20: 
                k1 = '(';
                break;
            case 21: 
                k1 = '\u0012';
                break;
            case 22: 
                k1 = 'R';
                break;
            case 23: 
                k1 = '\u00a5';
                break;
            case 24: 
                k1 = '\u00d6';
                break;
            case 25: 
                k1 = '\u001d';
                break;
            case 26: 
                k1 = '\u00c6';
                break;
            case 27: 
                k1 = 'A';
                break;
            case 28: 
                k1 = '8';
                break;
            case 29: 
                k1 = '\u001a';
                break;
            case 30: 
                k1 = ':';
                break;
            case 31: 
                k1 = '<';
                break;
            case 32: 
                k1 = '\u000f';
                break;
            case 33: 
                k1 = '\u008e';
                break;
            case 34: 
                k1 = '\u00df';
                break;
            case 35: 
                k1 = '\u00f8';
                break;
            case 36: 
                k1 = 'E';
                break;
            case 37: 
                k1 = '\u00d4';
                break;
            case 38: 
                k1 = 'i';
                break;
            case 39: 
                k1 = '\u0098';
                break;
            case 40: 
                k1 = '\u00d2';
                break;
            case 41: 
                k1 = '\u00c8';
                break;
            case 42: 
                k1 = 'z';
                break;
            case 43: 
                k1 = '\u00a8';
                break;
            case 44: 
                k1 = '\u0003';
                break;
            case 45: 
                k1 = ';';
                break;
            case 46: 
                k1 = 'o';
                break;
            case 47: 
                k1 = '\u00d3';
                break;
            case 48: 
                k1 = 'd';
                break;
            case 49: 
                k1 = '\u00cd';
                break;
            case 50: 
                k1 = 'L';
                break;
            case 51: 
                k1 = ')';
                break;
            case 52: 
                k1 = '\u00b7';
                break;
            case 53: 
                k1 = 'V';
                break;
            case 54: 
                k1 = 'q';
                break;
            case 55: 
                k1 = '\u00bb';
                break;
            case 56: 
                k1 = 'T';
                break;
            case 57: 
                k1 = '\u00f9';
                break;
            case 58: 
                k1 = '\u0093';
                break;
            case 59: 
                k1 = '\u00cb';
                break;
            case 60: 
                k1 = '\u00bd';
                break;
            case 61: 
                k1 = '\u00e2';
                break;
            case 62: 
                k1 = '\u001c';
                break;
            case 63: 
                k1 = '7';
                break;
            case 64: 
                k1 = 'v';
                break;
            case 65: 
                k1 = '\u00ae';
                break;
            case 66: 
                k1 = '\u00f2';
                break;
            case 67: 
                k1 = '\u00fe';
                break;
            case 68: 
                k1 = '\u00bf';
                break;
            case 69: 
                k1 = '\\';
                break;
            case 70: 
                k1 = '!';
                break;
            case 71: 
                k1 = '>';
                break;
            case 72: 
                k1 = '\u0083';
                break;
            case 73: 
                k1 = '\u00ef';
                break;
            case 74: 
                k1 = '\"';
                break;
            case 75: 
                k1 = '\u00ca';
                break;
            case 76: 
                k1 = '\u00d5';
                break;
            case 77: 
                k1 = '\u00f7';
                break;
            case 78: 
                k1 = '}';
                break;
            case 79: 
                k1 = '\u0091';
                break;
            case 80: 
                k1 = '|';
                break;
            case 81: 
                k1 = '\u001e';
                break;
            case 82: 
                k1 = 'H';
                break;
            case 83: 
                k1 = '\u00cf';
                break;
            case 84: 
                k1 = '\u00b6';
                break;
            case 85: 
                k1 = '\u00f0';
                break;
            case 86: 
                k1 = 'U';
                break;
            case 87: 
                k1 = '.';
                break;
            case 88: 
                k1 = '\u009d';
                break;
            case 89: 
                k1 = '\u00c1';
                break;
            case 90: 
                k1 = '\u00ad';
                break;
            case 91: 
                k1 = '\u008c';
                break;
            case 92: 
                k1 = '\t';
                break;
            case 93: 
                k1 = '\u00d7';
                break;
            case 94: 
                k1 = '\u00bc';
                break;
            case 95: 
                k1 = ']';
                break;
            case 96: 
                k1 = '\u00b8';
                break;
            case 97: 
                k1 = '\u00b1';
                break;
            case 98: 
                k1 = '\u00ee';
                break;
            case 99: 
                k1 = '\u00eb';
                break;
            case 100: 
                k1 = '\u00a4';
                break;
            case 101: 
                k1 = '\u009b';
                break;
            case 102: 
                k1 = '\u00a9';
                break;
            case 103: 
                k1 = 'r';
                break;
            case 104: 
                k1 = '\u0081';
                break;
            case 105: 
                k1 = '\n';
                break;
            case 106: 
                k1 = '*';
                break;
            case 107: 
                k1 = 'O';
                break;
            case 108: 
                k1 = '&';
                break;
            case 109: 
                k1 = '\u0085';
                break;
            case 110: 
                k1 = '\u000e';
                break;
            case 111: 
                k1 = '\u00d1';
                break;
            case 112: 
                k1 = '\u00af';
                break;
            case 113: 
                k1 = 'I';
                break;
            case 114: 
                k1 = '\u0088';
                break;
            case 115: 
                k1 = '\u00f4';
                break;
            case 116: 
                k1 = '\u00e4';
                break;
            case 117: 
                k1 = '\u0082';
                break;
            case 118: 
                k1 = '=';
                break;
            case 119: 
                k1 = 'Z';
                break;
            case 120: 
                k1 = '\u00da';
                break;
            case 121: 
                k1 = '\u00be';
                break;
            case 122: 
                k1 = 'f';
                break;
            case 123: 
                k1 = '\u00f3';
                break;
            case 124: 
                k1 = '\u00e0';
                break;
            case 125: 
                k1 = '\b';
                break;
            case 126: 
                k1 = '\u00c3';
                break;
            case 127: 
                k1 = 'K';
                break;
            case 128: 
                k1 = 'S';
                break;
            case 129: 
                k1 = '\f';
                break;
            case 130: 
                k1 = '\u00e1';
                break;
            case 131: 
                k1 = '\u007f';
                break;
            case 132: 
                k1 = '\u0010';
                break;
            case 133: 
                k1 = '\u00ea';
                break;
            case 134: 
                k1 = '_';
                break;
            case 135: 
                k1 = 'u';
                break;
            case 136: 
                k1 = ',';
                break;
            case 137: 
                k1 = '2';
                break;
            case 138: 
                k1 = '9';
                break;
            case 139: 
                k1 = '\u00a2';
                break;
            case 140: 
                k1 = 'j';
                break;
            case 141: 
                k1 = '\u0011';
                break;
            case 142: 
                k1 = '\u0013';
                break;
            case 143: 
                k1 = '\u0097';
                break;
            case 144: 
                k1 = '\u00cc';
                break;
            case 145: 
                k1 = '$';
                break;
            case 146: 
                k1 = '\u001f';
                break;
            case 147: 
                k1 = '\u0007';
                break;
            case 148: 
                k1 = '/';
                break;
            case 149: 
                k1 = '\u009f';
                break;
            case 150: 
                k1 = 'X';
                break;
            case 151: 
                k1 = '\u0017';
                break;
            case 152: 
                k1 = 'h';
                break;
            case 153: 
                k1 = '\u000b';
                break;
            case 154: 
                k1 = '\u00b3';
                break;
            case 155: 
                k1 = 't';
                break;
            case 156: 
                k1 = 'n';
                break;
            case 157: 
                k1 = '0';
                break;
            case 158: 
                k1 = '\u0087';
                break;
            case 159: 
                k1 = '@';
                break;
            case 160: 
                k1 = '\u00ed';
                break;
            case 161: 
                k1 = '\u00dc';
                break;
            case 162: 
                k1 = '\u00f6';
                break;
            case 163: 
                k1 = '+';
                break;
            case 164: 
                k1 = '\u00db';
                break;
            case 165: 
                k1 = '\u00c9';
                break;
            case 166: 
                k1 = '\u0016';
                break;
            case 167: 
                k1 = 'W';
                break;
            case 168: 
                k1 = 'l';
                break;
            case 169: 
                k1 = '\u0019';
                break;
            case 170: 
                k1 = '\u00e7';
                break;
            case 171: 
                k1 = '\u00ac';
                break;
            case 172: 
                k1 = '\u00c0';
                break;
            case 173: 
                k1 = '\u00e9';
                break;
            case 174: 
                k1 = '#';
                break;
            case 175: 
                k1 = '\u0094';
                break;
            case 176: 
                k1 = '\u008f';
                break;
            case 177: 
                k1 = '~';
                break;
            case 178: 
                k1 = '\u00ec';
                break;
            case 179: 
                k1 = '\u00d8';
                break;
            case 180: 
                k1 = '\u00a3';
                break;
            case 181: 
                k1 = 'D';
                break;
            case 182: 
                k1 = 'k';
                break;
            case 183: 
                k1 = '\u00de';
                break;
            case 184: 
                k1 = '\u0001';
                break;
            case 185: 
                k1 = '\u0086';
                break;
            case 186: 
                k1 = 'p';
                break;
            case 187: 
                k1 = '\u00b9';
                break;
            case 188: 
                k1 = '3';
                break;
            case 189: 
                k1 = '\u008b';
                break;
            case 190: 
                k1 = '\u0099';
                break;
            case 191: 
                k1 = '\u0089';
                break;
            case 192: 
                k1 = '\u00e6';
                break;
            case 193: 
                k1 = 'M';
                break;
            case 194: 
                k1 = '\u00d0';
                break;
            case 195: 
                k1 = '\u0092';
                break;
            case 196: 
                k1 = 'C';
                break;
            case 197: 
                k1 = '^';
                break;
            case 198: 
                k1 = '\u00ab';
                break;
            case 199: 
                k1 = '\u00b2';
                break;
            case 200: 
                k1 = 'Q';
                break;
            case 201: 
                k1 = '-';
                break;
            case 202: 
                k1 = '\u00c7';
                break;
            case 203: 
                k1 = '\u00b4';
                break;
            case 204: 
                k1 = 's';
                break;
            case 205: 
                k1 = '`';
                break;
            case 206: 
                k1 = 'G';
                break;
            case 207: 
                k1 = ' ';
                break;
            case 208: 
                k1 = '\u00a6';
                break;
            case 209: 
                k1 = '\u00a1';
                break;
            case 210: 
                k1 = '\'';
                break;
            case 211: 
                k1 = 'b';
                break;
            case 212: 
                k1 = '\u0015';
                break;
            case 213: 
                k1 = '4';
                break;
            case 214: 
                k1 = '6';
                break;
            case 215: 
                k1 = '\u009e';
                break;
            case 216: 
                k1 = '\u00a7';
                break;
            case 217: 
                k1 = '\u001b';
                break;
            case 218: 
                k1 = '?';
                break;
            case 219: 
                k1 = '\u009c';
                break;
            case 220: 
                k1 = '\u00d9';
                break;
            case 221: 
                k1 = '\r';
                break;
            case 222: 
                k1 = '\u00fb';
                break;
            case 223: 
                k1 = '\u00ce';
                break;
            case 224: 
                k1 = '\u00f5';
                break;
            case 225: 
                k1 = '\u00e8';
                break;
            case 226: 
                k1 = '\u0005';
                break;
            case 227: 
                k1 = '\u00f1';
                break;
            case 228: 
                k1 = '\u00fc';
                break;
            case 229: 
                k1 = '[';
                break;
            case 230: 
                k1 = '\u0096';
                break;
            case 231: 
                k1 = '\u00ba';
                break;
            case 232: 
                k1 = '\u00e5';
                break;
            case 233: 
                k1 = 'w';
                break;
            case 234: 
                k1 = '\u00c5';
                break;
            case 235: 
                k1 = 'a';
                break;
            case 236: 
                k1 = '\u00b5';
                break;
            case 237: 
                k1 = 'y';
                break;
            case 238: 
                k1 = '\u0000';
                break;
            case 239: 
                k1 = '\u0004';
                break;
            case 240: 
                k1 = 'Y';
                break;
            case 241: 
                k1 = '\u00ff';
                break;
            case 242: 
                k1 = '\u0014';
                break;
            case 243: 
                k1 = '\u00aa';
                break;
            case 244: 
                k1 = '\u00c4';
                break;
            case 245: 
                k1 = '\u00a0';
                break;
            case 246: 
                k1 = '\u008d';
                break;
            case 247: 
                k1 = 'g';
                break;
            case 248: 
                k1 = 'N';
                break;
            case 249: 
                k1 = '{';
                break;
            case 250: 
                k1 = '\u0084';
                break;
            case 251: 
                k1 = '\u008a';
                break;
            case 252: 
                k1 = '\u0006';
                break;
            case 253: 
                k1 = 'F';
                break;
            case 254: 
                k1 = '\u00c2';
                break;
            default: 
                k1 = '\u00b0';
            }
            int key = (keys & 0xff) - k1;
            key = key < 0 ? key + 256 : key;
            int key1 = ((keys & 0xffff) >>> 8) - k1;
            key1 = key1 < 0 ? key1 + 256 : key1;
            for (int i1 = 0; i1 < sca.length; ++i1) {
                if (i1 % 2 == 0) {
                    sca[i1] = (char) (sca[i1] ^ key);
                    key = (key << 5 | key >>> 3);
                    key ^= sca[i1];
                    key &= 0xff;
                    continue;
                }
                sca[i1] = (char) (sca[i1] ^ key1);
                key1 = (key1 << 5 | key1 >>> 3);
                key1 ^= sca[i1];
                key1 &= 0xff;
            }
            decodedStrings[index] = new String(sca).intern();
        }
        return decodedStrings[index];
    }
}
