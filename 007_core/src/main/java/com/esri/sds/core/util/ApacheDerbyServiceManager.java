/*
 * Stores service definitions as JSON, a version row, datasource mappings and license keycodes in a
 * relational database through one JDBC connection with auto-commit off. A caller-supplied Map
 * serves as a read cache. Reads check the map first and fall back to prepared statements. Service
 * writes hold a lock on that map, update the map before committing, and on failure clear the
 * cached service entries, roll back and rethrow. Instances come from getInstance, which builds one
 * shared manager. Each SQL text, column name, cache key and property name is fetched through
 * decodeString, which turns a numbered entry of a static table into text once and keeps it.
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
 * A Derby implementation of {@link com.esri.sds.core.util.ServiceManager}.
 */
public class ApacheDerbyServiceManager implements ServiceManager {

  /**
   * The single connection that every query and update goes through. Auto-commit is off, so each
   * write method ends by calling commit or rollback itself.
   */
  private Connection connection;
  /**
   * Shared map used as a read cache and as the lock for service writes. It holds each service
   * definition under its name, a sorted set of names under a separate key, and license keycodes
   * and edition under further keys.
   */
  private final Map cache;

  /**
   * Set once by getInstance while holding the class lock.
   */
  private static ApacheDerbyServiceManager instance;

  /**
   * Reads the driver class and URL from the given properties, loads the driver by reflection and
   * opens the connection, passing the same properties object as connection info. The driver
   * property must be present, since contains is called on it with no null check. Any reflection or
   * SQL failure propagates.
   */
  ApacheDerbyServiceManager(Properties connectionProperties, Map cache) throws SQLException, InstantiationException,
      IllegalAccessException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException {

    String jdbcDriver = connectionProperties.getProperty(decodeString(-30177, 19011));
    String jdbcURL = connectionProperties.getProperty(decodeString(-30183, 19046));

    // Without a configured URL, a matching driver is opened on a fixed URL after extending a system property
    if (jdbcDriver.contains(decodeString(-30175, 20446)) && jdbcURL == null) {
      // The property's current value, or an empty string when it is unset, gets a fixed suffix
      // appended, so an existing setting is extended rather than replaced.
      System.setProperty(decodeString(-30182, -22309),
          System.getProperty(decodeString(-30192, -14244), "") + decodeString(-30168, -29753));
      // Creating the driver through its no-arg constructor loads the class, so it is available to
      // DriverManager before getConnection looks for a match.
      Class.forName(jdbcDriver).getDeclaredConstructor().newInstance();
      // The URL here comes from the string table, while connectionProperties still supplies the
      // rest of the connection info.
      connection = DriverManager.getConnection(decodeString(-30150, -22749), connectionProperties);
    } else {
      // Open connection
      Class.forName(jdbcDriver).getDeclaredConstructor().newInstance();
      connection = DriverManager.getConnection(jdbcURL, connectionProperties);
    }
    // Disable auto commit
    connection.setAutoCommit(false);
    // The map is kept by reference, so entries written here are visible to any other holder of the
    // same map.
    this.cache = cache;
  }

  /**
   * Returns the one shared manager and creates it on the first call. Later calls ignore both
   * arguments and return the first instance. If the constructor throws, instance stays null and
   * the next call tries again.
   */
  public static ApacheDerbyServiceManager getInstance(Properties props, Map cache)
      throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException,
      NoSuchMethodException, InvocationTargetException {

    synchronized (ApacheDerbyServiceManager.class) {
      if (instance == null) {
        instance = new ApacheDerbyServiceManager(props, cache);
      }
    }
    return instance;
  }

  /**
   * Drops each cached service definition, then the names entry, so the next read reloads from the
   * database. The names are fetched first, which queries the table when the set is not cached. tid
   * is not used.
   */
  @Override
  public void clearCache(String tid) throws Exception {
    TreeSet<String> names = getServiceNames();
    for (String serviceName : names) {
      cache.remove(serviceName);
    }
    cache.remove(decodeString(-30155, 20766));
  }

  /**
   * Per-service cache clearing is not offered; each call ends in UnsupportedOperationException.
   */
  @Override
  public void clearServiceCache(String tid, String serviceName) throws Exception {
    throw new UnsupportedOperationException(decodeString(-30153, 12295));
  }

  /**
   * Gets the names of services in the services repository.
   *
   * @return a {@link java.util.TreeSet} of the services names
   * @throws Exception if a Derby exception occurs
   */
  @SuppressWarnings("unchecked")
  private TreeSet<String> getServiceNames() throws Exception {
    // Returns the cached set when present, otherwise calls loadServiceNames. The returned set may
    // be the cached instance itself, so loadService, writeService and removeService copy it before
    // adding or removing a name.
    TreeSet<String> names = (TreeSet<String>) cache.get(decodeString(-30155, 20766));
    if (names == null) {
      names = loadServiceNames();
    }
    return names;
  }

  /**
   * Builds one JSON object keyed by service name, with each definition as the value. Each
   * definition comes through getService, so cached ones are reused and missing ones are read from
   * the table. An empty repository gives an empty object. A null definition is passed to
   * org.json's put, which leaves that key out.
   */
  @Override
  public JSONObject getServices(String tid) throws Exception {
    TreeSet<String> names = getServiceNames();
    JSONObject services = new JSONObject();
    for (String serviceName : names) {
      JSONObject service = getService(tid, serviceName);
      services.put(serviceName, service);
    }
    return services;
  }

  /**
   * Looks in the cache first. On a miss the row is read while holding the cache lock, so the read
   * does not interleave with a locked write on the shared connection. Returns null when no row has
   * that name. Nothing is cached in that case, so each later call queries again.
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
   * Reads a service definition from the services repository.
   *
   * @param rs the {@link java.sql.ResultSet} containing the service definition
   * @return a {@link org.json.JSONObject} containing the service definition
   * @throws JSONException if an error occurs parsing the JSON string in the services repository
   * @throws SQLException  if a Derby exception occurs
   * @throws IOException   if a stream error occurs
   */
  private JSONObject readService(ResultSet rs) throws JSONException, SQLException, IOException {
    // The column name comes from the string table. Util.readStringFromInputStream turns the bytes
    // into text, which is parsed as one JSON object; text that is not an object raises
    // JSONException.
    InputStream inputStream = rs.getBinaryStream(decodeString(-30169, -18427));
    return new JSONObject(Util.readStringFromInputStream(inputStream));
  }

  /**
   * Loads a service definition from the services repository.
   *
   * @param serviceName the name of the service to load
   * @return a {@link org.json.JSONObject} with the service definition
   * @throws Exception if a Derby exception occurs
   */
  private JSONObject loadService(String serviceName) throws Exception {
    JSONObject service = null;
    PreparedStatement ps = null;
    try {
      // The statement takes the service name as its only parameter, and only the first matching
      // row is read.
      String sql = decodeString(-30162, -14795);
      ps = connection.prepareStatement(sql);
      ps.setString(1, serviceName);
      ResultSet rs = ps.executeQuery();
      if (rs.next()) {
        service = readService(rs);
        // On a hit the definition is cached. The names set is replaced by a copy with this name
        // added rather than changed in place. The TreeSet ignores the add when the name is already
        // present.
        cache.put(serviceName, service);
        TreeSet<String> names = new TreeSet<>(getServiceNames());
        names.add(serviceName);
        cache.put(decodeString(-30155, 20766), names);
      }
      // If readService throws, this close is skipped. Under JDBC, closing the statement in the
      // finally block also closes its current ResultSet.
      rs.close();
    } finally {
      if (ps != null)
        ps.close();
    }
    return service;
  }

  /**
   * Loads the names of services in the services repository.
   *
   * @return a {@link java.util.TreeSet} of service names
   * @throws Exception if a Derby exception occurs
   */
  private TreeSet<String> loadServiceNames() throws Exception {
    TreeSet<String> names = new TreeSet<>();
    PreparedStatement ps = null;
    try {
      // Each row's first column holds one name. Duplicates collapse in the TreeSet, and an empty
      // table gives an empty set.
      String sql = decodeString(-30206, -6098);
      ps = connection.prepareStatement(sql);
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        names.add(rs.getString(1));
      }
      // The loaded set is cached under the key that the string table gives at this index.
      cache.put(decodeString(-30166, -6688), names);
      rs.close();
    } finally {
      if (ps != null)
        ps.close();
    }
    return names;
  }

  /**
   * Writes a service definition to the services repository.
   *
   * @param service a {@link org.json.JSONObject} containing the service definition
   * @throws Exception if an error occurs
   */
  private void writeService(JSONObject service) throws Exception {
    // The statement takes two parameters: first a string field of an object nested in the service,
    // then the whole service serialized as JSON.
    String sql = decodeString(-30185, 31095);
    // getJSONObject throws JSONException when the nested object is missing, before any statement
    // is prepared.
    JSONObject serviceDefinition = service.getJSONObject(decodeString(-30208, 3001));
    try (PreparedStatement ps = connection.prepareStatement(sql)) {
      ps.setString(1, serviceDefinition.getString(decodeString(-30173, -6881)));
      // getBytes with no charset uses the platform default encoding. The length passed is the byte
      // count, which exceeds the character count for non-ASCII text; "é" is two bytes in UTF-8.
      byte[] bytes = service.toString().getBytes();
      ps.setBinaryStream(2, new ByteArrayInputStream(bytes), bytes.length);
      ps.executeUpdate();
    }
    // The cache changes before the caller commits. If the caller then fails, its clearCache
    // removes every name in the cached set, including this new one.
    cache.put(serviceDefinition.getString(decodeString(-30188, -21223)), service);
    TreeSet<String> names = new TreeSet<>(getServiceNames());
    names.add(serviceDefinition.getString(decodeString(-30188, -21223)));
    cache.put(decodeString(-30155, 20766), names);
  }

  /**
   * Holds the cache lock across write and commit, so two locked service writes never interleave on
   * the shared connection. On any failure the cached entries are cleared first, because
   * writeService may already have cached uncommitted data. The transaction is then rolled back and
   * the original exception rethrown.
   */
  @Override
  public void storeService(String tid, JSONObject service) throws Exception {
    synchronized (cache) {
      try {
        writeService(service);
        connection.commit();
      } catch (Exception ex) {
        clearCache(tid);
        connection.rollback();
        throw ex;
      }
    }
  }

  public void cacheService(String tid, JSONObject service) throws Exception {
  }

  /**
   * Removes a service definition from the services repository.
   *
   * @param serviceName the name of the service to remove
   * @throws Exception if a Derby exception occurs
   */
  private void removeService(String serviceName) throws Exception {
    PreparedStatement ps = null;
    try {
      // The statement takes the name as its only parameter. A name with no row deletes nothing and
      // still goes through the cache steps below.
      String sql = decodeString(-30189, -11043);
      ps = connection.prepareStatement(sql);
      ps.setString(1, serviceName);
      ps.executeUpdate();
      TreeSet<String> names = new TreeSet<>(getServiceNames());
      names.remove(serviceName);
      // An empty set is removed rather than cached, so the next getServiceNames queries the table
      // instead of returning an empty entry.
      if (names.isEmpty()) {
        cache.remove(decodeString(-30155, 20766));
      } else {
        cache.put(decodeString(-30155, 20766), names);
      }
      // This runs after executeUpdate, so a failing delete has not touched the cache at this
      // point. Callers clear the cache on failure anyway.
      cache.remove(serviceName);
    } finally {
      if (ps != null)
        ps.close();
    }
  }

  /**
   * Wraps removeService in the same lock, commit and rollback pattern as storeService.
   */
  @Override
  public void deleteService(String tid, String serviceName) throws Exception {
    synchronized (cache) {
      try {
        removeService(serviceName);
        connection.commit();
      } catch (Exception ex) {
        clearCache(tid);
        connection.rollback();
        throw ex;
      }
    }
  }

  /**
   * Deletes every known service in one transaction, reusing one prepared statement for each name.
   * The names come from getServiceNames, so a set that is not cached is read from the table first.
   * Each cache entry is removed before its row. A failure partway through rolls back all rows, and
   * clearCache drops the remaining entries so later reads reload from the table.
   */
  public void deleteServices(String tid) throws Exception {
    synchronized (cache) {
      PreparedStatement ps = null;
      try {
        String sql = decodeString(-30204, 5712);
        ps = connection.prepareStatement(sql);
        TreeSet<String> names = getServiceNames();
        for (String name : names) {
          cache.remove(name);
          // Setting parameter 1 again overwrites the previous name, so no clearParameters call is
          // needed between executions.
          ps.setString(1, name);
          ps.executeUpdate();
        }
        cache.remove(decodeString(-30155, 20766));
        connection.commit();
      } catch (Exception ex) {
        clearCache(tid);
        connection.rollback();
        throw ex;
      } finally {
        if (ps != null)
          ps.close();
      }
    }
  }

  /**
   * Rewrites one row. Parameter 1 is the service JSON bytes and parameter 2 a string field of a
   * nested object, the reverse of writeService's order. Only that definition's cache entry is
   * replaced; the names set is left as it is. Failures are handled as in storeService.
   */
  public void updateService(String tid, JSONObject service) throws Exception {
    synchronized (cache) {
      try {
        String sql = decodeString(-30202, 17468);
        JSONObject serviceDefinition = service.getJSONObject(decodeString(-30151, -1041));
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
          byte[] bytes = service.toString().getBytes();
          ps.setBinaryStream(1, new ByteArrayInputStream(bytes), bytes.length);
          ps.setString(2, serviceDefinition.getString(decodeString(-30188, -21223)));
          ps.executeUpdate();
        }
        cache.put(serviceDefinition.getString(decodeString(-30188, -21223)), service);
        connection.commit();
      } catch (Exception ex) {
        clearCache(tid);
        connection.rollback();
        throw ex;
      }
    }
  }

  /**
   * Runs removeService on the old name, then writeService on the new definition, inside one
   * transaction, so the replacement is all or nothing. The new definition is stored under the name
   * read from its own nested object. That name may differ from serviceName, which renames the
   * service.
   */
  @Override
  public void editService(String tid, String serviceName, JSONObject serviceDefinition) throws Exception {
    synchronized (cache) {
      try {
        removeService(serviceName);
        writeService(serviceDefinition);
        connection.commit();
      } catch (Exception ex) {
        clearCache(tid);
        connection.rollback();
        throw ex;
      }
    }
  }

  /**
   * Sends ten statements from the string table as one JDBC batch, which runs them in the order
   * added, and commits once. On any failure it rolls back and rethrows.
   */
  public void createEmptyServicesRepository() throws Exception {
    try (Statement stmt = connection.createStatement()) {
      String sql = decodeString(-30186, 25202);
      stmt.addBatch(sql);
      sql = decodeString(-30165, -4484);
      stmt.addBatch(sql);
      sql = decodeString(-30161, -26847);
      stmt.addBatch(sql);
      sql = decodeString(-30159, -19863);
      stmt.addBatch(sql);
      sql = decodeString(-30160, 7392);
      stmt.addBatch(sql);
      sql = decodeString(-30163, -29550);
      stmt.addBatch(sql);
      sql = decodeString(-30178, 4379);
      stmt.addBatch(sql);
      sql = decodeString(-30164, -5192);
      stmt.addBatch(sql);
      sql = decodeString(-30146, 27234);
      stmt.addBatch(sql);
      sql = decodeString(-30203, -24868);
      stmt.addBatch(sql);
      stmt.executeBatch();
      connection.commit();
    } catch (Exception ex) {
      connection.rollback();
      throw ex;
    }
  }

  /**
   * Asks the database metadata whether a table matching the schema and name patterns from the
   * string table exists, limited to one table type. Returns true as soon as one row comes back. No
   * statement runs, so nothing needs committing.
   */
  public boolean servicesRepositoryAvailable() throws Exception {
    DatabaseMetaData dbmd = connection.getMetaData();
    String[] types = {decodeString(-30190, 16020)};
    try (ResultSet rs = dbmd.getTables(null, decodeString(-30152, 20964), decodeString(-30149, -12934), types)) {
      return rs.next();
    }
  }

  /**
   * Returns false without querying when the metadata shows no matching table. Otherwise it appends
   * one clause for each non-null servicePack or build to a base query, binds the parameters in the
   * same order, and returns whether any row matches. A null servicePack or build is left out of
   * the query rather than compared.
   */
  public boolean isCorrectServicesRepository(String version, String release, String servicePack, String build) throws Exception {
    boolean correctRepo = false;
    ResultSet rs = null;
    PreparedStatement ps = null;
    try {
      DatabaseMetaData dbmd = connection.getMetaData();
      String[] types = {decodeString(-30157, -22754)};
      rs = dbmd.getTables(null, decodeString(-30158, -15601), decodeString(-30181, 21048), types);
      if (rs.next()) {
        StringBuilder sql = new StringBuilder(decodeString(-30179, -14388));
        if (servicePack != null) {
          sql.append(decodeString(-30145, 1052));
        }
        if (build != null) {
          sql.append(decodeString(-30167, 12637));
        }
        ps = connection.prepareStatement(sql.toString());
        ps.setString(1, version);
        ps.setString(2, release);
        if (servicePack != null) {
          ps.setString(3, servicePack);
        }
        if (build != null) {
          // The parameter index follows the clauses appended above. With servicePack null and
          // build set, the query has three markers and build takes 3. With both set, servicePack
          // takes 3 and build takes 4.
          ps.setString(servicePack == null ? 3 : 4, build);
        }
        ResultSet rs2 = ps.executeQuery();
        correctRepo = rs2.next();
        rs2.close();
      }
      rs.close();
    } finally {
      // When the table was found, rs was already closed in the try block. Under JDBC, closing a
      // closed ResultSet has no effect.
      if (rs != null)
        rs.close();
      if (ps != null)
        ps.close();
    }
    return correctRepo;
  }

  /**
   * Inserts one row of four values and commits, or rolls back and rethrows. A null servicePack or
   * build is bound with setNull as VARCHAR, while version and release are bound as given.
   */
  public void storeSDSVersion(String version, String release, String servicePack, String build) throws Exception {
    PreparedStatement ps = null;
    try {
      String sql = decodeString(-30180, -17263);
      ps = connection.prepareStatement(sql);
      ps.setString(1, version);
      ps.setString(2, release);
      if (servicePack == null) {
        ps.setNull(3, Types.VARCHAR);
      } else {
        ps.setString(3, servicePack);
      }
      if (build == null) {
        ps.setNull(4, Types.VARCHAR);
      } else {
        ps.setString(4, build);
      }
      ps.executeUpdate();
      connection.commit();
    } catch (Exception ex) {
      connection.rollback();
      throw ex;
    } finally {
      if (ps != null)
        ps.close();
    }
  }

  /**
   * Binds the four values unchanged, commits on success, and rolls back and rethrows on failure.
   */
  public void createDatasourceMapping(String serverName, String databaseName, String userName, String datasourceName) throws Exception {
    PreparedStatement ps = null;
    try {
      String sql = decodeString(-30184, -15490);
      ps = connection.prepareStatement(sql);
      ps.setString(1, serverName);
      ps.setString(2, databaseName);
      ps.setString(3, userName);
      ps.setString(4, datasourceName);
      ps.executeUpdate();
      connection.commit();
    } catch (Exception ex) {
      connection.rollback();
      throw ex;
    } finally {
      if (ps != null)
        ps.close();
    }
  }

  /**
   * Upper-cases the three keys with String.toUpperCase, which uses the default locale. Returns the
   * number of rows deleted, which is zero when none match. A null argument raises
   * NullPointerException before the statement executes.
   */
  public int deleteDatasourceMapping(String serverName, String databaseName, String userName) throws Exception {
    PreparedStatement ps = null;
    try {
      String sql = decodeString(-30187, -31433);
      ps = connection.prepareStatement(sql);
      ps.setString(1, serverName.toUpperCase());
      ps.setString(2, databaseName.toUpperCase());
      ps.setString(3, userName.toUpperCase());
      int count = ps.executeUpdate();
      connection.commit();
      return count;
    } catch (Exception ex) {
      connection.rollback();
      throw ex;
    } finally {
      if (ps != null)
        ps.close();
    }
  }

  /**
   * Returns the first column of the first matching row, or null when none matches. The keys are
   * upper-cased as in deleteDatasourceMapping.
   */
  public String getDatasource(String serverName, String databaseName, String userName) throws Exception {
    String s = null;
    PreparedStatement ps = null;
    try {
      String sql = decodeString(-30172, -20381);
      ps = connection.prepareStatement(sql);
      ps.setString(1, serverName.toUpperCase());
      ps.setString(2, databaseName.toUpperCase());
      ps.setString(3, userName.toUpperCase());
      ResultSet rs = ps.executeQuery();
      if (rs.next()) {
        s = rs.getString(1);
      }
      rs.close();
    } finally {
      if (ps != null)
        ps.close();
    }
    return s;
  }

  /**
   * Builds one JSONObject per row, with the four columns under four keys from the string table, in
   * the order the query returns the rows. An empty table gives an empty array.
   */
  public JSONArray getDatasourceMappings() throws Exception {
    JSONArray mappings = new JSONArray();
    PreparedStatement ps = null;
    try {
      String sql = decodeString(-30147, -22877);
      ps = connection.prepareStatement(sql);
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        JSONObject o = new JSONObject();
        o.put(decodeString(-30174, 8800), rs.getString(1));
        o.put(decodeString(-30154, -11685), rs.getString(2));
        o.put(decodeString(-30191, 19820), rs.getString(3));
        o.put(decodeString(-30176, -9508), rs.getString(4));
        mappings.put(o);
      }
      rs.close();
    } finally {
      if (ps != null)
        ps.close();
    }
    return mappings;
  }

  /**
   * Inserts the keycodes as bytes in the platform encoding, builds a LicensedServer from them,
   * caches the keycodes and edition, then commits. The LicensedServer is built before the cache
   * puts, so if its constructor throws, neither key is written and the insert is rolled back. On
   * failure the service entries are cleared with a null tid, which clearCache does not use. This
   * method does not take the cache lock.
   */
  public LicensedServer storeLicensedServer(String keycodes) throws Exception {
    String sql = decodeString(-30207, -2259);
    try (PreparedStatement ps = connection.prepareStatement(sql)) {
      byte[] bytes = keycodes.getBytes();
      ps.setBinaryStream(1, new ByteArrayInputStream(bytes), bytes.length);
      ps.executeUpdate();
      LicensedServer s = new LicensedServer(keycodes, 101);
      cache.put(decodeString(-30148, -25569), keycodes);
      cache.put(decodeString(-30156, 1583), s.getServerLicensedEdition());
      connection.commit();
      return s;
    } catch (Exception ex) {
      connection.rollback();
      clearCache(null);
      throw ex;
    }
  }

  public LicensedServer getLicensedServer() throws Exception {
    LicensedServer s = null;
    PreparedStatement ps = null;
    try {
      // With cached keycodes, each call builds a fresh LicensedServer from them without a query.
      String keycodes = (String) cache.get(decodeString(-30205, -14933));
      if (keycodes == null) {
        String sql = decodeString(-30171, -304);
        ps = connection.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();
        // If there is no row or the column is null, the method returns null and caches nothing.
        if (rs.next()) {
          InputStream inputStream = rs.getBinaryStream(1);
          if (inputStream != null) {
            keycodes = Util.readStringFromInputStream(inputStream);
            s = new LicensedServer(keycodes, 101);
            cache.put(decodeString(-30148, -25569), keycodes);
            cache.put(decodeString(-30170, -21895), s.getServerLicensedEdition());
          }
        }
        rs.close();
        // ps is closed here and again in finally. Under JDBC, closing a closed statement has no
        // effect.
        ps.close();
      } else {
        s = new LicensedServer(keycodes, 101);
      }
    } finally {
      if (ps != null)
        ps.close();
    }
    return s;
  }

  /**
   * Uses the cached edition first. Otherwise the edition comes from getLicensedServer, which may
   * query the table and fill the cache.
   */
  public LicensedServer.EsriServerLicenseEdition getEsriServerLicenseEdition() throws Exception {
    LicensedServer.EsriServerLicenseEdition e = (LicensedServer.EsriServerLicenseEdition)cache.get
        (decodeString(-30156, 1583));
    if (e == null) {
      LicensedServer s = getLicensedServer();
      e = s.getServerLicensedEdition();
    } 
    return e;
  }

  /**
   * Closes the manager.
   *
   * @throws Exception if an error occurs
   */
  @Override
  public void close() throws Exception {
    if (connection != null) {
      // Under JDBC, switching auto-commit on during an open transaction commits it, so pending
      // work is committed before the close.
      connection.setAutoCommit(true);
      connection.close();
    }
    // Runs even when connection is null. It opens a connection on a URL from the string table and
    // does not keep the returned object.
    DriverManager.getConnection(decodeString(-30201, -8166));
  }


  /**
   * The 56 table entries built by the static block, each still in the form decodeString expects.
   */
  private static final String[] encodedStrings;
  /**
   * Filled on demand by decodeString. A null slot means that index has not been decoded yet.
   */
  private static final String[] decodedStrings;

  // The string table is stored as two blocks of length-prefixed chunks, each block with its own key
  static {
    String[] strings = new String[56];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    // Length of a block's first chunk. Each later chunk in the block carries its own length in the
    // character just before it.
    int chunkLength = 15;
    int offset = -1;
    // Key for the first block; the second block uses 68, set below.
    int key = 92;
    boolean lastBlock = false;
    while (true) {
      offset++;
      char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
      int charIndex = 0;
      do {
        int mask;
        // The character's position mod 7 picks one of seven masks, and the character is XORed with
        // key XOR mask. With key 92, the first character of a chunk uses 92 ^ 47 = 115.
        switch (charIndex % 7) {
          case 0:
            mask = 47;
            break;
          case 1:
            mask = 103;
            break;
          case 2:
            mask = 73;
            break;
          case 3:
            mask = 119;
            break;
          case 4:
            mask = 115;
            break;
          case 5:
            mask = 106;
            break;
          default:
            mask = 87;
            break;
        }
        chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
        charIndex++;
      } while (charIndex < chars.length);
      // Each decoded chunk fills the next slot, so a table index equals the chunk's order across
      // both blocks.
      strings[count++] = new String(chars).intern();
      offset += chunkLength;
      // When more data follows, the character at offset gives the next chunk's length, and the
      // offset++ at the top of the loop steps past it.
      if (offset < dataLength) {
        chunkLength = data.charAt(offset);
        continue;
      }
      // The loop stops after the second block ends. After the first block, the second block's
      // data, first chunk length and key are loaded, and offset is reset to -1 so the increment
      // lands on 0.
      if (lastBlock) {
        break;
      }
      data = "";
      dataLength = data.length();
      chunkLength = 45;
      offset = -1;
      key = 68;
      lastBlock = true;
    }
    encodedStrings = strings;
    // All 56 decoded slots start null.
    decodedStrings = new String[56];
  }

  /**
   * Maps the first argument to a table index and derives two 8-bit keys from the second. It
   * decodes that entry once, interns it and stores it. Later calls with the same index return the
   * stored string whatever the second argument is.
   */
  private static String decodeString(final int esriEvent, final int rand) {
    // Arguments near -30150 share the constant's upper bits, so only the low bits survive. For
    // example, -30177 is 0xFFFF8A1F, and XOR with 0xFFFF8A34 gives 0x2B, index 43.
    int encodedStringIndex = (esriEvent ^ 0xffff8a34) & 0xffff;
    if (decodedStrings[encodedStringIndex] == null) {
      char[] charArray = encodedStrings[encodedStringIndex].toCharArray();
      final int base;
      // The low byte of the entry's first encoded character selects a base from this 256-case
      // table. It is read before any character is changed.
      switch (charArray[0] & 0xff) {
        case 0:
          base = 131;
          break;
        case 1:
          base = 48;
          break;
        case 2:
          base = 82;
          break;
        case 3:
          base = 215;
          break;
        case 4:
          base = 63;
          break;
        case 5:
          base = 182;
          break;
        case 6:
          base = 129;
          break;
        case 7:
          base = 234;
          break;
        case 8:
          base = 157;
          break;
        case 9:
          base = 224;
          break;
        case 10:
          base = 91;
          break;
        case 11:
          base = 83;
          break;
        case 12:
          base = 213;
          break;
        case 13:
          base = 32;
          break;
        case 14:
          base = 44;
          break;
        case 15:
          base = 56;
          break;
        case 16:
          base = 203;
          break;
        case 17:
          base = 175;
          break;
        case 18:
          base = 235;
          break;
        case 19:
          base = 161;
          break;
        case 20:
          base = 137;
          break;
        case 21:
          base = 15;
          break;
        case 22:
          base = 219;
          break;
        case 23:
          base = 169;
          break;
        case 24:
          base = 59;
          break;
        case 25:
          base = 222;
          break;
        case 26:
          base = 183;
          break;
        case 27:
          base = 102;
          break;
        case 28:
          base = 164;
          break;
        case 29:
          base = 85;
          break;
        case 30:
          base = 127;
          break;
        case 31:
          base = 97;
          break;
        case 32:
          base = 87;
          break;
        case 33:
          base = 155;
          break;
        case 34:
          base = 154;
          break;
        case 35:
          base = 208;
          break;
        case 36:
          base = 178;
          break;
        case 37:
          base = 3;
          break;
        case 38:
          base = 236;
          break;
        case 39:
          base = 199;
          break;
        case 40:
          base = 86;
          break;
        case 41:
          base = 64;
          break;
        case 42:
          base = 111;
          break;
        case 43:
          base = 139;
          break;
        case 44:
          base = 221;
          break;
        case 45:
          base = 232;
          break;
        case 46:
          base = 243;
          break;
        case 47:
          base = 16;
          break;
        case 48:
          base = 23;
          break;
        case 49:
          base = 194;
          break;
        case 50:
          base = 158;
          break;
        case 51:
          base = 252;
          break;
        case 52:
          base = 134;
          break;
        case 53:
          base = 250;
          break;
        case 54:
          base = 237;
          break;
        case 55:
          base = 7;
          break;
        case 56:
          base = 130;
          break;
        case 57:
          base = 189;
          break;
        case 58:
          base = 231;
          break;
        case 59:
          base = 110;
          break;
        case 60:
          base = 113;
          break;
        case 61:
          base = 226;
          break;
        case 62:
          base = 142;
          break;
        case 63:
          base = 135;
          break;
        case 64:
          base = 217;
          break;
        case 65:
          base = 46;
          break;
        case 66:
          base = 251;
          break;
        case 67:
          base = 50;
          break;
        case 68:
          base = 66;
          break;
        case 69:
          base = 58;
          break;
        case 70:
          base = 172;
          break;
        case 71:
          base = 12;
          break;
        case 72:
          base = 171;
          break;
        case 73:
          base = 27;
          break;
        case 74:
          base = 105;
          break;
        case 75:
          base = 80;
          break;
        case 76:
          base = 185;
          break;
        case 77:
          base = 0;
          break;
        case 78:
          base = 28;
          break;
        case 79:
          base = 152;
          break;
        case 80:
          base = 229;
          break;
        case 81:
          base = 176;
          break;
        case 82:
          base = 49;
          break;
        case 83:
          base = 89;
          break;
        case 84:
          base = 112;
          break;
        case 85:
          base = 204;
          break;
        case 86:
          base = 188;
          break;
        case 87:
          base = 13;
          break;
        case 88:
          base = 242;
          break;
        case 89:
          base = 216;
          break;
        case 90:
          base = 146;
          break;
        case 91:
          base = 54;
          break;
        case 92:
          base = 140;
          break;
        case 93:
          base = 218;
          break;
        case 94:
          base = 53;
          break;
        case 95:
          base = 119;
          break;
        case 96:
          base = 36;
          break;
        case 97:
          base = 225;
          break;
        case 98:
          base = 19;
          break;
        case 99:
          base = 69;
          break;
        case 100:
          base = 17;
          break;
        case 101:
          base = 79;
          break;
        case 102:
          base = 98;
          break;
        case 103:
          base = 93;
          break;
        case 104:
          base = 31;
          break;
        case 105:
          base = 8;
          break;
        case 106:
          base = 144;
          break;
        case 107:
          base = 211;
          break;
        case 108:
          base = 212;
          break;
        case 109:
          base = 184;
          break;
        case 110:
          base = 179;
          break;
        case 111:
          base = 78;
          break;
        case 112:
          base = 228;
          break;
        case 113:
          base = 108;
          break;
        case 114:
          base = 249;
          break;
        case 115:
          base = 22;
          break;
        case 116:
          base = 181;
          break;
        case 117:
          base = 241;
          break;
        case 118:
          base = 34;
          break;
        case 119:
          base = 106;
          break;
        case 120:
          base = 125;
          break;
        case 121:
          base = 114;
          break;
        case 122:
          base = 26;
          break;
        case 123:
          base = 174;
          break;
        case 124:
          base = 101;
          break;
        case 125:
          base = 187;
          break;
        case 126:
          base = 121;
          break;
        case 127:
          base = 196;
          break;
        case 128:
          base = 245;
          break;
        case 129:
          base = 191;
          break;
        case 130:
          base = 29;
          break;
        case 131:
          base = 227;
          break;
        case 132:
          base = 72;
          break;
        case 133:
          base = 73;
          break;
        case 134:
          base = 5;
          break;
        case 135:
          base = 128;
          break;
        case 136:
          base = 65;
          break;
        case 137:
          base = 94;
          break;
        case 138:
          base = 133;
          break;
        case 139:
          base = 136;
          break;
        case 140:
          base = 247;
          break;
        case 141:
          base = 151;
          break;
        case 142:
          base = 141;
          break;
        case 143:
          base = 55;
          break;
        case 144:
          base = 126;
          break;
        case 145:
          base = 238;
          break;
        case 146:
          base = 206;
          break;
        case 147:
          base = 9;
          break;
        case 148:
          base = 192;
          break;
        case 149:
          base = 124;
          break;
        case 150:
          base = 115;
          break;
        case 151:
          base = 74;
          break;
        case 152:
          base = 143;
          break;
        case 153:
          base = 104;
          break;
        case 154:
          base = 168;
          break;
        case 155:
          base = 41;
          break;
        case 156:
          base = 39;
          break;
        case 157:
          base = 43;
          break;
        case 158:
          base = 95;
          break;
        case 159:
          base = 170;
          break;
        case 160:
          base = 100;
          break;
        case 161:
          base = 11;
          break;
        case 162:
          base = 81;
          break;
        case 163:
          base = 163;
          break;
        case 164:
          base = 253;
          break;
        case 165:
          base = 109;
          break;
        case 166:
          base = 138;
          break;
        case 167:
          base = 6;
          break;
        case 168:
          base = 61;
          break;
        case 169:
          base = 122;
          break;
        case 170:
          base = 47;
          break;
        case 171:
          base = 52;
          break;
        case 172:
          base = 68;
          break;
        case 173:
          base = 35;
          break;
        case 174:
          base = 38;
          break;
        case 175:
          base = 24;
          break;
        case 176:
          base = 67;
          break;
        case 177:
          base = 57;
          break;
        case 178:
          base = 153;
          break;
        case 179:
          base = 166;
          break;
        case 180:
          base = 145;
          break;
        case 181:
          base = 190;
          break;
        case 182:
          base = 255;
          break;
        case 183:
          base = 239;
          break;
        case 184:
          base = 21;
          break;
        case 185:
          base = 99;
          break;
        case 186:
          base = 159;
          break;
        case 187:
          base = 70;
          break;
        case 188:
          base = 107;
          break;
        case 189:
          base = 148;
          break;
        case 190:
          base = 40;
          break;
        case 191:
          base = 116;
          break;
        case 192:
          base = 165;
          break;
        case 193:
          base = 246;
          break;
        case 194:
          base = 75;
          break;
        case 195:
          base = 18;
          break;
        case 196:
          base = 233;
          break;
        case 197:
          base = 25;
          break;
        case 198:
          base = 160;
          break;
        case 199:
          base = 186;
          break;
        case 200:
          base = 209;
          break;
        case 201:
          base = 77;
          break;
        case 202:
          base = 14;
          break;
        case 203:
          base = 150;
          break;
        case 204:
          base = 4;
          break;
        case 205:
          base = 20;
          break;
        case 206:
          base = 210;
          break;
        case 207:
          base = 193;
          break;
        case 208:
          base = 1;
          break;
        case 209:
          base = 132;
          break;
        case 210:
          base = 197;
          break;
        case 211:
          base = 248;
          break;
        case 212:
          base = 76;
          break;
        case 213:
          base = 45;
          break;
        case 214:
          base = 51;
          break;
        case 215:
          base = 96;
          break;
        case 216:
          base = 230;
          break;
        case 217:
          base = 177;
          break;
        case 218:
          base = 62;
          break;
        case 219:
          base = 10;
          break;
        case 220:
          base = 30;
          break;
        case 221:
          base = 90;
          break;
        case 222:
          base = 33;
          break;
        case 223:
          base = 118;
          break;
        case 224:
          base = 120;
          break;
        case 225:
          base = 220;
          break;
        case 226:
          base = 147;
          break;
        case 227:
          base = 254;
          break;
        case 228:
          base = 88;
          break;
        case 229:
          base = 214;
          break;
        case 230:
          base = 123;
          break;
        case 231:
          base = 173;
          break;
        case 232:
          base = 223;
          break;
        case 233:
          base = 205;
          break;
        case 234:
          base = 167;
          break;
        case 235:
          base = 42;
          break;
        case 236:
          base = 207;
          break;
        case 237:
          base = 180;
          break;
        case 238:
          base = 71;
          break;
        case 239:
          base = 202;
          break;
        case 240:
          base = 84;
          break;
        case 241:
          base = 198;
          break;
        case 242:
          base = 240;
          break;
        case 243:
          base = 103;
          break;
        case 244:
          base = 244;
          break;
        case 245:
          base = 156;
          break;
        case 246:
          base = 117;
          break;
        case 247:
          base = 162;
          break;
        case 248:
          base = 37;
          break;
        case 249:
          base = 60;
          break;
        case 250:
          base = 92;
          break;
        case 251:
          base = 195;
          break;
        case 252:
          base = 201;
          break;
        case 253:
          base = 200;
          break;
        case 254:
          base = 149;
          break;
        default:
          base = 2;
          break;
      }
      // Key 1 comes from the low byte of rand and key 2 from the next byte, each minus base, mod
      // 256. Java's % keeps the sign, hence the correction. Example: rand 19011 is 0x4A43, so the
      // low byte is 67; with a base of 100, 67 - 100 = -33, corrected to 223.
      int initialKey1 = ((rand & 0xff) - base) % 256;
      if (initialKey1 < 0) {
        initialKey1 += 256;
      }
      int initialKey2 = (((rand & 0xffff) >>> 8) - base) % 256;
      if (initialKey2 < 0) {
        initialKey2 += 256;
      }
      for (int charArrayIndex = 0; charArrayIndex < charArray.length; charArrayIndex = charArrayIndex + 1) {
        // Even positions use key 1 and odd positions key 2, so the two keys advance independently.
        if (charArrayIndex % 2 == 0) {
          charArray[charArrayIndex] = (char) ((charArray[charArrayIndex]) ^ initialKey1);
          // After each character the key is rotated right by three within eight bits, XORed with
          // the just-decoded character and masked back to 0..255. Each key therefore depends on
          // all earlier characters in its lane.
          initialKey1 = (initialKey1 >>> 3 | initialKey1 << 5) ^ charArray[charArrayIndex];
          initialKey1 = initialKey1 & 0xff;
        } else {
          charArray[charArrayIndex] = (char) ((charArray[charArrayIndex]) ^ initialKey2);
          initialKey2 = (initialKey2 >>> 3 | initialKey2 << 5) ^ charArray[charArrayIndex];
          initialKey2 = initialKey2 & 0xff;
        }
      }
      // Interning makes equal decoded strings share one instance. The slot is written without a
      // lock, so two threads may both decode the same entry, and each stores an equal string.
      decodedStrings[encodedStringIndex] = new String(charArray).intern();
    }
    return decodedStrings[encodedStringIndex];
  }
}
