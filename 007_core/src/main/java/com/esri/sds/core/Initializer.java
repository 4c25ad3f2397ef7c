package com.esri.sds.core;

import com.esri.sds.util.JavaSDSServiceLockedException;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The program's start: it holds the service locks.
 */
public final class Initializer {

  /* Locked services, each as the list (tid, service name) */
  private static final Set<List<String>> lockedServices = ConcurrentHashMap.newKeySet();

  private Initializer() {
  }

  /**
   * Locks the service under the given id until it is unlocked.
   *
   * @throws JavaSDSServiceLockedException if the service is locked already
   */
  public static void lockService(String tid, String serviceName) {
    if (!lockedServices.add(Arrays.asList(tid, serviceName))) {
      throw new JavaSDSServiceLockedException("Service " + serviceName + " is locked");
    }
  }

  /**
   * Frees the service locked under the given id; a service that is not locked stays as it is.
   */
  public static void unlockService(String tid, String serviceName) {
    lockedServices.remove(Arrays.asList(tid, serviceName));
  }
}
