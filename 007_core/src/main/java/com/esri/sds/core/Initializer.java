package com.esri.sds.core;

import com.esri.sds.SpatialDialectProvider;
import com.esri.sds.core.util.ApacheDerbyServiceManager;
import com.esri.sds.core.util.CPServiceManager;
import com.esri.sds.core.util.PostgresServiceManager;
import com.esri.sds.core.util.ServiceManager;
import com.esri.sds.core.util.SoftConcurrentHashMap;
import com.esri.sds.util.JavaSDSException;
import com.esri.sds.util.JavaSDSServiceLockedException;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The program's start: it creates the service manager named in the settings file sds.properties
 * (derby by default, postgres or cp), answers the calls of the handlers by delegating to it, opens
 * connections to the data sources of the settings and holds the service locks.
 */
public final class Initializer {

  /* Settings file on the class path */
  private static final String SETTINGS = "sds.properties";

  /* Setting that names the service manager */
  private static final String SERVICE_MANAGER = "serviceManager";

  /* Settings of the cp manager's data source */
  private static final String JDBC_URL = "jdbcURL";
  private static final String USER = "user";
  private static final String PASSWORD = "password";

  /* Prefix of the settings of a data source: datasource.NAME.url, .user, .password */
  private static final String DATASOURCE = "datasource.";

  /* Locked services, each as the list (tid, service name) */
  private static final Set<List<String>> lockedServices = ConcurrentHashMap.newKeySet();

  private static Properties settings;

  private static ServiceManager serviceManager;

  private Initializer() {
  }

  /**
   * Loaded once and then shared; synchronized so concurrent first calls do not load the file
   * twice.
   */
  private static synchronized Properties settings() throws IOException {
    if (settings == null) {
      Properties loaded = new Properties();
      try (InputStream in = Initializer.class.getClassLoader().getResourceAsStream(SETTINGS)) {
        if (in == null) {
          throw new IOException("Settings file " + SETTINGS + " not found on the class path");
        }
        loaded.load(in);
      }
      settings = loaded;
    }
    return settings;
  }

  private static synchronized ServiceManager serviceManager() throws Exception {
    if (serviceManager == null) {
      Properties props = settings();
      // The default makes name non-null, so the switch never sees null.
      String name = props.getProperty(SERVICE_MANAGER, "derby");
      SoftConcurrentHashMap<Object> cache = new SoftConcurrentHashMap<>();
      switch (name) {
        case "derby":
          serviceManager = ApacheDerbyServiceManager.getInstance(props, cache);
          break;
        case "postgres":
          serviceManager = PostgresServiceManager.getInstance(props, cache);
          break;
        case "cp":
          HikariConfig config = new HikariConfig();
          config.setJdbcUrl(props.getProperty(JDBC_URL));
          config.setUsername(props.getProperty(USER));
          config.setPassword(props.getProperty(PASSWORD));
          // The cp manager gets a pooled data source built from the top-level jdbcURL, user and
          // password settings.
          serviceManager = CPServiceManager.getInstance(new HikariDataSource(config), cache);
          break;
        default:
          throw new JavaSDSException("Unknown service manager " + name + " in " + SETTINGS);
      }
      // On first use, an absent repository is created empty so that later reads find one.
      if (!serviceManager.servicesRepositoryAvailable()) {
        serviceManager.createEmptyServicesRepository();
      }
    }
    return serviceManager;
  }

  public static JSONObject getServices(String tid) throws Exception {
    return serviceManager().getServices(tid);
  }

  public static JSONObject getService(String tid, String serviceName) throws Exception {
    return serviceManager().getService(tid, serviceName);
  }

  /**
   * Drops the cached services of the tenant, so that they are read again from the repository.
   */
  public static void refresh(String tid) throws Exception {
    serviceManager().clearCache(tid);
  }

  public static void createFeatureService(String tid, JSONObject serviceDefinition) throws Exception {
    serviceManager().storeService(tid, serviceDefinition);
  }

  /**
   * Replaces the service's definition. The token is the host's and is not needed by the repository.
   */
  public static void editService(String tid, String serviceName, String token, JSONObject serviceDefinition)
      throws Exception {
    // The token is not passed on; only tid, name and definition reach the repository.
    serviceManager().editService(tid, serviceName, serviceDefinition);
  }

  /**
   * Deletes the service's definition from the repository; its data are not touched, whatever the
   * flag, which callers pass as false.
   */
  public static void deleteFeatureService(String tid, String serviceName, boolean deleteData) throws Exception {
    // deleteData is not used here.
    serviceManager().deleteService(tid, serviceName);
  }

  /**
   * Opens a connection to the data source of the settings with the given name. The user and password
   * of the settings are taken where the given ones are null.
   */
  public static Connection getAdminConnection(String tid, String dataSourceName, String user, String password)
      throws Exception {
    Properties props = settings();
    // Example: the name "main" reads datasource.main.url, datasource.main.user and
    // datasource.main.password.
    String prefix = DATASOURCE + dataSourceName + ".";
    String url = props.getProperty(prefix + "url");
    if (url == null) {
      throw new JavaSDSException("Unknown data source " + dataSourceName);
    }
    // A null argument falls back to the setting, which may itself be null.
    return DriverManager.getConnection(url, user != null ? user : props.getProperty(prefix + USER),
        password != null ? password : props.getProperty(prefix + PASSWORD));
  }

  /**
   * Returns the registered provider (java.util.ServiceLoader) that supports the connection's
   * database product.
   */
  public static SpatialDialectProvider getSpatialDialectProvider(Connection connection) throws SQLException {
    String productName = connection.getMetaData().getDatabaseProductName();
    // Each call creates a new ServiceLoader, so providers are instantiated again; the first one
    // that matches, in loader order, wins.
    for (SpatialDialectProvider provider : ServiceLoader.load(SpatialDialectProvider.class)) {
      if (productName.equalsIgnoreCase(provider.getSupportedDatabaseProductName())) {
        return provider;
      }
    }
    throw new JavaSDSException("No spatial dialect provider for " + productName);
  }

  /**
   * Locks the service under the given id until it is unlocked.
   *
   * @throws JavaSDSServiceLockedException if the service is locked already
   */
  public static void lockService(String tid, String serviceName) {
    // Set.add on the concurrent key set is atomic, so only one caller can take the lock; names are
    // compared exactly, without normalizing case.
    if (!lockedServices.add(Arrays.asList(tid, serviceName))) {
      throw new JavaSDSServiceLockedException("Service " + serviceName + " is locked");
    }
  }

  /**
   * Frees the service locked under the given id; a service that is not locked stays as it is.
   */
  public static void unlockService(String tid, String serviceName) {
    // Any caller can free the lock; the holder is not checked.
    lockedServices.remove(Arrays.asList(tid, serviceName));
  }
}
