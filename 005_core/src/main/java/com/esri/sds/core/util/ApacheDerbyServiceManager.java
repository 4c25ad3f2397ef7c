/*
 * Keeps JSON service definitions, version rows, datasource mappings and license keycodes in
 * database tables through one JDBC connection with auto-commit off, and mirrors service
 * definitions in a map supplied by the caller. Reads look in the map first, fall back to a SQL
 * query and put the result back; the map also holds a sorted set of service names under its own
 * key. Each writing method runs its SQL, updates the map, then commits; on failure it rolls back
 * and rethrows, and the service writers also clear cached services so the next read reloads from
 * the tables. Every SQL statement, property name and fixed map key comes from decodeString, which
 * reads a string table the class initializer fills.
 */
package com.esri.sds.core.util;

import com.esri.sds.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single repository object reached through getInstance; the unchecked casts come from reading
 * typed values (name sets, JSON objects, keycode strings, editions) back out of the raw cache map.
 */
@SuppressWarnings("unchecked")
public class ApacheDerbyServiceManager implements ServiceManager {

  /**
   * The one connection used by every query. The constructor turns auto-commit off, so each writing
   * method must call commit or rollback itself, and plain reads run inside whatever transaction is
   * open.
   */
  private Connection connection;
  /**
   * Map shared with the rest of the program: each service's JSONObject under its service name, a
   * TreeSet of names under a fixed decoded key, and license values. It is also the lock for every
   * service write and for cache-miss loads in getService.
   */
  private final Map cache;

  /**
   * Set by the first getInstance call that succeeds and never reset afterwards, close included.
   */
  private static ApacheDerbyServiceManager instance;

  /**
   * Returns the shared instance, building it on the first call from these properties and this map;
   * later calls ignore both arguments. If the constructor throws, instance stays null and the
   * exception reaches the caller, so the next call tries again.
   */
  public static ApacheDerbyServiceManager getInstance(Properties props, Map cache)
      throws SQLException, IllegalAccessException,
      InstantiationException, ClassNotFoundException, InvocationTargetException, NoSuchMethodException {
    // The class lock makes sure two threads calling at once cannot each build their own
    // connection.
    synchronized (ApacheDerbyServiceManager.class) {
      if (instance == null) {
        instance = new ApacheDerbyServiceManager(props, cache);
      }
    }
    return instance;
  }

  /**
   * Package-private, so code in this package can build instances outside getInstance. Reads a
   * driver class name and an optional URL from the properties, instantiates the driver by
   * reflection and opens the connection, passing the whole Properties object as connection info.
   */
  ApacheDerbyServiceManager(Properties properties, Map cache)
      throws SQLException, IllegalAccessException, InstantiationException, ClassNotFoundException,
      NoSuchMethodException, InvocationTargetException {


    // A missing driver property gives null here.
    String connectionDriver = properties.getProperty(decodeString(-22647, 28685));
    String connectionUrl = properties.getProperty(decodeString(-22639, -17224));
    // A driver name containing a fixed decoded token with no URL configured selects a built-in URL
    // and sets a system property first; otherwise the configured URL is used as given.
    if (connectionDriver.contains(decodeString(-22599, 31604)) && connectionUrl == null) {
      // The new value is another system property's value (empty string if unset) followed by a
      // fixed suffix; it is set before the driver is instantiated and the connection opened.
      System.setProperty(decodeString(-22616, 31022),
          System.getProperty(decodeString(-22644, 17510), "") + decodeString(-22645, -14784));
      // JDBC drivers conventionally register with DriverManager when their class loads; a missing
      // class or no-argument constructor surfaces as the reflection exceptions declared above.
      Class.forName(connectionDriver).getDeclaredConstructor().newInstance();
      // All entries of the properties reach the driver here, including the driver name and URL
      // entries.
      this.connection = DriverManager.getConnection(decodeString(-22614, 8326), properties);
    } else {
      Class.forName(connectionDriver).getDeclaredConstructor().newInstance();
      this.connection = DriverManager.getConnection(connectionUrl, properties);
    }
    // With auto-commit off, multi-statement operations such as editService and deleteServices
    // become one transaction, and the rollback calls in the catch blocks have work to undo.
    this.connection.setAutoCommit(false);

    // The map is stored as given, not copied, so entries written here are visible to every other
    // holder of the same map.
    this.cache = cache;
  }

  /**
   * Removes every cached service definition and then the name set; other keys are left alone. If
   * the set is not cached, getServiceNames queries the table first, so this can throw
   * SQLException. tid is not used.
   */
  @Override
  public void clearCache(String tid) throws Exception {

    for (String serviceName : getServiceNames()) {
      cache.remove(serviceName);
    }
    // The set key is removed after the loop, which needed the set to know which entries to drop.
    cache.remove(decodeString(-22626, 29748));
  }

  /**
   * Throws UnsupportedOperationException for every argument; clearCache is the way to drop cached
   * services.
   */
  @Override
  public void clearServiceCache(String tid, String serviceName) throws Exception {
    throw new UnsupportedOperationException(decodeString(-22636, -2849));
  }

  /**
   * Returns the cached set, or loads it when the key is absent. The set handed back is the cached
   * object itself, so callers that change membership first copy it, as loadService, saveService
   * and removeService do.
   */
  private TreeSet<String> getServiceNames() throws Exception {

    // Anything other than a TreeSet stored under this key makes this cast throw
    // ClassCastException.
    TreeSet<String> serviceNames = (TreeSet<String>) cache.get(decodeString(-22626,
        29748));
    if (serviceNames == null) {
      serviceNames = loadServiceNames();
    }
    return serviceNames;
  }

  /**
   * Builds one object keyed by service name, fetching each definition through getService so cache
   * misses load one service per query. org.json drops a key whose value is null, so a listed name
   * with no stored row is left out.
   */
  @Override
  public JSONObject getServices(String tid) throws Exception {

    TreeSet<String> serviceNames = getServiceNames();
    JSONObject services = new JSONObject();
    for (String serviceName : serviceNames) {
      services.put(serviceName, getService(tid, serviceName));
    }
    return services;
  }

  /**
   * The cache is read without a lock; only on a miss does the load run under the cache lock, so it
   * does not interleave with writers sharing the connection. Two threads missing at once both
   * query and both cache what they load. Returns null when no row matches.
   */
  @Override
  public JSONObject getService(String tid, String serviceName) throws Exception {

    JSONObject service = (JSONObject) cache.get(serviceName);
    if (service == null) {
      synchronized (cache) {
        service = loadService(serviceName);
      }
    }
    return service;
  }

  /**
   * Reads one column of the current row, named by a decoded label, as a byte stream and parses its
   * text as a JSON object; content that is not valid JSON throws JSONException.
   */
  private JSONObject readService(ResultSet result) throws JSONException, SQLException,
      IOException {
    InputStream is = result.getBinaryStream(decodeString(-22629, -30063));
    return new JSONObject(Util.readStringFromInputStream(is));
  }

  /**
   * Queries one service by name, caches its definition and records the name in the name set. When
   * no row matches nothing is cached and null is returned.
   */
  private JSONObject loadService(String serviceName) throws Exception {
    JSONObject service = null;
    PreparedStatement statement = null;
    try {
      String sql = decodeString(-22640, 2901);
      statement = connection.prepareStatement(sql);
      // The name is bound as parameter 1, not pasted into the SQL text.
      statement.setString(1, serviceName);
      ResultSet result = statement.executeQuery();
      // Only the first matching row is used.
      if (result.next()) {
        service = readService(result);
        cache.put(serviceName, service);
        // add this service to the list of all services
        TreeSet<String> serviceNames = new TreeSet<>(getServiceNames());
        // The change goes into a copy, so a set already handed to another caller never changes
        // under it; a name already present leaves the set as it was.
        serviceNames.add(serviceName);
        cache.put(decodeString(-22608, -30605), serviceNames);
      }
      // Reached only on success; in the failure case closing the statement in finally also closes
      // its result set, as JDBC requires.
      result.close();
    } finally {
      if (statement != null) {
        statement.close();
      }
    }
    return service;
  }

  /**
   * Runs a query without parameters and gathers column 1 of each row into a sorted set, which it
   * caches and returns. An empty table gives and caches an empty set.
   */
  private TreeSet<String> loadServiceNames() throws Exception {

    TreeSet<String> serviceNames = new TreeSet<>();
    PreparedStatement statement = null;
    try {
      String sql = decodeString(-22623, 27308);
      statement = connection.prepareStatement(sql);
      ResultSet result = statement.executeQuery();
      while (result.next()) {
        // Duplicate names from the query collapse into one entry.
        serviceNames.add(result.getString(1));
      }
      cache.put(decodeString(-22626, 29748), serviceNames);
      result.close();
    } finally {
      if (statement != null) {
        statement.close();
      }
    }
    return serviceNames;
  }

  /**
   * Inserts one row without committing: parameter 1 is the name taken from a nested description
   * object, parameter 2 the whole definition as bytes. A definition lacking that object throws
   * JSONException before any statement is prepared; callers commit or roll back.
   */
  private void saveService(JSONObject service) throws Exception {

    String sql = decodeString(-22632, 21334);

    JSONObject serviceDescription = service.getJSONObject(decodeString(-22646, 31314));
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      // service name
      statement.setString(1, serviceDescription.getString(decodeString(-22634, -4157)));
      // service definition
      byte[] bytes = service.toString().getBytes();
      // getBytes() uses the platform default charset; the explicit length tells the driver how
      // many bytes to read from the stream.
      statement.setBinaryStream(2, new ByteArrayInputStream(bytes), bytes.length);

      // The cache is changed only after this insert succeeds, so a failed insert leaves cached
      // services as they were.
      statement.executeUpdate();
    }

    // add this service to the cache of services
    cache.put(serviceDescription.getString(decodeString(-22634, -4157)), service);
    // add this service to the list of all services
    TreeSet<String> serviceNames = new TreeSet<>(getServiceNames());
    // Copy and replace for the same reason as in loadService: the set other callers already hold
    // stays unchanged.
    serviceNames.add(serviceDescription.getString(decodeString(-22634, -4157)));
    cache.put(decodeString(-22626, 29748), serviceNames);
  }

  /**
   * Runs saveService and commits under the cache lock. On failure, cached services are cleared
   * before the rollback, so entries saveService may have added for a row that is then undone do
   * not survive; the original exception is rethrown.
   */
  @Override
  public void storeService(String tid, JSONObject service) throws Exception {

    synchronized (cache) {
      try {
        saveService(service);

        // Commits the insert; until then other connections do not see the new row.
        connection.commit();
      } catch (Exception e) {
        clearCache(tid);
        connection.rollback();
        throw e;
      }
    }
  }

  public void cacheService(String tid, JSONObject service) throws Exception {

  }

  /**
   * Deletes the row for one name without committing, then updates the cache. A name with no row is
   * still removed from the set and from the cache in the same way.
   */
  private void removeService(String serviceName) throws Exception {

    PreparedStatement statement = null;
    try {
      String sql = decodeString(-22597, 7924);
      statement = connection.prepareStatement(sql);
      statement.setString(1, serviceName);
      statement.executeUpdate();

      TreeSet<String> serviceNames = new TreeSet<>(getServiceNames());
      serviceNames.remove(serviceName);
      // An empty set removes the key rather than caching an empty set, so the next getServiceNames
      // queries the table again.
      if (serviceNames.isEmpty()) {
        cache.remove(decodeString(-22626, 29748));
      } else {
        cache.put(decodeString(-22626, 29748), serviceNames);
      }

      //remove the service from the cache
      cache.remove(serviceName);
    } finally {
      if (statement != null) {
        statement.close();
      }
    }
  }

  /**
   * Same lock, commit and rollback pattern as storeService, wrapped around removeService.
   */
  @Override
  public void deleteService(String tid, String serviceName) throws Exception {
    synchronized (cache) {
      try {
        removeService(serviceName);

        connection.commit();
      } catch (Exception e) {
        clearCache(tid);
        connection.rollback();
        throw e;
      }
    }
  }

  /**
   * Deletes each service in the current name set with one prepared statement reused per name,
   * clearing each cache entry on the way, then removes the set key and commits once, so the
   * deletions are committed together or rolled back together. Only names in the set from
   * getServiceNames are deleted.
   */
  @Override
  public void deleteServices(String tid) throws Exception {
    synchronized (cache) {
      PreparedStatement statement = null;
      try {
        String sql = decodeString(-22628, -4140);
        // Prepared once, before the loop; only parameter 1 changes per name.
        statement = connection.prepareStatement(sql);

        TreeSet<String> serviceNames = getServiceNames();
        // The loop removes map entries, not elements of the set it walks, so the iteration is not
        // disturbed.
        for (String serviceName : serviceNames) {
          //remove this service from the cache
          cache.remove(serviceName);
          //remove the service from the repository
          statement.setString(1, serviceName);
          statement.executeUpdate();
        }
        cache.remove(decodeString(-22626, 29748));

        connection.commit();
      } catch (Exception e) {
        clearCache(tid);
        connection.rollback();
        throw e;
      } finally {
        if (statement != null) {
          statement.close();
        }
      }
    }
  }

  /**
   * Rewrites the stored definition for a name under the cache lock: parameter 1 is the definition
   * bytes, parameter 2 the name from the nested description object. The cached definition is
   * replaced; the name set is not touched.
   */
  public void updateService(String tid, JSONObject service) throws Exception {
    synchronized (cache) {
      try {
        String sql = decodeString(-22638, 10408);
        // service name
        JSONObject serviceDescription = service.getJSONObject(decodeString(-22612, -23680));
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
          // service definition
          byte[] bytes = service.toString().getBytes();
          // Bytes come from the platform default charset, as in saveService, so both writers store
          // the same encoding.
          statement.setBinaryStream(1, new ByteArrayInputStream(bytes), bytes.length);
          statement.setString(2, serviceDescription.getString(decodeString(-22633, 18580)));

          statement.executeUpdate();
        }

        // add this service to the cache of services
        cache.put(serviceDescription.getString(decodeString(-22634, -4157)), service);

        // Commit comes after the cache update; if it fails, the catch clears cached services so
        // the new definition does not linger.
        connection.commit();
      } catch (Exception e) {
        clearCache(tid);
        connection.rollback();
        throw e;
      }
    }
  }

  /**
   * Replaces a service in one transaction. The old row is deleted before the new one is inserted,
   * so a definition that keeps the same name is not deleted by the removal step. If the insert
   * fails, rollback brings back the old row and clearCache discards what removeService changed in
   * the cache.
   */
  @Override
  public void editService(String tid, String serviceName, JSONObject serviceDefinition) throws Exception {
    synchronized (cache) {
      try {
        // remove the original version of the service
        removeService(serviceName);
        // save the new version of the service
        saveService(serviceDefinition);

        connection.commit();
      } catch (Exception e) {
        clearCache(tid);
        connection.rollback();
        throw e;
      }
    }
  }

  /**
   * Sends ten fixed decoded statements as one batch, committed together; any failure rolls back
   * and rethrows. The cache is not touched.
   */
  @Override
  public void createEmptyServicesRepository() throws Exception {
    try (Statement statement = connection.createStatement()) {
      statement.addBatch(decodeString(-22637, -32228));
      statement.addBatch(decodeString(-22611, -28351));
      statement.addBatch(decodeString(-22624, -3600));
      statement.addBatch(decodeString(-22642, -9519));
      statement.addBatch(decodeString(-22610, -21583));
      statement.addBatch(decodeString(-22627, 11666));
      statement.addBatch(decodeString(-22607, -9156));
      statement.addBatch(decodeString(-22643, 7060));
      statement.addBatch(decodeString(-22594, 11672));
      statement.addBatch(decodeString(-22621, -2664));
      // The batch runs in the order the statements were added; a failure throws
      // BatchUpdateException, a SQLException, which the catch handles.
      statement.executeBatch();
      connection.commit();
    } catch (Exception e) {
      connection.rollback();
      throw e;
    }
  }

  /**
   * Asks the database metadata for tables matching a fixed schema pattern, table-name pattern and
   * one table type, in any catalog (null); true when at least one table matches.
   */
  @Override
  public boolean servicesRepositoryAvailable() throws Exception {
    DatabaseMetaData metaData = connection.getMetaData();
    String[] tableTypes = {decodeString(-22604, 29936)};
    ResultSet result = metaData.getTables(null, decodeString(-22622, 16589), decodeString(-22618, -1203), tableTypes);
    boolean available;
    try {
      // Only whether a first row exists matters; its contents are not read.
      available = result.next();
    } finally {
      if (result != null) {
        result.close();
      }
    }
    return available;
  }

  /**
   * First checks through metadata that a fixed table exists; if not, returns false without
   * querying it. Otherwise it builds the query from a base text plus one clause for each of
   * servicePack and build that is not null, and returns true if any row matches.
   */
  @Override
  public boolean isCorrectServicesRepository(String version, String release, String servicePack, String build) throws Exception {

    boolean isCorrect = false;
    ResultSet result = null;
    PreparedStatement statement = null;
    try {
      DatabaseMetaData metaData = connection.getMetaData();
      String[] tableTypes = {decodeString(-22600, -26740)};
      result = metaData.getTables(null, decodeString(-22595, 13215),
          decodeString(-22615, -8792), tableTypes);
      if (result.next()) {
        // version and release are always parameters 1 and 2; the optional clauses append their
        // parameters after them.
        StringBuilder sql = new StringBuilder(decodeString(-22635, -31803));
        if (servicePack != null) {
          sql.append(decodeString(-22606, 22970));
        }
        if (build != null) {
          sql.append(decodeString(-22625, -14598));
        }
        statement = connection.prepareStatement(sql.toString());
        statement.setString(1, version);
        statement.setString(2, release);
        if (servicePack != null) {
          statement.setString(3, servicePack);
        }
        // Positions follow the clauses appended: with servicePack null and build given, build
        // binds at 3; with both given, servicePack is 3 and build 4; with both null only two
        // parameters exist.
        if (build != null) {
          if (servicePack == null) {
            statement.setString(3, build);
          } else {
            statement.setString(4, build);
          }
        }
        ResultSet versionResult = statement.executeQuery();

        // Any one matching row is enough for true.
        isCorrect = versionResult.next();

        versionResult.close();
      }
      result.close();
    } finally {
      if (result != null) {
        result.close();
      }
      if (statement != null) {
        statement.close();
      }
    }
    return isCorrect;
  }

  /**
   * Inserts one row of version, release, service pack and build and commits right away. A null
   * servicePack or build is written as a VARCHAR-typed SQL NULL.
   */
  @Override
  public void storeSDSVersion(String version, String release, String servicePack, String build) throws Exception {
    PreparedStatement statement = null;
    try {
      String sql = decodeString(-22609, 9536);
      statement = connection.prepareStatement(sql);

      statement.setString(1, version);
      statement.setString(2, release);
      if (servicePack == null) {
        statement.setNull(3, Types.VARCHAR);
      } else {
        statement.setString(3, servicePack);
      }
      if (build == null) {
        statement.setNull(4, Types.VARCHAR);
      } else {
        statement.setString(4, build);
      }

      statement.executeUpdate();
      connection.commit();
    } catch (Exception e) {
      connection.rollback();
      throw e;
    } finally {
      if (statement != null) {
        statement.close();
      }
    }
  }

  /**
   * Inserts one mapping, binding serverName, databaseName, userName and datasourceName to
   * parameters 1 to 4 as passed, and commits; on failure rolls back and rethrows.
   */
  public void createDatasourceMapping(String serverName, String databaseName, String userName, String datasourceName) throws Exception {
    PreparedStatement statement = null;
    try {
      String sql = decodeString(-22631, -4327);
      statement = connection.prepareStatement(sql);

      statement.setString(1, serverName);
      statement.setString(2, databaseName);
      statement.setString(3, userName);
      statement.setString(4, datasourceName);

      statement.executeUpdate();
      connection.commit();
    } catch (Exception e) {
      connection.rollback();
      throw e;
    } finally {
      if (statement != null) {
        statement.close();
      }
    }
  }

  /**
   * Deletes mappings matching the three keys, commits, and returns executeUpdate's row count, so 0
   * means nothing matched. A null argument throws NullPointerException from toUpperCase, which the
   * catch rolls back and rethrows.
   */
  public int deleteDatasourceMapping(String serverName, String databaseName, String userName) throws Exception {
    PreparedStatement statement = null;
    try {
      String sql = decodeString(-22619, -11247);
      statement = connection.prepareStatement(sql);

      // Each key is upper-cased with the default locale's rules before binding.
      statement.setString(1, serverName.toUpperCase());
      statement.setString(2, databaseName.toUpperCase());
      statement.setString(3, userName.toUpperCase());

      int response = statement.executeUpdate();
      connection.commit();
      return response;
    } catch (Exception e) {
      connection.rollback();
      throw e;
    } finally {
      if (statement != null) {
        statement.close();
      }
    }
  }

  /**
   * Looks up a datasource by upper-cased server, database and user values and returns column 1 of
   * the first matching row, or null when none match. Nothing is committed, and nothing is cached.
   */
  public String getDatasource(String serverName, String databaseName, String userName) throws Exception {
    PreparedStatement statement = null;
    String datasource = null;
    try {
      String sql = decodeString(-22598, -22174);
      statement = connection.prepareStatement(sql);
      statement.setString(1, serverName.toUpperCase());
      statement.setString(2, databaseName.toUpperCase());
      statement.setString(3, userName.toUpperCase());
      ResultSet result = statement.executeQuery();
      if (result.next()) {
        datasource = result.getString(1);
      }
      result.close();
    } finally {
      if (statement != null) {
        statement.close();
      }
    }
    return datasource;
  }

  /**
   * Turns each row into a JSON object with four fixed decoded keys holding columns 1 to 4, in the
   * order the query returns rows; an empty table gives an empty array.
   */
  public JSONArray getDatasourceMappings() throws Exception {
    JSONArray mappings = new JSONArray();
    PreparedStatement statement = null;
    try {
      String sql = decodeString(-22641, 22193);
      statement = connection.prepareStatement(sql);
      ResultSet result = statement.executeQuery();
      while (result.next()) {
        JSONObject mapping = new JSONObject();
        mapping.put(decodeString(-22596, 10855), result.getString(1));
        mapping.put(decodeString(-22605, 4000), result.getString(2));
        mapping.put(decodeString(-22593, -16239), result.getString(3));
        mapping.put(decodeString(-22603, -32420), result.getString(4));
        mappings.put(mapping);
      }
      result.close();
    } finally {
      if (statement != null) {
        statement.close();
      }
    }
    return mappings;
  }

  /**
   * Inserts the keycode text as bytes, builds a LicensedServer from it, caches the keycodes and
   * the server's edition, then commits and returns the server. A failure anywhere, including the
   * LicensedServer constructor, rolls back the insert and clears cached services before
   * rethrowing.
   */
  public LicensedServer storeLicensedServer(String keycodes) throws Exception {
    String sql = decodeString(-22648, 25028);
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      byte[] bytes = keycodes.getBytes();
      // Same default-charset byte conversion as saveService; getLicensedServer reads these bytes
      // back as a stream.
      statement.setBinaryStream(1, new ByteArrayInputStream(bytes), bytes.length);
      statement.executeUpdate();

      // Built before commit, so keycodes that LicensedServer rejects are never committed.
      LicensedServer licensedServer = new LicensedServer(keycodes, 101);
      cache.put(decodeString(-22613, 26277), keycodes);
      cache.put(decodeString(-22601, 24655), licensedServer.getServerLicensedEdition());
      connection.commit();
      return licensedServer;
    } catch (Exception e) {
      connection.rollback();
      clearCache(null);
      throw e;
    }
  }

  /**
   * Uses cached keycodes when present, building a new LicensedServer from them on each call.
   * Otherwise reads column 1 of the first row as a stream; no row or a null column leaves the
   * result null and caches nothing, so the next call queries again.
   */
  public LicensedServer getLicensedServer() throws Exception {
    LicensedServer licensedServer = null;
    PreparedStatement statement = null;
    try {
      String keycodes = (String) cache.get(decodeString(-22602, -4120));
      if (keycodes == null) {
        String sql = decodeString(-22617, -15598);
        statement = connection.prepareStatement(sql);
        ResultSet result = statement.executeQuery();
        if (result.next()) {
          InputStream is = result.getBinaryStream(1);
          // A null stream means the column holds SQL NULL; that case is skipped instead of parsed.
          if (is != null) {
            keycodes = Util.readStringFromInputStream(is);
            licensedServer = new LicensedServer(keycodes, 101);
            cache.put(decodeString(-22602, -4120), keycodes);
            // The edition is cached under the same id and seed pair that
            // getEsriServerLicenseEdition reads.
            cache.put(decodeString(-22630, 18654), licensedServer.getServerLicensedEdition());
          }
        }
        result.close();
        statement.close();
      } else {
        licensedServer = new LicensedServer(keycodes, 101);
      }
    } finally {
      if (statement != null) {
        statement.close();
      }
    }
    return licensedServer;
  }

  /**
   * Returns the cached edition, or asks getLicensedServer, which queries the table and fills that
   * cache entry as a side effect.
   */
  public LicensedServer.EsriServerLicenseEdition getEsriServerLicenseEdition() throws Exception {
    LicensedServer.EsriServerLicenseEdition edition = (LicensedServer.EsriServerLicenseEdition) cache.get(decodeString(-22630, 18654));
    if (edition == null) {
      edition = getLicensedServer().getServerLicensedEdition();
    }
    return edition;
  }

  /**
   * Turning auto-commit back on before closing commits any pending transaction, as JDBC specifies
   * for a mode change in mid-transaction. The static instance keeps pointing at this object after
   * close.
   */
  @Override
  public void close() throws Exception {
    if (connection != null) {
      connection.setAutoCommit(true);
      connection.close();
    }
    // Asks DriverManager for a connection with a fixed decoded URL; the returned connection is
    // neither stored nor closed, so only the call's side effects and any SQLException matter.
    DriverManager.getConnection(decodeString(-22620, 27085));
  }

  /**
   * String table filled once by the static initializer; each entry still passes through
   * decodeString before use.
   */
  private static final String[] encodedStrings;

  // unpacks the string table from two packed strings, each part prefixed with its length
  static {
    // One slot per packed segment, 56 in all; decodeString's index arithmetic maps the ids -22648
    // to -22593 onto exactly these slots.
    final String[] strings = new String[56];
    int pointer = 0;
    String encodedString = "";
    int endIndex = encodedString.length();
    // The first segment's length is fixed here (8 for the first packed string, 12 for the second);
    // every later segment's length is the single char just before it.
    int segmentLength = 8;
    // Starts one before the text because the loop increments first. The first 8-char segment spans
    // 0 to 7, the next length char sits at 8, and that segment's text starts at 9.
    int index = -1;
    // The per-part XOR value is combined with a 7-step cycle, so char i uses xorKey ^ key(i % 7):
    // char 0 uses 7 ^ 115 = 116 in the first part and 107 ^ 115 = 24 in the second.
    int xorKey = 7;
    boolean lastPart = false;
    while (true) {
      index++;
      String substring = encodedString.substring(index, index + segmentLength);
      char[] charArray = substring.toCharArray();
      // the first character is always decoded
      int i = 0;
      do {
        int key;
        // i restarts at 0 for each segment, so the 7-step cycle restarts with every segment.
        switch (i % 7) {
          case 0:
            key = 115;
            break;
          case 1:
            key = 119;
            break;
          case 2:
            key = 93;
            break;
          case 3:
            key = 24;
            break;
          case 4:
            key = 101;
            break;
          case 5:
            key = 41;
            break;
          default:
            key = 88;
        }
        charArray[i] = (char) (charArray[i] ^ (xorKey ^ key));
        i++;
      } while (i < charArray.length);
      // Entries are stored in segment order, so the first packed string fills the lowest indices;
      // interning makes equal texts share one String instance.
      strings[pointer++] = String.valueOf(charArray).intern();
      index += segmentLength;
      // After the skip, index points at the char after the segment; inside the text, that char is
      // read as the next segment's length.
      if (index < endIndex) {
        segmentLength = encodedString.charAt(index);
        continue;
      }
      // The second time the text runs out, the loop ends; the first time, the fields below reset
      // for the second packed string.
      if (lastPart) {
        break;
      }
      // continue with the second packed string
      encodedString = "";
      endIndex = encodedString.length();
      segmentLength = 12;
      index = -1;
      xorKey = 107;
      lastPart = true;
    }
    encodedStrings = strings;
    // Every slot starts null; decodeString fills slots as ids are first requested.
    decodedStrings = new String[56];
  }

  /**
   * Memo with the same indices as encodedStrings. It is written without a lock, so two threads may
   * decode the same entry at once; both store the same interned text.
   */
  private static final String[] decodedStrings;

  /**
   * Maps id to a table index, returns the memoized text if there is one, and otherwise removes a
   * second keyed layer, where the seed's low and high bytes, each shifted by a value chosen from
   * the entry's first char, start two running keys for even and odd positions.
   */
  private static String decodeString(int id, int seed) {
    // Example: -22626 has low 16 bits 0xA79E, and XOR with 0xA7BD gives 0x23, index 35. The mask
    // keeps the index in 0 to 65535; ids -22648 to -22593 land one-to-one on 0 to 55.
    id ^= 0xffffa7bdL;
    id &= 0xffff;
    if (decodedStrings[id] != null) {
      return decodedStrings[id];
    }
    char[] chars = encodedStrings[id].toCharArray();
    // Low byte of the seed: 29748 is 0x7434, giving 0x34 = 52.
    char initVector = (char) (seed & 0xff);
    char stepShift;
    // The low byte of the entry's first char, still encoded, picks stepShift from this fixed
    // table. With seed 29748 and stepShift 248, the even-position key becomes (52 - 248) & 0xff =
    // 60 and the odd-position key (0x74 - 248) & 0xff = 124.
    switch (chars[0] & 0xff) {
      case 0: {
        initVector = (char) (initVector - (stepShift = 248));
        break;
      }
      case 1: {
        initVector = (char) (initVector - (stepShift = 65));
        break;
      }
      case 2: {
        initVector = (char) (initVector - (stepShift = 243));
        break;
      }
      case 3: {
        initVector = (char) (initVector - (stepShift = 136));
        break;
      }
      case 4: {
        initVector = (char) (initVector - (stepShift = 178));
        break;
      }
      case 5: {
        initVector = (char) (initVector - (stepShift = 59));
        break;
      }
      case 6: {
        initVector = (char) (initVector - (stepShift = 247));
        break;
      }
      case 7: {
        initVector = (char) (initVector - (stepShift = 158));
        break;
      }
      case 8: {
        initVector = (char) (initVector - (stepShift = 29));
        break;
      }
      case 9: {
        initVector = (char) (initVector - (stepShift = 189));
        break;
      }
      case 10: {
        initVector = (char) (initVector - (stepShift = 102));
        break;
      }
      case 11: {
        initVector = (char) (initVector - (stepShift = 35));
        break;
      }
      case 12: {
        initVector = (char) (initVector - (stepShift = 86));
        break;
      }
      case 13: {
        initVector = (char) (initVector - (stepShift = 174));
        break;
      }
      case 14: {
        initVector = (char) (initVector - (stepShift = 234));
        break;
      }
      case 15: {
        initVector = (char) (initVector - (stepShift = 119));
        break;
      }
      case 16: {
        initVector = (char) (initVector - (stepShift = 122));
        break;
      }
      case 17: {
        initVector = (char) (initVector - (stepShift = 93));
        break;
      }
      case 18: {
        initVector = (char) (initVector - (stepShift = 33));
        break;
      }
      case 19: {
        initVector = (char) (initVector - (stepShift = 197));
        break;
      }
      case 20: {
        initVector = (char) (initVector - (stepShift = 138));
        break;
      }
      case 21: {
        initVector = (char) (initVector - (stepShift = 181));
        break;
      }
      case 22: {
        initVector = (char) (initVector - (stepShift = 215));
        break;
      }
      case 23: {
        initVector = (char) (initVector - (stepShift = 113));
        break;
      }
      case 24: {
        initVector = (char) (initVector - (stepShift = 233));
        break;
      }
      case 25: {
        initVector = (char) (initVector - (stepShift = 212));
        break;
      }
      case 26: {
        initVector = (char) (initVector - (stepShift = 3));
        break;
      }
      case 27: {
        initVector = (char) (initVector - (stepShift = 245));
        break;
      }
      case 28: {
        initVector = (char) (initVector - (stepShift = 190));
        break;
      }
      case 29: {
        initVector = (char) (initVector - (stepShift = 254));
        break;
      }
      case 30: {
        initVector = (char) (initVector - (stepShift = 165));
        break;
      }
      case 31: {
        initVector = (char) (initVector - (stepShift = 252));
        break;
      }
      case 32: {
        initVector = (char) (initVector - (stepShift = 253));
        break;
      }
      case 33: {
        initVector = (char) (initVector - (stepShift = 54));
        break;
      }
      case 34: {
        initVector = (char) (initVector - (stepShift = 39));
        break;
      }
      case 35: {
        initVector = (char) (initVector - (stepShift = 166));
        break;
      }
      case 36: {
        initVector = (char) (initVector - (stepShift = 142));
        break;
      }
      case 37: {
        initVector = (char) (initVector - (stepShift = 87));
        break;
      }
      case 38: {
        initVector = (char) (initVector - (stepShift = 17));
        break;
      }
      case 39: {
        initVector = (char) (initVector - (stepShift = 109));
        break;
      }
      case 40: {
        initVector = (char) (initVector - (stepShift = 84));
        break;
      }
      case 41: {
        initVector = (char) (initVector - (stepShift = 244));
        break;
      }
      case 42: {
        initVector = (char) (initVector - (stepShift = 24));
        break;
      }
      case 43: {
        initVector = (char) (initVector - (stepShift = 76));
        break;
      }
      case 44: {
        initVector = (char) (initVector - (stepShift = 82));
        break;
      }
      case 45: {
        initVector = (char) (initVector - (stepShift = 72));
        break;
      }
      case 46: {
        initVector = (char) (initVector - (stepShift = 146));
        break;
      }
      case 47: {
        initVector = (char) (initVector - (stepShift = 235));
        break;
      }
      case 48: {
        initVector = (char) (initVector - (stepShift = 57));
        break;
      }
      case 49: {
        initVector = (char) (initVector - (stepShift = 242));
        break;
      }
      case 50: {
        initVector = (char) (initVector - (stepShift = 51));
        break;
      }
      case 51: {
        initVector = (char) (initVector - (stepShift = 0));
        break;
      }
      case 52: {
        initVector = (char) (initVector - (stepShift = 171));
        break;
      }
      case 53: {
        initVector = (char) (initVector - (stepShift = 117));
        break;
      }
      case 54: {
        initVector = (char) (initVector - (stepShift = 55));
        break;
      }
      case 55: {
        initVector = (char) (initVector - (stepShift = 106));
        break;
      }
      case 56: {
        initVector = (char) (initVector - (stepShift = 193));
        break;
      }
      case 57: {
        initVector = (char) (initVector - (stepShift = 15));
        break;
      }
      case 58: {
        initVector = (char) (initVector - (stepShift = 37));
        break;
      }
      case 59: {
        initVector = (char) (initVector - (stepShift = 42));
        break;
      }
      case 60: {
        initVector = (char) (initVector - (stepShift = 206));
        break;
      }
      case 61: {
        initVector = (char) (initVector - (stepShift = 241));
        break;
      }
      case 62: {
        initVector = (char) (initVector - (stepShift = 164));
        break;
      }
      case 63: {
        initVector = (char) (initVector - (stepShift = 217));
        break;
      }
      case 64: {
        initVector = (char) (initVector - (stepShift = 125));
        break;
      }
      case 65: {
        initVector = (char) (initVector - (stepShift = 250));
        break;
      }
      case 66: {
        initVector = (char) (initVector - (stepShift = 208));
        break;
      }
      case 67: {
        initVector = (char) (initVector - (stepShift = 156));
        break;
      }
      case 68: {
        initVector = (char) (initVector - (stepShift = 207));
        break;
      }
      case 69: {
        initVector = (char) (initVector - (stepShift = 16));
        break;
      }
      case 70: {
        initVector = (char) (initVector - (stepShift = 143));
        break;
      }
      case 71: {
        initVector = (char) (initVector - (stepShift = 64));
        break;
      }
      case 72: {
        initVector = (char) (initVector - (stepShift = 232));
        break;
      }
      case 73: {
        initVector = (char) (initVector - (stepShift = 115));
        break;
      }
      case 74: {
        initVector = (char) (initVector - (stepShift = 216));
        break;
      }
      case 75: {
        initVector = (char) (initVector - (stepShift = 223));
        break;
      }
      case 76: {
        initVector = (char) (initVector - (stepShift = 99));
        break;
      }
      case 77: {
        initVector = (char) (initVector - (stepShift = 179));
        break;
      }
      case 78: {
        initVector = (char) (initVector - (stepShift = 238));
        break;
      }
      case 79: {
        initVector = (char) (initVector - (stepShift = 58));
        break;
      }
      case 80: {
        initVector = (char) (initVector - (stepShift = 183));
        break;
      }
      case 81: {
        initVector = (char) (initVector - (stepShift = 159));
        break;
      }
      case 82: {
        initVector = (char) (initVector - (stepShift = 127));
        break;
      }
      case 83: {
        initVector = (char) (initVector - (stepShift = 67));
        break;
      }
      case 84: {
        initVector = (char) (initVector - (stepShift = 188));
        break;
      }
      case 85: {
        initVector = (char) (initVector - (stepShift = 185));
        break;
      }
      case 86: {
        initVector = (char) (initVector - (stepShift = 101));
        break;
      }
      case 87: {
        initVector = (char) (initVector - (stepShift = 43));
        break;
      }
      case 88: {
        initVector = (char) (initVector - (stepShift = 213));
        break;
      }
      case 89: {
        initVector = (char) (initVector - (stepShift = 18));
        break;
      }
      case 90: {
        initVector = (char) (initVector - (stepShift = 40));
        break;
      }
      case 91: {
        initVector = (char) (initVector - (stepShift = 246));
        break;
      }
      case 92: {
        initVector = (char) (initVector - (stepShift = 62));
        break;
      }
      case 93: {
        initVector = (char) (initVector - (stepShift = 219));
        break;
      }
      case 94: {
        initVector = (char) (initVector - (stepShift = 25));
        break;
      }
      case 95: {
        initVector = (char) (initVector - (stepShift = 46));
        break;
      }
      case 96: {
        initVector = (char) (initVector - (stepShift = 50));
        break;
      }
      case 97: {
        initVector = (char) (initVector - (stepShift = 186));
        break;
      }
      case 98: {
        initVector = (char) (initVector - (stepShift = 225));
        break;
      }
      case 99: {
        initVector = (char) (initVector - (stepShift = 155));
        break;
      }
      case 100: {
        initVector = (char) (initVector - (stepShift = 78));
        break;
      }
      case 101: {
        initVector = (char) (initVector - (stepShift = 56));
        break;
      }
      case 102: {
        initVector = (char) (initVector - (stepShift = 48));
        break;
      }
      case 103: {
        initVector = (char) (initVector - (stepShift = 83));
        break;
      }
      case 104: {
        initVector = (char) (initVector - (stepShift = 131));
        break;
      }
      case 105: {
        initVector = (char) (initVector - (stepShift = 209));
        break;
      }
      case 106: {
        initVector = (char) (initVector - (stepShift = 192));
        break;
      }
      case 107: {
        initVector = (char) (initVector - (stepShift = 28));
        break;
      }
      case 108: {
        initVector = (char) (initVector - (stepShift = 73));
        break;
      }
      case 109: {
        initVector = (char) (initVector - (stepShift = 176));
        break;
      }
      case 110: {
        initVector = (char) (initVector - (stepShift = 157));
        break;
      }
      case 111: {
        initVector = (char) (initVector - (stepShift = 26));
        break;
      }
      case 112: {
        initVector = (char) (initVector - (stepShift = 11));
        break;
      }
      case 113: {
        initVector = (char) (initVector - (stepShift = 147));
        break;
      }
      case 114: {
        initVector = (char) (initVector - (stepShift = 104));
        break;
      }
      case 115: {
        initVector = (char) (initVector - (stepShift = 53));
        break;
      }
      case 116: {
        initVector = (char) (initVector - (stepShift = 105));
        break;
      }
      case 117: {
        initVector = (char) (initVector - (stepShift = 21));
        break;
      }
      case 118: {
        initVector = (char) (initVector - (stepShift = 44));
        break;
      }
      case 119: {
        initVector = (char) (initVector - (stepShift = 10));
        break;
      }
      case 120: {
        initVector = (char) (initVector - (stepShift = 95));
        break;
      }
      case 121: {
        initVector = (char) (initVector - (stepShift = 141));
        break;
      }
      case 122: {
        initVector = (char) (initVector - (stepShift = 228));
        break;
      }
      case 123: {
        initVector = (char) (initVector - (stepShift = 153));
        break;
      }
      case 124: {
        initVector = (char) (initVector - (stepShift = 103));
        break;
      }
      case 125: {
        initVector = (char) (initVector - (stepShift = 52));
        break;
      }
      case 126: {
        initVector = (char) (initVector - (stepShift = 184));
        break;
      }
      case 127: {
        initVector = (char) (initVector - (stepShift = 118));
        break;
      }
      case 128: {
        initVector = (char) (initVector - (stepShift = 71));
        break;
      }
      case 129: {
        initVector = (char) (initVector - (stepShift = 107));
        break;
      }
      case 130: {
        initVector = (char) (initVector - (stepShift = 110));
        break;
      }
      case 131: {
        initVector = (char) (initVector - (stepShift = 4));
        break;
      }
      case 132: {
        initVector = (char) (initVector - (stepShift = 129));
        break;
      }
      case 133: {
        initVector = (char) (initVector - (stepShift = 149));
        break;
      }
      case 134: {
        initVector = (char) (initVector - (stepShift = 74));
        break;
      }
      case 135: {
        initVector = (char) (initVector - (stepShift = 152));
        break;
      }
      case 136: {
        initVector = (char) (initVector - (stepShift = 199));
        break;
      }
      case 137: {
        initVector = (char) (initVector - (stepShift = 167));
        break;
      }
      case 138: {
        initVector = (char) (initVector - (stepShift = 97));
        break;
      }
      case 139: {
        initVector = (char) (initVector - (stepShift = 30));
        break;
      }
      case 140: {
        initVector = (char) (initVector - (stepShift = 201));
        break;
      }
      case 141: {
        initVector = (char) (initVector - (stepShift = 132));
        break;
      }
      case 142: {
        initVector = (char) (initVector - (stepShift = 123));
        break;
      }
      case 143: {
        initVector = (char) (initVector - (stepShift = 151));
        break;
      }
      case 144: {
        initVector = (char) (initVector - (stepShift = 60));
        break;
      }
      case 145: {
        initVector = (char) (initVector - (stepShift = 255));
        break;
      }
      case 146: {
        initVector = (char) (initVector - (stepShift = 161));
        break;
      }
      case 147: {
        initVector = (char) (initVector - (stepShift = 194));
        break;
      }
      case 148: {
        initVector = (char) (initVector - (stepShift = 218));
        break;
      }
      case 149: {
        initVector = (char) (initVector - (stepShift = 135));
        break;
      }
      case 150: {
        initVector = (char) (initVector - (stepShift = 100));
        break;
      }
      case 151: {
        initVector = (char) (initVector - (stepShift = 173));
        break;
      }
      case 152: {
        initVector = (char) (initVector - (stepShift = 175));
        break;
      }
      case 153: {
        initVector = (char) (initVector - (stepShift = 98));
        break;
      }
      case 154: {
        initVector = (char) (initVector - (stepShift = 202));
        break;
      }
      case 155: {
        initVector = (char) (initVector - (stepShift = 140));
        break;
      }
      case 156: {
        initVector = (char) (initVector - (stepShift = 5));
        break;
      }
      case 157: {
        initVector = (char) (initVector - (stepShift = 168));
        break;
      }
      case 158: {
        initVector = (char) (initVector - (stepShift = 19));
        break;
      }
      case 159: {
        initVector = (char) (initVector - (stepShift = 124));
        break;
      }
      case 160: {
        initVector = (char) (initVector - (stepShift = 31));
        break;
      }
      case 161: {
        initVector = (char) (initVector - (stepShift = 139));
        break;
      }
      case 162: {
        initVector = (char) (initVector - (stepShift = 231));
        break;
      }
      case 163: {
        initVector = (char) (initVector - (stepShift = 230));
        break;
      }
      case 164: {
        initVector = (char) (initVector - (stepShift = 251));
        break;
      }
      case 165: {
        initVector = (char) (initVector - (stepShift = 148));
        break;
      }
      case 166: {
        initVector = (char) (initVector - (stepShift = 32));
        break;
      }
      case 167: {
        initVector = (char) (initVector - (stepShift = 224));
        break;
      }
      case 168: {
        initVector = (char) (initVector - (stepShift = 177));
        break;
      }
      case 169: {
        initVector = (char) (initVector - (stepShift = 205));
        break;
      }
      case 170: {
        initVector = (char) (initVector - (stepShift = 14));
        break;
      }
      case 171: {
        initVector = (char) (initVector - (stepShift = 9));
        break;
      }
      case 172: {
        initVector = (char) (initVector - (stepShift = 144));
        break;
      }
      case 173: {
        initVector = (char) (initVector - (stepShift = 126));
        break;
      }
      case 174: {
        initVector = (char) (initVector - (stepShift = 172));
        break;
      }
      case 175: {
        initVector = (char) (initVector - (stepShift = 13));
        break;
      }
      case 176: {
        initVector = (char) (initVector - (stepShift = 94));
        break;
      }
      case 177: {
        initVector = (char) (initVector - (stepShift = 66));
        break;
      }
      case 178: {
        initVector = (char) (initVector - (stepShift = 69));
        break;
      }
      case 179: {
        initVector = (char) (initVector - (stepShift = 114));
        break;
      }
      case 180: {
        initVector = (char) (initVector - (stepShift = 85));
        break;
      }
      case 181: {
        initVector = (char) (initVector - (stepShift = 63));
        break;
      }
      case 182: {
        initVector = (char) (initVector - (stepShift = 80));
        break;
      }
      case 183: {
        initVector = (char) (initVector - (stepShift = 36));
        break;
      }
      case 184: {
        initVector = (char) (initVector - (stepShift = 180));
        break;
      }
      case 185: {
        initVector = (char) (initVector - (stepShift = 221));
        break;
      }
      case 186: {
        initVector = (char) (initVector - (stepShift = 88));
        break;
      }
      case 187: {
        initVector = (char) (initVector - (stepShift = 120));
        break;
      }
      case 188: {
        initVector = (char) (initVector - (stepShift = 2));
        break;
      }
      case 189: {
        initVector = (char) (initVector - (stepShift = 7));
        break;
      }
      case 190: {
        initVector = (char) (initVector - (stepShift = 203));
        break;
      }
      case 191: {
        initVector = (char) (initVector - (stepShift = 45));
        break;
      }
      case 192: {
        initVector = (char) (initVector - (stepShift = 79));
        break;
      }
      case 193: {
        initVector = (char) (initVector - (stepShift = 92));
        break;
      }
      case 194: {
        initVector = (char) (initVector - (stepShift = 226));
        break;
      }
      case 195: {
        initVector = (char) (initVector - (stepShift = 20));
        break;
      }
      case 196: {
        initVector = (char) (initVector - (stepShift = 134));
        break;
      }
      case 197: {
        initVector = (char) (initVector - (stepShift = 195));
        break;
      }
      case 198: {
        initVector = (char) (initVector - (stepShift = 70));
        break;
      }
      case 199: {
        initVector = (char) (initVector - (stepShift = 200));
        break;
      }
      case 200: {
        initVector = (char) (initVector - (stepShift = 22));
        break;
      }
      case 201: {
        initVector = (char) (initVector - (stepShift = 68));
        break;
      }
      case 202: {
        initVector = (char) (initVector - (stepShift = 128));
        break;
      }
      case 203: {
        initVector = (char) (initVector - (stepShift = 90));
        break;
      }
      case 204: {
        initVector = (char) (initVector - (stepShift = 38));
        break;
      }
      case 205: {
        initVector = (char) (initVector - (stepShift = 214));
        break;
      }
      case 206: {
        initVector = (char) (initVector - (stepShift = 1));
        break;
      }
      case 207: {
        initVector = (char) (initVector - (stepShift = 91));
        break;
      }
      case 208: {
        initVector = (char) (initVector - (stepShift = 211));
        break;
      }
      case 209: {
        initVector = (char) (initVector - (stepShift = 237));
        break;
      }
      case 210: {
        initVector = (char) (initVector - (stepShift = 227));
        break;
      }
      case 211: {
        initVector = (char) (initVector - (stepShift = 34));
        break;
      }
      case 212: {
        initVector = (char) (initVector - (stepShift = 23));
        break;
      }
      case 213: {
        initVector = (char) (initVector - (stepShift = 27));
        break;
      }
      case 214: {
        initVector = (char) (initVector - (stepShift = 163));
        break;
      }
      case 215: {
        initVector = (char) (initVector - (stepShift = 220));
        break;
      }
      case 216: {
        initVector = (char) (initVector - (stepShift = 6));
        break;
      }
      case 217: {
        initVector = (char) (initVector - (stepShift = 236));
        break;
      }
      case 218: {
        initVector = (char) (initVector - (stepShift = 8));
        break;
      }
      case 219: {
        initVector = (char) (initVector - (stepShift = 182));
        break;
      }
      case 220: {
        initVector = (char) (initVector - (stepShift = 162));
        break;
      }
      case 221: {
        initVector = (char) (initVector - (stepShift = 249));
        break;
      }
      case 222: {
        initVector = (char) (initVector - (stepShift = 81));
        break;
      }
      case 223: {
        initVector = (char) (initVector - (stepShift = 75));
        break;
      }
      case 224: {
        initVector = (char) (initVector - (stepShift = 133));
        break;
      }
      case 225: {
        initVector = (char) (initVector - (stepShift = 116));
        break;
      }
      case 226: {
        initVector = (char) (initVector - (stepShift = 89));
        break;
      }
      case 227: {
        initVector = (char) (initVector - (stepShift = 150));
        break;
      }
      case 228: {
        initVector = (char) (initVector - (stepShift = 210));
        break;
      }
      case 229: {
        initVector = (char) (initVector - (stepShift = 49));
        break;
      }
      case 230: {
        initVector = (char) (initVector - (stepShift = 145));
        break;
      }
      case 231: {
        initVector = (char) (initVector - (stepShift = 191));
        break;
      }
      case 232: {
        initVector = (char) (initVector - (stepShift = 204));
        break;
      }
      case 233: {
        initVector = (char) (initVector - (stepShift = 121));
        break;
      }
      case 234: {
        initVector = (char) (initVector - (stepShift = 61));
        break;
      }
      case 235: {
        initVector = (char) (initVector - (stepShift = 41));
        break;
      }
      case 236: {
        initVector = (char) (initVector - (stepShift = 187));
        break;
      }
      case 237: {
        initVector = (char) (initVector - (stepShift = 96));
        break;
      }
      case 238: {
        initVector = (char) (initVector - (stepShift = 111));
        break;
      }
      case 239: {
        initVector = (char) (initVector - (stepShift = 170));
        break;
      }
      case 240: {
        initVector = (char) (initVector - (stepShift = 12));
        break;
      }
      case 241: {
        initVector = (char) (initVector - (stepShift = 229));
        break;
      }
      case 242: {
        initVector = (char) (initVector - (stepShift = 112));
        break;
      }
      case 243: {
        initVector = (char) (initVector - (stepShift = 154));
        break;
      }
      case 244: {
        initVector = (char) (initVector - (stepShift = 47));
        break;
      }
      case 245: {
        initVector = (char) (initVector - (stepShift = 137));
        break;
      }
      case 246: {
        initVector = (char) (initVector - (stepShift = 108));
        break;
      }
      case 247: {
        initVector = (char) (initVector - (stepShift = 169));
        break;
      }
      case 248: {
        initVector = (char) (initVector - (stepShift = 160));
        break;
      }
      case 249: {
        initVector = (char) (initVector - (stepShift = 130));
        break;
      }
      case 250: {
        initVector = (char) (initVector - (stepShift = 239));
        break;
      }
      case 251: {
        initVector = (char) (initVector - (stepShift = 77));
        break;
      }
      case 252: {
        initVector = (char) (initVector - (stepShift = 222));
        break;
      }
      case 253: {
        initVector = (char) (initVector - (stepShift = 198));
        break;
      }
      case 254: {
        initVector = (char) (initVector - (stepShift = 240));
        break;
      }
      // Covers 255, the only value of chars[0] & 0xff without its own case.
      default: {
        initVector = (char) (initVector - (stepShift = 196));
      }
    }
    // key bytes for even and odd positions, both taken modulo 256
    char headVector = (char) (initVector & 0xff);
    // The earlier subtraction only set up headVector; the odd-position key starts again from the
    // seed's high byte. Masking with 0xffff first means negative seeds work too: -14784 gives 0xC6
    // = 198 before the shift.
    initVector = (char) ((((seed & 0xffff) >>> 8) - stepShift) & 0xff);
    // Even and odd positions each carry their own running key, so a change in one encoded char
    // affects only later chars of the same parity.
    for (int i = 0; i < chars.length; i++) {
      if (i % 2 == 0) {
        chars[i] = (char) (chars[i] ^ headVector);
        // The key is rotated right by 3 within 8 bits and XORed with the char just decoded, for
        // example 60 rotates to 135, so decoding has to run front to back.
        headVector = (char) (((headVector >>> 3 | headVector << 5) ^ chars[i]) & 0xff);
      } else {
        chars[i] = (char) (chars[i] ^ initVector);
        initVector = (char) (((initVector >>> 3 | initVector << 5) ^ chars[i]) & 0xff);
      }
    }
    // Later calls with the same id return this memo directly, so the seed matters only on the
    // first call for each index.
    return decodedStrings[id] = new String(chars).intern();
  }

}
