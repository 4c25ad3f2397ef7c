package com.esri.sds.byref.opensearch.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.ClientTlsStrategyBuilder;
import org.apache.hc.client5.http.ssl.DefaultHostnameVerifier;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.opensearch.client.json.jackson.JacksonJsonpMapper;
import org.opensearch.client.transport.httpclient5.ApacheHttpClient5Transport;
import org.opensearch.client.transport.httpclient5.ApacheHttpClient5TransportBuilder;

public class SQLUtil {

	/**
	 * Builds an OpenSearch transport that uses the same basic-auth user for every host and TLS
	 * from createSSLContext. A null password throws NullPointerException here, before anything is
	 * built.
	 */
	public static ApacheHttpClient5Transport setConnectionAuth(List<HttpHost> hosts, String userName, String decryptedPassword) throws Exception {

		// Configure basic authentication for your OpenSearch nodes.
		BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		for (HttpHost host : hosts) {
			// Each host gets its own AuthScope, so credentials go only to listed hosts. Duplicate
			// hosts just set the same entry again.
			credentialsProvider.setCredentials(
				new AuthScope(host),
				new UsernamePasswordCredentials(userName, decryptedPassword.toCharArray())
			);
		}

		// Built once, outside the callback, so every connection shares one context.
		final SSLContext context = createSSLContext();

		ApacheHttpClient5TransportBuilder builder = ApacheHttpClient5TransportBuilder.builder(
			hosts.toArray(new HttpHost[0])
		);

		builder.setHttpClientConfigCallback(httpClientBuilder -> {

			final var tlsStrategy = ClientTlsStrategyBuilder.create()
				.setSslContext(context)
				.setHostnameVerifier(new IpAwareHostnameVerifier()) // Checks both domains and IPs
				.build();

			final var connectionManager = PoolingAsyncClientConnectionManagerBuilder.create()
				.setTlsStrategy(tlsStrategy)
				.build();

			// The connection manager is replaced here, which is why the TLS strategy is set on the
			// manager and not on httpClientBuilder.
			return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider).setConnectionManager(connectionManager);
		});

		// Object mapper to support LocalDate and LocalDatetime
		ObjectMapper objectMapper = JsonMapper.builder()
			.addModule(new JavaTimeModule()) // Register module for Java 8 Date and Time API
			.build();
		JacksonJsonpMapper jacksonJsonpMapper = new JacksonJsonpMapper(objectMapper);
		// This changes objectMapper after it was handed to jacksonJsonpMapper, so it must run
		// before builder.build().
		objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false); // Write dates as ISO string
		builder.setMapper(jacksonJsonpMapper);

		// Create the transport
		return builder.build();
	}

	/**
	 * Create an SSL context that trusts the certificates of the JVM's trust store (javax.net.ssl.trustStore)
	 *
	 * @return an SSL context
	 * @throws Exception
	 *            Cannot create SSL context
	 */
	private static SSLContext createSSLContext() throws Exception {

		return SSLContextBuilder.create()
			.build();
	}

	private static class IpAwareHostnameVerifier implements HostnameVerifier {
		DefaultHostnameVerifier defaultVerifier = new DefaultHostnameVerifier();

		@Override
		public boolean verify(String host, SSLSession session) {
			// Delegate to the default hostname verifier (strict checks on domains and FQDNs, and on IP addresses)
			return defaultVerifier.verify(host, session);
		}
	}

}
