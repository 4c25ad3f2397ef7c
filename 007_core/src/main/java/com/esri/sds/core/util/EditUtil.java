package com.esri.sds.core.util;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.json.JSONObject;

/**
 * Helpers for editing service definitions.
 */
public final class EditUtil {

  private static final String CAPABILITIES = "capabilities";

  private static final String SEPARATOR = ",";

  private EditUtil() {
  }

  /**
   * Normalizes the capabilities of an internal service definition: each is trimmed, and blank and
   * repeated ones are dropped.
   */
  public static void normalizeInternalServiceDefinition(JSONObject serviceDefinition) {
    String capabilities = serviceDefinition.optString(CAPABILITIES, null);
    if (capabilities == null) {
      return;
    }
    LinkedHashSet<String> normalized = new LinkedHashSet<>();
    // Example: " Query, Create,,Query " becomes "Query,Create". First-seen order is kept, and
    // duplicates are matched case-sensitively.
    Arrays.stream(capabilities.split(SEPARATOR)).map(String::trim).filter(c -> !c.isEmpty())
        .forEach(normalized::add);
    serviceDefinition.put(CAPABILITIES, String.join(SEPARATOR, normalized));
  }
}
