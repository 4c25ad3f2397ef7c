package com.esri.sds;

/**
 * A dialect capable of performing CRUD operations on a particular source database, as handed out by
 * a {@link SpatialDialectProvider}.
 */
public interface SpatialDialect {
}
