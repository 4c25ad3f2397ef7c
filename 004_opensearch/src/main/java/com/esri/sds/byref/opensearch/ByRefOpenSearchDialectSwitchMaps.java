/*
 * Builds two int tables at class load so that constants of the OpenSearch aggregate kind enum and
 * the local time unit enum can be mapped to small fixed integers. Each array is indexed by
 * ordinal, sized to the enum's current constant count, then filled one constant at a time; any
 * constant not listed keeps 0, which none of the assigned numbers use.
 */
package com.esri.sds.byref.opensearch;

import com.esri.sds.util.TimeOffsetUnits;

import org.opensearch.client.opensearch._types.aggregations.Aggregate;

/*
 * Lookup tables mapping enum ordinals to switch case numbers for ByRefOpenSearchDialect.
 * Constants missing at runtime are skipped and map to 0.
 */
class ByRefOpenSearchDialectSwitchMaps {
    static final int[] TIME_OFFSET_UNITS;
    /**
     * Sized from values().length at initialization, so every ordinal of the loaded enum fits in
     * the array.
     */
    static final int[] AGGREGATE_KIND = new int[Aggregate.Kind.values().length];

    static {
        // Each store sits in its own try so that a missing constant only skips its own entry; if
        // Sum were absent, ValueCount would still map to 1 and Max to 4.
        try {
            AGGREGATE_KIND[Aggregate.Kind.ValueCount.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            AGGREGATE_KIND[Aggregate.Kind.Sum.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            AGGREGATE_KIND[Aggregate.Kind.Min.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            AGGREGATE_KIND[Aggregate.Kind.Max.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            AGGREGATE_KIND[Aggregate.Kind.Avg.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            AGGREGATE_KIND[Aggregate.Kind.ExtendedStats.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            AGGREGATE_KIND[Aggregate.Kind.GeoBounds.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            AGGREGATE_KIND[Aggregate.Kind.GeoCentroid.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        // Being final, this field must be assigned exactly once inside the static block, and
        // before the stores below.
        TIME_OFFSET_UNITS = new int[TimeOffsetUnits.values().length];
        try {
            // Numbers follow this listing order, not unit size: Years gets 1 and Centuries 2.
            TIME_OFFSET_UNITS[TimeOffsetUnits.esriTimeUnitsYears.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            TIME_OFFSET_UNITS[TimeOffsetUnits.esriTimeUnitsCenturies.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            TIME_OFFSET_UNITS[TimeOffsetUnits.esriTimeUnitsDays.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            TIME_OFFSET_UNITS[TimeOffsetUnits.esriTimeUnitsDecades.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            TIME_OFFSET_UNITS[TimeOffsetUnits.esriTimeUnitsHours.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            TIME_OFFSET_UNITS[TimeOffsetUnits.esriTimeUnitsMilliseconds.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            TIME_OFFSET_UNITS[TimeOffsetUnits.esriTimeUnitsMinutes.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            TIME_OFFSET_UNITS[TimeOffsetUnits.esriTimeUnitsMonths.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            TIME_OFFSET_UNITS[TimeOffsetUnits.esriTimeUnitsWeeks.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
    }
}
