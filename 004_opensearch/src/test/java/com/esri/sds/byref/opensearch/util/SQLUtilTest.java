/*
 * Checks that the transport from SQLUtil.setConnectionAuth sends basic authentication over TLS and
 * verifies the server certificate, both whether it is trusted and whether it names the host. Three
 * local HTTPS servers are started once for all tests, and a PKCS12 trust store holding only two of
 * their certificates is written to a temporary file and made the JVM default through system
 * properties. Each test pings a server through an OpenSearchClient and checks the result or the
 * failure.
 */
package com.esri.sds.byref.opensearch.util;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.sds.stubs.OpenSearchStandIn;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.hc.core5.http.HttpHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.transport.TransportException;
import org.opensearch.client.transport.httpclient5.ApacheHttpClient5Transport;

class SQLUtilTest {

  /* Certificate for the IP address, trusted */
  private static OpenSearchStandIn server;

  /* Certificate for a host name only, trusted */
  private static OpenSearchStandIn namedServer;

  /* Certificate for the IP address, not trusted */
  private static OpenSearchStandIn untrustedServer;

  private static Path trustStore;

  @BeforeAll
  static void startServers() throws Exception {
    server = new OpenSearchStandIn("ip:127.0.0.1", "admin", "s3cret");
    namedServer = new OpenSearchStandIn("dns:opensearch.standin", "admin", "s3cret");
    untrustedServer = new OpenSearchStandIn("ip:127.0.0.1", "admin", "s3cret");
    // load(null, null) makes an empty key store; the untrusted server's certificate is left out so
    // that its handshakes fail.
    KeyStore trusted = KeyStore.getInstance("PKCS12");
    trusted.load(null, null);
    trusted.setCertificateEntry("server", server.getCertificate());
    trusted.setCertificateEntry("named", namedServer.getCertificate());
    trustStore = Files.createTempFile("truststore", ".p12");
    try (OutputStream out = Files.newOutputStream(trustStore)) {
      trusted.store(out, "changeit".toCharArray());
    }
    // These properties must be set before any test pings, since the JDK reads them when its
    // default SSL context is first built.
    System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
  }

  @AfterAll
  static void stopServers() throws IOException {
    server.close();
    namedServer.close();
    untrustedServer.close();
    Files.delete(trustStore);
  }

  private static boolean ping(OpenSearchStandIn standIn, String host, String password) throws Exception {
    HttpHost httpHost = new HttpHost("https", host, standIn.getPort());
    try (ApacheHttpClient5Transport transport = SQLUtil.setConnectionAuth(List.of(httpHost), "admin", password)) {
      return new OpenSearchClient(transport).ping().value();
    }
  }

  /**
   * A failed handshake may surface as an SSLException itself or wrapped in another IOException, so
   * the cause is checked when there is one, else the exception.
   */
  private static void assertRejected(OpenSearchStandIn standIn, String host) {
    IOException rejected = assertThrows(IOException.class, () -> ping(standIn, host, "s3cret"));
    assertInstanceOf(SSLException.class, rejected.getCause() == null ? rejected : rejected.getCause());
  }

  @Test
  void basicAuthOverTlsAtAnIpHost() throws Exception {
    assertTrue(ping(server, "127.0.0.1", "s3cret"));
    // A wrong password still gets through TLS and the server answers 401, so the failure is a
    // transport error rather than a TLS one.
    IOException refused = assertThrows(IOException.class, () -> ping(server, "127.0.0.1", "wrong"));
    assertInstanceOf(TransportException.class, refused.getCause());
  }

  @Test
  void hostNotNamedByTheCertificateIsRejected() {
    assertRejected(server, "localhost");
    assertRejected(namedServer, "127.0.0.1");
  }

  @Test
  void certificateNotInTheTrustStoreIsRejected() {
    assertRejected(untrustedServer, "127.0.0.1");
  }

}
