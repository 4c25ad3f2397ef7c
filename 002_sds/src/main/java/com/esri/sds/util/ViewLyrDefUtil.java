package com.esri.sds.util;

import com.google.common.collect.ImmutableSet;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewLyrDefUtil {

  private static final String[] encodedStrings;

  private static final String[] decodedStrings;

  static {
    // 33 strings, stored in two blobs of length-prefixed segments
    String[] strings = new String[33];
    int count = 0;
    String blob = "";
    int blobLength = blob.length();
    char segmentLength = '\u0011';
    int pos = -1;
    int key = 89;
    boolean lastBlob = false;
    while (true) {
      pos++;
      char[] c = blob.substring(pos, pos + segmentLength).toCharArray();
      int n = 0;
      do {
        c[n] ^= key ^ (n % 7 == 0 ? 61 : n % 7 == 1 ? 24 : n % 7 == 2 ? 36 : n % 7 == 3 ? 97 : n % 7 == 4 ? 15 : n % 7 == 5 ? 89 : 50);
        n++;
      } while (n < c.length);
      strings[count++] = new String(c).intern();
      pos += segmentLength;
      if (pos < blobLength) {
        segmentLength = blob.charAt(pos);
        continue;
      }
      if (lastBlob) {
        break;
      }
      blob = "";
      blobLength = blob.length();
      segmentLength = '\u0004';
      pos = -1;
      key = 17;
      lastBlob = true;
    }
    encodedStrings = strings;
    decodedStrings = new String[33];
  }

  private static final ResourceBundle messageBundle = ResourceBundle.getBundle(decryptString(-15471, 32074));

  private static final String[] copyNames = { decryptString(-15457, -11228), decryptString(-15467, 9800), decryptString(-15475, 21200), decryptString(-15485, 27858), decryptString(-15474, 31009), decryptString(-15472, 12939) };

  private static final Set<String> copyKeys = ImmutableSet.of(decryptString(-15468, 10234), decryptString(-15469, -908), decryptString(-15477, -5730), decryptString(-15478, 23980), decryptString(-15476, 2855), decryptString(-15482, 30353));

  public static Set<Pair<String,Integer>> getReferencedLayersInfo(JSONObject viewLayerDefinition) {
    Set<Pair<String,Integer>> layers = new HashSet<>();

    String name = viewLayerDefinition.optString(decryptString(-15466, 10754));
    int layerId = viewLayerDefinition.optInt(decryptString(-15462, -24282), 0);
    if (!EsriUtil.isBlank(name)) {
      layers.add(new Pair<>(Util.normalizeServiceName(name), layerId));
    }

    if (!viewLayerDefinition.isNull(decryptString(-15473, 11918))) {
      JSONObject leftSource = viewLayerDefinition.getJSONObject(decryptString(-15473, 11918));
      name = leftSource.optString(decryptString(-15466, 10754));
      layerId = leftSource.optInt(decryptString(-15462, -24282), 0);
      if (!EsriUtil.isBlank(name)) {
        layers.add(new Pair<>(Util.normalizeServiceName(name), layerId));
      }

      if (!leftSource.isNull(decryptString(-15488, 15465))) {
        JSONArray rightSourceArray = leftSource.getJSONArray(decryptString(-15488, 15465));
        for (int i = 0; i<rightSourceArray.length(); i++) {
          JSONObject rightSource = rightSourceArray.getJSONObject(i);
          name = rightSource.getString(decryptString(-15466, 10754));
          layerId = rightSource.optInt(decryptString(-15462, -24282), 0);
          layers.add(new Pair<>(Util.normalizeServiceName(name), layerId));
        }
      }
    }
    return layers;
  }

  public static String getPrimarySourceServiceName(JSONObject viewLayerDefinition) {
    if (viewLayerDefinition == null) {
      return null;
    }

    if (!viewLayerDefinition.isNull(decryptString(-15473, 11918))) {
      JSONObject leftSource = viewLayerDefinition.getJSONObject(decryptString(-15473, 11918));
      return leftSource.getString(decryptString(-15466, 10754));
    }

    return viewLayerDefinition.getString(decryptString(-15466, 10754));
  }

  public static int getPrimarySourceLayerId(JSONObject viewLayerDefinition) {
    if (viewLayerDefinition == null) {
      return -1;
    }

    if (!viewLayerDefinition.isNull(decryptString(-15473, 11918))) {
      JSONObject leftSource = viewLayerDefinition.getJSONObject(decryptString(-15473, 11918));
      return leftSource.getInt(decryptString(-15462, -24282));
    }

    return viewLayerDefinition.getInt(decryptString(-15462, -24282));
  }

  public static String getSourceLayerFieldsAsString(JSONObject viewLayerDefinition) {
    if (viewLayerDefinition == null) {
      return null;
    }

    if (!viewLayerDefinition.isNull(decryptString(-15473, 11918))) {
      JSONObject leftSource = viewLayerDefinition.getJSONObject(decryptString(-15473, 11918));
      Object fieldsObj = leftSource.opt(decryptString(-15487, -12441));
      if (fieldsObj == null) {
        return "";
      }
      else if (fieldsObj.equals("")) {
        return "";
      }
      else if (fieldsObj instanceof JSONArray) {
        JSONArray array = (JSONArray)fieldsObj;
        if (array.length() == 0) {
          return "";
        }
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<array.length(); i++) {
          if (!first) {
            sb.append("");
          }
          else {
            // This is the first element.
            first = false;
          }
          Object fieldObj = array.get(i);
          if (fieldObj instanceof JSONObject) {
            JSONObject namedPair = (JSONObject)fieldObj;
            sb.append(namedPair.optString(decryptString(-15475, 21200)));
          }
          else {
            // Other values, such as strings, are appended as they are.
            sb.append(fieldObj);
          }
        }
        return sb.toString();
      }
      else {
        return leftSource.getString(decryptString(-15487, -12441));
      }
    }

    return viewLayerDefinition.getString(decryptString(-15487, -12441));
  }

  public static Map<String, JSONArray> addIndexes(JSONObject viewLayerDefinition, Map<String,JSONObject> serviceMap) throws Exception {
    if (viewLayerDefinition.isNull(decryptString(-15473, 11918))) {
      return new HashMap<>();
    }

    JSONObject leftSource = viewLayerDefinition.getJSONObject(decryptString(-15473, 11918));
    if (leftSource.isNull(decryptString(-15488, 15465))) {
      return new HashMap<>();
    }

    Map<String, Set<Set<String>>> tables = new HashMap<>();
    Map<String, JSONArray> requiredIndexes = new HashMap<>();

    String leftName = Util.normalizeServiceName(leftSource.getString(decryptString(-15466, 10754)));
    int leftLayerId = leftSource.getInt(decryptString(-15462, -24282));

    JSONObject layer = SvcDefUtil.getLayer(serviceMap.get(leftName), leftLayerId);
    String tableName = LyrDefUtil.getTableName(layer);
    JSONArray indexes = EsriUtil.nvl(LyrDefUtil.getIndexes(layer), new JSONArray());

    Set<Set<String>> existing = new HashSet<>();
    tables.put(tableName, existing);

    for (int i=0; i<indexes.length(); i++) {
      JSONObject index = indexes.getJSONObject(i);
      Set<String> cols = Stream.of(index.getString(decryptString(-15480, 23743)).split("")).map(String::trim).collect(Collectors.toSet());
      existing.add(cols);
    }

    JSONArray rightArray = leftSource.optJSONArray(decryptString(-15488, 15465));
    if (rightArray != null) {
      for (int i=0; i<rightArray.length(); i++) {
        JSONObject rightSource = rightArray.getJSONObject(i);
        String rightName = Util.normalizeServiceName(rightSource.getString(decryptString(-15466, 10754)));
        int rightLayerId = rightSource.getInt(decryptString(-15462, -24282));

        JSONObject rightLayer = SvcDefUtil.getLayer(serviceMap.get(rightName), rightLayerId);
        String rightTableName = LyrDefUtil.getTableName(rightLayer);
        JSONArray rightIndexes = EsriUtil.nvl(LyrDefUtil.getIndexes(rightLayer), new JSONArray());

        Set<Set<String>> rightExisting = EsriUtil.nvl(tables.get(rightTableName), new HashSet<>());
        tables.put(rightTableName, rightExisting);
        for (int j=0; j<rightIndexes.length(); j++) {
          JSONObject index = rightIndexes.getJSONObject(j);
          Set<String> cols = Stream.of(index.getString(decryptString(-15461, 26980)).split("")).map(String::trim).collect(Collectors.toSet());
          rightExisting.add(cols);
        }

        JSONArray leftKeyFields = rightSource.getJSONArray(decryptString(-15464, 5554));
        Set<String> leftKeySet = new HashSet<>();
        for (int j=0; j<leftKeyFields.length(); j++) {
          leftKeySet.add(leftKeyFields.getString(j).trim());
        }
        if (!existing.contains(leftKeySet)) {
          JSONObject newIndex = new JSONObject();
          newIndex.put(decryptString(-15461, 26980), String.join("", leftKeySet));
          existing.add(leftKeySet);
          JSONArray idxList = EsriUtil.nvl(requiredIndexes.get(tableName), new JSONArray());
          idxList.put(newIndex);
          requiredIndexes.put(tableName, idxList);
        }

        JSONArray idxArray = rightSource.getJSONArray(decryptString(-15463, 17933));
        Set<String> idxSet = new HashSet<>();
        for (int idx = 0; idx < idxArray.length(); idx++) {
          idxSet.add(idxArray.getString(idx).trim());
        }
        if (!rightExisting.contains(idxSet)) {
          JSONObject missingIndex = new JSONObject();
          missingIndex.put(decryptString(-15461, 26980), String.join("", idxSet));
          rightIndexes.put(missingIndex);
          rightExisting.add(idxSet);
          JSONArray idxList = EsriUtil.nvl(requiredIndexes.get(rightTableName), new JSONArray());
          idxList.put(missingIndex);
          requiredIndexes.put(rightTableName, idxList);
        }
      }
    }
    return requiredIndexes;
  }

  public static Pair<String, Integer> getServiceNameAndLayerIdFromTableName(
    JSONObject viewLayerDefinition, String lookupTableName)
  {
    if (lookupTableName == null || viewLayerDefinition == null) {
      return null;
    }
    if (viewLayerDefinition.isNull(decryptString(-15484, -17065))) {
      return null;
    }
    JSONObject leftSource = viewLayerDefinition.getJSONObject(decryptString(-15473, 11918));
    if (lookupTableName.equals(leftSource.optString(decryptString(-15459, -18868)))) {
      String name = leftSource.getString(decryptString(-15486, -2655));
      return new Pair<String, Integer>(name, leftSource.getInt(decryptString(-15454, -19295)));
    }
    if (leftSource.isNull(decryptString(-15458, -17386))) {
      return null;
    }
    JSONArray rightArray = leftSource.optJSONArray(decryptString(-15488, 15465));
    if (rightArray == null) {
      return null;
    }
    for (int i = 0; i < rightArray.length(); i++) {
      JSONObject rightSource = rightArray.getJSONObject(i);
      if (lookupTableName.equals(rightSource.optString(decryptString(-15475, 21200)))) {
        String name = rightSource.getString(decryptString(-15466, 10754));
        return new Pair<String, Integer>(name, rightSource.getInt(decryptString(-15462, -24282)));
      }
    }
    return null;
  }

  // Builds the source layer field list and merges in properties of matching requested fields.
  public static JSONArray getSourceLayerFieldsFromDefinitionRootAsJSONArray(
    JSONObject viewLayerDefinition, JSONObject layer, JSONArray fields) {

    JSONArray outArray = null;

    if (viewLayerDefinition == null) {
      // Can't calculate anything
      return null;
    }

    if (!viewLayerDefinition.isNull(decryptString(-15473, 11918))) {
      outArray = getSourceLayerFieldsAsJSONArrayFromTable(viewLayerDefinition.getJSONObject(decryptString(-15473, 11918)), layer);
    }

    if (outArray == null) {
      if (!viewLayerDefinition.isNull(decryptString(-15460, -13385))) {

        // Prepare an output array from the columns.
        outArray = new JSONArray();

        List<String> existingFields;
        String fieldsCommaStr = viewLayerDefinition.getString(decryptString(-15487, -12441));
        if ("".equals(fieldsCommaStr)) {
          // An empty list means all fields of the layer.
          outArray = buildFieldArray(layer);
        }
        else {
          existingFields =  Stream.of(fieldsCommaStr.split(""))
            .map(String::trim)
            .collect(Collectors.toList());

          for (String fPlusOptionalAlias : existingFields) {
            JSONObject field = new JSONObject();
            field.put(decryptString(-15485, 27858), fPlusOptionalAlias);
            field.put(decryptString(-15475, 21200), fPlusOptionalAlias);
            outArray.put(field);
          }
        }
      }
      else {
        throw sneakyRethrow(new JavaSDSException(SDSErrorCodes.REQUIRED_FIELD.getCode(),
          MessageFormat.format(messageBundle.getString(decryptString(-15470, 21153)), decryptString(-15487, -12441))));
      }
    }

    if (fields != null) {
      // Properties of requested fields that match a layer field override the layer field's values.
      Map<String, JSONObject> defFields = new HashMap<>();
      for (Object item : outArray) {
        JSONObject obj = (JSONObject)item;
        defFields.put(obj.getString(decryptString(-15475, 21200)), obj);
      }
      for (Object o : fields) {
        if (! (o instanceof JSONObject)) {
          // Skip entries that are not objects.
          continue;
        }
        JSONObject obj = (JSONObject)o;
        JSONObject matchingDefField = defFields.get(obj.getString(decryptString(-15475, 21200)));
        if (matchingDefField == null) {
          continue;
        }
        for (String key : copyKeys) {
          if (obj.has(key)) {
            matchingDefField.put(key, obj.get(key));
          }
        }
      }
    }

    return outArray;
  }

  public static boolean isViewLayerDefinitionAnAggregation(JSONObject viewLayerDefinition) {
    if (viewLayerDefinition.isNull(decryptString(-15473, 11918))) {
      return false;
    }

    JSONObject leftSource = viewLayerDefinition.getJSONObject(decryptString(-15473, 11918));
    Object fieldsObj = leftSource.opt(decryptString(-15487, -12441));
    if (!(fieldsObj instanceof JSONArray)) {
      return false;
    }

    if (!leftSource.isNull(decryptString(-15479, -18607)) && !EsriUtil.isBlank(leftSource.getString(decryptString(-15481, -178)))) {
      return true;
    }
    JSONArray fieldsArray = (JSONArray)fieldsObj;
    for (int i=0; i<fieldsArray.length(); i++) {
      Object fieldObj = fieldsArray.get(i);
      if (!(fieldObj instanceof JSONObject)) {
        continue;
      }
      JSONObject fieldDef = (JSONObject)fieldObj;
      if (!fieldDef.isNull(decryptString(-15483, -17971)) && !EsriUtil.isBlank(fieldDef.getString(decryptString(-15483, -17971)))) {
        return true;
      }
    }

    return false;
  }

  public static JSONArray getSourceLayerFieldsAsJSONArrayFromTable(JSONObject table, JSONObject layer) {
    if (table == null) {
      // Can't calculate anything
      return null;
    }
    JSONArray outArray = new JSONArray();
    Object fieldsObj = table.opt(decryptString(-15487, -12441));

    if (fieldsObj == null || JSONObject.NULL.equals(fieldsObj) || fieldsObj.equals("")) {
      return buildFieldArray(layer);
    }

    if (fieldsObj instanceof JSONArray) {
      JSONArray fields = (JSONArray)fieldsObj;
      if (fields.length() == 0) {
        return buildFieldArray(layer);
      }

      for (int i=0; i < fields.length(); i++) {
        Object fieldObj = fields.get(i);
        if (fieldObj instanceof JSONObject) {
          outArray.put(new JSONObject((JSONObject)fieldObj, copyNames));
        }
        else {
          // Nonconforming; build a named pair for it.
          JSONObject field = new JSONObject();
          field.put(decryptString(-15485, 27858), fieldObj);
          field.put(decryptString(-15475, 21200), fieldObj);
          outArray.put(field);
        }
      }
    }
    else {
      // Not a list of fields: the caller reads them from the definition root
      return null;
    }
    return outArray;
  }

  private static JSONArray buildFieldArray(JSONObject layer) {
    JSONArray outArray = new JSONArray();
    for (String fName : LyrDefUtil.getFieldNameList(layer, false)) {
      JSONObject field = new JSONObject();
      field.put(decryptString(-15465, 12206), fName);
      field.put(decryptString(-15475, 21200), fName);
      outArray.put(field);
    }
    return outArray;
  }

  // Throws the given exception without declaring it.
  private static <T extends Throwable>RuntimeException sneakyRethrow(Throwable throwable) throws T {
    throw (T) throwable;
  }

  private static String decryptString(int id, int seed) {
    int index = (id ^ 0xffffc382) & 0xffff;
    if (decodedStrings[index] == null) {
      char[] chars = encodedStrings[index].toCharArray();
      int keyOffset;
      switch (chars[0] & 0xff) {
        case 0: keyOffset = 105; break;
        case 1: keyOffset = 6; break;
        case 2: keyOffset = 140; break;
        case 3: keyOffset = 86; break;
        case 4: keyOffset = 214; break;
        case 5: keyOffset = 5; break;
        case 6: keyOffset = 63; break;
        case 7: keyOffset = 72; break;
        case 8: keyOffset = 145; break;
        case 9: keyOffset = 235; break;
        case 10: keyOffset = 23; break;
        case 11: keyOffset = 153; break;
        case 12: keyOffset = 111; break;
        case 13: keyOffset = 16; break;
        case 14: keyOffset = 181; break;
        case 15: keyOffset = 48; break;
        case 16: keyOffset = 237; break;
        case 17: keyOffset = 230; break;
        case 18: keyOffset = 39; break;
        case 19: keyOffset = 158; break;
        case 20: keyOffset = 118; break;
        case 21: keyOffset = 20; break;
        case 22: keyOffset = 2; break;
        case 23: keyOffset = 110; break;
        case 24: keyOffset = 79; break;
        case 25: keyOffset = 10; break;
        case 26: keyOffset = 144; break;
        case 27: keyOffset = 61; break;
        case 28: keyOffset = 178; break;
        case 29: keyOffset = 0; break;
        case 30: keyOffset = 22; break;
        case 31: keyOffset = 205; break;
        case 32: keyOffset = 159; break;
        case 33: keyOffset = 65; break;
        case 34: keyOffset = 78; break;
        case 35: keyOffset = 37; break;
        case 36: keyOffset = 77; break;
        case 37: keyOffset = 73; break;
        case 38: keyOffset = 255; break;
        case 39: keyOffset = 27; break;
        case 40: keyOffset = 163; break;
        case 41: keyOffset = 174; break;
        case 42: keyOffset = 17; break;
        case 43: keyOffset = 42; break;
        case 44: keyOffset = 251; break;
        case 45: keyOffset = 19; break;
        case 46: keyOffset = 179; break;
        case 47: keyOffset = 162; break;
        case 48: keyOffset = 62; break;
        case 49: keyOffset = 253; break;
        case 50: keyOffset = 9; break;
        case 51: keyOffset = 11; break;
        case 52: keyOffset = 243; break;
        case 53: keyOffset = 156; break;
        case 54: keyOffset = 29; break;
        case 55: keyOffset = 201; break;
        case 56: keyOffset = 147; break;
        case 57: keyOffset = 215; break;
        case 58: keyOffset = 216; break;
        case 59: keyOffset = 204; break;
        case 60: keyOffset = 99; break;
        case 61: keyOffset = 244; break;
        case 62: keyOffset = 103; break;
        case 63: keyOffset = 117; break;
        case 64: keyOffset = 128; break;
        case 65: keyOffset = 186; break;
        case 66: keyOffset = 87; break;
        case 67: keyOffset = 143; break;
        case 68: keyOffset = 172; break;
        case 69: keyOffset = 188; break;
        case 70: keyOffset = 80; break;
        case 71: keyOffset = 123; break;
        case 72: keyOffset = 225; break;
        case 73: keyOffset = 44; break;
        case 74: keyOffset = 94; break;
        case 75: keyOffset = 194; break;
        case 76: keyOffset = 75; break;
        case 77: keyOffset = 254; break;
        case 78: keyOffset = 25; break;
        case 79: keyOffset = 57; break;
        case 80: keyOffset = 26; break;
        case 81: keyOffset = 224; break;
        case 82: keyOffset = 160; break;
        case 83: keyOffset = 8; break;
        case 84: keyOffset = 177; break;
        case 85: keyOffset = 182; break;
        case 86: keyOffset = 132; break;
        case 87: keyOffset = 142; break;
        case 88: keyOffset = 46; break;
        case 89: keyOffset = 170; break;
        case 90: keyOffset = 84; break;
        case 91: keyOffset = 165; break;
        case 92: keyOffset = 247; break;
        case 93: keyOffset = 82; break;
        case 94: keyOffset = 149; break;
        case 95: keyOffset = 88; break;
        case 96: keyOffset = 119; break;
        case 97: keyOffset = 15; break;
        case 98: keyOffset = 108; break;
        case 99: keyOffset = 166; break;
        case 100: keyOffset = 24; break;
        case 101: keyOffset = 14; break;
        case 102: keyOffset = 127; break;
        case 103: keyOffset = 98; break;
        case 104: keyOffset = 70; break;
        case 105: keyOffset = 115; break;
        case 106: keyOffset = 76; break;
        case 107: keyOffset = 222; break;
        case 108: keyOffset = 187; break;
        case 109: keyOffset = 219; break;
        case 110: keyOffset = 233; break;
        case 111: keyOffset = 106; break;
        case 112: keyOffset = 164; break;
        case 113: keyOffset = 18; break;
        case 114: keyOffset = 248; break;
        case 115: keyOffset = 45; break;
        case 116: keyOffset = 176; break;
        case 117: keyOffset = 196; break;
        case 118: keyOffset = 107; break;
        case 119: keyOffset = 199; break;
        case 120: keyOffset = 95; break;
        case 121: keyOffset = 116; break;
        case 122: keyOffset = 52; break;
        case 123: keyOffset = 137; break;
        case 124: keyOffset = 50; break;
        case 125: keyOffset = 7; break;
        case 126: keyOffset = 12; break;
        case 127: keyOffset = 249; break;
        case 128: keyOffset = 41; break;
        case 129: keyOffset = 168; break;
        case 130: keyOffset = 226; break;
        case 131: keyOffset = 148; break;
        case 132: keyOffset = 135; break;
        case 133: keyOffset = 112; break;
        case 134: keyOffset = 161; break;
        case 135: keyOffset = 184; break;
        case 136: keyOffset = 121; break;
        case 137: keyOffset = 200; break;
        case 138: keyOffset = 30; break;
        case 139: keyOffset = 151; break;
        case 140: keyOffset = 175; break;
        case 141: keyOffset = 64; break;
        case 142: keyOffset = 93; break;
        case 143: keyOffset = 169; break;
        case 144: keyOffset = 154; break;
        case 145: keyOffset = 28; break;
        case 146: keyOffset = 56; break;
        case 147: keyOffset = 167; break;
        case 148: keyOffset = 43; break;
        case 149: keyOffset = 138; break;
        case 150: keyOffset = 218; break;
        case 151: keyOffset = 220; break;
        case 152: keyOffset = 236; break;
        case 153: keyOffset = 206; break;
        case 154: keyOffset = 146; break;
        case 155: keyOffset = 122; break;
        case 156: keyOffset = 213; break;
        case 157: keyOffset = 59; break;
        case 158: keyOffset = 231; break;
        case 159: keyOffset = 228; break;
        case 160: keyOffset = 92; break;
        case 161: keyOffset = 120; break;
        case 162: keyOffset = 97; break;
        case 163: keyOffset = 51; break;
        case 164: keyOffset = 241; break;
        case 165: keyOffset = 141; break;
        case 166: keyOffset = 60; break;
        case 167: keyOffset = 3; break;
        case 168: keyOffset = 33; break;
        case 169: keyOffset = 239; break;
        case 170: keyOffset = 124; break;
        case 171: keyOffset = 209; break;
        case 172: keyOffset = 245; break;
        case 173: keyOffset = 54; break;
        case 174: keyOffset = 202; break;
        case 175: keyOffset = 221; break;
        case 176: keyOffset = 207; break;
        case 177: keyOffset = 157; break;
        case 178: keyOffset = 173; break;
        case 179: keyOffset = 192; break;
        case 180: keyOffset = 35; break;
        case 181: keyOffset = 246; break;
        case 182: keyOffset = 81; break;
        case 183: keyOffset = 131; break;
        case 184: keyOffset = 180; break;
        case 185: keyOffset = 134; break;
        case 186: keyOffset = 252; break;
        case 187: keyOffset = 40; break;
        case 188: keyOffset = 183; break;
        case 189: keyOffset = 211; break;
        case 190: keyOffset = 102; break;
        case 191: keyOffset = 242; break;
        case 192: keyOffset = 250; break;
        case 193: keyOffset = 189; break;
        case 194: keyOffset = 203; break;
        case 195: keyOffset = 155; break;
        case 196: keyOffset = 197; break;
        case 197: keyOffset = 129; break;
        case 198: keyOffset = 83; break;
        case 199: keyOffset = 227; break;
        case 200: keyOffset = 109; break;
        case 201: keyOffset = 68; break;
        case 202: keyOffset = 208; break;
        case 203: keyOffset = 152; break;
        case 204: keyOffset = 240; break;
        case 205: keyOffset = 133; break;
        case 206: keyOffset = 91; break;
        case 207: keyOffset = 195; break;
        case 208: keyOffset = 114; break;
        case 209: keyOffset = 13; break;
        case 210: keyOffset = 139; break;
        case 211: keyOffset = 66; break;
        case 212: keyOffset = 49; break;
        case 213: keyOffset = 21; break;
        case 214: keyOffset = 212; break;
        case 215: keyOffset = 229; break;
        case 216: keyOffset = 47; break;
        case 217: keyOffset = 4; break;
        case 218: keyOffset = 74; break;
        case 219: keyOffset = 55; break;
        case 220: keyOffset = 193; break;
        case 221: keyOffset = 104; break;
        case 222: keyOffset = 217; break;
        case 223: keyOffset = 100; break;
        case 224: keyOffset = 150; break;
        case 225: keyOffset = 36; break;
        case 226: keyOffset = 31; break;
        case 227: keyOffset = 190; break;
        case 228: keyOffset = 71; break;
        case 229: keyOffset = 125; break;
        case 230: keyOffset = 85; break;
        case 231: keyOffset = 130; break;
        case 232: keyOffset = 232; break;
        case 233: keyOffset = 234; break;
        case 234: keyOffset = 171; break;
        case 235: keyOffset = 58; break;
        case 236: keyOffset = 210; break;
        case 237: keyOffset = 198; break;
        case 238: keyOffset = 136; break;
        case 239: keyOffset = 67; break;
        case 240: keyOffset = 1; break;
        case 241: keyOffset = 53; break;
        case 242: keyOffset = 185; break;
        case 243: keyOffset = 89; break;
        case 244: keyOffset = 101; break;
        case 245: keyOffset = 191; break;
        case 246: keyOffset = 32; break;
        case 247: keyOffset = 96; break;
        case 248: keyOffset = 223; break;
        case 249: keyOffset = 238; break;
        case 250: keyOffset = 126; break;
        case 251: keyOffset = 90; break;
        case 252: keyOffset = 113; break;
        case 253: keyOffset = 38; break;
        case 254: keyOffset = 34; break;
        default: keyOffset = 69; break;
      }
      int key0 = (seed & 0xff) - keyOffset;
      if (key0 < 0) {
        key0 += 256;
      }
      int key1 = ((seed & 0xffff) >>> 8) - keyOffset;
      if (key1 < 0) {
        key1 += 256;
      }
      for (int i = 0; i < chars.length; i++) {
        if (i % 2 == 0) {
          chars[i] = (char) (chars[i] ^ key0);
          key0 = ((key0 >>> 3 | key0 << 5) ^ chars[i]) & 0xff;
        }
        else {
          chars[i] = (char) (chars[i] ^ key1);
          key1 = ((key1 >>> 3 | key1 << 5) ^ chars[i]) & 0xff;
        }
      }
      decodedStrings[index] = new String(chars).intern();
    }
    return decodedStrings[index];
  }
}
