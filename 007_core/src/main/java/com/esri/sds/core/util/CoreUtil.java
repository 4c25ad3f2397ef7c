package com.esri.sds.core.util;

import java.util.Set;

/**
 * Helpers shared by the core classes.
 */
public final class CoreUtil {

  /** The capabilities that let a service edit its data */
  public static final Set<String> editCapabilities = Set.of("Create", "Delete", "Update", "Editing");

  private static String[] loopFlags;

  private CoreUtil() {
  }

  /**
   * Returns the loop flags; they are never set, so this is always null and loops run to their end.
   */
  public static String[] loopFlags() {
    return loopFlags;
  }
}
