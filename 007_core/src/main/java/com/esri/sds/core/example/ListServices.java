package com.esri.sds.core.example;

import com.esri.sds.core.AdminServicesResource;

/**
 * Does the host's part: asks the handler for the services of a tenant and prints what comes back.
 */
public final class ListServices {

  private ListServices() {
  }

  /**
   * @param args the tenant id (default: default)
   */
  public static void main(String[] args) throws Exception {
    String tid = args.length > 0 ? args[0] : "default";
    // toString(2) indents the printed JSON by two spaces.
    System.out.println(new AdminServicesResource().listServices(tid).toString(2));
  }
}
