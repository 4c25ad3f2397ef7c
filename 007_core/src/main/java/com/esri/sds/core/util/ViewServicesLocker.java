package com.esri.sds.core.util;

import com.esri.sds.core.Initializer;
import com.esri.sds.util.JavaSDSServiceLockedException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds a list of affected services intended for propagating or releasing locks
 *
 *
 */
public final class ViewServicesLocker {

  List<String> lockedServices = null;
  String transactionId = null;

  public ViewServicesLocker(String tid) {
    this.lockedServices = new ArrayList<String>();
    this.transactionId = tid;
  }

  /**
   * Add to collection and lock view service
   *
   * @param viewServiceName
   * @throws JavaSDSServiceLockedException
   */
  public void addToViewServicesLocker(String viewServiceName) throws JavaSDSServiceLockedException {
    Initializer.lockService(this.transactionId, viewServiceName);
    this.lockedServices.add(viewServiceName);
  }

  /**
   * Unlocks each recorded service under this transaction and empties the list.
   */
  public void releaseAllLocks() {
    Iterator<String> iterator = this.lockedServices.iterator();
    while (iterator.hasNext()) {
      String viewServiceName = iterator.next();

      Initializer.unlockService(this.transactionId, viewServiceName);

      // remove affected service
      iterator.remove();
    }

    // Afterwards the list is null, so a later add or release on this instance throws
    // NullPointerException.
    this.lockedServices = null;
  }

}
