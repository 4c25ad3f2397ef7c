/*
 * Keeps JSON service definitions per tenant id in a database over one JDBC connection with
 * auto-commit off, and puts a shared Map cache in front of it. Reads go through getService and
 * getServiceNames, which look in the cache first and, on a miss, call loadService or
 * loadServiceNames to query the database and fill the cache. storeService, updateService,
 * editService and the two delete methods run under the cache's lock, commit on success and roll
 * back on any exception. A null tid, or one equal to a fixed decoded value, is replaced by a
 * decoded default before any key or statement is built. Every SQL text, property name, JSON key
 * and message comes from decryptString, which decodes an entry of encodedStrings on first use and
 * keeps the result in decodedStrings.
 */
package com.esri.sds.core.util;

import com.esri.sds.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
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
import java.util.ResourceBundle;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ServiceManager that keeps service definitions in a PostgreSQL database accessed through JDBC.
 */
public class PostgresServiceManager implements ServiceManager {

  /**
   * Loaded once at class initialisation; only the constructor reads it, for the message of the
   * Error it throws.
   */
  private static ResourceBundle resourceBundle;

  /**
   * Joins tid and service name into the cache key of a single service; getService also splits a
   * service name on it.
   */
  public static final String DELIMITER = "";

  public static final String DEFAULT_TID = "";
  public static final String PORTAL_TID = "";

  /**
   * Shared by every method of the single instance; because auto-commit is off, each write must be
   * followed by commit or rollback, and close turns auto-commit back on.
   */
  private Connection connection;
  /**
   * Holds two kinds of entries: each service JSONObject under tid + DELIMITER + name, and one
   * TreeSet of normalized names per tid under tid plus a decoded suffix. It is also the monitor
   * that serialises the write methods and the slow path of getService.
   */
  private final Map cache;
  /**
   * Created lazily by getInstance under the class lock; every later call returns this same object.
   */
  private static PostgresServiceManager instance;

  /**
   * Filled by the static initializer with 38 encoded entries; decryptString reads the slot it
   * computes from its index argument.
   */
  private static final String[] encodedStrings;

  /**
   * Same size as encodedStrings; a slot stays null until decryptString first decodes it, then
   * holds the interned result.
   */
  private static final String[] decodedStrings;

  static {
    // The array has room for 38 segments and count moves forward once per segment, so the packed
    // blocks together must hold at most 38 segments.
    String[] strings = new String[38];
    int count = 0;
    // two packed blocks of length-prefixed segments, each block with its own XOR key
    String packed = "";
    // Each block has its own key; every character is XORed with key ^ mask, where mask cycles
    // through seven values by position.
    int key = 113;
    // Length of the first segment; later lengths are read from the character that sits in front of
    // each segment.
    int segmentLength = '\'';
    boolean lastBlock = false;
    // Starts at -1 because each pass increments pos before reading, so the first segment, which
    // has no length character in front of it, begins at 0.
    int pos = -1;
    while (true) {
      pos++;
      // Takes exactly segmentLength characters starting at pos; a length character that points
      // past the end of the block makes substring throw.
      char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
      int i = 0;
      do {
        int mask;
        switch (i % 7) {
          case 0: mask = 124; break;
          case 1: mask = 121; break;
          case 2: mask = 78; break;
          case 3: mask = 93; break;
          case 4: mask = 89; break;
          case 5: mask = 93; break;
          default: mask = 107; break;
        }
        // For example, with key 113 at i = 0 the mask is 124 and the character is XORed with 113 ^
        // 124 = 13; at i = 7 the same mask comes round again.
        chars[i] = (char) (chars[i] ^ (key ^ mask));
        i++;
      } while (i < chars.length);
      // Interning lets equal decoded strings share one instance.
      strings[count++] = new String(chars).intern();
      // pos now points at the next segment's length character, and the pos++ at the top of the
      // loop then steps past it.
      pos += segmentLength;
      if (pos < packed.length()) {
        // the length of the next segment is stored right before it
        segmentLength = packed.charAt(pos);
      } else if (!lastBlock) {
        // Switches to the second block once the first one ends; pos goes back to -1 and lastBlock
        // makes the next end of data stop the loop, so exactly two blocks are read.
        packed = "";
        key = 38;
        segmentLength = '\u00b9';
        pos = -1;
        lastBlock = true;
      } else {
        break;
      }
    }
    encodedStrings = strings;
    decodedStrings = new String[38];
    // Has to come after both arrays are assigned, because decryptString reads encodedStrings and
    // writes decodedStrings.
    resourceBundle = ResourceBundle.getBundle(decryptString(32686, -32376));
  }

  /**
   * Reads the driver class name and the URL from dbProps under decoded keys, then passes the whole
   * Properties object to DriverManager as connection properties. A missing driver property leaves
   * driverClassName null, so contains throws NullPointerException.
   */
  PostgresServiceManager(Properties dbProps, Map cache) throws SQLException, IllegalAccessException, InstantiationException,
          ClassNotFoundException, NoSuchMethodException, InvocationTargetException {
    String driverClassName = dbProps.getProperty(decryptString(32698, -24525));
    String dbUrl = dbProps.getProperty(decryptString(32689, -16823));
    // Stops with an Error, not an exception, when the driver name contains a decoded substring and
    // no URL was given; the message comes from resourceBundle.
    if (driverClassName.contains(decryptString(32697, 8451)) && dbUrl == null) {
      throw new Error(resourceBundle.getString(decryptString(32693, 6160)));
    }
    // forName loads and initialises the driver class, and its no-argument constructor is then
    // invoked; failures surface as the reflection exceptions this constructor declares.
    Class<?> driverClass = Class.forName(driverClassName);
    Constructor<?> ctor = driverClass.getDeclaredConstructor();
    Object driverInstance = ctor.newInstance();
    this.connection = DriverManager.getConnection(dbUrl, dbProps);
    // Turned off so that the write methods can group several statements and commit or roll them
    // back together.
    this.connection.setAutoCommit(false);
    this.cache = cache;
  }

  /**
   * Only the first call's props and cache are used; later calls ignore their arguments and return
   * the existing instance.
   */
  public static PostgresServiceManager getInstance(Properties props, Map cache) throws SQLException, IllegalAccessException,
          InstantiationException, ClassNotFoundException, InvocationTargetException, NoSuchMethodException {
    synchronized (PostgresServiceManager.class) {
      if (PostgresServiceManager.instance == null) {
        PostgresServiceManager.instance = new PostgresServiceManager(props, cache);
      }
    }
    return PostgresServiceManager.instance;
  }

  @Override
  public void clearCache(String tid) throws Exception {
    // getServiceNames may itself query the database and cache the name set when it is missing;
    // that set is then removed again at the end of this method.
    if (tid == null || decryptString(32680, 17421).equals(tid)) {
      tid = decryptString(32662, 26018);
    }
    // remove all services from the cache
    for (String name : getServiceNames(tid)) {
      cache.remove(tid + DELIMITER + name);
    }
    // remove service names from the cache
    cache.remove(tid + decryptString(32695, -28322));
  }

  @Override
  public void clearServiceCache(String tid, String serviceName) throws Exception {
    if (tid == null || decryptString(32656, 10036).equals(tid)) {
      tid = decryptString(32679, -7824);
    }

    // Normalized so the keys match those written by loadService and loadServiceNames, which both
    // normalize names.
    serviceName = Util.normalizeServiceName(serviceName);
    // remove name from the list of names
    TreeSet<String> names = new TreeSet<>(getServiceNames(tid));
    names.remove(serviceName);
    // An empty set is removed rather than stored, so the next getServiceNames call queries the
    // database again.
    if (names.isEmpty()) {
      cache.remove(tid + decryptString(32696, 22034));
    } else {
      cache.put(tid + decryptString(32696, 22034), names);
    }
    cache.remove(tid + DELIMITER + serviceName);
  }

  /**
   * Returns the set object stored in the cache, not a copy; callers that add or remove names copy
   * it first. On a miss, loadServiceNames queries the database and stores the result.
   */
  private TreeSet<String> getServiceNames(String tid) throws Exception {
    if (tid == null || decryptString(32656, 10036).equals(tid)) {
      tid = decryptString(32679, -7824);
    }
    // Unchecked cast: anything other than a TreeSet under this key throws ClassCastException.
    TreeSet<String> names = (TreeSet<String>) this.cache.get(tid + decryptString(32696, 22034));
    if (names == null) {
      names = this.loadServiceNames(tid);
    }
    return names;
  }

  @Override
  public JSONObject getServices(String tid) throws Exception {
    if (tid == null || decryptString(32656, 10036).equals(tid)) {
      tid = decryptString(32679, -7824);
    }
    TreeSet<String> serviceNames = getServiceNames(tid);
    JSONObject services = new JSONObject();
    for (String name : serviceNames) {
      services.put(name, getService(tid, name));
    }
    return services;
  }

  @Override
  public JSONObject getService(String tid, String serviceName) throws Exception {
    if (tid == null || decryptString(32656, 10036).equals(tid)) {
      tid = decryptString(32679, -7824);
    }
    JSONObject service = (JSONObject) this.cache.get(tid + DELIMITER + serviceName);
    if (service == null) {
      // if it is not already being loaded then load it
      synchronized (this.cache) {
        // check for a cached copy again that may have been loaded
        // while this thread was blocking on the synchronized statement
        service = (JSONObject) this.cache.get(tid + DELIMITER + serviceName);
        if (service == null) {
          // loadService both queries and, when a row is found, caches the service and adds its
          // name to the name set.
          service = loadService(tid, serviceName);
        }
        // fall back to the part after the delimiter
        if (service == null && serviceName.contains(DELIMITER)) {
          // The fallback loads the element at index 1 of the split result.
          String[] parts = serviceName.split(DELIMITER);
          service = loadService(tid, parts[1]);
        }
      }
    }
    return service;
  }

  /**
   * Copies the stream in 16 KB chunks until read returns -1, then decodes the bytes with a charset
   * whose name comes from decryptString. The stream is not closed here.
   */
  private static String readStreamToString(InputStream in) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] buf = new byte[16384];
    int l;
    while ((l = in.read(buf, 0, buf.length)) != -1) {
      baos.write(buf, 0, l);
    }
    baos.flush();
    return new String(baos.toByteArray(), decryptString(32678, 23940));
  }

  /**
   * Reads one decoded column as bytes and parses all of it as a single JSON object; malformed text
   * throws JSONException. JDBC returns a null stream for SQL NULL, which makes readStreamToString
   * throw NullPointerException.
   */
  private JSONObject readServiceFromResultSet(ResultSet rs) throws JSONException, SQLException, IOException {
    InputStream stream = rs.getBinaryStream(decryptString(32701, 5385));
    JSONObject service = new JSONObject(readStreamToString(stream));
    return service;
  }

  /**
   * Binds the name to the query as given, while the cache key and the name set use the normalized
   * form. Nothing is committed, because this only reads.
   */
  private JSONObject loadService(String tid, String name) throws Exception {
    String normalizedName = Util.normalizeServiceName(name);
    if (tid == null || decryptString(32656, 10036).equals(tid)) {
      tid = decryptString(32679, -7824);
    }
    JSONObject service = null;
    PreparedStatement statement = null;
    try {
      String query = decryptString(32682, -7748);
      statement = this.connection.prepareStatement(query);
      statement.setString(1, tid);
      statement.setString(2, name);
      ResultSet rs = statement.executeQuery();
      // Only the first row is used. With no row the method returns null and caches nothing, so a
      // later lookup of the same name queries again.
      if (rs.next()) {
        service = readServiceFromResultSet(rs);
        this.cache.put(tid + DELIMITER + normalizedName, service);
        // add it to the set of service names
        TreeSet<String> names = new TreeSet<>(getServiceNames(tid));
        names.add(normalizedName);
        this.cache.put(tid + decryptString(32696, 22034), names);
      }
      // On an exception the result set is not closed here, but closing the statement in the
      // finally block closes its current result set under JDBC.
      rs.close();
    } finally {
      if (statement != null) {
        statement.close();
      }
    }
    return service;
  }

  /**
   * Reads column 1 of each row, normalizes it and lets the TreeSet sort the names and drop
   * duplicates. The set is cached even when empty, so a tid with no rows is not queried again
   * until its entry is removed.
   */
  private TreeSet<String> loadServiceNames(String tid) throws Exception {
    if (tid == null || decryptString(32656, 10036).equals(tid)) {
      tid = decryptString(32679, -7824);
    }
    TreeSet<String> names = new TreeSet<>();
    PreparedStatement statement = null;
    try {
      String query = decryptString(32675, 8243);
      statement = this.connection.prepareStatement(query);
      statement.setString(1, tid);
      ResultSet rs = statement.executeQuery();
      while (rs.next()) {
        names.add(Util.normalizeServiceName(rs.getString(1)));
      }
      this.cache.put(tid + decryptString(32696, 22034), names);
      rs.close();
    } finally {
      if (statement != null) {
        statement.close();
      }
    }
    return names;
  }

  /**
   * Binds tid, name and the JSON text as bytes; it does not commit, so the caller owns the
   * transaction.
   */
  private void saveService(String tid, String name, JSONObject service) throws Exception {
    if (tid == null || decryptString(32656, 10036).equals(tid)) {
      tid = decryptString(32679, -7824);
    }
    final String SQL = decryptString(32684, 3128);
    try (PreparedStatement statement = this.connection.prepareStatement(SQL)) {
      statement.setString(1, tid);
      statement.setString(2, name);
      // The length passed on is in bytes, not characters; for example "é" is one char but two
      // UTF-8 bytes.
      byte[] utf8Bytes = service.toString().getBytes(StandardCharsets.UTF_8);
      statement.setBinaryStream(3, new ByteArrayInputStream(utf8Bytes), utf8Bytes.length);
      statement.executeUpdate();
    }
  }

  @Override
  public void storeService(String tid, JSONObject service) throws Exception {
    synchronized (cache) {
      if (tid == null || decryptString(32656, 10036).equals(tid)) {
        tid = decryptString(32679, -7824);
      }
      try {
        JSONObject serviceInfo = service.getJSONObject(decryptString(32703, 13919));
        String name = serviceInfo.getString(decryptString(32687, 5419));
        saveService(tid, name, service);
        this.connection.commit();
        this.cache.put(tid + DELIMITER + name, service);
        // add it to the set of service names
        TreeSet<String> names = new TreeSet<>(getServiceNames(tid));
        names.add(name);
        this.cache.put(tid + decryptString(32696, 22034), names);
      } catch (Exception e) {
        this.connection.rollback();
        throw e;
      }
    }
  }

  /**
   * Updates only the cache and the name set, never the database, and unlike storeService it does
   * not lock the cache.
   */
  public void cacheService(String tid, JSONObject service) throws Exception {
    if (tid == null || decryptString(32656, 10036).equals(tid)) {
      tid = decryptString(32679, -7824);
    }
    try {
      JSONObject serviceInfo = service.getJSONObject(decryptString(32694, -4042));
      String name = serviceInfo.getString(decryptString(32674, 6409));
      // cache it
      this.cache.put(tid + DELIMITER + name, service);
      // add it to the set of service names
      TreeSet<String> names = new TreeSet<>(getServiceNames(tid));
      names.add(name);
      this.cache.put(tid + decryptString(32696, 22034), names);
    } catch (Exception e) {
      this.connection.rollback();
      throw e;
    }
  }

  /**
   * Binds tid and name to a decoded statement and ignores the row count; it does not commit, so
   * the caller commits or rolls back.
   */
  private void deleteServiceRow(String tid, String name) throws Exception {
    if (tid == null || decryptString(32656, 10036).equals(tid)) {
      tid = decryptString(32679, -7824);
    }
    PreparedStatement pStmt = null;
    try {
      String SQL = decryptString(32683, 7209);
      pStmt = this.connection.prepareStatement(SQL);
      pStmt.setString(1, tid);
      pStmt.setString(2, name);
      pStmt.executeUpdate();
    } finally {
      if (pStmt != null) {
        pStmt.close();
      }
    }
  }

  @Override
  public void deleteService(String tid, String serviceName) throws Exception {
    synchronized (cache) {
      if (tid == null || decryptString(32656, 10036).equals(tid)) {
        tid = decryptString(32679, -7824);
      }
      try {
        clearServiceCache(tid, serviceName);
        deleteServiceRow(tid, serviceName);
        this.connection.commit();
      } catch (Exception e) {
        this.connection.rollback();
        throw e;
      }
    }
  }

  @Override
  public void deleteServices(String tid) throws Exception {
    synchronized (cache) {
      if (tid == null || decryptString(32656, 10036).equals(tid)) {
        tid = decryptString(32679, -7824);
      }
      PreparedStatement statement = null;
      try {
        clearCache(tid);
        String update = decryptString(32673, -23586);
        statement = this.connection.prepareStatement(update);
        statement.setString(1, tid);
        statement.executeUpdate();
        this.connection.commit();
      } catch (Exception e) {
        this.connection.rollback();
        throw e;
      } finally {
        if (statement != null) {
          statement.close();
        }
      }
    }
  }

  /**
   * Parameters are bound in a different order here: the JSON bytes first, then tid, then name.
   * After commit only the cached service is dropped, so the next getService reloads it, while the
   * name set is left as it is.
   */
  public void updateService(String tid, JSONObject service) throws Exception {
    synchronized (cache) {
      if (tid == null || decryptString(32656, 10036).equals(tid)) {
        tid = decryptString(32679, -7824);
      }
      try {
        String SQL = decryptString(32688, 19568);
        String name = service.getJSONObject(decryptString(32703, 13919)).getString(decryptString(32687, 5419));
        // try-with-resources closes the statement before commit runs.
        try (PreparedStatement statement = this.connection.prepareStatement(SQL)) {
          byte[] utf8Bytes = service.toString().getBytes(StandardCharsets.UTF_8);
          statement.setBinaryStream(1, new ByteArrayInputStream(utf8Bytes), utf8Bytes.length);
          statement.setString(2, tid);
          statement.setString(3, name);
          statement.executeUpdate();
        }
        this.connection.commit();
        this.cache.remove(tid + DELIMITER + name);
      } catch (Exception e) {
        this.connection.rollback();
        throw e;
      }
    }
  }

  @Override
  public void editService(String tid, String serviceName, JSONObject serviceDefinition) throws Exception {
    synchronized (cache) {
      if (tid == null || decryptString(32656, 10036).equals(tid)) {
        tid = decryptString(32679, -7824);
      }
      try {
        clearServiceCache(tid, serviceName);
        deleteServiceRow(tid, serviceName);
        storeService(tid, serviceDefinition);
        this.connection.commit();
      } catch (Exception e) {
        this.connection.rollback();
        throw e;
      }
    }
  }

  @Override
  public void createEmptyServicesRepository() throws Exception {
    try (Statement s = connection.createStatement()) {
      s.addBatch(decryptString(32702, -22405));
      s.addBatch(decryptString(32699, -12327));
      s.addBatch(decryptString(32690, -31010));
      s.addBatch(decryptString(32661, -5455));
      s.addBatch(decryptString(32663, -3840));
      s.addBatch(decryptString(32657, 28828));
      s.addBatch(decryptString(32692, 20209));
      s.addBatch(decryptString(32681, -4964));
      s.addBatch(decryptString(32677, -2840));
      // execute transaction
      s.executeBatch();
      this.connection.commit();
    }
    catch (Exception e) {
      this.connection.rollback();
      throw e;
    }
  }

  @Override
  public boolean servicesRepositoryAvailable() throws Exception {
    DatabaseMetaData databaseMetadata = this.connection.getMetaData();
    String[] types = {decryptString(32676, 23910)};
    try (ResultSet tables = databaseMetadata.getTables(null, decryptString(32660, 13862), decryptString(32685, 24799),
      types)) {
      boolean hasTable = tables.next();
      return hasTable;
    }
  }

  @Override
  public boolean isCorrectServicesRepository(String version, String release, String servicePack,
                                             String build) throws Exception {
    return true;
  }

  @Override
  public void storeSDSVersion(String version, String release, String servicePack, String build) throws Exception {
    PreparedStatement pStatement = null;
    try {
      String sql = decryptString(32700, -3712);
      pStatement = this.connection.prepareStatement(sql);
      pStatement.setString(1, version);
      pStatement.setString(2, release);
      pStatement.setString(3, servicePack);
      if (build == null) {
        pStatement.setNull(4, Types.VARCHAR);
      } else {
        pStatement.setString(4, build);
      }
      pStatement.executeUpdate();
      this.connection.commit();
    } catch (Exception e) {
      this.connection.rollback();
      throw e;
    } finally {
      if (pStatement != null) {
        pStatement.close();
      }
    }
  }

  /**
   * This method and each datasource and license method below throw UnsupportedOperationException
   * with a decoded message.
   */
  public void createDatasourceMapping(String serverName, String databaseName, String userName, String datasourceName) throws Exception {
    throw new UnsupportedOperationException(decryptString(32691, 28812));
  }

  public int deleteDatasourceMapping(String serverName, String databaseName, String userName) throws Exception {
    throw new UnsupportedOperationException(decryptString(32672, -10827));
  }

  public String getDatasource(String serverName, String databaseName, String userName) throws Exception {
    throw new UnsupportedOperationException(decryptString(32672, -10827));
  }

  public JSONArray getDatasourceMappings() throws Exception {
    throw new UnsupportedOperationException(decryptString(32672, -10827));
  }

  public LicensedServer storeLicensedServer(String keycodes) throws Exception {
    throw new UnsupportedOperationException(decryptString(32672, -10827));
  }

  public LicensedServer getLicensedServer() throws Exception {
    throw new UnsupportedOperationException(decryptString(32672, -10827));
  }

  public LicensedServer.EsriServerLicenseEdition getEsriServerLicenseEdition() throws Exception {
    throw new UnsupportedOperationException(decryptString(32672, -10827));
  }

  @Override
  public void close() throws Exception {
    try {
      if (this.connection != null) {
        this.connection.setAutoCommit(true);
        this.connection.close();
      }
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Maps index to a slot of encodedStrings, decodes that slot once with a key built from key and
   * the slot's first character, and returns the cached string on later calls.
   */
  private static String decryptString(final int index, int key) {
    // For example, index 32686 is 0x7FAE, and 0x7FAE ^ 0x7FB5 = 0x1B, which is slot 27; every
    // index used here has to land within the 38 slots.
    int slot = (index ^ 0x7fb5) & 0xFFFF;
    String value = decodedStrings[slot];
    if (value == null) {
      char[] c = encodedStrings[slot].toCharArray();
      int j = 0;
      // Only the low byte of the first character picks the entry in the switch below, and that
      // entry sets the base n.
      int firstChar = c[0] & 0xFF;
      // the first character selects the base subtracted from both key bytes
      int n;
      switch (firstChar) {
        case 0: n = 42; break;
        case 1: n = 188; break;
        case 2: n = 177; break;
        case 3: n = 111; break;
        case 4: n = 147; break;
        case 5: n = 99; break;
        case 6: n = 107; break;
        case 7: n = 145; break;
        case 8: n = 186; break;
        case 9: n = 65; break;
        case 10: n = 253; break;
        case 11: n = 155; break;
        case 12: n = 242; break;
        case 13: n = 139; break;
        case 14: n = 12; break;
        case 15: n = 222; break;
        case 16: n = 119; break;
        case 17: n = 29; break;
        case 18: n = 38; break;
        case 19: n = 255; break;
        case 20: n = 234; break;
        case 21: n = 192; break;
        case 22: n = 51; break;
        case 23: n = 9; break;
        case 24: n = 77; break;
        case 25: n = 132; break;
        case 26: n = 200; break;
        case 27: n = 103; break;
        case 28: n = 221; break;
        case 29: n = 220; break;
        case 30: n = 137; break;
        case 31: n = 63; break;
        case 32: n = 69; break;
        case 33: n = 212; break;
        case 34: n = 59; break;
        case 35: n = 195; break;
        case 36: n = 199; break;
        case 37: n = 70; break;
        case 38: n = 49; break;
        case 39: n = 162; break;
        case 40: n = 189; break;
        case 41: n = 150; break;
        case 42: n = 202; break;
        case 43: n = 154; break;
        case 44: n = 209; break;
        case 45: n = 170; break;
        case 46: n = 76; break;
        case 47: n = 15; break;
        case 48: n = 227; break;
        case 49: n = 123; break;
        case 50: n = 157; break;
        case 51: n = 142; break;
        case 52: n = 87; break;
        case 53: n = 48; break;
        case 54: n = 78; break;
        case 55: n = 68; break;
        case 56: n = 215; break;
        case 57: n = 160; break;
        case 58: n = 166; break;
        case 59: n = 121; break;
        case 60: n = 122; break;
        case 61: n = 54; break;
        case 62: n = 187; break;
        case 63: n = 229; break;
        case 64: n = 216; break;
        case 65: n = 184; break;
        case 66: n = 243; break;
        case 67: n = 175; break;
        case 68: n = 238; break;
        case 69: n = 197; break;
        case 70: n = 153; break;
        case 71: n = 219; break;
        case 72: n = 194; break;
        case 73: n = 248; break;
        case 74: n = 93; break;
        case 75: n = 32; break;
        case 76: n = 158; break;
        case 77: n = 64; break;
        case 78: n = 207; break;
        case 79: n = 45; break;
        case 80: n = 167; break;
        case 81: n = 179; break;
        case 82: n = 247; break;
        case 83: n = 169; break;
        case 84: n = 21; break;
        case 85: n = 57; break;
        case 86: n = 201; break;
        case 87: n = 115; break;
        case 88: n = 113; break;
        case 89: n = 210; break;
        case 90: n = 7; break;
        case 91: n = 110; break;
        case 92: n = 55; break;
        case 93: n = 72; break;
        case 94: n = 156; break;
        case 95: n = 47; break;
        case 96: n = 181; break;
        case 97: n = 135; break;
        case 98: n = 105; break;
        case 99: n = 82; break;
        case 100: n = 4; break;
        case 101: n = 84; break;
        case 102: n = 211; break;
        case 103: n = 214; break;
        case 104: n = 86; break;
        case 105: n = 232; break;
        case 106: n = 251; break;
        case 107: n = 73; break;
        case 108: n = 183; break;
        case 109: n = 0; break;
        case 110: n = 218; break;
        case 111: n = 10; break;
        case 112: n = 96; break;
        case 113: n = 91; break;
        case 114: n = 163; break;
        case 115: n = 233; break;
        case 116: n = 241; break;
        case 117: n = 217; break;
        case 118: n = 225; break;
        case 119: n = 6; break;
        case 120: n = 190; break;
        case 121: n = 205; break;
        case 122: n = 143; break;
        case 123: n = 26; break;
        case 124: n = 116; break;
        case 125: n = 36; break;
        case 126: n = 56; break;
        case 127: n = 130; break;
        case 128: n = 231; break;
        case 129: n = 118; break;
        case 130: n = 94; break;
        case 131: n = 204; break;
        case 132: n = 66; break;
        case 133: n = 129; break;
        case 134: n = 14; break;
        case 135: n = 8; break;
        case 136: n = 20; break;
        case 137: n = 102; break;
        case 138: n = 19; break;
        case 139: n = 97; break;
        case 140: n = 174; break;
        case 141: n = 159; break;
        case 142: n = 180; break;
        case 143: n = 109; break;
        case 144: n = 120; break;
        case 145: n = 22; break;
        case 146: n = 171; break;
        case 147: n = 39; break;
        case 148: n = 46; break;
        case 149: n = 18; break;
        case 150: n = 24; break;
        case 151: n = 35; break;
        case 152: n = 213; break;
        case 153: n = 62; break;
        case 154: n = 30; break;
        case 155: n = 131; break;
        case 156: n = 60; break;
        case 157: n = 237; break;
        case 158: n = 252; break;
        case 159: n = 52; break;
        case 160: n = 193; break;
        case 161: n = 58; break;
        case 162: n = 172; break;
        case 163: n = 98; break;
        case 164: n = 3; break;
        case 165: n = 17; break;
        case 166: n = 126; break;
        case 167: n = 226; break;
        case 168: n = 144; break;
        case 169: n = 136; break;
        case 170: n = 128; break;
        case 171: n = 100; break;
        case 172: n = 40; break;
        case 173: n = 80; break;
        case 174: n = 117; break;
        case 175: n = 249; break;
        case 176: n = 33; break;
        case 177: n = 13; break;
        case 178: n = 114; break;
        case 179: n = 81; break;
        case 180: n = 31; break;
        case 181: n = 5; break;
        case 182: n = 88; break;
        case 183: n = 191; break;
        case 184: n = 71; break;
        case 185: n = 246; break;
        case 186: n = 178; break;
        case 187: n = 161; break;
        case 188: n = 198; break;
        case 189: n = 244; break;
        case 190: n = 133; break;
        case 191: n = 146; break;
        case 192: n = 165; break;
        case 193: n = 176; break;
        case 194: n = 182; break;
        case 195: n = 203; break;
        case 196: n = 61; break;
        case 197: n = 240; break;
        case 198: n = 41; break;
        case 199: n = 27; break;
        case 200: n = 151; break;
        case 201: n = 67; break;
        case 202: n = 185; break;
        case 203: n = 74; break;
        case 204: n = 236; break;
        case 205: n = 104; break;
        case 206: n = 206; break;
        case 207: n = 2; break;
        case 208: n = 224; break;
        case 209: n = 89; break;
        case 210: n = 11; break;
        case 211: n = 148; break;
        case 212: n = 43; break;
        case 213: n = 149; break;
        case 214: n = 196; break;
        case 215: n = 124; break;
        case 216: n = 53; break;
        case 217: n = 140; break;
        case 218: n = 25; break;
        case 219: n = 101; break;
        case 220: n = 37; break;
        case 221: n = 16; break;
        case 222: n = 127; break;
        case 223: n = 50; break;
        case 224: n = 92; break;
        case 225: n = 235; break;
        case 226: n = 168; break;
        case 227: n = 90; break;
        case 228: n = 228; break;
        case 229: n = 173; break;
        case 230: n = 223; break;
        case 231: n = 254; break;
        case 232: n = 75; break;
        case 233: n = 134; break;
        case 234: n = 28; break;
        case 235: n = 83; break;
        case 236: n = 208; break;
        case 237: n = 239; break;
        case 238: n = 230; break;
        case 239: n = 23; break;
        case 240: n = 34; break;
        case 241: n = 112; break;
        case 242: n = 250; break;
        case 243: n = 44; break;
        case 244: n = 138; break;
        case 245: n = 95; break;
        case 246: n = 106; break;
        case 247: n = 108; break;
        case 248: n = 85; break;
        case 249: n = 1; break;
        case 250: n = 125; break;
        case 251: n = 79; break;
        case 252: n = 152; break;
        case 253: n = 164; break;
        case 254: n = 141; break;
        case 255: n = 245; break;
        default:
          n = firstChar;
      }
      // even positions use the low key byte, odd positions the high key byte
      int evenKey = (key & 0xFF) - n;
      if (evenKey < 0) {
        evenKey += 256;
      }
      int oddKey = ((key & 0xFFFF) >>> 8) - n;
      if (oddKey < 0) {
        oddKey += 256;
      }
      while (j < c.length) {
        if ((j) % 2 == 0) {
          c[j] = (char) (c[j] ^ evenKey);
          // Rotates the 8-bit key right by 3 and XORs in the character just decoded, so each key
          // depends on all the characters before it; for example, 242 (11110010) rotates to 94
          // (01011110).
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ c[j]) & 0xFF;
        } else {
          c[j] = (char) (c[j] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ c[j]) & 0xFF;
        }
        ++j;
      }
      // The slot is filled without a lock; a second thread that decodes the same slot at the same
      // time runs the same steps on the same input.
      decodedStrings[slot] = new String(c).intern();
      return decodedStrings[slot];
    }
    return value;
  }
}
