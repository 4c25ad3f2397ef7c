/*
 * Stand-in for an OpenSearch endpoint, for tests: no OpenSearch server can be had here. An HTTPS
 * server on 127.0.0.1 with a self-signed certificate made at run time (by the JDK's keytool) for a
 * host name or IP address that is given. It answers every request with success when it carries the expected
 * basic-auth user and password, and with 401 and a basic-auth challenge otherwise.
 */
package com.esri.sds.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class OpenSearchStandIn implements AutoCloseable {

  private static final String ALIAS = "standin";

  private final HttpsServer server;

  private final String expectedAuthorization;

  private Certificate certificate;

  /**
   * Starts the server on a free port of 127.0.0.1.
   *
   * @param certificateName the only name that the certificate names, as keytool takes it: dns:NAME or ip:ADDRESS
   */
  public OpenSearchStandIn(String certificateName, String user, String password) throws Exception {
    this.expectedAuthorization = "Basic " + Base64.getEncoder()
        .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext(certificateName)));
    server.createContext("/", this::handle);
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** The server's self-signed certificate, for a client's trust store */
  public Certificate getCertificate() {
    return certificate;
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (InputStream body = exchange.getRequestBody()) {
      body.readAllBytes();
    }
    boolean authorized = expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"));
    if (!authorized) {
      exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"opensearch\"");
    }
    int status = authorized ? 200 : 401;
    if ("HEAD".equals(exchange.getRequestMethod())) {
      exchange.sendResponseHeaders(status, -1);
    } else {
      // Every authorized request gets this one body whatever its path, unlike OpenSearch, whose
      // answer depends on the endpoint.
      byte[] answer = (authorized ? "{\"acknowledged\":true}" : "{\"status\":401}").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      exchange.sendResponseHeaders(status, answer.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(answer);
      }
    }
    exchange.close();
  }

  private SSLContext selfSignedContext(String name) throws Exception {
    Path dir = Files.createTempDirectory("opensearch-standin");
    Path keyStoreFile = dir.resolve("standin.p12");
    char[] storePassword = UUID.randomUUID().toString().toCharArray();
    Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
        "-dname", "CN=" + name.substring(name.indexOf(':') + 1), "-ext", "SAN=" + name,
        "-storetype", "PKCS12", "-keystore", keyStoreFile.toString(),
        "-storepass", new String(storePassword), "-keypass", new String(storePassword))
        .redirectErrorStream(true).start();
    String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (keytool.waitFor() != 0) {
      throw new IOException("keytool failed: " + output);
    }
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keyStoreFile)) {
      keyStore.load(in, storePassword);
    }
    certificate = keyStore.getCertificate(ALIAS);
    Files.delete(keyStoreFile);
    Files.delete(dir);
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore, storePassword);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers.getKeyManagers(), null, null);
    return context;
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
