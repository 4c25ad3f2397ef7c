/*
 * Keeps JSON service definitions per tenant in a database reached through a DataSource, and
 * mirrors them in a shared Map. Reads check the Map first. A tenant's set of normalized service
 * names sits under one key built from the tenant ID, and each service object sits under a key of
 * tenant ID plus service name. Misses are filled by queries that write their results back into the
 * Map. Writes use a fresh connection with auto-commit off, commit or roll back, then update or
 * drop the matching entries; all literal text, SQL included, comes from decodeString.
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
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CPServiceManager implements ServiceManager {

  /**
   * Separates the tenant ID and the service name in cache keys.
   */
  public final static String DELIMITER = "";

  /**
   * The Default Tenant ID
   */
  public final static String DEFAULT_TID = "";

  /**
   * The Portal Tenant ID
   */
  public final static String PORTAL_TID = "";

  /**
   * Source of a new connection for each database call; every method closes the connection it
   * opened, so nothing stays open between calls.
   */
  private DataSource dataSource;
  
  /**
   * Used to store service info so it can be accessed quickly.
   */
  private final java.util.Map cache;
  
  /**
   * Shared instance made by getInstance and guarded by the class lock.
   */
  private static CPServiceManager instance;

  /**
   * Entries unpacked by the static initializer; decodeString turns an entry into readable text on
   * first use.
   */
  private static final String[] encodedStrings;

  /**
   * Lazily filled results of decodeString, indexed by the same slot as encodedStrings.
   */
  private static final String[] decodedStrings;

  /**
   * Maps the first character of an encoded string to the seed of its key.
   */
  private static final int[] DECODE_TABLE = {
      59, 197, 53, 99, 32, 179, 34, 162, 245, 40,
      233, 69, 49, 240, 93, 104, 45, 193, 42, 66,
      190, 186, 143, 205, 253, 218, 120, 127, 94, 198,
      176, 138, 201, 95, 114, 249, 223, 195, 155, 228,
      232, 141, 166, 142, 58, 152, 180, 12, 192, 48,
      189, 227, 77, 170, 132, 242, 97, 38, 119, 43,
      244, 33, 2, 109, 246, 235, 234, 210, 79, 237,
      174, 213, 135, 100, 211, 136, 82, 54, 251, 24,
      55, 191, 131, 112, 204, 52, 85, 28, 202, 171,
      175, 63, 8, 229, 169, 86, 105, 60, 163, 68,
      165, 31, 74, 96, 73, 236, 71, 207, 78, 92,
      221, 106, 117, 23, 110, 47, 178, 255, 22, 36,
      126, 75, 188, 220, 27, 103, 115, 196, 44, 225,
      185, 250, 37, 183, 124, 67, 46, 41, 113, 224,
      212, 123, 128, 25, 167, 16, 3, 153, 7, 10,
      101, 11, 15, 219, 6, 194, 182, 39, 151, 30,
      145, 137, 199, 5, 61, 17, 19, 102, 140, 125,
      111, 216, 161, 149, 80, 129, 108, 157, 9, 168,
      133, 1, 172, 121, 90, 241, 35, 181, 91, 226,
      89, 184, 239, 209, 254, 21, 0, 238, 150, 208,
      29, 70, 243, 231, 215, 122, 144, 87, 146, 158,
      134, 18, 81, 62, 200, 57, 26, 187, 248, 164,
      118, 203, 13, 56, 156, 76, 148, 159, 222, 51,
      4, 130, 173, 154, 206, 88, 20, 14, 98, 72,
      160, 84, 50, 139, 107, 83, 147, 64, 177, 252,
      217, 116, 65, 230, 247, 214
  };

  // Unpacks the length-prefixed encoded strings from two packed parts.
  static {
      // Each chunk of a packed part becomes one entry, and count is the next free slot.
      String[] strings = new String[34];
      int count = 0;
      int[] mask = {29, 22, 110, 52, 48, 1, 7};
      String packed = "";
      int packedLength = packed.length();
      // Length of the first chunk; each later chunk length is read from the character right after
      // the previous chunk.
      int chunkLength = '\t';
      int offset = -1;
      int key = 117;
      boolean secondPart = false;
      while (true) {
          // Starting offset at -1 makes this increment land on the first chunk; on later passes it
          // steps over the length character.
          offset++;
          char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
          int index = 0;
          do {
              // The seven-entry mask cycles with the position, so position 8 uses mask[1] because
              // 8 % 7 is 1, combined with the current part's key.
              chars[index] = (char) (chars[index] ^ (key ^ mask[index % 7]));
              index++;
          } while (index < chars.length);
          // intern() makes equal entries share one String instance.
          strings[count++] = new String(chars).intern();
          offset += chunkLength;
          // A character after the chunk means another chunk follows, and its value is that chunk's
          // length.
          if (offset < packedLength) {
              chunkLength = packed.charAt(offset);
              continue;
          }
          // The end of the first part switches to the second part with its own key and starting
          // length; the end of the second part ends the loop.
          if (secondPart) {
              break;
          }
          packed = "";
          packedLength = packed.length();
          chunkLength = '\n';
          offset = -1;
          key = 72;
          secondPart = true;
      }
      encodedStrings = strings;
      decodedStrings = new String[34];
  }

  /**
   * Returns readable text for an encoded entry and memoizes it. The slot is the index XORed with a
   * fixed constant, kept to 16 bits. The key's low byte starts the even-position key and its next
   * byte the odd-position key, each reduced by a seed looked up from the entry's first character.
   * Not synchronized: concurrent first calls may both decode, computing the same value.
   */
  private static String decodeString(int index, int key) {
      int slot = (index ^ 0x326e) & 0xffff;
      if (decodedStrings[slot] == null) {
          char[] chars = encodedStrings[slot].toCharArray();
          int seed = DECODE_TABLE[chars[0] & 0xff];
          int evenKey = (key & 0xff) - seed;
          // Keeps the start key in 0..255; for example a key byte of 10 with a seed of 40 gives
          // -30, stored as 226.
          if (evenKey < 0) {
              evenKey += 256;
          }

          int oddKey = ((key & 0xffff) >>> 8) - seed;
          if (oddKey < 0) {
              oddKey += 256;
          }

          for (int i = 0; i < chars.length; ++i) {
              if (i % 2 == 0) {
                  chars[i] = (char) (chars[i] ^ evenKey);
                  // Rotates the 8-bit key right by three and mixes in the character just decoded,
                  // so each output character depends on all earlier ones of the same parity.
                  evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
              } else {
                  chars[i] = (char) (chars[i] ^ oddKey);
                  oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
              }
          }

          decodedStrings[slot] = (new String(chars)).intern();
      }

      return decodedStrings[slot];
  }

  /**
   * Only stores its arguments; none of the declared checked exceptions is thrown here.
   * Package-private, so outside callers go through getInstance.
   */
  CPServiceManager(DataSource ds, java.util.Map cache) throws SQLException, IllegalAccessException, InstantiationException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException {
      this.dataSource = ds;
      this.cache = cache;
  }

  /**
   * Lazily creates the shared instance under the class lock; only the first call's DataSource and
   * cache are used, and later arguments are ignored.
   */
  public static CPServiceManager getInstance(DataSource ds, java.util.Map cache) throws SQLException, IllegalAccessException, InstantiationException, ClassNotFoundException, InvocationTargetException, NoSuchMethodException {
    synchronized(CPServiceManager.class) {
      if (instance == null) {
         instance = new CPServiceManager(ds, cache);
      }
      return instance;
    }
  }

  /**
   * Drops each cached service entry for the tenant, then a tenant-level key with a decoded suffix.
   * The names come from getServiceNames, which may query the database and cache them first. When
   * flag is zero the loop stops after the first removal.
   */
  @Override
  public void clearCache(String tid) throws Exception {
    int flag = WebhookUtility.EVENT.continueFlag();
    if (tid == null || decodeString(12878, 9702).equals(tid)) {
      tid = decodeString(12905, 19718);
    }

    Iterator<String> names = this.getServiceNames(tid).iterator();

    while(names.hasNext()) {
      String name = names.next();
      this.cache.remove(tid + "" + name);
      if (flag == 0) {
        break;
      }
    }

    this.cache.remove(tid + decodeString(12915, 11006));
  }

  /**
   * Removes one service from the tenant's name set and drops its cached object under the cache
   * lock, so the read-copy-replace of the set cannot interleave with other synchronized updates.
   * The name is normalized first, matching how names are stored in the set. When the set becomes
   * empty its key is removed; with a nonzero flag the method returns there, otherwise it stores
   * the empty set again.
   */
  @Override
  public void clearServiceCache(String tid, String serviceName) throws Exception {
    int flag = WebhookUtility.EVENT.continueFlag();
    if (tid == null || decodeString(12878, 9702).equals(tid)) {
      tid = decodeString(12905, 19718);
    }

    serviceName = Util.normalizeServiceName(serviceName);
    synchronized(this.cache) {
      // Copying leaves the cached set untouched until the replacement is put.
      Set<String> names = new TreeSet<>(this.getServiceNames(tid));
      names.remove(serviceName);
      if (names.isEmpty()) {
        this.cache.remove(tid + decodeString(12910, 14984));
        if (flag != 0) {
          this.cache.remove(tid + "" + serviceName);
          return;
        }
      }

      this.cache.put(tid + decodeString(12910, 14984), names);
      this.cache.remove(tid + "" + serviceName);
    }
  }
    
  /**
   * Returns the cached name set, or loads it with loadServiceNames, which also caches it. The
   * returned set can be the very object held in the cache, so callers copy it before changing it.
   */
  @Override
  public Set<String> getServiceNames(String tid) throws Exception {
    if (tid == null || decodeString(12878, 9702).equals(tid)) {
      tid = decodeString(12905, 19718);
    }

    Set<String> names = (Set<String>) this.cache.get(tid + decodeString(12910, 14984));
    if (names == null) {
      names = this.loadServiceNames(tid);
    }

    return names;
  }
  
  /**
   * <pre>
   * {
   *   "sds_blah_service_1": {data},
   *   "sds_blah_service_2": {data},
   *   ...
   * }
   * </pre>
   *
   * @param tid the tenant ID
   */
  @Override
  public JSONObject getServices(String tid) throws Exception {
    // With no cached name set, one query loads every service and fills both the set and the
    // service entries. Otherwise the names are queried again and each service is fetched through
    // getService; with a nonzero flag only the first is added. The first branch keys the result by
    // the stored name, the second by the normalized name.
    int flag = WebhookUtility.EVENT.breakFlag();
    if (tid == null || decodeString(12878, 9702).equals(tid)) {
      tid = decodeString(12905, 19718);
    }

    // This containsKey check runs outside the lock; only the bulk load is serialized.
    if (!this.cache.containsKey(tid + decodeString(12910, 14984))) {
      synchronized(this.cache) {
        return this.loadAllServices(tid, null);
      }
    } else {
      Set<String> names = this.loadServiceNames(tid);
      JSONObject services = new JSONObject();
      Iterator<String> iterator = names.iterator();

      while(iterator.hasNext()) {
        String name = iterator.next();
        services.put(name, this.getService(tid, name));
        if (flag != 0) {
          break;
        }
      }

      return services;
    }
  }

  /**
   * Double-checked lookup: an unlocked read, then a second read under the lock, so only one thread
   * queries for a missing service. The key uses serviceName as given, while loadService caches
   * under the normalized name. If nothing is found and the contains test passes, the segment at
   * index 1 of the split name is tried. Returns null when neither lookup finds a row.
   */
  @Override
  public JSONObject getService(String tid, String serviceName) throws Exception {
    if (tid == null || decodeString(12878, 9702).equals(tid)) {
      tid = decodeString(12905, 19718);
    }

    String key = tid + "" + serviceName;
    JSONObject service = (JSONObject)this.cache.get(key);
    if (service == null) {
      synchronized(this.cache) {
        service = (JSONObject)this.cache.get(key);
        if (service == null) {
          service = this.loadService(tid, serviceName);
        }

        if (service == null && serviceName.contains("")) {
          String shortName = serviceName.split("")[1];
          service = this.loadService(tid, shortName);
        }
      }
    }

    return service;
  }

  /**
   * Buffers the whole stream in memory 16 KB at a time and decodes it as UTF-8. A -1 from read
   * ends the loop, and the loop repeats only while flag is zero. The stream is not closed here.
   */
  private static String readStream(InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    int flag = WebhookUtility.EVENT.breakFlag();
    byte[] buffer = new byte[16384];

    int read;
    do {
      read = input.read(buffer, 0, buffer.length);
      if (read == -1) {
        break;
      }

      output.write(buffer, 0, read);
    } while(flag == 0);

    output.flush();
    byte[] bytes = output.toByteArray();
    return new String(bytes, StandardCharsets.UTF_8);
  }

  /**
   * Parses the binary column named by the decoded label in the current row; JSONException
   * propagates if the content is not a JSON object.
   */
  private JSONObject readService(ResultSet resultSet) throws JSONException, SQLException, IOException {
    InputStream stream = resultSet.getBinaryStream(decodeString(12906, 1023));
    String json = readStream(stream);
    return new JSONObject(json);
  }
  
  /**
   * Load a single service for the tenant.
   */
  private JSONObject loadService(String tid, String serviceName) throws Exception {
    // The normalized name is used only for cache keys; the query binds serviceName as given.
    String normalizedName = Util.normalizeServiceName(serviceName);
    if (tid == null || decodeString(12878, 9702).equals(tid)) {
      tid = decodeString(12905, 19718);
    }

    JSONObject service = null;
    Connection connection = null;

    JSONObject result;
    try {
      connection = this.dataSource.getConnection();
      // Only the first matching row is read, so at most one service is returned.
      PreparedStatement statement = connection.prepareStatement(decodeString(12909, -7419));
      statement.setString(1, tid);
      statement.setString(2, serviceName);
      ResultSet resultSet = statement.executeQuery();
      if (resultSet.next()) {
        service = this.readService(resultSet);
        // Caching happens while this connection is open; getServiceNames may open a second
        // connection if the name set is not cached yet.
        this.cache.put(tid + "" + normalizedName, service);
        Set<String> names = new TreeSet<>(this.getServiceNames(tid));
        names.add(normalizedName);
        this.cache.put(tid + decodeString(12910, 14984), names);
      }

      resultSet.close();
      statement.close();
      // Stays null when no row matched, and the caller sees null.
      result = service;
    } finally {
      if (connection != null) {
        connection.close();
      }
    }

    return result;
  }

    /**
     * Load all the services for the tenant.
     */
    private JSONObject loadAllServices(String tid, String shortName) throws Exception {
        // Rows are read only while flag is nonzero. shortName is passed to normalizeServiceName
        // for each row; getServices passes null.
        int flag = WebhookUtility.EVENT.continueFlag();
        if (tid == null || decodeString(12878, 9702).equals(tid)) {
            tid = decodeString(12905, 19718);
        }

        JSONObject services = new JSONObject();
        String sql = decodeString(12919, 6074);
        Connection connection = null;

        JSONObject result;
        try {
            connection = this.dataSource.getConnection();
            PreparedStatement statement = connection.prepareStatement(sql);
            statement.setString(1, tid);
            ResultSet resultSet = statement.executeQuery();
            // Starting from the current set, which may itself trigger loadServiceNames, keeps
            // names already known when new ones are added.
            Set<String> names = new TreeSet<>(this.getServiceNames(tid));

            while (resultSet.next()) {
                JSONObject service = this.readService(resultSet);
                String name = resultSet.getString(decodeString(12901, 21427));
                String normalizedName = Util.normalizeServiceName(name, shortName);
                // The returned object is keyed by the name as stored in the row; cache entries and
                // the set use the normalized name.
                services.put(name, service);
                this.cache.put(tid + "" + normalizedName, service);
                names.add(normalizedName);
                if (flag == 0) {
                    break;
                }
            }

            // The set is written once after the loop, replacing the cached one.
            this.cache.put(tid + decodeString(12910, 14984), names);
            resultSet.close();
            statement.close();
            result = services;
        } finally {
            if (connection != null) {
                connection.close();
            }

        }

        return result;
    }

  /**
   * Load all the service names for the tenant.
   */
  private Set<String> loadServiceNames(String tid) throws Exception {
    // Collects the first column of each row, normalized, deduplicated and sorted by the TreeSet,
    // while flag is nonzero. The result replaces any cached set. An empty result is cached too, so
    // later getServiceNames calls skip the query.
    int flag = WebhookUtility.EVENT.continueFlag();
    if (tid == null || decodeString(12878, 9702).equals(tid)) {
      tid = decodeString(12905, 19718);
    }

    TreeSet<String> names = new TreeSet<>();
    Connection connection = null;

    try {
      connection = this.dataSource.getConnection();
      PreparedStatement statement = connection.prepareStatement(decodeString(12924, -2862));
      statement.setString(1, tid);
      ResultSet resultSet = statement.executeQuery();

      while(resultSet.next()) {
        names.add(Util.normalizeServiceName(resultSet.getString(1)));
        if (flag == 0) {
          break;
        }
      }

      this.cache.put(tid + decodeString(12910, 14984), names);
      resultSet.close();
      statement.close();
    } finally {
      if (connection != null) {
        connection.close();
      }
    }
    return names;
  }

  /**
   * Binds tenant, name and the UTF-8 JSON bytes as parameters one to three on the caller's
   * connection. It neither commits nor closes, so it runs inside the caller's transaction. Passing
   * the byte length tells the driver how much of the stream to read.
   */
  private void writeService(Connection connection, String tid, String serviceName, JSONObject service) throws Exception {
    if (tid == null || decodeString(12878, 9702).equals(tid)) {
      tid = decodeString(12905, 19718);
    }

    String sql = decodeString(12922, -31419);

    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, tid);
      statement.setString(2, serviceName);
      byte[] bytes = service.toString().getBytes(StandardCharsets.UTF_8);
      statement.setBinaryStream(3, new ByteArrayInputStream(bytes), bytes.length);
      statement.executeUpdate();
    }
  }

  /**
   * The service name comes from a field of a nested JSON object; if that is missing, the
   * JSONException is thrown before any write and triggers the rollback. Cache entries change only
   * after commit, so a failed write leaves the cache as it was. Any exception is rolled back and
   * rethrown.
   */
  @Override
  public void storeService(String tid, JSONObject service) throws Exception {
    if (tid == null || decodeString(12878, 9702).equals(tid)) {
      tid = decodeString(12905, 19718);
    }

    Connection connection = null;

    try {
      connection = this.dataSource.getConnection();
      connection.setAutoCommit(false);
      String serviceName = service.getJSONObject(decodeString(12900, -25820)).getString(decodeString(12923, -424));
      this.writeService(connection, tid, serviceName, service);
      connection.commit();
      this.cache.put(tid + "" + serviceName, service);
      synchronized(this.cache) {
        Set<String> names = new TreeSet<>(this.getServiceNames(tid));
        names.add(serviceName);
        this.cache.put(tid + decodeString(12910, 14984), names);
      }
    } catch (Exception e) {
      if (connection != null) {
        connection.rollback();
      }
      throw e;
    } finally {
      if (connection != null) {
        connection.close();
      }
    }
  }

  /**
   * Updates only the cache, not the database, with the same key pattern as storeService. The
   * service entry is put before taking the lock; the name set, possibly loaded first, is replaced
   * under it.
   */
  public void cacheService(String tid, JSONObject service) throws Exception {
    if (tid == null || decodeString(12878, 9702).equals(tid)) {
      tid = decodeString(12905, 19718);
    }

    String serviceName = service.getJSONObject(decodeString(12917, -10699)).getString(decodeString(12913, 13037));
    this.cache.put(tid + "" + serviceName, service);
    synchronized(this.cache) {
      Set<String> names = new TreeSet<>(this.getServiceNames(tid));
      names.add(serviceName);
      this.cache.put(tid + decodeString(12910, 14984), names);
    }
  }

  /**
   * Runs the decoded statement with tenant and name on the caller's connection without committing.
   * Its null-tenant check uses its own pair of decoded values.
   */
  private void removeServiceRecord(Connection connection, String tid, String serviceName) throws Exception {
    if (tid == null || decodeString(12904, 10078).equals(tid)) {
      tid = decodeString(12897, 19236);
    }

    String sql = decodeString(12921, -12192);

    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, tid);
      statement.setString(2, serviceName);
      statement.executeUpdate();
    }
  }

  /**
   * The cache is cleared before the statement runs. If the database call fails and rolls back, the
   * row stays while its cache entries are gone, so the next read reloads it. clearServiceCache may
   * query names on its own connection.
   */
  @Override
  public void deleteService(String tid, String serviceName) throws Exception {
    if (tid == null || decodeString(12878, 9702).equals(tid)) {
      tid = decodeString(12905, 19718);
    }

    Connection connection = null;

    try {
      connection = this.dataSource.getConnection();
      connection.setAutoCommit(false);
      this.clearServiceCache(tid, serviceName);
      this.removeServiceRecord(connection, tid, serviceName);
      connection.commit();
    } catch (Exception e) {
      if (connection != null) {
        connection.rollback();
      }
      throw e;
    } finally {
      if (connection != null) {
        connection.close();
      }
    }
  }

  /**
   * Same order as deleteService for a whole tenant: cached entries are cleared first, then one
   * statement bound only to the tenant ID runs in its own transaction.
   */
  public void deleteServices(String tid) throws Exception {
    if (tid == null || decodeString(12878, 9702).equals(tid)) {
      tid = decodeString(12905, 19718);
    }

    Connection connection = null;

    try {
      connection = this.dataSource.getConnection();
      connection.setAutoCommit(false);
      this.clearCache(tid);
      String sql = decodeString(12899, -3334);
      PreparedStatement statement = connection.prepareStatement(sql);
      statement.setString(1, tid);
      statement.executeUpdate();
      statement.close();
      connection.commit();
    } catch (Exception e) {
      if (connection != null) {
        connection.rollback();
      }
      throw e;
    } finally {
      if (connection != null) {
        connection.close();
      }
    }
  }

  /**
   * Parameter order differs from writeService: JSON bytes first, then tenant and name. The update
   * count is ignored, so a missing row is not reported. After commit only the service entry is
   * dropped; the name set stays and the next getService reloads the object.
   */
  public void updateService(String tid, JSONObject service) throws Exception {
    if (tid == null || decodeString(12878, 9702).equals(tid)) {
      tid = decodeString(12905, 19718);
    }

    Connection connection = null;

    try {
      connection = this.dataSource.getConnection();
      connection.setAutoCommit(false);
      PreparedStatement statement = connection.prepareStatement(decodeString(12902, -27832));
      byte[] bytes = service.toString().getBytes(StandardCharsets.UTF_8);
      statement.setBinaryStream(1, new ByteArrayInputStream(bytes), bytes.length);
      statement.setString(2, tid);
      String serviceName = service.getJSONObject(decodeString(12917, -10699)).getString(decodeString(12913, 13037));
      statement.setString(3, serviceName);
      statement.executeUpdate();
      statement.close();
      connection.commit();
      this.cache.remove(tid + "" + serviceName);
    } catch (Exception e) {
      if (connection != null) {
        connection.rollback();
      }
      throw e;
    } finally {
      if (connection != null) {
        connection.close();
      }
    }
  }

  /**
   * Replaces a service by removing the old record and writing the definition in one transaction.
   * The new record's name comes from the definition and can differ from serviceName. The cache is
   * cleared before the database work and refilled by cacheService after commit; a failure in
   * between leaves the service uncached until the next read.
   */
  @Override
  public void editService(String tid, String serviceName, JSONObject serviceDefinition) throws Exception {
    if (tid == null || decodeString(12878, 9702).equals(tid)) {
      tid = decodeString(12905, 19718);
    }

    Connection connection = null;

    try {
      connection = this.dataSource.getConnection();
      connection.setAutoCommit(false);
      this.clearServiceCache(tid, serviceName);
      this.removeServiceRecord(connection, tid, serviceName);
      this.writeService(connection, tid, serviceDefinition.getJSONObject(decodeString(12917, -10699)).getString(decodeString(12913, 13037)), serviceDefinition);
      connection.commit();
      this.cacheService(tid, serviceDefinition);
    } catch (Exception e) {
      if (connection != null) {
        connection.rollback();
      }
      throw e;
    } finally {
      if (connection != null) {
        connection.close();
      }
    }
  }

  /**
   * Runs nine decoded statements as one batch, in addBatch order, inside a single transaction that
   * is rolled back on any failure.
   */
  public void createEmptyServicesRepository() throws Exception {
    Connection connection = null;
    try {
      connection = this.dataSource.getConnection();
      connection.setAutoCommit(false);

      Statement statement = connection.createStatement();
      statement.addBatch(decodeString(12927, -8033));
      statement.addBatch(decodeString(12911, -9398));
      statement.addBatch(decodeString(12916, 30686));
      statement.addBatch(decodeString(12926, 5264));
      statement.addBatch(decodeString(12918, -25438));
      statement.addBatch(decodeString(12903, -14559));
      statement.addBatch(decodeString(12925, -5423));
      statement.addBatch(decodeString(12898, -4067));
      statement.addBatch(decodeString(12914, 18675));
      statement.executeBatch();
      statement.close();
      connection.commit();
    } catch (Exception e) {
      if (connection != null) {
        connection.rollback();
      }
      throw e;
    } finally {
      if (connection != null) {
        connection.close();
      }
    }
  }

  /**
   * True when the metadata lists at least one table matching the decoded schema pattern, table
   * pattern and type. A null catalog means JDBC does not filter by catalog.
   */
  public boolean servicesRepositoryAvailable() throws Exception {
    try (Connection connection = this.dataSource.getConnection()) {
      DatabaseMetaData metaData = connection.getMetaData();
      String[] types = new String[]{decodeString(12896, -6214)};
      try (ResultSet tables = metaData.getTables(null, decodeString(12907, 22976), decodeString(12908, 14709), types)) {
        return tables.next();
      }
    }
  }

  /**
   * Ignores all four arguments and always reports true.
   */
  public boolean isCorrectServicesRepository(String version, String release, String servicePack, String build) throws Exception {
    return true;
  }

  /**
   * Writes four version fields with one statement in its own transaction. A null build is bound as
   * SQL NULL with type 12, java.sql.Types.VARCHAR. When flag is zero the labeled block exits
   * there; otherwise setString(4, null) runs next.
   */
  public void storeSDSVersion(String version, String release, String servicePack, String build) throws Exception {
    int flag = WebhookUtility.EVENT.breakFlag();
    String sql = decodeString(12912, 22172);
    Connection connection = null;

    try {
      connection = this.dataSource.getConnection();
      connection.setAutoCommit(false);
      PreparedStatement statement = connection.prepareStatement(sql);

      bindParameters: {
        statement.setString(1, version);
        statement.setString(2, release);
        statement.setString(3, servicePack);
        if (build == null) {
          statement.setNull(4, 12);
          if (flag == 0) {
            break bindParameters;
          }
        }

        statement.setString(4, build);
      }

      statement.executeUpdate();
      statement.close();
      connection.commit();
    } catch (Exception e) {
      if (connection != null) {
        connection.rollback();
      }
      throw e;
    } finally {
      if (connection != null) {
        connection.close();
      }
    }
  }

  /**
   * This and the following datasource-mapping and license methods each throw
   * UnsupportedOperationException with a decoded message; getLicensedServer uses a different
   * message entry.
   */
  public void createDatasourceMapping(String serverName, String databaseName, String userName, String datasourceName) throws Exception {
    throw new UnsupportedOperationException(decodeString(12879, 14256));
  }

  public int deleteDatasourceMapping(String serverName, String databaseName, String userName) throws Exception {
    throw new UnsupportedOperationException(decodeString(12879, 14256));
  }

  public String getDatasource(String serverName, String databaseName, String userName) throws Exception {
    throw new UnsupportedOperationException(decodeString(12879, 14256));
  }

  public JSONArray getDatasourceMappings() throws Exception {
    throw new UnsupportedOperationException(decodeString(12879, 14256));
  }

  public LicensedServer storeLicensedServer(String keycodes) throws Exception {
    throw new UnsupportedOperationException(decodeString(12879, 14256));
  }

  public LicensedServer getLicensedServer() throws Exception {
    throw new UnsupportedOperationException(decodeString(12920, -3476));
  }

  public LicensedServer.EsriServerLicenseEdition getEsriServerLicenseEdition() throws Exception {
    throw new UnsupportedOperationException(decodeString(12879, 14256));
  }

  /**
   * No connection is held between calls, and the shared cache belongs to the caller, so there is
   * nothing to release.
   */
  @Override
  public void close() throws Exception {
  }

}
