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
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostgresServiceManager implements ServiceManager
{

  private Connection connection;
  private final Map cache;
  private static PostgresServiceManager instance;

  PostgresServiceManager(final Properties props,
    final Map cache) throws SQLException, IllegalAccessException, InstantiationException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException
  {
    String jdbcDriver = props.getProperty(decodeString(8011, -23392));
    String url = props.getProperty(decodeString(8006, 26065));
    if (jdbcDriver.contains(decodeString(8032, -14453)) && url == null)
    {
      throw new Error(Util.getUserMessage(decodeString(8014, 32657)));
    }
    Class clazz = Class.forName(jdbcDriver);
    clazz.getDeclaredConstructor().newInstance();

    connection = DriverManager.getConnection(url, props);
    connection.setAutoCommit(false);

    this.cache = cache;
  }

  public static PostgresServiceManager getInstance(
    final Properties props,
    final Map cache) throws SQLException, IllegalAccessException, InstantiationException, ClassNotFoundException, InvocationTargetException, NoSuchMethodException
  {
    synchronized (PostgresServiceManager.class) {
      if (instance == null) {
        instance = new PostgresServiceManager(props, cache);
      }
    }
    return instance;
  }

  @Override
  public void clearCache(String tid) throws Exception
  {
    tid = tid == null || decodeString(8008, 17507).equals(tid) ? decodeString(8000, -7370) : tid;
    TreeSet<String> names = getServiceNames(tid);

    for (String name : names) {
      cache.remove(tid + DELIMITER + name);
    }
    cache.remove(tid + decodeString(8039, -4459));
  }

  @Override
  public void clearServiceCache(String tid, String serviceName)
    throws Exception
  {
    tid = tid == null || decodeString(8008, 17507).equals(tid) ? decodeString(8000, -7370) : tid;
    serviceName = Util.normalizeServiceName(serviceName);
    final TreeSet<String> serviceNames = new TreeSet<>(getServiceNames(tid));

    serviceNames.remove(serviceName);

    if (serviceNames.isEmpty())
    {
      cache.remove(tid + decodeString(8039, -4459));
    }
    else
    {
      cache.put(tid + decodeString(8039, -4459), serviceNames);
    }
    cache.remove(tid + DELIMITER + serviceName);
  }

  /**
   *
   * @param tid id of tenant
   * @return tree set of service names
   * @throws Exception if there is an issue with database
   */
  @Override
  public TreeSet<String> getServiceNames(String tid) throws Exception
  {
    tid = tid == null || decodeString(8015, 22182).equals(tid) ? decodeString(8029, 29929) : tid;
    TreeSet<String> serviceNames = (TreeSet<String>) cache.get(tid + decodeString(8021, -6669));
    if (serviceNames == null)
    {
      serviceNames = loadServiceNames(tid);
    }
    return serviceNames;
  }

  @Override
  public JSONObject getServices(String tid) throws Exception
  {
    tid = tid == null || decodeString(8008, 17507).equals(tid) ? decodeString(8000, -7370) : tid;

    if (!cache.containsKey(tid + decodeString(8039, -4459)))
    {
      synchronized (cache) {
        return loadAllServices(tid, null);
      }
    }
    else
    {
      final TreeSet<String> names = loadServiceNames(tid);
      final JSONObject services = new JSONObject();
      for (String serviceName : names)
      {
        services.put(serviceName, getService(tid, serviceName));
      }
      return services;
    }
  }

  @Override
  public JSONObject getService(String tid, String serviceName)
    throws Exception
  {
    tid = tid == null || decodeString(8008, 17507).equals(tid) ? decodeString(8000, -7370) : tid;
    JSONObject service = null;

    service = (JSONObject) cache.get(tid + DELIMITER + serviceName);
    if (service == null)
    {
      synchronized (cache) {
        service = (JSONObject) cache.get(tid + DELIMITER + serviceName);
        if (service == null)
        {
          service = loadService(tid, serviceName);
        }
        if (service == null && serviceName.contains(DELIMITER))
        {
          String myResource = serviceName.split(DELIMITER)[1];
          service = loadService(tid, myResource);
        }
      }
    }
    return service;
  }

  private static String readStreamAsString(final InputStream input) throws IOException
  {
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    final byte[] buffer = new byte[16384];
    int count = 0;
    while ((count = input.read(buffer, 0, buffer.length)) != -1)
    {
      output.write(buffer, 0, count);
    }
    output.flush();
    return new String(output.toByteArray(), StandardCharsets.UTF_8);
  }

  private JSONObject readServiceJson(final ResultSet rs) throws JSONException, SQLException, IOException
  {
    // create new json object service definition
    final InputStream is = rs.getBinaryStream(decodeString(8026, 22066));

    return new JSONObject(readStreamAsString(is));
  }

  private JSONObject loadService(String tid, String serviceName) throws Exception
  {
    final String normalizedName = Util.normalizeServiceName(serviceName);
    tid = tid == null || decodeString(8008, 17507).equals(tid) ? decodeString(8000, -7370) : tid;

    JSONObject service = null;

    PreparedStatement ps = null;
    try
    {
      String sql = decodeString(8033, 27219);

      ps = connection.prepareStatement(sql);

      ps.setString(1, tid);
      ps.setString(2, serviceName);

      final ResultSet rs = ps.executeQuery();

      if (rs.next())
      {
        // create new json object service definition
        service = readServiceJson(rs);

        cache.put(tid + DELIMITER + normalizedName, service);

        final TreeSet<String> serviceNames = new TreeSet<>(getServiceNames(tid));

        serviceNames.add(normalizedName);

        cache.put(tid + decodeString(8039, -4459), serviceNames);
      }

      rs.close();
    }
    finally
    {
      if (ps != null)
      {
        ps.close();
      }
    }

    return service;
  }

  private JSONObject loadAllServices(String tid, final String serviceName) throws Exception
  {
    tid = tid == null || decodeString(8008, 17507).equals(tid) ? decodeString(8000, -7370) : tid;

    final JSONObject services = new JSONObject();

    final String sql = decodeString(8025, -15582);

    try (PreparedStatement ps = connection.prepareStatement(sql))
    {
      ps.setString(1, tid);

      try (ResultSet rs = ps.executeQuery())
      {
        final TreeSet<String> serviceNames = new TreeSet<>(getServiceNames(tid));

        while (rs.next())
        {
          final JSONObject service = readServiceJson(rs);
          final String serName = rs.getString(decodeString(8013, -17298));
          final String normalizedServiceName = Util.normalizeServiceName(serName, serviceName);

          services.put(serName, service);

          cache.put(tid + DELIMITER + normalizedServiceName, service);
          serviceNames.add(normalizedServiceName);
        }
        cache.put(tid + decodeString(8039, -4459), serviceNames);
      }
    }
    return services;
  }

  private TreeSet<String> loadServiceNames(String tid) throws Exception
  {
    tid = tid == null || decodeString(8008, 17507).equals(tid) ? decodeString(8000, -7370) : tid;

    final TreeSet<String> serviceNames = new TreeSet<>();

    PreparedStatement ps = null;
    try
    {
      String sql = decodeString(8020, 18681);

      ps = connection.prepareStatement(sql);

      ps.setString(1, tid);

      final ResultSet rs = ps.executeQuery();

      while (rs.next())
      {
        serviceNames.add(Util.normalizeServiceName(rs.getString(1)));
      }

      cache.put(tid + decodeString(8039, -4459), serviceNames);

      rs.close();
    }
    finally
    {
      if (ps != null)
      {
        ps.close();
      }
    }
    return serviceNames;
  }

  private void storeServiceBlob(String tid, final String serviceName, final JSONObject service) throws Exception
  {
    tid = tid == null || decodeString(8008, 17507).equals(tid) ? decodeString(8000, -7370) : tid;

    String sql = decodeString(8035, -14370);

    try (PreparedStatement ps = connection.prepareStatement(sql)) {
      ps.setString(1, tid);
      ps.setString(2, serviceName);

      final byte[] bytes = service.toString().getBytes(StandardCharsets.UTF_8);
      ps.setBinaryStream(3, new ByteArrayInputStream(bytes), bytes.length);

      ps.executeUpdate();
    }
  }

  @Override
  public void storeService(String tid, final JSONObject service)
    throws Exception
  {
    synchronized (cache) {
      tid = tid == null || decodeString(8008, 17507).equals(tid) ? decodeString(8000, -7370) : tid;

      try
      {
        final String serviceName = service.getJSONObject(decodeString(8009, 23455)).getString(decodeString(8038, -5196));

        storeServiceBlob(tid, serviceName, service);

        connection.commit();

        cache.put(tid + DELIMITER + serviceName, service);

        final TreeSet<String> names = new TreeSet<>(getServiceNames(tid));

        names.add(serviceName);
        cache.put(tid + decodeString(8039, -4459), names);
      }
      catch (Exception e)
      {
        connection.rollback();
        throw e;
      }
    }
  }

  public void cacheService(String tid, final JSONObject service) throws Exception
  {
    tid = tid == null || decodeString(8008, 17507).equals(tid) ? decodeString(8000, -7370) : tid;

    try
    {
      final String serviceName = service.getJSONObject(decodeString(8009, 23455)).getString(decodeString(8038, -5196));

      cache.put(tid + DELIMITER + serviceName, service);

      final TreeSet<String> names = new TreeSet<>(getServiceNames(tid));

      names.add(serviceName);
      cache.put(tid + decodeString(8039, -4459), names);
    }
    catch (Exception e)
    {
      connection.rollback();
      throw e;
    }
  }

  private void deleteServiceRow(String tid, String serviceName) throws Exception
  {
    tid = tid == null || decodeString(8008, 17507).equals(tid) ? decodeString(8000, -7370) : tid;

    PreparedStatement ps = null;
    try
    {
      String sql = decodeString(8005, 25002);

      ps = connection.prepareStatement(sql);

      ps.setString(1, tid);
      ps.setString(2, serviceName);

      ps.executeUpdate();
    }
    finally
    {
      if (ps != null)
      {
        ps.close();
      }
    }
  }

  @Override
  public void deleteService(String tid, String serviceName)
    throws Exception
  {
    synchronized (cache) {
      tid = tid == null || decodeString(8008, 17507).equals(tid) ? decodeString(8000, -7370) : tid;


      try
      {
        clearServiceCache(tid, serviceName);

        deleteServiceRow(tid, serviceName);

        connection.commit();
      }
      catch (Exception e)
      {
        connection.rollback();
        throw e;
      }
    }
  }

  public void deleteServices(String tid) throws Exception
  {
    synchronized (cache) {
      tid = tid == null || decodeString(8008, 17507).equals(tid) ? decodeString(8000, -7370) : tid;

      PreparedStatement ps = null;

      try
      {
        clearCache(tid);

        String sql = decodeString(8034, -14178);

        ps = connection.prepareStatement(sql);

        ps.setString(1, tid);

        ps.executeUpdate();
        connection.commit();
      }
      catch (Exception e)
      {
        connection.rollback();
        throw e;
      }
      finally
      {
        if (ps != null)
        {
          ps.close();
        }
      }
    }
  }

  public void updateService(String tid, final JSONObject service)
    throws Exception
  {
    synchronized (cache) {
      tid = tid == null || decodeString(8008, 17507).equals(tid) ? decodeString(8000, -7370) : tid;

      try
      {
        String sql = decodeString(8030, 32320);

        final String serviceName = service.getJSONObject(decodeString(8004, 17987)).getString(decodeString(8017, -1691));
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
          final byte[] bytes = service.toString().getBytes(StandardCharsets.UTF_8);
          ps.setBinaryStream(1, new ByteArrayInputStream(bytes), bytes.length);
          ps.setString(2, tid);
          ps.setString(3, serviceName);
          ps.executeUpdate();
        }
        connection.commit();
        cache.remove(tid + DELIMITER + serviceName);
      }
      catch (Exception e)
      {
        connection.rollback();
        throw e;
      }
    }
  }

  @Override
  public void editService(String tid, final String serviceName, final JSONObject serviceDefinition)
    throws Exception
  {
    synchronized (cache) {
      tid = tid == null || decodeString(8008, 17507).equals(tid) ? decodeString(8000, -7370) : tid;

      try
      {
        clearServiceCache(tid, serviceName);

        deleteServiceRow(tid, serviceName);

        storeService(tid, serviceDefinition);

        connection.commit();
      }
      catch (Exception e)
      {
        connection.rollback();
        throw e;
      }
    }
  }

  public void createEmptyServicesRepository() throws Exception
  {
    try (Statement stmt = connection.createStatement())
    {
      stmt.addBatch(decodeString(8031, -20726));
      stmt.addBatch(decodeString(8022, -16960));
      stmt.addBatch(decodeString(8027, -19011));
      stmt.addBatch(decodeString(8003, 21390));
      stmt.addBatch(decodeString(8023, 7364));
      stmt.addBatch(decodeString(8018, 15686));
      stmt.addBatch(decodeString(8001, -23050));
      stmt.addBatch(decodeString(8012, 32677));
      stmt.addBatch(decodeString(8024, -27580));

      stmt.executeBatch();
      connection.commit();
    }
    catch (Exception e)
    {
      connection.rollback();
      throw e;
    }
  }

  public boolean servicesRepositoryAvailable() throws Exception
  {
    final DatabaseMetaData md = connection.getMetaData();
    final String[] types = {decodeString(8007, 18266)};
    try (ResultSet resultSet = md.getTables(null, decodeString(8002, -18394), decodeString(8016, -26145), types))
    {
      return resultSet.next();
    }
  }

  public boolean isCorrectServicesRepository(
    final String version,
    final String release,
    final String servicePack,
    final String build)
    throws Exception
  {
    return true;
  }

  public void storeSDSVersion(
    final String version,
    final String release,
    final String servicePack,
    final String build)
    throws Exception
  {
    PreparedStatement ps = null;
    try
    {
      String sql = decodeString(8028, -18200);

      ps = connection.prepareStatement(sql);

      ps.setString(1, version);
      ps.setString(2, release);
      ps.setString(3, servicePack);

      if (null == build)
      {
        ps.setNull(4, 12);
      }
      else
      {
        ps.setString(4, build);
      }

      ps.executeUpdate();
      connection.commit();
    }
    catch (Exception e)
    {
      connection.rollback();
      throw e;
    }
    finally
    {
      if (ps != null)
      {
        ps.close();
      }
    }
  }

  public void createDatasourceMapping(
    String serverName,
    String databaseName,
    String userName,
    String datasourceName)
    throws Exception
  {
    throw new UnsupportedOperationException(decodeString(8019, -3199));
  }

  public int deleteDatasourceMapping(
    String serverName,
    String databaseName,
    String userName)
    throws Exception
  {
    throw new UnsupportedOperationException(decodeString(8019, -3199));
  }

  public String getDatasource(
    String serverName,
    String databaseName,
    String userName)
    throws Exception
  {
    throw new UnsupportedOperationException(decodeString(8019, -3199));
  }

  public JSONArray getDatasourceMappings() throws Exception
  {
    throw new UnsupportedOperationException(decodeString(8019, -3199));
  }

  public LicensedServer storeLicensedServer(final String keycodes)
    throws Exception
  {
    throw new UnsupportedOperationException(decodeString(8010, -17616));
  }

  public LicensedServer getLicensedServer() throws Exception
  {
    throw new UnsupportedOperationException(decodeString(8019, -3199));
  }

  public LicensedServer.EsriServerLicenseEdition getEsriServerLicenseEdition() throws Exception
  {
    throw new UnsupportedOperationException(decodeString(8019, -3199));
  }

  @Override
  public void close() throws Exception
  {
    if (connection != null)
    {
      connection.setAutoCommit(true);
      connection.close();
    }
  }

  public static final String DELIMITER = "";
  public static final String DEFAULT_TID = "";
  public static final String PORTAL_TID = "";
  private static final String[] encodedStrings;
  private static final String[] decodedStrings;

  static {
    // builds the encrypted string table read by decodeString
    final String[] strings = new String[38];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    char chunkLength = '\b';
    int position = -1;
    int key = 40;
    while (true) {
      position++;
      final char[] chars = data.substring(position, position + chunkLength).toCharArray();
      int j = 0;
      do {
        final int mask = switch (j % 7) {
          case 0 -> 122;
          case 1 -> 9;
          case 2 -> 41;
          case 3 -> 26;
          case 4 -> 94;
          case 5 -> 7;
          default -> 86;
        };
        chars[j] = (char) (chars[j] ^ (key ^ mask));
        j++;
      } while (j < chars.length);
      strings[count++] = new String(chars).intern();
      if ((position += chunkLength) < dataLength) {
        chunkLength = data.charAt(position);
      } else if (key == 40) {
        // second block of the table uses another key
        data = "";
        dataLength = data.length();
        chunkLength = '\u0004';
        position = -1;
        key = 29;
      } else {
        break;
      }
    }
    encodedStrings = strings;
    decodedStrings = new String[38];
  }

  private static String decodeString(int modifier, int updateCounter) {
    final int i = (modifier ^ 8002) & 0xffff;
    if (decodedStrings[i] == null) {
      char[] encodedStringChars = encodedStrings[i].toCharArray();

      final int initialKey = switch (encodedStringChars[0] & 0xff) {
        case 0 -> 66;
        case 4 -> 14;
        case 5 -> 193;
        case 6 -> 84;
        case 1 -> 197;
        case 2 -> 40;
        case 3 -> 211;
        case 7 -> 92;
        case 8 -> 175;
        case 9 -> 3;
        case 10 -> 152;
        case 11 -> 248;
        case 12 -> 158;
        case 13 -> 2;
        case 14 -> 105;
        case 15 -> 106;
        case 16 -> 204;
        case 17 -> 5;
        case 18 -> 83;
        case 19 -> 157;
        case 20 -> 46;
        case 21 -> 116;
        case 22 -> 110;
        case 23 -> 206;
        case 24 -> 109;
        case 25 -> 237;
        case 26 -> 15;
        case 27 -> 115;
        case 28 -> 48;
        case 29 -> 201;
        case 30 -> 55;
        case 31 -> 49;
        case 32 -> 56;
        case 33 -> 123;
        case 34 -> 136;
        case 35 -> 153;
        case 36 -> 122;
        case 37 -> 222;
        case 38 -> 160;
        case 39 -> 20;
        case 40 -> 225;
        case 41 -> 221;
        case 42 -> 176;
        case 43 -> 139;
        case 44 -> 129;
        case 45 -> 166;
        case 46 -> 72;
        case 47 -> 208;
        case 48 -> 216;
        case 49 -> 177;
        case 50 -> 147;
        case 51 -> 117;
        case 52 -> 44;
        case 53 -> 100;
        case 54 -> 121;
        case 55 -> 155;
        case 56 -> 144;
        case 57 -> 17;
        case 58 -> 128;
        case 59 -> 226;
        case 60 -> 64;
        case 61 -> 137;
        case 62 -> 202;
        case 63 -> 61;
        case 64 -> 210;
        case 65 -> 47;
        case 66 -> 199;
        case 67 -> 246;
        case 68 -> 172;
        case 69 -> 171;
        case 70 -> 203;
        case 71 -> 18;
        case 72 -> 178;
        case 73 -> 28;
        case 74 -> 146;
        case 75 -> 255;
        case 76 -> 126;
        case 77 -> 233;
        case 78 -> 35;
        case 79 -> 120;
        case 80 -> 96;
        case 81 -> 161;
        case 82 -> 57;
        case 83 -> 159;
        case 84 -> 251;
        case 85 -> 9;
        case 86 -> 42;
        case 87 -> 234;
        case 88 -> 80;
        case 89 -> 243;
        case 90 -> 78;
        case 91 -> 138;
        case 92 -> 32;
        case 93 -> 90;
        case 94 -> 51;
        case 95 -> 244;
        case 96 -> 43;
        case 97 -> 71;
        case 98 -> 102;
        case 99 -> 215;
        case 100 -> 194;
        case 101 -> 184;
        case 102 -> 149;
        case 103 -> 230;
        case 104 -> 231;
        case 105 -> 113;
        case 106 -> 63;
        case 107 -> 124;
        case 108 -> 85;
        case 109 -> 186;
        case 110 -> 11;
        case 111 -> 148;
        case 112 -> 163;
        case 113 -> 143;
        case 114 -> 13;
        case 115 -> 94;
        case 116 -> 58;
        case 117 -> 98;
        case 118 -> 156;
        case 119 -> 34;
        case 120 -> 154;
        case 121 -> 19;
        case 122 -> 87;
        case 123 -> 190;
        case 124 -> 132;
        case 125 -> 189;
        case 126 -> 200;
        case 127 -> 169;
        case 128 -> 38;
        case 129 -> 76;
        case 130 -> 181;
        case 131 -> 114;
        case 132 -> 16;
        case 133 -> 209;
        case 134 -> 107;
        case 135 -> 45;
        case 136 -> 170;
        case 137 -> 179;
        case 138 -> 73;
        case 139 -> 111;
        case 140 -> 238;
        case 141 -> 36;
        case 142 -> 173;
        case 143 -> 191;
        case 144 -> 253;
        case 145 -> 224;
        case 146 -> 212;
        case 147 -> 228;
        case 148 -> 140;
        case 149 -> 192;
        case 150 -> 7;
        case 151 -> 10;
        case 152 -> 130;
        case 153 -> 135;
        case 154 -> 30;
        case 155 -> 196;
        case 156 -> 182;
        case 157 -> 21;
        case 158 -> 91;
        case 159 -> 37;
        case 160 -> 125;
        case 161 -> 162;
        case 162 -> 86;
        case 163 -> 108;
        case 164 -> 65;
        case 165 -> 249;
        case 166 -> 104;
        case 167 -> 151;
        case 168 -> 93;
        case 169 -> 165;
        case 170 -> 29;
        case 171 -> 239;
        case 172 -> 205;
        case 173 -> 60;
        case 174 -> 219;
        case 175 -> 232;
        case 176 -> 97;
        case 177 -> 235;
        case 178 -> 0;
        case 179 -> 227;
        case 180 -> 218;
        case 181 -> 168;
        case 182 -> 69;
        case 183 -> 214;
        case 184 -> 145;
        case 185 -> 142;
        case 186 -> 41;
        case 187 -> 141;
        case 188 -> 39;
        case 189 -> 185;
        case 190 -> 223;
        case 191 -> 131;
        case 192 -> 198;
        case 193 -> 188;
        case 194 -> 59;
        case 195 -> 77;
        case 196 -> 254;
        case 197 -> 81;
        case 198 -> 195;
        case 199 -> 8;
        case 200 -> 127;
        case 201 -> 4;
        case 202 -> 25;
        case 203 -> 183;
        case 204 -> 164;
        case 205 -> 99;
        case 206 -> 1;
        case 207 -> 89;
        case 208 -> 33;
        case 209 -> 240;
        case 210 -> 207;
        case 211 -> 245;
        case 212 -> 118;
        case 213 -> 52;
        case 214 -> 79;
        case 215 -> 242;
        case 216 -> 70;
        case 217 -> 31;
        case 218 -> 217;
        case 219 -> 167;
        case 220 -> 101;
        case 221 -> 75;
        case 222 -> 24;
        case 223 -> 95;
        case 224 -> 250;
        case 225 -> 53;
        case 226 -> 133;
        case 227 -> 119;
        case 228 -> 82;
        case 229 -> 67;
        case 230 -> 247;
        case 231 -> 23;
        case 232 -> 62;
        case 233 -> 187;
        case 234 -> 229;
        case 235 -> 6;
        case 236 -> 252;
        case 237 -> 22;
        case 238 -> 236;
        case 239 -> 220;
        case 240 -> 241;
        case 241 -> 68;
        case 242 -> 50;
        case 243 -> 150;
        case 244 -> 88;
        case 245 -> 27;
        case 246 -> 54;
        case 247 -> 26;
        case 248 -> 180;
        case 249 -> 213;
        case 250 -> 134;
        case 251 -> 103;
        case 252 -> 74;
        case 253 -> 112;
        case 254 -> 174;
        default -> 12;
      };

      int keyLower16LSB = initialKey;
      int keyLower16MSB = initialKey;

      keyLower16LSB = ((updateCounter & 0x00ff) - keyLower16LSB);
      if (keyLower16LSB < 0) {
        keyLower16LSB += 256;
      }

      keyLower16MSB = (((updateCounter & 0xffff) >>> 8) - keyLower16MSB);
      if (keyLower16MSB < 0) {
        keyLower16MSB += 256;
      }

      for (int j = 0; j < encodedStringChars.length; j++) {
        if (j % 2 == 0) {
          encodedStringChars[j] ^= keyLower16LSB;
          keyLower16LSB = ((keyLower16LSB >>> 3 | keyLower16LSB << 5) ^ encodedStringChars[j]) & 0xff;
        } else {
          encodedStringChars[j] ^= keyLower16MSB;
          keyLower16MSB = ((keyLower16MSB >>> 3 | keyLower16MSB << 5) ^ encodedStringChars[j]) & 0xff;
        }
      }

      decodedStrings[i] = new String(encodedStringChars).intern();
    }
    return decodedStrings[i];
  }

}
