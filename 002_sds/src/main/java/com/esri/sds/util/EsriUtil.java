package com.esri.sds.util;

/**
 * Small null-safe helpers.
 */
public final class EsriUtil {

    private EsriUtil() {
    }

    public static boolean isBlank(String value) {
        // Whitespace-only counts as blank: "  " is blank, while " a " is not.
        return value == null || value.trim().isEmpty();
    }

    /**
     * Returns true when the value equals one of the candidates.
     */
    public static boolean in(String value, String... candidates) {
        for (String candidate : candidates) {
            // A null candidate matches only a null value, and an empty candidate list never
            // matches.
            if (candidate == null ? value == null : candidate.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the value, or the default value when it is null.
     */
    public static <T> T nvl(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }
}
