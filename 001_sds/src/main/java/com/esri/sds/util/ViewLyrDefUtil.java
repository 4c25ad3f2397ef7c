/*
 * Reads JSON view-layer definitions and derives facts about the layers behind them: the (service,
 * layer id) pairs they reference, the primary service name and layer id, the field list as text or
 * as a JSONArray of field objects, whether certain nested settings are non-blank, and which index
 * definitions must be added so each join's column sets are indexed on both tables. Most answers
 * come from a nested object under one key, with a fallback to the top level when that object is
 * absent, and from the join array inside the nested object. Every JSON key is fetched through
 * decodeString, which lazily decodes and caches entries of a string table unpacked by the static
 * initializer, so class initialization must finish before any lookup. The public methods and
 * getFieldsFromLayer read loopGuard from JavaSDSException.getLoopGuard(): while it is null their
 * loops visit every element, and when it is non-null each loop stops after one pass and several
 * alternate branches run.
 */
package com.esri.sds.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only helper whose shared state is the four static fields filled once during class
 * initialization. In the comments below, a JSON key is named by the offset it is decoded with; for
 * example, key -5948 is decodeString(-5948, 14019).
 */
public class ViewLyrDefUtil {

    /**
     * Six key names handed to the JSONObject(JSONObject, String[]) constructor in
     * getSourceLayerFieldsAsJSONArrayFromTable. That constructor copies only the names present in
     * the source object and skips the rest, so each copied field object holds at most these six
     * keys.
     */
    private static final String[] copiedKeyNames;
    /**
     * Six keys whose values getSourceLayerFieldsFromDefinitionRootAsJSONArray copies from
     * caller-supplied field objects onto matching built ones. Because it is built with Set.of, the
     * set is immutable, and class initialization fails with IllegalArgumentException if two
     * entries decode to the same string.
     */
    private static final Set<String> fieldAttributeKeys;

    /**
     * Raw table of 32 entries produced by the static initializer; decodeString reads an entry by
     * slot and never writes here.
     */
    private static final String [] encodedStrings;
    /**
     * Per-slot cache parallel to encodedStrings: a slot stays null until decodeString first
     * decodes it, and from then on it holds the interned result for every later call.
     */
    private static final String [] decodedStrings;

    static {
        // Unpacks the encoded string table: two blocks of length-prefixed chunks, each chunk XOR-masked with its block's key.
        String[] chunks = new String[32];
        int index = 0;
        // Seven-value mask cycled by character position (i % 7) and combined with the block key,
        // so characters 0 and 7 of a chunk share a mask value.
        int[] mask = {10, 22, 36, 93, 88, 98, 55};
        String data = "";
        int dataLength = data.length();
        // The first chunk's length is supplied here as a char (carriage return, value 13); each
        // later length is the char stored right after the previous chunk.
        char chunkLength = '\r';
        // Starts at -1 because the loop increments before reading; after a chunk the position
        // rests on the next length char, and the next increment steps past it.
        int position = -1;
        int key = 40;
        boolean secondBlock = false;
        while (true) {
            position++;
            // Trace for the first chunk: position 0 and length 13, so chars 0 to 12 are taken;
            // position then becomes 13, charAt(13) supplies the next length, and the next chunk
            // starts at 14.
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int i = 0;
            do {
                // XOR with (key ^ mask value) is its own inverse, so the same step that packs a
                // chunk also unpacks it.
                chars[i] = (char) (chars[i] ^ (key ^ mask[i % 7]));
                i++;
            } while (i < chars.length);
            // Each unpacked chunk takes the next slot; chunks has 32 slots, so both blocks
            // together must hold at most 32 chunks, or an ArrayIndexOutOfBoundsException aborts
            // class initialization.
            chunks[index++] = new String(chars).intern();
            position += chunkLength;
            // More data remains: the char at the current position gives the next chunk length, and
            // the loop continues.
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            // Data exhausted; the loop stops only after the second block, otherwise it falls
            // through and switches to that block.
            if (secondBlock)
                break;
            // The second block starts with the same initial length and position as the first but
            // uses key 109 instead of 40; index keeps counting, so its chunks follow the first
            // block's in the table.
            data = "";
            dataLength = data.length();
            chunkLength = '\r';
            position = -1;
            key = 109;
            secondBlock = true;
        }
        // The table must be assigned before the two key collections below are built, because
        // decodeString reads both encodedStrings and decodedStrings during those calls.
        encodedStrings = chunks;
        decodedStrings = new String[32];
        // Offset -5951 maps to slot 22 (see decodeString); across this class the offsets in use
        // cover slots 0 to 31, one offset per slot.
        copiedKeyNames = new String[]{decodeString(-5951, -5417), decodeString(-5931, -72), decodeString(-5933, 16806), decodeString(-5949, 23613), decodeString(-5929, 20234), decodeString(-5921, 22470)};
        fieldAttributeKeys = Set.of(decodeString(-5928, 4006), decodeString(-5925, -19639), decodeString(-5922, -29792), decodeString(-5937, 22780), decodeString(-5950, 19100), decodeString(-5926, -31181));
    }

    /**
     * Collects (normalized service, layer id) pairs from up to three places, in this order: the
     * top-level service key -5932 with layer key -5941, the same keys in the nested key -5948
     * object, and each element of that object's key -5923 join array. A missing layer id becomes 0
     * through optInt. Any throwable is rethrown unchanged through sneakyThrow.
     */
    public static Set<Pair<String, Integer>> getReferencedLayersInfo(JSONObject viewLayerDefinition) {
        try {
            Util[] loopGuard = JavaSDSException.getLoopGuard();
            Set<Pair<String, Integer>> referencedLayers = new HashSet<>();
            String service =
                viewLayerDefinition.optString(decodeString(-5932, 23674));
            int layerId =
                viewLayerDefinition.optInt(decodeString(-5941, 6162), 0);
            // A blank service (EsriUtil.isBlank) adds no pair, so a top level holding only a layer
            // id of 3 contributes nothing.
            if (!EsriUtil.isBlank(service)) {
                referencedLayers.add(new Pair<>(Util.normalizeServiceName(service), layerId));
            }
            // isNull is true both for an absent key and for JSON null, so either case ends the
            // scan with just the top-level pair, if there is one.
            if (viewLayerDefinition.isNull(decodeString(-5948, 14019)))
                return referencedLayers;
            JSONObject viewDef =
                viewLayerDefinition.getJSONObject(decodeString(-5948, 14019));
            service =
                viewDef.optString(decodeString(-5932, 23674));
            layerId =
                viewDef.optInt(decodeString(-5941, 6162), 0);
            if (!EsriUtil.isBlank(service)) {
                referencedLayers.add(new Pair<>(Util.normalizeServiceName(service), layerId));
            }
            // With no join array, whether absent or null, only the top-level and nested pairs are
            // returned.
            if (viewDef.isNull(decodeString(-5923, -24345)))
                return referencedLayers;
            JSONArray joinArr =
                viewDef.getJSONArray(decodeString(-5923, -24345));
            int idx = 0;
            // The bound check sits at the top of the do-while, so an empty join array adds
            // nothing; with a null loopGuard the loop walks every element.
            do {
                if (idx >= joinArr.length())
                    break;
                JSONObject joinDef =
                    joinArr.getJSONObject(idx);
                // Unlike the two pairs above, a join element gets no blank check and must carry a
                // string service, or getString throws JSONException.
                service =
                    joinDef.getString(decodeString(-5932, 23674));
                layerId =
                    joinDef.optInt(decodeString(-5941, 6162), 0);
                referencedLayers.add(new Pair<>(Util.normalizeServiceName(service), layerId));
                idx++;
            } while (loopGuard == null);
            return referencedLayers;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns null for a null definition. Without the nested key -5948 object, the name comes from
     * top-level key -5932; with it, the name is read from key -5927 of the nested object, which is
     * a different key from the one getReferencedLayersInfo reads there. getString throws
     * JSONException when the chosen key is missing.
     */
    public static String getPrimarySourceServiceName(JSONObject viewLayerDefinition) {
        if (viewLayerDefinition == null)
            return null;
        if (viewLayerDefinition.isNull(decodeString(-5948, 14019))) {
            return viewLayerDefinition.getString(decodeString(-5932, 23674));
        } else {
            return viewLayerDefinition.getJSONObject(decodeString(-5948, 14019))
                .getString(decodeString(-5927, 8836));
        }
    }

    /**
     * Returns -1 for a null definition, otherwise the layer id from top-level key -5941 or from
     * key -5944 of the nested key -5948 object. The branch is chosen by key -5945 on the top
     * level, but the value is read from key -5948. A definition with a value under -5945 must
     * therefore also hold an object under -5948, or getJSONObject throws JSONException. getInt
     * throws in the same way when the id is missing or not numeric.
     */
    public static int getPrimarySourceLayerId(JSONObject viewLayerDefinition) {
        if (viewLayerDefinition == null)
            return -1;
        if (viewLayerDefinition.isNull(decodeString(-5945, -8591))) {
            return viewLayerDefinition.getInt(decodeString(-5941, 6162));
        } else {
            return viewLayerDefinition.getJSONObject(decodeString(-5948, 14019))
                .getInt(decodeString(-5944, 29991));
        }
    }

    /**
     * Produces the field list as one string. With no nested key -5948 object, it returns top-level
     * key -5940 as stored. Inside the nested object it reads key -5930: an absent value or an
     * empty string gives an empty result, and an array is flattened element by element. Any other
     * value makes it return the nested object's key -5940 string instead.
     */
    public static String getSourceLayerFieldsAsString(JSONObject viewLayerDefinition) {
        Util[] loopGuard = JavaSDSException.getLoopGuard();
        if (viewLayerDefinition == null)
            return null;
        if (viewLayerDefinition.isNull(decodeString(-5948, 14019))) {
            return viewLayerDefinition.getString(decodeString(-5940, -27766));
        }
        JSONObject sourceDef =
            viewLayerDefinition.getJSONObject(decodeString(-5948, 14019));
        Object fieldsDef =
            sourceDef.opt(decodeString(-5930, -27184));
        // opt returns JSONObject.NULL, not null, for an explicit JSON null, so that case passes
        // both tests here and the array test below, and ends in the final getString branch.
        if (fieldsDef == null || fieldsDef.equals("")) {
            return "";
        }
        if (fieldsDef instanceof JSONArray) {
            JSONArray fieldsArray =
                (JSONArray) fieldsDef;
            // An empty array returns an empty string before any builder is created.
            if (fieldsArray.length() == 0) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            int idx = 0;
            do {
                if (idx >= fieldsArray.length())
                    return sb.toString();
                // first marks the first element so that nothing is appended ahead of it, while
                // every later element gets the separator append in the else branch; with a
                // non-null loopGuard, the first element also gets it.
                if (first) {
                    first = false;
                    if (loopGuard != null)
                        sb.append("");
                } else {
                    sb.append("");
                }
                Object fieldObj =
                    fieldsArray.get(idx);
                // An object element contributes only its key -5952 value through optString, which
                // yields an empty string when the key is missing; any other element, such as a
                // plain string or number, is appended in its toString form.
                if (fieldObj instanceof JSONObject) {
                    JSONObject fieldDef =
                        (JSONObject) fieldObj;
                    sb.append(fieldDef.optString(decodeString(-5952, -9894)));
                    if (loopGuard != null)
                        sb.append(fieldObj);
                } else {
                    sb.append(fieldObj);
                }
                idx++;
            } while (loopGuard == null);
            return sb.toString();
        } else {
            return sourceDef.getString(decodeString(-5940, -27766));
        }
    }

    /**
     * Works out which index definitions must be added so that each join's column sets are indexed
     * on both the source and the join table. The source table is found from the nested key -5948
     * object's service and layer id, looked up in serviceMap under the normalized name, so the map
     * must be keyed by normalized names. The result maps a table name to a JSONArray of new index
     * objects. An empty map means nothing is needed, which includes the case where the nested
     * object or its key -5934 entry is absent.
     */
    public static Map<String, JSONArray> addIndexes(JSONObject viewLayerDefinition, Map<String, JSONObject> serviceMap) throws Exception {
        Util[] loopGuard = JavaSDSException.getLoopGuard();
        Map<String, JSONArray> indexAdditionsMap = new HashMap<>();
        if (viewLayerDefinition.isNull(decodeString(-5948, 14019)))
            return new HashMap<>();
        JSONObject sourceLayerDefinition =
            viewLayerDefinition.getJSONObject(decodeString(-5948, 14019));
        if (sourceLayerDefinition.isNull(decodeString(-5934, 17975)))
            return new HashMap<>();
        // Known indexes per table name, with each index held as an unordered set of trimmed column
        // names, so column order never affects a match: an index on b, a equals one on a, b.
        Map<String, Set<Set<String>>> indexDefinitions =
            new HashMap<>();
        String sourceService =
            Util.normalizeServiceName(sourceLayerDefinition.getString(decodeString(-5932, 23674)));
        int sourceLayerId =
            sourceLayerDefinition.getInt(decodeString(-5941, 6162));
        JSONObject sourceLayer =
            SvcDefUtil.getLayer(
                serviceMap.get(sourceService), sourceLayerId);
        String sourceTableName =
            LyrDefUtil.getTableName(sourceLayer);
        // A null index list from LyrDefUtil.getIndexes is replaced by an empty array, so a layer
        // without indexes simply starts with no known column sets.
        JSONArray indexArray =
            EsriUtil.nvl(LyrDefUtil.getIndexes(sourceLayer),
                new JSONArray());
        Set<Set<String>> sourceIndexes =
            new HashSet<>();
        indexDefinitions.put(sourceTableName,
            sourceIndexes);
        for (int i = 0; i < indexArray.length(); i++) {
            JSONObject indexObj =
                indexArray.getJSONObject(i);
            // Existing source indexes are read from key -5935, while join indexes and every new
            // index object use key -5924.
            String indexFields =
                indexObj.getString(decodeString(-5935, 11561));
            sourceIndexes.add(Stream.of(indexFields.split("")).map(String::trim)
                .collect(Collectors.toSet()));
            if (loopGuard != null)
                break;
        }
        JSONArray joinArray =
            sourceLayerDefinition.optJSONArray(decodeString(-5923, -24345));
        if (joinArray != null) {
            for (int j = 0; j < joinArray.length(); j++) {
                JSONObject joinDefinition =
                    joinArray.getJSONObject(j);
                String joinService =
                    Util.normalizeServiceName(joinDefinition.getString(decodeString(-5932, 23674)));
                int joinLayerId =
                    joinDefinition.getInt(decodeString(-5941, 6162));
                JSONObject joinLayer =
                    SvcDefUtil.getLayer(
                        serviceMap.get(joinService), joinLayerId);
                String joinTableName =
                    LyrDefUtil.getTableName(joinLayer);
                JSONArray joinIndexArray =
                    EsriUtil.nvl(LyrDefUtil.getIndexes(joinLayer),
                        new JSONArray());
                // Reusing the set already stored for a table name means two joins to the same
                // table share one record of known indexes, and a join table whose name equals the
                // source table shares sourceIndexes. For example, two joins to one table on the
                // same column set add that index only once, because the second join finds the set
                // already present.
                Set<Set<String>> joinIndexes =
                    EsriUtil.nvl(indexDefinitions.get(joinTableName), new HashSet<>());
                indexDefinitions.put(joinTableName, joinIndexes);
                for (int h = 0; h < joinIndexArray.length(); h++) {
                    JSONObject indexObj =
                        joinIndexArray.getJSONObject(h);
                    String indexFields =
                        indexObj.getString(decodeString(-5924, -4714));
                    joinIndexes.add(Stream.of(indexFields.split("")).map(String::trim)
                        .collect(Collectors.toSet()));
                    if (loopGuard != null)
                        break;
                }
                // Source-side join columns come from key -5938 and are trimmed and deduplicated
                // into a set; getJSONArray throws JSONException if the key is absent.
                JSONArray sourceJoinFields =
                    joinDefinition.getJSONArray(decodeString(-5938, -3701));
                Set<String> sourceJoinColumns =
                    new HashSet<>();
                for (int k = 0; k < sourceJoinFields.length(); k++) {
                    String fieldDef =
                        sourceJoinFields.getString(k).trim();
                    sourceJoinColumns.add(fieldDef);
                    if (loopGuard != null)
                        break;
                }
                // Only a column set not yet indexed on the source table is added; recording it in
                // sourceIndexes at once stops a later join from adding the same set again.
                if (!sourceIndexes.contains(sourceJoinColumns)) {
                    JSONObject indexObj =
                        new JSONObject();
                    // Column names are joined in HashSet iteration order, which need not match the
                    // order given in the join definition.
                    indexObj.put(decodeString(-5924, -4714), String.join("", sourceJoinColumns));
                    sourceIndexes.add(sourceJoinColumns);
                    JSONArray indexes =
                        EsriUtil.nvl(indexAdditionsMap.get(sourceTableName), new JSONArray());
                    indexes.put(indexObj);
                    indexAdditionsMap.put(sourceTableName, indexes);
                }
                // Join-side columns come from key -5942 and are handled like the source side, but
                // they are checked against the join table's known indexes.
                JSONArray joinJoinFields =
                    joinDefinition.getJSONArray(decodeString(-5942, -14658));
                Set<String> joinJoinColumns =
                    new HashSet<>();
                for (int m = 0; m < joinJoinFields.length(); m++) {
                    String fieldDef =
                        joinJoinFields.getString(m).trim();
                    joinJoinColumns.add(fieldDef);
                    if (loopGuard != null)
                        break;
                }
                if (!joinIndexes.contains(joinJoinColumns)) {
                    JSONObject indexObj =
                        new JSONObject();
                    indexObj.put(decodeString(-5924, -4714), String.join("", joinJoinColumns));
                    // Unlike the source branch, the new index object is appended to joinIndexArray
                    // as well as to the returned map.
                    joinIndexArray.put(indexObj);
                    joinIndexes.add(joinJoinColumns);
                    JSONArray indexes =
                        EsriUtil.nvl(indexAdditionsMap.get(joinTableName), new JSONArray());
                    indexes.put(indexObj);
                    indexAdditionsMap.put(joinTableName, indexes);
                }
                if (loopGuard != null)
                    break;
            }
        }
        return indexAdditionsMap;
    }

    /**
     * Finds the (service, layer id) a table name belongs to by comparing it with key -5933, first
     * in the nested key -5948 object and then in each join element, and returns the first match.
     * The service name is returned as stored, not normalized. Returns null for a null argument, a
     * missing nested object, a missing join array, or no match. A matched entry that lacks a
     * service or layer id makes getString or getInt throw JSONException.
     */
    public static Pair<String, Integer> getServiceNameAndLayerIdFromTableName(JSONObject viewLayerDefinition, String tableName) {
        Util[] loopGuard = JavaSDSException.getLoopGuard();
        if (tableName == null || viewLayerDefinition == null)
            return null;
        if (viewLayerDefinition.isNull(decodeString(-5948, 14019)))
            return null;
        JSONObject viewDefObj =
            viewLayerDefinition.getJSONObject(decodeString(-5948, 14019));
        // optString yields an empty string for a missing key, so a nested object without key -5933
        // can only match an empty table name.
        if (tableName.equals(viewDefObj.optString(decodeString(-5933, 16806)))) {
            String serviceName =
                viewDefObj.getString(decodeString(-5932, 23674));
            int layerId =
                viewDefObj.getInt(decodeString(-5941, 6162));
            return new Pair<>(serviceName, layerId);
        }
        // isNull covers an absent key or JSON null; optJSONArray then also returns null when the
        // value is present but is not an array.
        if (viewDefObj.isNull(decodeString(-5923, -24345)))
            return null;
        JSONArray joinArray =
            viewDefObj.optJSONArray(decodeString(-5923, -24345));
        if (joinArray == null)
            return null;
        for (int idx = 0; idx < joinArray.length(); idx++) {
            JSONObject joinDef =
                joinArray.getJSONObject(idx);
            if (tableName.equals(joinDef.optString(decodeString(-5933, 16806)))) {
                String serviceName =
                    joinDef.getString(decodeString(-5932, 23674));
                int layerId =
                    joinDef.getInt(decodeString(-5941, 6162));
                return new Pair<>(serviceName, layerId);
            }
            if (loopGuard != null)
                break;
        }
        return null;
    }

    /**
     * Builds the field array for a view definition and can merge caller-supplied field attributes
     * into it. Fields come first from the nested key -5948 object through
     * getSourceLayerFieldsAsJSONArrayFromTable; when that object is absent or yields null, the
     * top-level key -5940 string is used instead. Merging mutates the field objects in the array
     * that is returned. Any throwable, including the JavaSDSException below, is rethrown unchanged
     * through sneakyThrow.
     */
    public static JSONArray getSourceLayerFieldsFromDefinitionRootAsJSONArray(JSONObject viewLayerDefinition, JSONObject sourceLayerDefinition, JSONArray suppliedFields) {
        try {
            Util[] loopGuard = JavaSDSException.getLoopGuard();
            if (viewLayerDefinition == null)
                return null;
            JSONArray fieldArray = null;
            boolean fromTable = !viewLayerDefinition.isNull(decodeString(-5948, 14019));
            if (fromTable) {
                fieldArray =
                    getSourceLayerFieldsAsJSONArrayFromTable(viewLayerDefinition.getJSONObject(
                        decodeString(-5948, 14019)), sourceLayerDefinition);
            }
            // Fallback path, reached when there is no nested object or when the nested value is
            // neither empty nor an array, so the table helper returned null.
            if (!fromTable || fieldArray == null || loopGuard != null) {
                boolean fieldsMissing = viewLayerDefinition.isNull(decodeString(-5940, -27766));
                if (!fieldsMissing) {
                    String fieldsString =
                        viewLayerDefinition.getString(decodeString(-5940, -27766));
                    // An empty top-level string means that every field of sourceLayerDefinition is
                    // used.
                    if ("".equals(fieldsString)) {
                        fieldArray = getFieldsFromLayer(sourceLayerDefinition);
                    }
                    if (!"".equals(fieldsString) || loopGuard != null) {
                        // A non-empty string is split, each part is trimmed, and each part becomes
                        // an object whose keys -5949 and -5933 both hold the name.
                        List<String> fieldList =
                            Stream.of(fieldsString.split("")).map(String::trim)
                                .collect(Collectors.toList());
                        fieldArray = new JSONArray();
                        for (String fieldName : fieldList) {
                            JSONObject fieldObj =
                                new JSONObject();
                            fieldObj.put(decodeString(-5949, 23613), fieldName);
                            fieldObj.put(decodeString(-5933, 16806), fieldName);
                            fieldArray.put(fieldObj);
                            if (loopGuard != null)
                                break;
                        }
                    }
                }
                // A missing or null top-level key -5940 raises JavaSDSException with the
                // REQUIRED_PARAMETER code; the message is built by Util.getUserMessage from a
                // decoded message entry and the key name.
                if (fieldsMissing || loopGuard != null) {
                    throw new JavaSDSException(
                        SDSErrorCodes.REQUIRED_PARAMETER.getCode(),
                        Util.getUserMessage(
                            decodeString(-5947, 14974), decodeString(-5940, -27766)));
                }
            }
            // Without supplied fields, the built array is returned as is.
            if (suppliedFields == null)
                return fieldArray;
            // Indexes the built fields by key -5933, so every element must be a JSONObject holding
            // that key, or the cast or getString fails. A later field with the same name replaces
            // an earlier one in the map, so only the last of them receives merged values.
            Map<String, JSONObject> fieldMap =
                new HashMap<>();
            Iterator<Object> iterator = fieldArray.iterator();
            while (iterator.hasNext()) {
                JSONObject field = (JSONObject) iterator.next();
                fieldMap.put(field.getString(decodeString(-5933, 16806)), field);
                if (loopGuard != null)
                    break;
            }
            // Supplied entries that are not objects, or whose key -5933 matches no built field,
            // are ignored. For a match, each of the six fieldAttributeKeys present on the supplied
            // entry overwrites or adds that key on the built field. For example, a supplied field
            // with the same name that carries two of those keys changes exactly those two keys.
            for (Object suppliedField : suppliedFields) {
                if (suppliedField instanceof JSONObject || loopGuard != null) {
                    JSONObject suppliedFieldObj =
                        (JSONObject) suppliedField;
                    JSONObject fieldObj =
                        fieldMap.get(suppliedFieldObj.getString(decodeString(-5933, 16806)));
                    if (fieldObj != null || loopGuard != null) {
                        for (String suppliedKey : fieldAttributeKeys) {
                            if (suppliedFieldObj.has(suppliedKey)) {
                                fieldObj.put(suppliedKey, suppliedFieldObj.get(suppliedKey));
                            }
                            if (loopGuard != null)
                                break;
                        }
                        if (loopGuard != null)
                            break;
                    }
                }
            }
            return fieldArray;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns true only when the nested key -5948 object has an array under key -5940 and, in
     * addition, either its key -5939 string is non-blank or some object in that array has a
     * non-blank key -5943 string. The presence test uses key -5936 while the value is read from
     * key -5939, so a definition with -5936 set must also carry -5939, or getString throws
     * JSONException. A null definition throws NullPointerException.
     */
    public static boolean isViewLayerDefinitionAnAggregation(JSONObject viewLayerDefinition) {
        Util[] loopGuard = JavaSDSException.getLoopGuard();
        if (viewLayerDefinition.isNull(decodeString(-5948, 14019)))
            return false;
        JSONObject viewDef =
            viewLayerDefinition.getJSONObject(decodeString(-5948, 14019));
        Object fieldsDef =
            viewDef.opt(decodeString(-5940, -27766));
        if (!(fieldsDef instanceof JSONArray)) {
            return false;
        }
        if (!viewDef.isNull(decodeString(-5936, 25706)) && !EsriUtil.isBlank(
            viewDef.getString(decodeString(-5939, 19722)))) {
            return true;
        }
        JSONArray fieldsArray =
            (JSONArray) fieldsDef;
        int idx = 0;
        while (idx < fieldsArray.length()) {
            // Pattern-matching instanceof binds fieldObj only for object elements, so strings and
            // numbers in the array are skipped.
            if (fieldsArray.get(idx) instanceof JSONObject fieldObj) {
                if (!fieldObj.isNull(decodeString(-5943, -28127))) {
                    if (!EsriUtil.isBlank(fieldObj.getString(decodeString(-5943, -28127))))
                        return true;
                }
            }
            idx++;
            if (loopGuard != null)
                break;
        }
        return false;
    }

    /**
     * Turns the key -5940 value of a table-level definition into an array of field objects. An
     * absent, null or empty-string value, or an empty array, yields every field of
     * sourceLayerDefinition through getFieldsFromLayer; a value of any other non-array type gives
     * null. For example, an array holding the string A and one object yields two entries in order:
     * a new object with keys -5949 and -5933 both set to A, and a copy of the object limited to
     * copiedKeyNames.
     */
    public static JSONArray getSourceLayerFieldsAsJSONArrayFromTable(JSONObject viewTableDefinition, JSONObject sourceLayerDefinition) {
        Util[] loopGuard = JavaSDSException.getLoopGuard();
        if (viewTableDefinition == null)
            return null;
        JSONArray fieldArray =
            new JSONArray();
        Object fieldsDef =
            viewTableDefinition.opt(decodeString(-5940, -27766));
        // opt returns JSONObject.NULL for an explicit JSON null, hence the separate NULL test next
        // to the null check.
        if (fieldsDef == null || JSONObject.NULL.equals(fieldsDef)
            || fieldsDef.equals("")) {
            return getFieldsFromLayer(sourceLayerDefinition);
        }
        if (fieldsDef instanceof JSONArray) {
            JSONArray fieldsArray =
                (JSONArray) fieldsDef;
            if (fieldsArray.length() == 0) {
                return getFieldsFromLayer(sourceLayerDefinition);
            }
            int i = 0;
            do {
                if (i >= fieldsArray.length())
                    return fieldArray;
                Object fieldObj = fieldsArray.get(i);
                if (fieldObj instanceof JSONObject) {
                    JSONObject fieldDef =
                        (JSONObject) fieldObj;
                    JSONObject copiedJsonObject =
                        new JSONObject(fieldDef, copiedKeyNames);
                    fieldArray.put(copiedJsonObject);
                }
                // Elements that are not objects are stored unchanged under keys -5949 and -5933,
                // so a number stays a number.
                if (!(fieldObj instanceof JSONObject) || loopGuard != null) {
                    JSONObject fieldDef =
                        new JSONObject();
                    fieldDef.put(decodeString(-5949, 23613), fieldObj);
                    fieldDef.put(decodeString(-5933, 16806), fieldObj);
                    fieldArray.put(fieldDef);
                }
                i++;
            } while (loopGuard == null);
        } else {
            // Not a list of fields: the caller reads them from the definition root
            return null;
        }
        return fieldArray;
    }

    /**
     * Wraps each field name from LyrDefUtil.getFieldNameList(layerDefinition, false) in an object
     * holding the name under key -5946 and key -5933. Key -5946 is a different table slot from the
     * -5949 used by the other field builders. An empty name list gives an empty array.
     */
    private static JSONArray getFieldsFromLayer(JSONObject layerDefinition) {
        JSONArray fieldArray =
            new JSONArray();
        Util[] loopGuard = JavaSDSException.getLoopGuard();
        List<String> fieldList =
            LyrDefUtil.getFieldNameList(layerDefinition, false);
        for (String fieldName : fieldList) {
            JSONObject fieldObj =
                new JSONObject();
            fieldObj.put(decodeString(-5946, 17856), fieldName);
            fieldObj.put(decodeString(-5933, 16806), fieldName);
            fieldArray.put(fieldObj);
            if (loopGuard != null)
                break;
        }
        return fieldArray;
    }

    // Decodes the table entry selected by offset with a key derived from hashValue and caches the result.
    private static String decodeString(int offset, int hashValue) {
        // Slot index: the offset is XORed with a fixed constant and the low 16 bits are kept. For
        // example, -5951 is 0xFFFFE8C1, and XOR with 0xFFFFE8D7 gives 0x16, which is slot 22.
        int hash = 0xFFFF & (offset ^ 0xFFFFE8D7);
        // Decoding happens once per slot; later calls return the cached string even if a different
        // hashValue is passed, so every call site for an offset must use the hashValue already
        // used for it, as all present calls do.
        if (decodedStrings[hash] == null) {
            char[] charArray = encodedStrings[hash].toCharArray();
            int signedOffset = 0;
            // Selects a per-entry value from the low 8 bits of the entry's first char; a code unit
            // whose low byte is 0xFF takes the default branch. Only those 8 bits matter, so chars
            // 0x141 and 0x41 pick the same value.
            switch (charArray[0] & 0xFF) {
                case 0x00: signedOffset = 0x1a; break;
                case 0x01: signedOffset = 0x88; break;
                case 0x02: signedOffset = 0x40; break;
                case 0x03: signedOffset = 0x2d; break;
                case 0x04: signedOffset = 0x0b; break;
                case 0x05: signedOffset = 0x45; break;
                case 0x06: signedOffset = 0x06; break;
                case 0x07: signedOffset = 0x6a; break;
                case 0x08: signedOffset = 0x8e; break;
                case 0x09: signedOffset = 0x41; break;
                case 0x0a: signedOffset = 0x86; break;
                case 0x0b: signedOffset = 0x02; break;
                case 0x0c: signedOffset = 0xcc; break;
                case 0x0d: signedOffset = 0xec; break;
                case 0x0e: signedOffset = 0x33; break;
                case 0x0f: signedOffset = 0x9b; break;
                case 0x10: signedOffset = 0xb8; break;
                case 0x11: signedOffset = 0xbb; break;
                case 0x12: signedOffset = 0xa6; break;
                case 0x13: signedOffset = 0x61; break;
                case 0x14: signedOffset = 0x7f; break;
                case 0x15: signedOffset = 0x23; break;
                case 0x16: signedOffset = 0x00; break;
                case 0x17: signedOffset = 0xd1; break;
                case 0x18: signedOffset = 0x8c; break;
                case 0x19: signedOffset = 0x2f; break;
                case 0x1a: signedOffset = 0xf6; break;
                case 0x1b: signedOffset = 0x66; break;
                case 0x1c: signedOffset = 0xda; break;
                case 0x1d: signedOffset = 0x28; break;
                case 0x1e: signedOffset = 0x18; break;
                case 0x1f: signedOffset = 0x5b; break;
                case 0x20: signedOffset = 0xf5; break;
                case 0x21: signedOffset = 0xc1; break;
                case 0x22: signedOffset = 0xd4; break;
                case 0x23: signedOffset = 0x5d; break;
                case 0x24: signedOffset = 0xa7; break;
                case 0x25: signedOffset = 0x92; break;
                case 0x26: signedOffset = 0xf2; break;
                case 0x27: signedOffset = 0x74; break;
                case 0x28: signedOffset = 0x1b; break;
                case 0x29: signedOffset = 0x37; break;
                case 0x2a: signedOffset = 0x7d; break;
                case 0x2b: signedOffset = 0xe2; break;
                case 0x2c: signedOffset = 0xcb; break;
                case 0x2d: signedOffset = 0xee; break;
                case 0x2e: signedOffset = 0x7b; break;
                case 0x2f: signedOffset = 0xd5; break;
                case 0x30: signedOffset = 0xa0; break;
                case 0x31: signedOffset = 0x39; break;
                case 0x32: signedOffset = 0xb6; break;
                case 0x33: signedOffset = 0xe3; break;
                case 0x34: signedOffset = 0xca; break;
                case 0x35: signedOffset = 0x69; break;
                case 0x36: signedOffset = 0x5c; break;
                case 0x37: signedOffset = 0xc5; break;
                case 0x38: signedOffset = 0x87; break;
                case 0x39: signedOffset = 0x6b; break;
                case 0x3a: signedOffset = 0x17; break;
                case 0x3b: signedOffset = 0x4c; break;
                case 0x3c: signedOffset = 0x55; break;
                case 0x3d: signedOffset = 0x96; break;
                case 0x3e: signedOffset = 0xcd; break;
                case 0x3f: signedOffset = 0x30; break;
                case 0x40: signedOffset = 0x2c; break;
                case 0x41: signedOffset = 0xdb; break;
                case 0x42: signedOffset = 0x49; break;
                case 0x43: signedOffset = 0x03; break;
                case 0x44: signedOffset = 0x9a; break;
                case 0x45: signedOffset = 0x57; break;
                case 0x46: signedOffset = 0x73; break;
                case 0x47: signedOffset = 0x15; break;
                case 0x48: signedOffset = 0x8b; break;
                case 0x49: signedOffset = 0xff; break;
                case 0x4a: signedOffset = 0xa8; break;
                case 0x4b: signedOffset = 0x1d; break;
                case 0x4c: signedOffset = 0x0d; break;
                case 0x4d: signedOffset = 0xeb; break;
                case 0x4e: signedOffset = 0x01; break;
                case 0x4f: signedOffset = 0x70; break;
                case 0x50: signedOffset = 0x94; break;
                case 0x51: signedOffset = 0x83; break;
                case 0x52: signedOffset = 0xc2; break;
                case 0x53: signedOffset = 0xce; break;
                case 0x54: signedOffset = 0xf4; break;
                case 0x55: signedOffset = 0x9e; break;
                case 0x56: signedOffset = 0xd9; break;
                case 0x57: signedOffset = 0x98; break;
                case 0x58: signedOffset = 0x11; break;
                case 0x59: signedOffset = 0x35; break;
                case 0x5a: signedOffset = 0x76; break;
                case 0x5b: signedOffset = 0x3f; break;
                case 0x5c: signedOffset = 0x1e; break;
                case 0x5d: signedOffset = 0x56; break;
                case 0x5e: signedOffset = 0xe7; break;
                case 0x5f: signedOffset = 0x71; break;
                case 0x60: signedOffset = 0xf7; break;
                case 0x61: signedOffset = 0xe9; break;
                case 0x62: signedOffset = 0x78; break;
                case 0x63: signedOffset = 0xb4; break;
                case 0x64: signedOffset = 0x3e; break;
                case 0x65: signedOffset = 0x46; break;
                case 0x66: signedOffset = 0x31; break;
                case 0x67: signedOffset = 0x1f; break;
                case 0x68: signedOffset = 0xbc; break;
                case 0x69: signedOffset = 0x79; break;
                case 0x6a: signedOffset = 0x85; break;
                case 0x6b: signedOffset = 0x0f; break;
                case 0x6c: signedOffset = 0xf9; break;
                case 0x6d: signedOffset = 0x63; break;
                case 0x6e: signedOffset = 0x1c; break;
                case 0x6f: signedOffset = 0x0a; break;
                case 0x70: signedOffset = 0x24; break;
                case 0x71: signedOffset = 0x27; break;
                case 0x72: signedOffset = 0x05; break;
                case 0x73: signedOffset = 0xf8; break;
                case 0x74: signedOffset = 0x34; break;
                case 0x75: signedOffset = 0x59; break;
                case 0x76: signedOffset = 0xc4; break;
                case 0x77: signedOffset = 0x8d; break;
                case 0x78: signedOffset = 0x3c; break;
                case 0x79: signedOffset = 0xf3; break;
                case 0x7a: signedOffset = 0x82; break;
                case 0x7b: signedOffset = 0xfc; break;
                case 0x7c: signedOffset = 0xe5; break;
                case 0x7d: signedOffset = 0x8f; break;
                case 0x7e: signedOffset = 0xcf; break;
                case 0x7f: signedOffset = 0x25; break;
                case 0x80: signedOffset = 0x38; break;
                case 0x81: signedOffset = 0x19; break;
                case 0x82: signedOffset = 0xfe; break;
                case 0x83: signedOffset = 0x6c; break;
                case 0x84: signedOffset = 0x14; break;
                case 0x85: signedOffset = 0xb0; break;
                case 0x86: signedOffset = 0xba; break;
                case 0x87: signedOffset = 0xe8; break;
                case 0x88: signedOffset = 0x2b; break;
                case 0x89: signedOffset = 0xd0; break;
                case 0x8a: signedOffset = 0x47; break;
                case 0x8b: signedOffset = 0xa4; break;
                case 0x8c: signedOffset = 0xd2; break;
                case 0x8d: signedOffset = 0x90; break;
                case 0x8e: signedOffset = 0xde; break;
                case 0x8f: signedOffset = 0xb9; break;
                case 0x90: signedOffset = 0x29; break;
                case 0x91: signedOffset = 0xe6; break;
                case 0x92: signedOffset = 0x81; break;
                case 0x93: signedOffset = 0xc8; break;
                case 0x94: signedOffset = 0x9d; break;
                case 0x95: signedOffset = 0x08; break;
                case 0x96: signedOffset = 0xfd; break;
                case 0x97: signedOffset = 0xa5; break;
                case 0x98: signedOffset = 0x99; break;
                case 0x99: signedOffset = 0xc3; break;
                case 0x9a: signedOffset = 0x22; break;
                case 0x9b: signedOffset = 0xef; break;
                case 0x9c: signedOffset = 0x9f; break;
                case 0x9d: signedOffset = 0x4b; break;
                case 0x9e: signedOffset = 0xe4; break;
                case 0x9f: signedOffset = 0x7a; break;
                case 0xa0: signedOffset = 0x04; break;
                case 0xa1: signedOffset = 0xc0; break;
                case 0xa2: signedOffset = 0x3b; break;
                case 0xa3: signedOffset = 0x44; break;
                case 0xa4: signedOffset = 0xf0; break;
                case 0xa5: signedOffset = 0xfa; break;
                case 0xa6: signedOffset = 0xf1; break;
                case 0xa7: signedOffset = 0x4a; break;
                case 0xa8: signedOffset = 0x21; break;
                case 0xa9: signedOffset = 0x26; break;
                case 0xaa: signedOffset = 0x64; break;
                case 0xab: signedOffset = 0xe0; break;
                case 0xac: signedOffset = 0x07; break;
                case 0xad: signedOffset = 0x43; break;
                case 0xae: signedOffset = 0x80; break;
                case 0xaf: signedOffset = 0x89; break;
                case 0xb0: signedOffset = 0x77; break;
                case 0xb1: signedOffset = 0x4e; break;
                case 0xb2: signedOffset = 0x12; break;
                case 0xb3: signedOffset = 0x2e; break;
                case 0xb4: signedOffset = 0x9c; break;
                case 0xb5: signedOffset = 0xdd; break;
                case 0xb6: signedOffset = 0x4d; break;
                case 0xb7: signedOffset = 0xc6; break;
                case 0xb8: signedOffset = 0x51; break;
                case 0xb9: signedOffset = 0xa9; break;
                case 0xba: signedOffset = 0xac; break;
                case 0xbb: signedOffset = 0x16; break;
                case 0xbc: signedOffset = 0xa1; break;
                case 0xbd: signedOffset = 0x6f; break;
                case 0xbe: signedOffset = 0xaa; break;
                case 0xbf: signedOffset = 0x65; break;
                case 0xc0: signedOffset = 0x5f; break;
                case 0xc1: signedOffset = 0xd8; break;
                case 0xc2: signedOffset = 0x20; break;
                case 0xc3: signedOffset = 0x36; break;
                case 0xc4: signedOffset = 0x8a; break;
                case 0xc5: signedOffset = 0x0c; break;
                case 0xc6: signedOffset = 0x4f; break;
                case 0xc7: signedOffset = 0x93; break;
                case 0xc8: signedOffset = 0xb5; break;
                case 0xc9: signedOffset = 0x50; break;
                case 0xca: signedOffset = 0xc9; break;
                case 0xcb: signedOffset = 0x52; break;
                case 0xcc: signedOffset = 0x53; break;
                case 0xcd: signedOffset = 0x3d; break;
                case 0xce: signedOffset = 0xb7; break;
                case 0xcf: signedOffset = 0xea; break;
                case 0xd0: signedOffset = 0xb1; break;
                case 0xd1: signedOffset = 0x13; break;
                case 0xd2: signedOffset = 0xdc; break;
                case 0xd3: signedOffset = 0x84; break;
                case 0xd4: signedOffset = 0x62; break;
                case 0xd5: signedOffset = 0x6e; break;
                case 0xd6: signedOffset = 0x7c; break;
                case 0xd7: signedOffset = 0x91; break;
                case 0xd8: signedOffset = 0x58; break;
                case 0xd9: signedOffset = 0xe1; break;
                case 0xda: signedOffset = 0x09; break;
                case 0xdb: signedOffset = 0xab; break;
                case 0xdc: signedOffset = 0xad; break;
                case 0xdd: signedOffset = 0xed; break;
                case 0xde: signedOffset = 0x60; break;
                case 0xdf: signedOffset = 0xb3; break;
                case 0xe0: signedOffset = 0xd7; break;
                case 0xe1: signedOffset = 0x54; break;
                case 0xe2: signedOffset = 0xd6; break;
                case 0xe3: signedOffset = 0x67; break;
                case 0xe4: signedOffset = 0xd3; break;
                case 0xe5: signedOffset = 0x2a; break;
                case 0xe6: signedOffset = 0x68; break;
                case 0xe7: signedOffset = 0x5a; break;
                case 0xe8: signedOffset = 0xae; break;
                case 0xe9: signedOffset = 0x97; break;
                case 0xea: signedOffset = 0xaf; break;
                case 0xeb: signedOffset = 0x72; break;
                case 0xec: signedOffset = 0xbd; break;
                case 0xed: signedOffset = 0xdf; break;
                case 0xee: signedOffset = 0x32; break;
                case 0xef: signedOffset = 0xbe; break;
                case 0xf0: signedOffset = 0xa2; break;
                case 0xf1: signedOffset = 0x7e; break;
                case 0xf2: signedOffset = 0xa3; break;
                case 0xf3: signedOffset = 0xfb; break;
                case 0xf4: signedOffset = 0x95; break;
                case 0xf5: signedOffset = 0x75; break;
                case 0xf6: signedOffset = 0x0e; break;
                case 0xf7: signedOffset = 0xb2; break;
                case 0xf8: signedOffset = 0x42; break;
                case 0xf9: signedOffset = 0x6d; break;
                case 0xfa: signedOffset = 0x10; break;
                case 0xfb: signedOffset = 0xc7; break;
                case 0xfc: signedOffset = 0x3a; break;
                case 0xfd: signedOffset = 0x5e; break;
                case 0xfe: signedOffset = 0x48; break;
                default: signedOffset = 0xbf; break;
            }
        
            // Two 8-bit starting keys are formed from the low and high bytes of hashValue's low 16
            // bits, each minus the selected value and wrapped into 0 to 255. For example,
            // hashValue 14019 is 0x36C3, so the bytes are 195 and 54; with a selected value of 64,
            // k1 is 131 and k2 is 54 - 64 + 256 = 246.
            int k1 = (hashValue & 0xFF) - signedOffset;
            if (k1 < 0)
                k1 += 256;
            int k2 = ((hashValue & 0xFFFF) >>> 8) - signedOffset;
            if (k2 < 0)
                k2 += 256;
            int idx = 0;
            while (idx < charArray.length) {
                // Even positions use k1 and odd positions use k2. After each char is decoded, its
                // key is rotated right by 3 bits within a byte and XORed with the decoded char, so
                // each char depends on all earlier chars of the same parity. For example, k1 = 131
                // rotates to 112, and a decoded char of 5 makes the next k1 117.
                if ((idx % 2) == 0) {
                    charArray[idx] ^= k1;
                    k1 = (((k1 >>> 3) | (k1 << 5)) ^ charArray[idx]) & 0xff;
                } else {
                    charArray[idx] ^= k2;
                    k2 = (((k2 >>> 3) | (k2 << 5)) ^ charArray[idx]) & 0xff;
                }
                ++idx;
            }
            // Interned, so every call for a slot returns the same String instance.
            decodedStrings[hash] = new String(charArray).intern();
        }
        return decodedStrings[hash];
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because generic casts are erased, this cast performs no runtime check and the original
        // throwable is rethrown as is. The RuntimeException return type lets callers write throw
        // sneakyThrow(...) so the compiler sees the branch end, although the method never returns.
        throw (T) thrown;
    }

}
