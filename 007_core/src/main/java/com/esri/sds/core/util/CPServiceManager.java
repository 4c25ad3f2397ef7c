/*
 * Keeps service definitions as JSON documents in database rows per tenant id and mirrors them in a
 * caller-supplied Map used as a cache. Each service is cached under the tenant id, DELIMITER and
 * service name, and each tenant also has one entry holding a sorted Set of its service names.
 * Reads check the cache first and fall back to prepared queries that fill both kinds of entry.
 * Writes run on one connection with auto-commit off and touch the cache only after commit or, for
 * deletes, just before the delete. Every SQL text, column name, tenant id and key suffix comes
 * from a string table that the static initializer builds and decode resolves on first use.
 */
package com.esri.sds.core.util;

import com.esri.sds.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the ServiceManager interface that provides all for services repository operations using a CP as
 * back-end.
 */
public class CPServiceManager implements ServiceManager {

  // delimiter between the parts of a cache key
  final public static String DELIMITER = "";

  // default tenant id
  final public static String DEFAULT_TID = "";

  // tenant id of the portal
  final public static String PORTAL_TID = "";

  /**
   * Source of connections; each operation opens its own connection and closes it before returning.
   */
  private DataSource dataSource;
  /**
   * Shared cache holding two value types: JSONObject services and Set<String> name sets, which
   * readers cast back without checks. Compound read-modify-write steps lock on this map, but
   * single puts and gets do not, so their thread safety comes from the Map implementation passed
   * in.
   */
  private final Map cache;

  // singleton instance
  private static CPServiceManager instance;

  // encoded string table and the lazily decoded strings
  private static final String[] encodedStrings;
  /**
   * One slot per table entry, filled by decode on first use; decode reads and writes it without a
   * lock.
   */
  private static final String[] decodedStrings;

  static {
    // Fills 34 slots, one for each chunk the loop below reads.
    String[] strings = new String[34];
    int count = 0;
    String source = "";
    int sourceLength = source.length();
    // The first chunk has a fixed length of 10 and is masked with key 73; the length of each later
    // chunk is read from the source itself.
    int chunkLength = 10;
    int key = 73;
    boolean lastSource = false;
    int pos = -1;
    while (true) {
      pos++;
      // pos was advanced past the length character at the top of the loop, so the chunk starts
      // right after it.
      char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
      int i = 0;
      // each character is masked with the key and a cycle of seven values
      do {
        int mask;
        switch (i % 7) {
          case 0: mask = 49; break;
          case 1: mask = 87; break;
          case 2: mask = 81; break;
          case 3: mask = 9; break;
          case 4: mask = 66; break;
          case 5: mask = 112; break;
          default: mask = 119; break;
        }
        // Each character is XORed with key ^ mask; for key 73 and i = 0 the mask is 49, so the
        // character is XORed with 73 ^ 49 = 120.
        chars[i] = (char) (chars[i] ^ (key ^ mask));
        i++;
      } while (i < chars.length);
      strings[count++] = new String(chars).intern();
      pos += chunkLength;
      // The character right after a chunk gives the next chunk's length, so the source is a run of
      // length-prefixed chunks.
      if (pos < sourceLength) {
        chunkLength = source.charAt(pos);
        continue;
      }
      // Once the second source is used up the loop stops; lastSource keeps it from switching
      // sources more than once.
      if (lastSource) {
        break;
      }
      // Switches to the second source with its own first chunk length and key, restarting pos at
      // -1 so the increment lands on 0.
      source = "";
      sourceLength = source.length();
      chunkLength = '\u0098';
      key = 109;
      lastSource = true;
      pos = -1;
    }
    // The raw table is kept as built; decode turns an entry into its final text when asked.
    encodedStrings = strings;
    decodedStrings = new String[34];
  }

  /**
   * Stores the two references only; none of the declared exceptions is thrown by this body.
   */
  CPServiceManager(DataSource dataSource, Map cache)
      throws SQLException, IllegalAccessException, InstantiationException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException {

    this.dataSource = dataSource;
    this.cache = cache;
  }

  /**
   * Method used to retrieve an instance of the service manager
   *
   * @param dataSource
   *          the data source to use for the service manager
   * @param cache
   *          the cache to use for persisting services
   * @return
   * @throws SQLException
   *           if the an error occurs while initializing the service manager.
   * @throws IllegalAccessException
   * @throws InstantiationException
   * @throws ClassNotFoundException
   * @throws InvocationTargetException
   * @throws NoSuchMethodException
   */
  public static CPServiceManager getInstance(DataSource dataSource, Map cache)
    throws SQLException, IllegalAccessException, InstantiationException, ClassNotFoundException, InvocationTargetException, NoSuchMethodException {
    // Locking on the class lets only the first caller build the instance; later calls get that
    // same instance and their arguments are ignored.
    synchronized (CPServiceManager.class) {
      if (instance == null) {
        instance = new CPServiceManager(dataSource, cache);
      }
    }

    return instance;
  }

  /**
   * A null tid, or one equal to the value from decode(28463, -18340), is replaced by the value
   * from decode(28459, 16692), so both resolve to the same cache keys and rows; the other methods
   * repeat this rule. Each named service entry is removed first, then the tenant's name set.
   */
  @Override
  public void clearCache(String tid) throws Exception {

    if (tid == null || decode(28463, -18340).equals(tid)) {
      tid = decode(28459, 16692);
    }

    /** remove all service entries from the cache under this tid **/
    for (String serviceName : getServiceNames(tid)) {
      cache.remove(tid + DELIMITER + serviceName);
    }

    /**
     * remove the repository of service names under this tid
     **/
    cache.remove(tid + decode(28457, -18662));
  }

  /**
   * Removes one service from the cache and from the tenant's name set without touching the
   * database.
   */
  @Override
  public void clearServiceCache(String tid, String serviceName) throws Exception {

    if (tid == null || decode(28463, -18340).equals(tid)) {
      tid = decode(28459, 16692);
    }

    // Normalizing first makes the name match the keys that loadService and the other loaders
    // store.
    serviceName = Util.normalizeServiceName(serviceName);

    synchronized (cache) {
      // The cached set is copied rather than edited in place, because readers may hold the cached
      // instance; the lock keeps the read, change and put together.
      Set<String> serviceNames = new TreeSet<>(getServiceNames(tid));
      serviceNames.remove(serviceName);

      // An emptied set is removed, not stored, so the next getServiceNames reloads the names from
      // the database.
      if (serviceNames.isEmpty()) {
        cache.remove(tid + decode(28457, -18662));
      } else {
        cache.put(tid + decode(28457, -18662), serviceNames);
      }
    }

    // Done after the name set is updated, outside the lock.
    cache.remove(tid + DELIMITER + serviceName);
  }

  /**
   * Returns the cached name set for the tenant or loads it; the returned set may be the instance
   * held by the cache.
   */
  @Override
  public Set<String> getServiceNames(String tid) throws Exception {

    if (tid == null || decode(28463, -18340).equals(tid)) {
      tid = decode(28459, 16692);
    }

    // The names entry must hold a Set<String>; any other value type fails with a
    // ClassCastException here.
    Set<String> serviceNames = (Set<String>) cache.get(tid + decode(28457, -18662));

    if (serviceNames == null) {

      // loadServiceNames also stores the result in the cache, so the next call is served from it.
      serviceNames = loadServiceNames(tid);
    }

    return serviceNames;
  }

  /**
   * Returns all services of a tenant as one JSON object keyed by service name.
   */
  @Override
  public JSONObject getServices(String tid) throws Exception {

    if (tid == null || decode(28463, -18340).equals(tid)) {
      tid = decode(28459, 16692);
    }

    // When no name set is cached, all rows are read in one query under the cache lock. Otherwise
    // the names are read from the database again and each service is resolved through getService,
    // which may be served from the cache.
    if (!cache.containsKey(tid + decode(28457, -18662))) {

      /**
       * avoid multiple threads loading the services at the same time
       **/
      synchronized (cache) {
        // A null source name is passed, so each cache key comes from the one-argument-less form of
        // the name normalization in Util.
        return loadServices(tid, null);
      }
    } else {
      // This call replaces the cached name set with the current database contents.
      Set<String> serviceNames = loadServiceNames(tid);
      JSONObject services = new JSONObject();
      for (String serviceName : serviceNames) {
        services.put(serviceName, getService(tid, serviceName));
      }
      return services;
    }
  }

  /**
   * Looks up one service, loading it on a miss; returns null when no row matches.
   */
  @Override
  public JSONObject getService(String tid, String serviceName) throws Exception {

    if (tid == null || decode(28463, -18340).equals(tid)) {
      tid = decode(28459, 16692);
    }

    // The key uses the name exactly as passed, while loadService stores under the normalized name,
    // so a hit needs the caller to pass the normalized form.
    JSONObject service = (JSONObject) cache.get(tid + DELIMITER + serviceName);
    if (service == null) {

      // The second lookup inside the lock keeps two threads that missed together from both loading
      // the same row.
      synchronized (cache) {
        service = (JSONObject) cache.get(tid + DELIMITER + serviceName);
        if (service == null) {

          service = loadService(tid, serviceName);
        }
        // When nothing is found and the name contains DELIMITER, the part after the first
        // delimiter is tried as the name.
        if ((service == null) && serviceName.contains(DELIMITER)) {
          service = loadService(tid, serviceName.split(DELIMITER)[1]);
        }
      }
    }
    return service;
  }

  /**
   * Reads the whole stream through a 16 KiB buffer and decodes the bytes as UTF-8; the stream is
   * not closed here.
   */
  private static String readStream(InputStream in) throws IOException {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    int i;
    byte[] b = new byte[16384];
    while ((i = in.read(b, 0, b.length)) != -1) {
      bo.write(b, 0, i);
    }
    bo.flush();

    return new String(bo.toByteArray(), StandardCharsets.UTF_8);
  }

  /**
   * Reads the service body column of the current row and parses it as JSON; a body that is not a
   * JSON object raises JSONException.
   */
  private JSONObject readServiceRow(ResultSet rs)
    throws JSONException, SQLException, IOException {

    InputStream in = rs.getBinaryStream(decode(28469, 16068));
    return new JSONObject(readStream(in));
  }

  /**
   * Queries one row by tenant and name; on a hit it caches the service and adds its name to the
   * tenant's name set, and on a miss it returns null and caches nothing.
   */
  private JSONObject loadService(String tid, String serviceName) throws Exception {
    final String givenName = serviceName;

    serviceName = Util.normalizeServiceName(serviceName);

    if (tid == null || decode(28463, -18340).equals(tid)) {
      tid = decode(28459, 16692);
    }

    JSONObject service = null;

    try (Connection conn = dataSource.getConnection()) {

      PreparedStatement stmt = conn.prepareStatement(decode(28467, 13293));
      stmt.setString(1, tid);
      // The query is bound to the name as given, while the cache entries below use the normalized
      // name.
      stmt.setString(2, givenName);
      ResultSet rs = stmt.executeQuery();

      // get the repo of services keys under this tid
      Set<String> services = null;
      if (rs.next()) {
        // create an object and add the instance we're looking for
        // to the list
        service = readServiceRow(rs);
        cache.put(tid + DELIMITER + serviceName, service);
        // getServiceNames may run its own query on a second connection if the name set is not
        // cached yet.
        services = new TreeSet<>(getServiceNames(tid));
        services.add(serviceName);
        cache.put(tid + decode(28457, -18662), services);
      }
      rs.close();
      stmt.close();
    }

    return service;
  }

  /**
   * Reads every row of a tenant, caches each service and returns them keyed by the raw name
   * column.
   */
  private JSONObject loadServices(String tid, String sourceServiceName) throws Exception {
    if (tid == null || decode(28463, -18340).equals(tid)) {
      tid = decode(28459, 16692);
    }

    JSONObject loaded = new JSONObject();
    // query is bound with the tenant id only.
    String query = decode(28479, 28136);

    try (Connection conn = dataSource.getConnection()) {

      PreparedStatement stmt = conn.prepareStatement(query);
      stmt.setString(1, tid);
      ResultSet rs = stmt.executeQuery();

      // get the repo of services keys under this tid
      Set<String> services = new TreeSet<>(getServiceNames(tid));

      while (rs.next()) {
        // create an object and add it to the list
        JSONObject service = readServiceRow(rs);
        String name = rs.getString(decode(28472, 28735));
        // The cache key and name set use the normalized name, while the returned object keeps the
        // raw column value, so the two can differ.
        String cacheKey = Util.normalizeServiceName(name, sourceServiceName);
        loaded.put(name, service);
        cache.put(tid + DELIMITER + cacheKey, service);
        services.add(cacheKey);
      }
      // The whole set is written back once after all rows are read.
      cache.put(tid + decode(28457, -18662), services);
      rs.close();
      stmt.close();
    }
    return loaded;
  }

  /**
   * Rebuilds the tenant's name set from the database, normalizing the first column of each row,
   * and caches it even when empty.
   */
  private Set<String> loadServiceNames(String tid) throws Exception {

    if (tid == null || decode(28463, -18340).equals(tid)) {
      tid = decode(28459, 16692);
    }

    Set<String> services = null;
    String query = decode(28477, -14116);

    try (Connection conn = dataSource.getConnection()) {

      PreparedStatement stmt = conn.prepareStatement(query);
      stmt.setString(1, tid);
      ResultSet rs = stmt.executeQuery();

      // instantiate a new repository of names
      services = new TreeSet<String>();

      // iterate the instances
      while (rs.next()) {
        // Duplicate names collapse in the TreeSet, which also keeps them sorted.
        services.add(Util.normalizeServiceName(rs
          .getString(1)));
      }
      // An empty set is cached too, so getServiceNames will not query again until it is removed.
      cache.put(tid + decode(28457, -18662), services);
      rs.close();
      stmt.close();
    }
    return services;
  }

  /**
   * Inserts or writes one row on the caller's connection without committing, so the caller decides
   * commit or rollback.
   */
  private void writeService(Connection conn, String tid, String name, JSONObject service) throws Exception {

    if (tid == null || decode(28463, -18340).equals(tid)) {
      tid = decode(28459, 16692);
    }

    String query = decode(28452, -20347);

    try (PreparedStatement stmt = conn.prepareStatement(query)) {
      stmt.setString(1, tid);
      stmt.setString(2, name);
      // The JSON text is sent as UTF-8 bytes with an explicit length so the driver knows the
      // stream size.
      byte[] ba = service.toString().getBytes(StandardCharsets.UTF_8);
      stmt.setBinaryStream(3, new ByteArrayInputStream(ba), ba.length);
      stmt.executeUpdate();
    }
  }

  /**
   * Writes a service and then updates the cache; the service name is read from a nested object of
   * the definition.
   */
  @Override
  public void storeService(String tid, JSONObject service) throws Exception {

    // The tid check here and the name-set key below use table entries other than those the rest of
    // the methods use.
    if (tid == null || decode(28468, -21627).equals(tid)) {
      tid = decode(28455, -26436);
    }

    Connection conn = null;

    try {

      conn = dataSource.getConnection();
      conn.setAutoCommit(false);

      // A missing nested object or name raises JSONException before any write, and the catch rolls
      // back the still-empty transaction.
      JSONObject serviceInfo = service.getJSONObject(decode(28449, 32681));
      String serviceName = serviceInfo.getString(decode(28437, -24871));

      writeService(conn, tid, serviceName, service);

      // Committing before touching the cache keeps the cache from holding a service whose write
      // was rolled back.
      conn.commit();

      cache.put(tid + DELIMITER + serviceName, service);

      // Same copy-and-replace of the name set under the cache lock as in clearServiceCache.
      synchronized (cache) {
        Set<String> serviceNames = new TreeSet<>(getServiceNames(tid));
        serviceNames.add(serviceName);
        cache.put(tid + decode(28458, -9194), serviceNames);
      }

    } catch ( Exception e ) {
      // The transaction is rolled back and the original exception rethrown; if the rollback itself
      // fails, its exception is thrown instead.
      try {
        if ( conn != null ) {
          conn.rollback();
        }
      } catch (Exception e1) {
        throw e1;
      }
      throw e;
    } finally {
      // Closing in finally releases the connection on both paths; an exception from close replaces
      // any exception already in flight.
      try {
        if ( conn != null ) {
          conn.close();
        }
      } catch (Exception e1) {
        throw e1;
      }
    }
  }

  /**
   * Puts a service and its name into the cache only, with no database access; callers use it after
   * a committed write.
   */
  public void cacheService(String tid, JSONObject service) throws Exception {

	    if (tid == null || decode(28463, -18340).equals(tid)) {
	      tid = decode(28459, 16692);
	    }

	      // The definition must contain the nested object and name field, or JSONException is
	      // thrown before the cache changes.
	      JSONObject serviceInfo = service.getJSONObject(decode(28478, 15395));
	      String serviceName = serviceInfo.getString(decode(28470, -23943));
	      cache.put(tid + DELIMITER + serviceName, service);

	      synchronized (cache) {
	        Set<String> serviceNames = new TreeSet<>(getServiceNames(tid));
	        serviceNames.add(serviceName);
	        cache.put(tid + decode(28457, -18662), serviceNames);
	      }

	  }

  /**
   * Deletes the row for one tenant and name on the caller's connection; no row matching is not an
   * error.
   */
  private void deleteServiceRow(Connection conn, String tid, String name) throws Exception {

    if (tid == null || decode(28463, -18340).equals(tid)) {
      tid = decode(28459, 16692);
    }

    try (PreparedStatement stmt = conn.prepareStatement(decode(28464, 23752))) {
      stmt.setString(1, tid);
      stmt.setString(2, name);
      stmt.executeUpdate();
    }

  }

  /**
   * Removes a service from the cache and then deletes its row in one transaction.
   */
  @Override
  public void deleteService(String tid, String serviceName) throws Exception {

    if (tid == null || decode(28463, -18340).equals(tid)) {
      tid = decode(28459, 16692);
    }

    Connection conn = null;

    try {
      conn = dataSource.getConnection();
      conn.setAutoCommit(false);

      // The cache is cleared before the delete, so if the delete fails the row stays and the next
      // read reloads it from the database.
      clearServiceCache(tid, serviceName);
      deleteServiceRow(conn, tid, serviceName);
      conn.commit();

    } catch ( Exception e ) {
      // Unlike the other writers, a failing rollback here is not caught separately, so its
      // exception replaces the original one.
      if ( conn != null ) {
        conn.rollback();
      }
      throw e;
    } finally {
      try {
        if ( conn != null ) {
          conn.close();
        }
      } catch (Exception e1) {
        throw e1;
      }
    }
  }

  /**
   * Clears the tenant's cache entries and deletes all of its rows in one transaction.
   */
  public void deleteServices(String tid) throws Exception {

    if (tid == null || decode(28463, -18340).equals(tid)) {
      tid = decode(28459, 16692);
    }

    Connection conn = null;

    try {

      conn = dataSource.getConnection();
      conn.setAutoCommit(false);

      // clearCache may itself query the name set before the delete runs.
      clearCache(tid);
      PreparedStatement stmt = conn.prepareStatement(decode(28453, 11490));
      stmt.setString(1, tid);
      stmt.executeUpdate();
      stmt.close();
      conn.commit();

    } catch ( Exception e ) {
      try {
        if ( conn != null ) {
          conn.rollback();
        }
      } catch (Exception e1) {
        throw e1;
      }
      throw e;
    } finally {
      try {
        if ( conn != null ) {
          conn.close();
        }
      } catch (Exception e1) {
        throw e1;
      }
    }
  }

  /**
   * Rewrites the body of an existing row, matched by tenant and by the name inside the definition.
   */
  public void updateService(String tid, JSONObject service) throws Exception {

    if (tid == null || decode(28463, -18340).equals(tid)) {
      tid = decode(28459, 16692);
    }

    Connection conn = null;

    try {
      conn = dataSource.getConnection();
      conn.setAutoCommit(false);

      PreparedStatement stmt = conn.prepareStatement(decode(28462, 26941));
      byte[] ba = service.toString().getBytes(StandardCharsets.UTF_8);
      // The body is the first parameter here, before tenant and name, matching the order of the
      // placeholders in this update.
      stmt.setBinaryStream(1, new ByteArrayInputStream(ba), ba.length);
      stmt.setString(2, tid);
      JSONObject serviceInfo = service.getJSONObject(decode(28478, 15395));
      String serviceName = serviceInfo.getString(decode(28470, -23943));
      stmt.setString(3, serviceName);
      stmt.executeUpdate();
      stmt.close();

      conn.commit();

      // Only the service entry is dropped; the name stays in the name set, and the next getService
      // reloads the row.
      cache.remove(tid + DELIMITER + serviceName);

    } catch ( Exception e ) {
      try {
        if ( conn != null ) {
          conn.rollback();
        }
      } catch (Exception e1) {
        throw e1;
      }
      throw e;
    } finally {
      try {
        if ( conn != null ) {
          conn.close();
        }
      } catch (Exception e1) {
        throw e1;
      }
    }
  }

  /**
   * Replaces a service by deleting the row under its old name and writing the new definition under
   * the name it carries, which allows a rename.
   */
  @Override
  public void editService(String tid, String serviceName, JSONObject serviceDefinition) throws Exception {

    if (tid == null || decode(28463, -18340).equals(tid)) {
      tid = decode(28459, 16692);
    }

    Connection conn = null;

    try {
      conn = dataSource.getConnection();
      conn.setAutoCommit(false);

      // Drops the old name from the cache before the database changes; if the transaction fails,
      // later reads reload from the database.
      clearServiceCache(tid, serviceName);

      // Delete the service row first before writing updated
      // service in order to update index on NAME column
      JSONObject serviceInfo = serviceDefinition.getJSONObject(decode(28478, 15395));
      String definedName = serviceInfo.getString(decode(28470, -23943));
      // The delete uses serviceName as passed, while clearServiceCache used its normalized form.
      deleteServiceRow(conn, tid, serviceName);

      writeService(conn, tid, definedName, serviceDefinition);

      conn.commit();

      // After the commit the new definition and its name go into the cache.
      cacheService(tid, serviceDefinition);

    } catch ( Exception e ) {
      try {
        if ( conn != null ) {
          conn.rollback();
        }
      } catch (Exception e1) {
        throw e1;
      }
      throw e;
    } finally {
      try {
        if ( conn != null ) {
          conn.close();
        }
      } catch (Exception e1) {
        throw e1;
      }
    }
  }


  /**
   * Nothing to release, since each operation closes its own connection.
   */
  @Override
  public void close() throws Exception {
  }

  /**
   * Method used to create the tables and indexes of an empty services' repository in a single batch.
   *
   * @throws Exception
   *           if an error occurs while creating the repository.
   */
  public void createEmptyServicesRepository() throws Exception {
    // Runs nine table and index statements as one batch inside one transaction, rolling back if
    // any of them fails.
    Connection conn = null;

    try {

      conn = dataSource.getConnection();
      conn.setAutoCommit(false);

      Statement stmt = conn.createStatement();

      stmt.addBatch(decode(28475, 5837));
      stmt.addBatch(decode(28476, -1862));
      stmt.addBatch(decode(28451, -19058));
      stmt.addBatch(decode(28436, -28329));
      stmt.addBatch(decode(28465, 8406));
      stmt.addBatch(decode(28454, -2329));
      stmt.addBatch(decode(28471, 265));
      stmt.addBatch(decode(28448, -28404));
      stmt.addBatch(decode(28474, -25502));

      // The statements run in the order they were added, so a statement that depends on an earlier
      // one must stay after it.
      stmt.executeBatch();
      stmt.close();

      conn.commit();

    } catch (Exception e) {

      try {
        if (conn != null) {
          conn.rollback();
        }
      } catch (Exception e1) {
        throw e1;
      }
      throw e;
    } finally {
      try {
        if (conn != null) {
          conn.close();
        }
      } catch (Exception e1) {
        throw e1;
      }
    }

  }

  /**
   * Method used to find out whether a services's repository has already created been created for the underlying
   * persistence agent.
   *
   * @throws Exception
   *    if an error occurs while verifying the availability of the repository.
   */
  public boolean servicesRepositoryAvailable() throws Exception {

    // Asks the driver's metadata for tables matching a schema and table pattern of the given type;
    // any match counts as available.
    try (Connection conn = dataSource.getConnection()) {

      DatabaseMetaData dbmd = conn.getMetaData();

      String[] types = { decode(28450, 25589) };

      // A null catalog leaves the catalog unrestricted in the metadata lookup.
      try (ResultSet resultSet = dbmd.getTables(null, decode(28460, -9039), decode(28473, -19260), types)) {
        return resultSet.next();
      }
    }

  }

  /**
   * Always reports the repository as correct.
   */
  public boolean isCorrectServicesRepository(String version, String release, String servicePack, String build)
    throws Exception {
    // The four arguments are not read.
    return true;
  }

  /**
   * Method used to insert a new record in the SDS properties table providing the current SDS version, release, service pack & build numbers.
   *
   * @param version
   * @param release
   * @param servicePack
   * @param build
   *
   * @throws Exception
   *    if an error occurs while storing the version.
   *
   */
  public void storeSDSVersion(String version, String release, String servicePack, String build) throws Exception {
    Connection conn = null;

    try {

      conn = dataSource.getConnection();
      conn.setAutoCommit(false);

      // Inserts one row with version, release, service pack and build, committed on its own.
      PreparedStatement stmt = conn.prepareStatement(decode(28466, -8465));
      stmt.setString(1, version);
      stmt.setString(2, release);
      stmt.setString(3, servicePack);
      // A null build is bound as a typed SQL NULL; the other three values are passed to setString
      // as they are.
      if ( build == null )
        stmt.setNull(4, Types.VARCHAR);
      else
        stmt.setString(4, build);
      stmt.executeUpdate();
      stmt.close();

      conn.commit();

    } catch (Exception e) {

      try {
        if (conn != null) {
          conn.rollback();
        }
      } catch (Exception e1) {
        throw e1;
      }
      throw e;
    } finally {
      try {
        if (conn != null) {
          conn.close();
        }
      } catch (Exception e1) {
        throw e1;
      }
    }
  }

  /**
   * Method not supported.
   */
  public void createDatasourceMapping(String serverName, String databaseName, String userName, String datasourceName)
      throws Exception {
    // Every mapping and licensing method below throws at once; the message comes from the string
    // table.
    throw new UnsupportedOperationException(decode(28461, 27291));
  }

  /**
   * Method not supported.
   */
  public int deleteDatasourceMapping(String serverName, String databaseName, String userName) throws Exception {
    throw new UnsupportedOperationException(decode(28461, 27291));
  }

  /**
   * Method not supported.
   */
  public String getDatasource(String serverName, String databaseName, String userName) throws Exception {
    // This one takes its message from a different table entry than the others.
    throw new UnsupportedOperationException(decode(28456, 24053));
  }

  /**
   * Method not supported.
   */
  public JSONArray getDatasourceMappings() throws Exception {
    throw new UnsupportedOperationException(decode(28461, 27291));
  }

  /**
   * Method not supported.
   */
  public LicensedServer storeLicensedServer(String keycodes) throws Exception {
    throw new UnsupportedOperationException(decode(28461, 27291));
  }

  /**
   * Method not supported.
   */
  public LicensedServer getLicensedServer() throws Exception {
    throw new UnsupportedOperationException(decode(28461, 27291));
  }

  /**
   * Method not supported.
   */
  public LicensedServer.EsriServerLicenseEdition getEsriServerLicenseEdition() throws Exception {
    throw new UnsupportedOperationException(decode(28461, 27291));
  }

  // decodes an entry of the string table once and keeps the result
  private static String decode(int id, int key) {
    // The id is XORed with 0x6f34 to find the slot, which must fall in 0 to 33 or the array access
    // throws; for id 28463, 0x6F2F ^ 0x6F34 = 0x1B = 27.
    int index = (id ^ 0x6f34) & 0xffff;
    // Results are cached by slot only, so the key matters on the first call for a slot and later
    // keys are ignored.
    if (decodedStrings[index] == null) {
      char[] chars = encodedStrings[index].toCharArray();
      int seed;
      // The low byte of the entry's first character picks the seed; the switch maps each byte
      // value from 0 to 254 to its own seed and the default covers 255.
      switch (chars[0] & 0xff) {
        case 0: seed = 142; break;
        case 1: seed = 103; break;
        case 2: seed = 32; break;
        case 3: seed = 140; break;
        case 4: seed = 3; break;
        case 5: seed = 187; break;
        case 6: seed = 210; break;
        case 7: seed = 167; break;
        case 8: seed = 174; break;
        case 9: seed = 102; break;
        case 10: seed = 169; break;
        case 11: seed = 215; break;
        case 12: seed = 195; break;
        case 13: seed = 136; break;
        case 14: seed = 249; break;
        case 15: seed = 151; break;
        case 16: seed = 110; break;
        case 17: seed = 98; break;
        case 18: seed = 18; break;
        case 19: seed = 219; break;
        case 20: seed = 145; break;
        case 21: seed = 92; break;
        case 22: seed = 85; break;
        case 23: seed = 125; break;
        case 24: seed = 56; break;
        case 25: seed = 206; break;
        case 26: seed = 59; break;
        case 27: seed = 132; break;
        case 28: seed = 42; break;
        case 29: seed = 130; break;
        case 30: seed = 87; break;
        case 31: seed = 124; break;
        case 32: seed = 204; break;
        case 33: seed = 64; break;
        case 34: seed = 193; break;
        case 35: seed = 242; break;
        case 36: seed = 48; break;
        case 37: seed = 232; break;
        case 38: seed = 236; break;
        case 39: seed = 91; break;
        case 40: seed = 75; break;
        case 41: seed = 36; break;
        case 42: seed = 155; break;
        case 43: seed = 203; break;
        case 44: seed = 190; break;
        case 45: seed = 244; break;
        case 46: seed = 2; break;
        case 47: seed = 253; break;
        case 48: seed = 153; break;
        case 49: seed = 113; break;
        case 50: seed = 214; break;
        case 51: seed = 251; break;
        case 52: seed = 114; break;
        case 53: seed = 147; break;
        case 54: seed = 237; break;
        case 55: seed = 71; break;
        case 56: seed = 26; break;
        case 57: seed = 176; break;
        case 58: seed = 227; break;
        case 59: seed = 239; break;
        case 60: seed = 128; break;
        case 61: seed = 199; break;
        case 62: seed = 55; break;
        case 63: seed = 200; break;
        case 64: seed = 213; break;
        case 65: seed = 77; break;
        case 66: seed = 194; break;
        case 67: seed = 165; break;
        case 68: seed = 79; break;
        case 69: seed = 10; break;
        case 70: seed = 179; break;
        case 71: seed = 20; break;
        case 72: seed = 57; break;
        case 73: seed = 185; break;
        case 74: seed = 126; break;
        case 75: seed = 223; break;
        case 76: seed = 231; break;
        case 77: seed = 76; break;
        case 78: seed = 235; break;
        case 79: seed = 248; break;
        case 80: seed = 109; break;
        case 81: seed = 35; break;
        case 82: seed = 135; break;
        case 83: seed = 234; break;
        case 84: seed = 217; break;
        case 85: seed = 120; break;
        case 86: seed = 111; break;
        case 87: seed = 112; break;
        case 88: seed = 9; break;
        case 89: seed = 101; break;
        case 90: seed = 180; break;
        case 91: seed = 93; break;
        case 92: seed = 158; break;
        case 93: seed = 181; break;
        case 94: seed = 177; break;
        case 95: seed = 149; break;
        case 96: seed = 14; break;
        case 97: seed = 8; break;
        case 98: seed = 197; break;
        case 99: seed = 115; break;
        case 100: seed = 17; break;
        case 101: seed = 144; break;
        case 102: seed = 65; break;
        case 103: seed = 90; break;
        case 104: seed = 107; break;
        case 105: seed = 117; break;
        case 106: seed = 68; break;
        case 107: seed = 74; break;
        case 108: seed = 246; break;
        case 109: seed = 52; break;
        case 110: seed = 4; break;
        case 111: seed = 21; break;
        case 112: seed = 19; break;
        case 113: seed = 118; break;
        case 114: seed = 139; break;
        case 115: seed = 29; break;
        case 116: seed = 49; break;
        case 117: seed = 83; break;
        case 118: seed = 50; break;
        case 119: seed = 70; break;
        case 120: seed = 171; break;
        case 121: seed = 240; break;
        case 122: seed = 67; break;
        case 123: seed = 150; break;
        case 124: seed = 175; break;
        case 125: seed = 108; break;
        case 126: seed = 121; break;
        case 127: seed = 23; break;
        case 128: seed = 207; break;
        case 129: seed = 11; break;
        case 130: seed = 78; break;
        case 131: seed = 129; break;
        case 132: seed = 173; break;
        case 133: seed = 228; break;
        case 134: seed = 201; break;
        case 135: seed = 196; break;
        case 136: seed = 198; break;
        case 137: seed = 61; break;
        case 138: seed = 202; break;
        case 139: seed = 44; break;
        case 140: seed = 7; break;
        case 141: seed = 159; break;
        case 142: seed = 34; break;
        case 143: seed = 97; break;
        case 144: seed = 25; break;
        case 145: seed = 172; break;
        case 146: seed = 238; break;
        case 147: seed = 243; break;
        case 148: seed = 157; break;
        case 149: seed = 0; break;
        case 150: seed = 212; break;
        case 151: seed = 229; break;
        case 152: seed = 12; break;
        case 153: seed = 39; break;
        case 154: seed = 178; break;
        case 155: seed = 127; break;
        case 156: seed = 89; break;
        case 157: seed = 137; break;
        case 158: seed = 211; break;
        case 159: seed = 106; break;
        case 160: seed = 58; break;
        case 161: seed = 170; break;
        case 162: seed = 255; break;
        case 163: seed = 41; break;
        case 164: seed = 186; break;
        case 165: seed = 184; break;
        case 166: seed = 146; break;
        case 167: seed = 168; break;
        case 168: seed = 30; break;
        case 169: seed = 99; break;
        case 170: seed = 73; break;
        case 171: seed = 123; break;
        case 172: seed = 241; break;
        case 173: seed = 72; break;
        case 174: seed = 254; break;
        case 175: seed = 188; break;
        case 176: seed = 96; break;
        case 177: seed = 247; break;
        case 178: seed = 208; break;
        case 179: seed = 183; break;
        case 180: seed = 233; break;
        case 181: seed = 28; break;
        case 182: seed = 134; break;
        case 183: seed = 31; break;
        case 184: seed = 156; break;
        case 185: seed = 1; break;
        case 186: seed = 225; break;
        case 187: seed = 69; break;
        case 188: seed = 226; break;
        case 189: seed = 5; break;
        case 190: seed = 86; break;
        case 191: seed = 54; break;
        case 192: seed = 252; break;
        case 193: seed = 160; break;
        case 194: seed = 131; break;
        case 195: seed = 162; break;
        case 196: seed = 15; break;
        case 197: seed = 46; break;
        case 198: seed = 221; break;
        case 199: seed = 245; break;
        case 200: seed = 47; break;
        case 201: seed = 133; break;
        case 202: seed = 80; break;
        case 203: seed = 95; break;
        case 204: seed = 16; break;
        case 205: seed = 105; break;
        case 206: seed = 37; break;
        case 207: seed = 33; break;
        case 208: seed = 116; break;
        case 209: seed = 82; break;
        case 210: seed = 45; break;
        case 211: seed = 84; break;
        case 212: seed = 122; break;
        case 213: seed = 81; break;
        case 214: seed = 104; break;
        case 215: seed = 163; break;
        case 216: seed = 62; break;
        case 217: seed = 94; break;
        case 218: seed = 22; break;
        case 219: seed = 143; break;
        case 220: seed = 53; break;
        case 221: seed = 40; break;
        case 222: seed = 230; break;
        case 223: seed = 216; break;
        case 224: seed = 100; break;
        case 225: seed = 224; break;
        case 226: seed = 220; break;
        case 227: seed = 63; break;
        case 228: seed = 189; break;
        case 229: seed = 164; break;
        case 230: seed = 250; break;
        case 231: seed = 148; break;
        case 232: seed = 154; break;
        case 233: seed = 152; break;
        case 234: seed = 141; break;
        case 235: seed = 66; break;
        case 236: seed = 88; break;
        case 237: seed = 119; break;
        case 238: seed = 24; break;
        case 239: seed = 182; break;
        case 240: seed = 60; break;
        case 241: seed = 192; break;
        case 242: seed = 51; break;
        case 243: seed = 222; break;
        case 244: seed = 205; break;
        case 245: seed = 43; break;
        case 246: seed = 166; break;
        case 247: seed = 161; break;
        case 248: seed = 191; break;
        case 249: seed = 27; break;
        case 250: seed = 38; break;
        case 251: seed = 6; break;
        case 252: seed = 138; break;
        case 253: seed = 209; break;
        case 254: seed = 218; break;
        default: seed = 13; break;
      }
      // The key's low byte feeds even positions and its second byte odd positions, each less the
      // seed and wrapped into 0 to 255. For key -18340, key & 0xffff = 0xB85C, giving 92 and 184;
      // with a seed of 100 they become 248 and 84.
      int evenKey = (key & 0xff) - seed;
      if (evenKey < 0) {
        evenKey += 256;
      }
      int oddKey = ((key & 0xffff) >>> 8) - seed;
      if (oddKey < 0) {
        oddKey += 256;
      }
      // Even and odd positions each have a running key that is rotated right by three bits within
      // a byte and then XORed with the character just produced, so each output depends on earlier
      // ones at the same parity. For example 248 rotates to 31.
      for (int i = 0; i < chars.length; i++) {
        if (i % 2 == 0) {
          chars[i] = (char) (chars[i] ^ evenKey);
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
        } else {
          chars[i] = (char) (chars[i] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
        }
      }
      // Interning lets equal decoded strings share one instance, and the slot keeps it for later
      // calls.
      decodedStrings[index] = new String(chars).intern();
    }
    return decodedStrings[index];
  }

}
