package com.esri.sds.core.util;

import java.util.Set;

/**
 * Helpers shared by the core classes.
 */
public final class CoreUtil {

  /** The capabilities that let a service edit its data */
  public static final Set<String> editCapabilities = Set.of("Create", "Delete", "Update", "Editing");

  private CoreUtil() {
  }
}
