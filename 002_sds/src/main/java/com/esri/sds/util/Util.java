package com.esri.sds.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

/**
 * General helpers for service and layer definitions.
 */
public final class Util {

    /** Level (data source, service, layer) an administrative operation works on. */
    public enum OperationLevel {
    }

    /** Administrative operation whose supported options are asked for. */
    public enum OperationType {
    }

    /** Category of a service. */
    public enum ServiceType {
    }

    private static final String CAPABILITY_SEPARATOR = ",";

    private static final String CHANGE_TRACKING_CAPABILITY = "ChangeTracking";

    private static final String SYNC_CAPABILITY = "Sync";

    private Util() {
    }

    /**
     * Returns the string value of the key, or null when the key is missing or null.
     */
    public static String optString(JSONObject object, String key) {
        return optString(object, key, null);
    }

    /**
     * Returns the string value of the key, or the default value when the key is missing or null.
     */
    public static String optString(JSONObject object, String key, String defaultValue) {
        // isNull is true both for a missing key and for an explicit JSON null, so neither yields
        // the text "null".
        if (object == null || object.isNull(key)) {
            return defaultValue;
        }
        // A non-string value, such as a number, comes back as its text.
        return object.optString(key, defaultValue);
    }

    /**
     * Service names are compared case-insensitively: this returns the trimmed, lower-case name.
     */
    public static String normalizeServiceName(String serviceName) {
        // Locale.ROOT keeps the lower-casing the same whatever the default locale; " MyService "
        // becomes "myservice".
        return serviceName == null ? null : serviceName.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Normalizes the service name, taking the default name when the service name is null.
     */
    public static String normalizeServiceName(String serviceName, String defaultName) {
        return normalizeServiceName(serviceName == null ? defaultName : serviceName);
    }

    /**
     * Formats a user message, filling its {0}, {1}, ... placeholders with the arguments.
     */
    public static String getUserMessage(String message, Object... args) {
        // MessageFormat treats single quotes as escapes, so an apostrophe in the message must be
        // doubled to appear.
        return MessageFormat.format(message, args);
    }

    public static boolean hasChangeTrackingCapability(String capabilities) {
        return hasCapability(capabilities, CHANGE_TRACKING_CAPABILITY);
    }

    public static boolean hasSyncCapability(String capabilities) {
        return hasCapability(capabilities, SYNC_CAPABILITY);
    }

    private static boolean hasCapability(String capabilities, String capability) {
        // Entries are trimmed and compared ignoring case: "Query, sync" has the Sync capability,
        // but "Synchronize" does not.
        return Arrays.stream(capabilities.split(CAPABILITY_SEPARATOR))
            .anyMatch(c -> capability.equalsIgnoreCase(c.trim()));
    }

    /**
     * Applies the changes to the target: nested objects are updated key by key, any other value
     * replaces the target's value.
     */
    public static void update(JSONObject target, JSONObject changes) {
        // Example: target {a:{x:1,y:2}} with changes {a:{y:3},b:4} becomes {a:{x:1,y:3},b:4}.
        for (String key : changes.keySet()) {
            Object change = changes.get(key);
            JSONObject current = target.optJSONObject(key);
            if (current != null && change instanceof JSONObject) {
                update(current, (JSONObject) change);
            } else {
                // When the target has no object under the key, the changes' object is stored as
                // is, so both then share it.
                target.put(key, change);
            }
        }
    }

    public static String readStringFromInputStream(InputStream inputStream) throws IOException {
        // The whole stream is read into memory and decoded as UTF-8; the stream is left open for
        // the caller to close.
        return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
    }
}
