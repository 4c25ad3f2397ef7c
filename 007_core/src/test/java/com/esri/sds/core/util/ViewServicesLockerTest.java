/*
 * Checks that the locks a ViewServicesLocker takes conflict with Initializer.lockService and with
 * other lockers for the same tenant and service name, and that releaseAllLocks frees every one of
 * them.
 */
package com.esri.sds.core.util;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.sds.core.Initializer;
import com.esri.sds.util.JavaSDSServiceLockedException;

import org.junit.jupiter.api.Test;

class ViewServicesLockerTest {

  @Test
  void releaseAllLocksUnlocksEveryLockedViewService() {
    ViewServicesLocker locker = new ViewServicesLocker("tx1");
    locker.addToViewServicesLocker("view_a");
    locker.addToViewServicesLocker("view_b");

    assertThrows(JavaSDSServiceLockedException.class, () -> Initializer.lockService("tx1", "view_a"));
    assertThrows(JavaSDSServiceLockedException.class,
        () -> new ViewServicesLocker("tx1").addToViewServicesLocker("view_b"));

    locker.releaseAllLocks();

    // Locking both views again succeeds only if both were freed; the last release leaves the
    // static lock set without them for later tests.
    ViewServicesLocker again = new ViewServicesLocker("tx1");
    again.addToViewServicesLocker("view_a");
    again.addToViewServicesLocker("view_b");
    again.releaseAllLocks();
  }
}
