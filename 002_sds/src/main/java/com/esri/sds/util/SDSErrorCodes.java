/*
 * Gives each error kind a fixed number, 1001 to 1004 in declaration order, which getCode returns
 * for callers that need the numeric form.
 */
package com.esri.sds.util;

/**
 * Error codes carried by {@link JavaSDSException}.
 */
public enum SDSErrorCodes {
    REQUIRED_FIELD(1001),
    SERVICE_DEFINITION_MUST_INCLUDE(1002),
    SERVICE_DEFINITION_MUST_INCLUDE_DATASOURCE(1003),
    CANNOT_ENABLE_CHANGE_TRACKING_AND_SYNC(1004);

    private final int code;

    SDSErrorCodes(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
