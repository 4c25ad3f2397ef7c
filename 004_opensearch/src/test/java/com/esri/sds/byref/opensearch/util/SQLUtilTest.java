package com.esri.sds.byref.opensearch.util;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.sds.stubs.OpenSearchStandIn;

import java.io.IOException;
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

  private static OpenSearchStandIn server;

  @BeforeAll
  static void startServer() throws Exception {
    server = new OpenSearchStandIn("opensearch.standin", "admin", "s3cret");
  }

  @AfterAll
  static void stopServer() {
    server.close();
  }

  private static boolean ping(String host, String password) throws Exception {
    HttpHost httpHost = new HttpHost("https", host, server.getPort());
    try (ApacheHttpClient5Transport transport = SQLUtil.setConnectionAuth(List.of(httpHost), "admin", password)) {
      return new OpenSearchClient(transport).ping().value();
    }
  }

  @Test
  void basicAuthOverTlsAtAnIpHost() throws Exception {
    assertTrue(ping("127.0.0.1", "s3cret"));
    IOException refused = assertThrows(IOException.class, () -> ping("127.0.0.1", "wrong"));
    assertInstanceOf(TransportException.class, refused.getCause());
  }

  @Test
  void hostNameNotNamedByTheCertificateIsRejected() {
    IOException rejected = assertThrows(IOException.class, () -> ping("localhost", "s3cret"));
    assertInstanceOf(SSLException.class, rejected.getCause() == null ? rejected : rejected.getCause());
  }

}
