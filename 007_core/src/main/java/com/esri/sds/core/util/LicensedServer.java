package com.esri.sds.core.util;

import com.esri.sds.util.JavaSDSException;

/**
 * The server licence given by keycodes. No keycode format is known here, so no keycodes are
 * accepted: the constructor always refuses them.
 */
public final class LicensedServer {

  /** Edition of the licensed server. */
  public enum EsriServerLicenseEdition {
  }

  private final EsriServerLicenseEdition serverLicensedEdition;

  /**
   * @throws JavaSDSException always: the keycodes are not valid for the product
   */
  public LicensedServer(String keycodes, int productCode) {
    // Every call ends here whatever the keycodes, so no instance is ever created; productCode
    // appears only in the message.
    throw new JavaSDSException("The keycodes are not valid for product " + productCode);
  }

  public EsriServerLicenseEdition getServerLicensedEdition() {
    return serverLicensedEdition;
  }
}
