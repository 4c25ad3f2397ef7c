package com.esri.sds.core.util;

/**
 * Helpers shared by the core classes.
 */
public final class CoreUtil {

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
