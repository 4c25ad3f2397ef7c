/*
 * Keeps JSON service definitions, datasource mappings, a version record and a license string in a
 * relational database reached over one JDBC connection, with a shared Map in front of reads.
 * getInstance builds a single shared instance whose constructor opens the connection with
 * auto-commit off, so each write method ends in its own commit or rollback. Service reads check
 * the map first, keyed by service name, plus one entry holding the sorted set of all names.
 * Service writes lock on that same map, run their statements, update the map and commit; on any
 * failure they clear the cached services, roll back and rethrow. Every SQL text, property name and
 * cache key comes from decryptString, which unmasks a static string table filled once by the
 * static initializer.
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

public class ApacheDerbyServiceManager implements ServiceManager {

    /**
     * The driver property must be present: a missing one throws NullPointerException at the
     * contains check. Any failure here propagates out of getInstance, and no instance is kept.
     */
    ApacheDerbyServiceManager(Properties connectionProperties, Map cache) throws SQLException,
            ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException,
            NoSuchMethodException {
        String driver = connectionProperties.getProperty(decryptString(16077, -31042));
        String url = connectionProperties.getProperty(decryptString(16101, -11405));
        // This branch runs only when the driver name contains a fixed marker and no URL property
        // is given. It sets one system property to another's value, or "" when that one is unset,
        // plus a fixed suffix, then connects to a fixed URL. Otherwise the given URL is used as
        // is.
        if (driver.contains(decryptString(16065, -26374)) && url == null) {
            System.setProperty(decryptString(16085, -29776), System.getProperty(decryptString(16069, 16634),
                    "") + decryptString(16096, 27057));
            // Both branches create the driver class through its public no-arg constructor before
            // asking DriverManager for a connection. The constructor's checked exceptions are
            // passed on to the caller.
            Class.forName(driver).getDeclaredConstructor().newInstance();
            connection = DriverManager.getConnection(decryptString(16068, 31082), connectionProperties);
        } else {
            Class.forName(driver).getDeclaredConstructor().newInstance();
            connection = DriverManager.getConnection(url, connectionProperties);
        }
        // With auto-commit off, nothing written becomes durable until a method calls commit. Every
        // write method below therefore pairs its statements with commit, and with rollback on
        // failure.
        connection.setAutoCommit(false);
        this.cache = cache;
    }

    /**
     * Creation is guarded by a class-level lock, so only one instance is ever built. Later calls
     * return that instance and ignore their arguments. If the constructor throws, instance stays
     * null and the next call tries again.
     */
    public static ApacheDerbyServiceManager getInstance(Properties connectionProperties, Map cache)
            throws SQLException, ClassNotFoundException, IllegalAccessException, InstantiationException,
            InvocationTargetException, NoSuchMethodException {
        synchronized (ApacheDerbyServiceManager.class) {
            if (instance == null) {
                instance = new ApacheDerbyServiceManager(connectionProperties, cache);
            }
        }
        return instance;
    }

    /**
     * The token is not used. The service names are read through getServiceNames, which may query
     * the database when they are not cached, and each name's cached definition is dropped. One
     * further fixed key is then removed.
     */
    @Override
    public void clearCache(String token) throws Exception {
        for (String serviceName : getServiceNames()) {
            cache.remove(serviceName);
        }
        cache.remove(decryptString(16097, 13232));
    }

    /**
     * Always throws, so callers cannot evict a single service; clearCache is the only eviction
     * path.
     */
    @Override
    public void clearServiceCache(String token, String serviceName) throws Exception {
        throw new UnsupportedOperationException(decryptString(16076, 27076));
    }

    /**
     * Returns the cached name set if present. Otherwise fetchServiceNames queries the database,
     * and that call also stores the result in the cache.
     */
    private TreeSet<String> getServiceNames() throws Exception {
        // The cast is unchecked: whatever is stored under this key must be a TreeSet of strings,
        // or a ClassCastException surfaces here.
        TreeSet<String> serviceNames = (TreeSet<String>) cache.get(decryptString(16120, 16212));
        if (serviceNames == null) {
            serviceNames = fetchServiceNames();
        }
        return serviceNames;
    }

    /**
     * Builds one JSON object keyed by service name. Each value comes from getService, so names
     * whose definitions are not cached cost one query each.
     */
    @Override
    public JSONObject getServices(String token) throws Exception {
        TreeSet<String> serviceNames = getServiceNames();
        JSONObject serviceJSON;
        JSONObject servicesJSON = new JSONObject();
        for (String serviceName : serviceNames) {
            serviceJSON = getService(token, serviceName);
            servicesJSON.put(serviceName, serviceJSON);
        }
        return servicesJSON;
    }

    /**
     * The cache is read without a lock. Only a miss takes the cache lock, so two threads that miss
     * at once both query, and the later one overwrites the entry with an equal definition. A name
     * with no row returns null and nothing is cached, so every later request for it queries again.
     */
    @Override
    public JSONObject getService(String token, String name) throws Exception {
        JSONObject serviceDefinition = (JSONObject) cache.get(name);
        if (serviceDefinition == null) {
            synchronized (cache) {
                serviceDefinition = loadService(name);
            }
        }
        return serviceDefinition;
    }

    /**
     * Reads one named binary column of the current row as a stream. Util turns it into text and
     * org.json parses it. Malformed JSON throws JSONException to the caller.
     */
    private JSONObject readService(ResultSet resultSet) throws JSONException, SQLException, IOException {
        String serviceJSONContent;
        InputStream inputStream = null;
        inputStream = resultSet.getBinaryStream(decryptString(16102, 1732));
        serviceJSONContent = Util.readStringFromInputStream(inputStream);
        return new JSONObject(serviceJSONContent);
    }

    /**
     * Runs a one-parameter query bound to the service name and uses only the first row. A found
     * definition is cached under its name, and the name joins the cached name set.
     */
    private JSONObject loadService(String serviceName) throws Exception {
        JSONObject serviceDefinition = null;
        PreparedStatement stmt = null;
        try {
            String sql = decryptString(16103, 8851);
            stmt = connection.prepareStatement(sql);
            stmt.setString(1, serviceName);
            ResultSet resultSet = stmt.executeQuery();
            if (resultSet.next()) {
                serviceDefinition = readService(resultSet);
                cache.put(serviceName, serviceDefinition);
                // The name set is copied, changed and stored again rather than changed in place,
                // so a set already handed out, for example one being iterated in getServices, is
                // never modified. If names were not cached yet, getServiceNames queries them
                // first.
                TreeSet<String> serviceNames = new TreeSet<>(getServiceNames());
                serviceNames.add(serviceName);
                cache.put(decryptString(16120, 16212), serviceNames);
            }
            // This close is skipped when readService throws. The finally block still closes the
            // statement, which under JDBC also closes its open result set.
            resultSet.close();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return serviceDefinition;
    }

    /**
     * Reads the first column of every row into a TreeSet, so names come back sorted and duplicates
     * collapse into one. An empty result still caches an empty set, and later reads are served
     * from it without querying.
     */
    private TreeSet<String> fetchServiceNames() throws Exception {
        PreparedStatement stmt = null;
        ResultSet resultSet;
        TreeSet<String> serviceNames = new TreeSet<>();
        try {
            String sql = decryptString(16115, -11773);
            stmt = connection.prepareStatement(sql);
            resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                serviceNames.add(resultSet.getString(1));
            }
            // Caching happens before the result set is closed, so the set is stored even if that
            // close throws.
            cache.put(decryptString(16120, 16212), serviceNames);
            resultSet.close();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return serviceNames;
    }

    /**
     * Inserts one row with a name taken from a nested object of the definition, and the whole
     * definition serialized as bytes. It does not commit; storeService and editService commit or
     * roll back around it.
     */
    private void insertService(JSONObject serviceDefinition) throws Exception {
        String sql = decryptString(16082, 13062);
        // A definition without the nested object or its name field throws JSONException here,
        // before any statement is prepared, so nothing is written.
        JSONObject serviceInfo = serviceDefinition.getJSONObject(decryptString(16086, -9363));
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, serviceInfo.getString(decryptString(16064, -14627)));
            // getBytes() with no argument encodes with the platform default charset. readService
            // decodes the stored bytes through Util, so both sides need to agree on the encoding.
            byte[] serviceContentBytes = serviceDefinition.toString().getBytes();
            InputStream serviceContentStream = new ByteArrayInputStream(serviceContentBytes);
            stmt.setBinaryStream(2, serviceContentStream, serviceContentBytes.length);
            stmt.executeUpdate();
        }
        // The cache is updated after executeUpdate succeeds but before the caller commits. If the
        // commit fails, the callers' catch blocks clear the cached services.
        cache.put(serviceInfo.getString(decryptString(16087, -27639)), serviceDefinition);
        // The name set is copied before adding, as in loadService, so readers holding the old set
        // are not affected.
        TreeSet<String> serviceNames = new TreeSet<>(getServiceNames());
        serviceNames.add(serviceInfo.getString(decryptString(16087, -27639)));
        cache.put(decryptString(16120, 16212), serviceNames);
    }

    /**
     * Holding the cache lock serializes this with every other locked write, so no two writers
     * share the single connection's transaction.
     */
    @Override
    public void storeService(String token, JSONObject serviceDefinition) throws Exception {
        synchronized (cache) {
            try {
                insertService(serviceDefinition);
                connection.commit();
            } catch (Exception e) {
                clearCache(token);
                connection.rollback();
                throw e;
            }
        }
    }

    /**
     * Does nothing; the cache is filled only by loads and by the write methods.
     */
    public void cacheService(String token, JSONObject serviceDefinition) throws Exception {
        // no-op
    }

    /**
     * Deletes the row bound to the given name. No commit happens here; callers own the
     * transaction. A name with no row deletes nothing and raises no error, and the cache updates
     * still run.
     */
    private void removeService(String serviceName) throws Exception {
        PreparedStatement stmt = null;
        try {
            String sql = decryptString(16095, 20849);
            stmt = connection.prepareStatement(sql);
            stmt.setString(1, serviceName);
            stmt.executeUpdate();
            // The set is copied before removing the name, so sets already returned elsewhere keep
            // their contents.
            TreeSet<String> serviceNames = new TreeSet<>(getServiceNames());
            serviceNames.remove(serviceName);
            // When the last name goes, the names entry is removed instead of caching an empty set.
            // The next getServiceNames then queries the database again.
            if (serviceNames.isEmpty()) {
                cache.remove(decryptString(16120, 16212));
            } else {
                cache.put(decryptString(16120, 16212), serviceNames);
            }
            // The definition is evicted only after the delete statement succeeded; an exception
            // from executeUpdate leaves the cache untouched here.
            cache.remove(serviceName);
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Wraps removeService in one locked transaction: commit on success; on failure clear the
     * cache, roll back and rethrow.
     */
    @Override
    public void deleteService(String token, String name) throws Exception {
        synchronized (cache) {
            try {
                removeService(name);
                connection.commit();
            } catch (Exception e) {
                clearCache(token);
                connection.rollback();
                throw e;
            }
        }
    }

    /**
     * Deletes every known service in one transaction, so either all rows go or, after rollback,
     * none do.
     */
    public void deleteServices(String token) throws Exception {
        synchronized (cache) {
            PreparedStatement stmt = null;
            try {
                String sql = decryptString(16091, -13589);
                // One prepared statement is reused for every name, with only its parameter rebound
                // on each pass.
                stmt = connection.prepareStatement(sql);
                // Iterating is unaffected by the removals inside the loop, because they evict
                // per-name entries and not the name set being iterated.
                for (String serviceID : getServiceNames()) {
                    cache.remove(serviceID);
                    stmt.setString(1, serviceID);
                    stmt.executeUpdate();
                }
                // The names entry is dropped once all rows are gone, so the next read repopulates
                // it from the database.
                cache.remove(decryptString(16120, 16212));
                // The single commit covers every delete issued in the loop.
                connection.commit();
            } catch (Exception e) {
                clearCache(token);
                connection.rollback();
                throw e;
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    /**
     * Replaces a stored definition by name in one transaction. The name set is left untouched,
     * since the name itself does not change.
     */
    public void updateService(String token, JSONObject newServiceDefinition) throws Exception {
        synchronized (cache) {
            PreparedStatement stmt = null;
            try {
                String sql = decryptString(16071, -23975);
                stmt = connection.prepareStatement(sql);
                byte[] serviceContentBytes = newServiceDefinition.toString().getBytes();
                InputStream serviceContentStream = new ByteArrayInputStream(serviceContentBytes);
                // The bind order differs from insertService: the serialized content is parameter 1
                // and the name is parameter 2.
                stmt.setBinaryStream(1, serviceContentStream, serviceContentBytes.length);
                JSONObject serviceInfo = newServiceDefinition.getJSONObject(decryptString(16088, -6446));
                stmt.setString(2, serviceInfo.getString(decryptString(16087, -27639)));
                stmt.executeUpdate();
                // The cache gets the new definition before commit. A commit failure takes the
                // catch path, which clears cached services.
                cache.put(serviceInfo.getString(decryptString(16087, -27639)), newServiceDefinition);
                connection.commit();
            } catch (Exception e) {
                clearCache(token);
                connection.rollback();
                throw e;
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    /**
     * Removes the row under serviceName, then inserts the new definition under the name read from
     * the definition itself, so the stored name can change. Both steps share one transaction; if
     * either fails, both are rolled back and the cache is cleared.
     */
    @Override
    public void editService(String token, String serviceName, JSONObject serviceDefinition) throws Exception {
        synchronized (cache) {
            try {
                removeService(serviceName);
                insertService(serviceDefinition);
                connection.commit();
            } catch (Exception e) {
                clearCache(token);
                connection.rollback();
                throw e;
            }
        }
    }

    /**
     * Queues ten fixed statements in one batch, runs them together and commits once. Any failure
     * rolls back and rethrows. The statement is already closed by try-with-resources by the time
     * the catch block runs.
     */
    public void createEmptyServicesRepository() throws Exception {
        try (Statement stmt = connection.createStatement()) {
            stmt.addBatch(decryptString(16124, 18148));
            stmt.addBatch(decryptString(16119, -31329));
            stmt.addBatch(decryptString(16084, 9764));
            stmt.addBatch(decryptString(16112, -29818));
            stmt.addBatch(decryptString(16123, 6780));
            stmt.addBatch(decryptString(16121, 22706));
            stmt.addBatch(decryptString(16081, 28099));
            stmt.addBatch(decryptString(16083, 15286));
            stmt.addBatch(decryptString(16089, -20387));
            stmt.addBatch(decryptString(16094, 30335));
            // executeBatch sends all queued statements in order. A failing statement raises an
            // exception that leads to the rollback below.
            stmt.executeBatch();
            connection.commit();
        } catch (Exception e) {
            connection.rollback();
            throw e;
        }
    }

    /**
     * Asks the connection's metadata for tables matching fixed schema and table patterns with one
     * fixed type. The method returns true when at least one row matches.
     */
    public boolean servicesRepositoryAvailable() throws Exception {
        DatabaseMetaData metadata = connection.getMetaData();
        String[] namePatterns = {decryptString(16093, 984)};
        boolean tableExists;
        // The null catalog argument means the catalog is not used to narrow the search. The result
        // set is closed by try-with-resources after the first next() call.
        try (ResultSet set = metadata.getTables(null, decryptString(16100, 24014), decryptString(16114, 27994),
                namePatterns)) {
            tableExists = set.next();
        }
        return tableExists;
    }

    /**
     * Returns false without querying when the version table is not found. Otherwise it returns
     * true when at least one row matches every given value.
     */
    public boolean isCorrectServicesRepository(String sdsVersion, String esriProductVersion, String servicePack,
                                               String patch) throws Exception {
        boolean correctServicesRepository = false;
        DatabaseMetaData metadata = connection.getMetaData();
        String[] namePatterns = {decryptString(16122, 30981)};
        PreparedStatement stmt = null;
        ResultSet set = null;
        try {
            set = metadata.getTables(null, decryptString(16118, 9210), decryptString(16113, 9839), namePatterns);
            if (set.next()) {
                // The query starts from a fixed base that takes the two required versions. An
                // extra condition is appended for each of servicePack and patch that is not null,
                // so null means the value is not checked at all, rather than matching a null
                // column.
                StringBuilder sql = new StringBuilder(decryptString(16116, 19957));
                if (servicePack != null) {
                    sql.append(decryptString(16073, 31238));
                }
                if (patch != null) {
                    sql.append(decryptString(16072, -8044));
                }
                stmt = connection.prepareStatement(sql.toString());
                stmt.setString(1, sdsVersion);
                stmt.setString(2, esriProductVersion);
                if (servicePack != null) {
                    stmt.setString(3, servicePack);
                }
                if (patch != null) {
                    // Parameter positions follow the appended conditions. With servicePack "1" and
                    // patch "2", patch is bound at 4. With servicePack null and patch "2", the
                    // servicePack condition is absent, so patch is bound at 3.
                    stmt.setString(servicePack != null ? 4 : 3, patch);
                }
                ResultSet resultSet = stmt.executeQuery();
                correctServicesRepository = resultSet.next();
                resultSet.close();
            }
            set.close();
        } finally {
            if (set != null) {
                set.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        }
        return correctServicesRepository;
    }

    /**
     * Writes one version row and commits; failure rolls back and rethrows.
     */
    public void storeSDSVersion(String sdsVersion, String esriProductVersion, String servicePack,
                                String patch) throws Exception {
        PreparedStatement stmt = null;
        try {
            String sql = decryptString(16066, -28574);
            stmt = connection.prepareStatement(sql);
            stmt.setString(1, sdsVersion);
            stmt.setString(2, esriProductVersion);
            // Null values are bound as SQL NULL of type VARCHAR, so the same four-parameter
            // statement serves every combination of missing values.
            if (servicePack == null) {
                stmt.setNull(3, Types.VARCHAR);
            } else {
                stmt.setString(3, servicePack);
            }
            if (patch == null) {
                stmt.setNull(4, Types.VARCHAR);
            } else {
                stmt.setString(4, patch);
            }
            stmt.executeUpdate();
            connection.commit();
        } catch (Exception e) {
            connection.rollback();
            throw e;
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Stores one mapping of four values and commits; failure rolls back and rethrows.
     */
    public void createDatasourceMapping(String ArcGISServer, String database, String featureServer, String datasource)
            throws Exception {
        PreparedStatement stmt = null;
        try {
            String sql = decryptString(16080, 20879);
            // Values are bound exactly as passed. deleteDatasourceMapping and getDatasource
            // upper-case their arguments, so whether they match rows written here depends on the
            // SQL text.
            stmt = connection.prepareStatement(sql);
            stmt.setString(1, ArcGISServer);
            stmt.setString(2, database);
            stmt.setString(3, featureServer);
            stmt.setString(4, datasource);
            stmt.executeUpdate();
            connection.commit();
        } catch (Exception e) {
            connection.rollback();
            throw e;
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Returns the number of rows deleted, 0 when nothing matched. A null argument throws
     * NullPointerException inside the try block, so the catch still rolls back before rethrowing.
     */
    public int deleteDatasourceMapping(String ArcGISServer, String database, String featureServer) throws Exception {
        int count = 0;
        PreparedStatement stmt = null;
        try {
            String sql = decryptString(16098, -27192);
            stmt = connection.prepareStatement(sql);
            // toUpperCase() with no argument uses the default locale.
            stmt.setString(1, ArcGISServer.toUpperCase());
            stmt.setString(2, database.toUpperCase());
            stmt.setString(3, featureServer.toUpperCase());
            count = stmt.executeUpdate();
            connection.commit();
        } catch (Exception e) {
            connection.rollback();
            throw e;
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return count;
    }

    /**
     * Looks up one mapping by three upper-cased keys and returns the first column of the first
     * matching row, or null when none matches. Nothing is committed, since no data changes.
     */
    public String getDatasource(String ArcGISServer, String database, String featureServer) throws Exception {
        String datasource = null;
        PreparedStatement stmt = null;
        try {
            String sql = decryptString(16079, -28901);
            stmt = connection.prepareStatement(sql);
            stmt.setString(1, ArcGISServer.toUpperCase());
            stmt.setString(2, database.toUpperCase());
            stmt.setString(3, featureServer.toUpperCase());
            ResultSet set = stmt.executeQuery();
            // Only the first row is read; any further matches are ignored.
            if (set.next()) {
                datasource = set.getString(1);
            }
            set.close();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return datasource;
    }

    /**
     * Converts each row into a JSON object whose four fixed keys take columns 1 to 4 in order. No
     * rows gives an empty array, never null.
     */
    public JSONArray getDatasourceMappings() throws Exception {
        JSONArray mappings = new JSONArray();
        PreparedStatement stmt = null;
        try {
            String sql = decryptString(16075, 10469);
            stmt = connection.prepareStatement(sql);
            ResultSet set = stmt.executeQuery();
            // Rows are appended in the order the query returns them.
            while (set.next()) {
                JSONObject datasourceMapping = new JSONObject();
                datasourceMapping.put(decryptString(16074, 6109), set.getString(1));
                datasourceMapping.put(decryptString(16117, -4020), set.getString(2));
                datasourceMapping.put(decryptString(16099, -12647), set.getString(3));
                datasourceMapping.put(decryptString(16090, -25183), set.getString(4));
                mappings.put(datasourceMapping);
            }
            set.close();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return mappings;
    }

    /**
     * Inserts the license string as bytes, wraps it in a LicensedServer, caches the string and its
     * edition, then commits.
     */
    public LicensedServer storeLicensedServer(String serverAuthorizationAndEdition) throws Exception {
        LicensedServer licensedServer;
        String sql = decryptString(16126, -25326);
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            // Encoded with the platform default charset, which getLicensedServer decodes again
            // through Util.
            byte[] serverLicenseStringBytes = serverAuthorizationAndEdition.getBytes();
            InputStream serverLicenseStringStream = new ByteArrayInputStream(serverLicenseStringBytes);
            stmt.setBinaryStream(1, serverLicenseStringStream, serverLicenseStringBytes.length);
            stmt.executeUpdate();
            // If this constructor throws, the catch block rolls back the insert, so no row
            // survives for a string that could not be wrapped.
            licensedServer = new LicensedServer(serverAuthorizationAndEdition, 101);
            // Both cache entries are written before commit. The catch block clears cached services
            // on failure, with a null token, which clearCache does not use.
            cache.put(decryptString(16067, 5349), serverAuthorizationAndEdition);
            cache.put(decryptString(16070, 20506), licensedServer.getServerLicensedEdition());
            connection.commit();
        } catch (Exception e) {
            connection.rollback();
            clearCache(null);
            throw e;
        }
        return licensedServer;
    }

    /**
     * Serves the license from the cached string when present. Otherwise it reads the first column
     * of the first row as a binary stream and caches both the string and its edition. Returns null
     * when there is no row or the column is null, and then nothing is cached.
     */
    public LicensedServer getLicensedServer() throws Exception {
        LicensedServer licensedServer = null;
        PreparedStatement stmt = null;
        try {
            // A cache hit skips the database but still builds a new LicensedServer from the string
            // on every call.
            String serverAuthorizationAndEdition = (String) cache.get(decryptString(16125, 11939));
            if (serverAuthorizationAndEdition == null) {
                String sql = decryptString(16078, -27904);
                stmt = connection.prepareStatement(sql);
                ResultSet set = stmt.executeQuery();
                if (set.next()) {
                    InputStream licenseContentStream = null;
                    licenseContentStream = set.getBinaryStream(1);
                    // getBinaryStream returns null for an SQL NULL column, which is treated the
                    // same as having no license.
                    if (licenseContentStream != null) {
                        serverAuthorizationAndEdition = Util.readStringFromInputStream(licenseContentStream);
                        licensedServer = new LicensedServer(serverAuthorizationAndEdition, 101);
                        cache.put(decryptString(16125, 11939), serverAuthorizationAndEdition);
                        cache.put(decryptString(16070, 20506), licensedServer.getServerLicensedEdition());
                    }
                }
                set.close();
                stmt.close();
            } else {
                // The same constructor arguments are used as on the database path, so both paths
                // yield equivalent objects.
                licensedServer = new LicensedServer(serverAuthorizationAndEdition, 101);
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return licensedServer;
    }

    /**
     * Returns the cached edition when present; otherwise it asks getLicensedServer, which may
     * query the database and, on success, fills the cache.
     */
    public LicensedServer.EsriServerLicenseEdition getEsriServerLicenseEdition() throws Exception {
        LicensedServer.EsriServerLicenseEdition edition = (LicensedServer.EsriServerLicenseEdition) cache.get(decryptString(16092, -32679));
        if (edition == null) {
            LicensedServer licensedServer = getLicensedServer();
            edition = licensedServer.getServerLicensedEdition();
        }
        return edition;
    }

    /**
     * Turns auto-commit back on before closing the connection, then requests one more connection
     * from DriverManager on a fixed URL. The returned connection is discarded, so only that call's
     * side effects or its exception matter to the caller.
     */
    @Override
    public void close() throws Exception {
        if (connection != null) {
            // The connection is closed right after auto-commit is turned back on.
            connection.setAutoCommit(true);
            connection.close();
        }
        // Runs even when connection is null, and any SQLException it raises propagates to the
        // caller.
        DriverManager.getConnection(decryptString(16127, 28818));
    }

    /**
     * Set once by the constructor and shared by every method. All transactions run on this single
     * connection.
     */
    private Connection connection;
    /**
     * Supplied by the caller. It holds definitions by service name, the name set, and the license
     * entries, and writers also lock on it.
     */
    private final Map cache;
    /**
     * Written only inside getInstance under the class lock.
     */
    private static ApacheDerbyServiceManager instance;

    // Decodes the packed string at the slot selected by key and caches the result.
    private static String decryptString(int key, int salt) {
        // The table index is key XOR 16081, kept to 16 bits. For example, key 16120 (0x3EF8) XOR
        // 16081 (0x3ED1) gives 0x29, slot 41. The result must fall within 0 to 55, or the array
        // access throws.
        int hash = (key ^ 16081) & 65535;
        // Each slot is unmasked once. Later calls return the stored interned string without
        // recomputing it.
        if (decodedStrings[hash] == null) {
            char[] chars = encryptedStrings[hash].toCharArray();
            int base;
            // The low byte of the entry's first char picks a base from a fixed 256-way table. The
            // base is subtracted from both salt bytes to form the two running keys.
            switch (chars[0] & 255) {
                case 0:  base = 219; break;
                case 1:  base = 195; break;
                case 2:  base = 4; break;
                case 3:  base = 148; break;
                case 4:  base = 102; break;
                case 5:  base = 158; break;
                case 6:  base = 111; break;
                case 7:  base = 127; break;
                case 8:  base = 201; break;
                case 9:  base = 218; break;
                case 10:  base = 48; break;
                case 11:  base = 251; break;
                case 12:  base = 81; break;
                case 13:  base = 45; break;
                case 14:  base = 185; break;
                case 15:  base = 204; break;
                case 16:  base = 170; break;
                case 17:  base = 46; break;
                case 18:  base = 36; break;
                case 19:  base = 164; break;
                case 20:  base = 120; break;
                case 21:  base = 181; break;
                case 22:  base = 217; break;
                case 23:  base = 85; break;
                case 24:  base = 31; break;
                case 25:  base = 65; break;
                case 26:  base = 121; break;
                case 27:  base = 149; break;
                case 28:  base = 125; break;
                case 29:  base = 188; break;
                case 30:  base = 1; break;
                case 31:  base = 184; break;
                case 32:  base = 172; break;
                case 33:  base = 167; break;
                case 34:  base = 237; break;
                case 35:  base = 202; break;
                case 36:  base = 77; break;
                case 37:  base = 162; break;
                case 38:  base = 214; break;
                case 39:  base = 168; break;
                case 40:  base = 106; break;
                case 41:  base = 84; break;
                case 42:  base = 42; break;
                case 43:  base = 179; break;
                case 44:  base = 213; break;
                case 45:  base = 116; break;
                case 46:  base = 183; break;
                case 47:  base = 69; break;
                case 48:  base = 146; break;
                case 49:  base = 105; break;
                case 50:  base = 70; break;
                case 51:  base = 72; break;
                case 52:  base = 194; break;
                case 53:  base = 199; break;
                case 54:  base = 250; break;
                case 55:  base = 197; break;
                case 56:  base = 114; break;
                case 57:  base = 87; break;
                case 58:  base = 47; break;
                case 59:  base = 240; break;
                case 60:  base = 25; break;
                case 61:  base = 154; break;
                case 62:  base = 49; break;
                case 63:  base = 15; break;
                case 64:  base = 156; break;
                case 65:  base = 239; break;
                case 66:  base = 95; break;
                case 67:  base = 222; break;
                case 68:  base = 2; break;
                case 69:  base = 122; break;
                case 70:  base = 132; break;
                case 71:  base = 29; break;
                case 72:  base = 57; break;
                case 73:  base = 176; break;
                case 74:  base = 151; break;
                case 75:  base = 28; break;
                case 76:  base = 180; break;
                case 77:  base = 40; break;
                case 78:  base = 67; break;
                case 79:  base = 231; break;
                case 80:  base = 145; break;
                case 81:  base = 58; break;
                case 82:  base = 206; break;
                case 83:  base = 190; break;
                case 84:  base = 73; break;
                case 85:  base = 83; break;
                case 86:  base = 89; break;
                case 87:  base = 135; break;
                case 88:  base = 5; break;
                case 89:  base = 225; break;
                case 90:  base = 71; break;
                case 91:  base = 103; break;
                case 92:  base = 155; break;
                case 93:  base = 236; break;
                case 94:  base = 39; break;
                case 95:  base = 38; break;
                case 96:  base = 178; break;
                case 97:  base = 59; break;
                case 98:  base = 207; break;
                case 99:  base = 208; break;
                case 100:  base = 228; break;
                case 101:  base = 101; break;
                case 102:  base = 94; break;
                case 103:  base = 189; break;
                case 104:  base = 91; break;
                case 105:  base = 232; break;
                case 106:  base = 203; break;
                case 107:  base = 159; break;
                case 108:  base = 60; break;
                case 109:  base = 115; break;
                case 110:  base = 247; break;
                case 111:  base = 119; break;
                case 112:  base = 55; break;
                case 113:  base = 66; break;
                case 114:  base = 230; break;
                case 115:  base = 175; break;
                case 116:  base = 90; break;
                case 117:  base = 128; break;
                case 118:  base = 64; break;
                case 119:  base = 248; break;
                case 120:  base = 61; break;
                case 121:  base = 3; break;
                case 122:  base = 157; break;
                case 123:  base = 198; break;
                case 124:  base = 144; break;
                case 125:  base = 82; break;
                case 126:  base = 108; break;
                case 127:  base = 44; break;
                case 128:  base = 16; break;
                case 129:  base = 243; break;
                case 130:  base = 212; break;
                case 131:  base = 112; break;
                case 132:  base = 32; break;
                case 133:  base = 191; break;
                case 134:  base = 242; break;
                case 135:  base = 43; break;
                case 136:  base = 187; break;
                case 137:  base = 75; break;
                case 138:  base = 24; break;
                case 139:  base = 152; break;
                case 140:  base = 51; break;
                case 141:  base = 220; break;
                case 142:  base = 88; break;
                case 143:  base = 11; break;
                case 144:  base = 177; break;
                case 145:  base = 80; break;
                case 146:  base = 133; break;
                case 147:  base = 62; break;
                case 148:  base = 254; break;
                case 149:  base = 27; break;
                case 150:  base = 136; break;
                case 151:  base = 53; break;
                case 152:  base = 215; break;
                case 153:  base = 226; break;
                case 154:  base = 10; break;
                case 155:  base = 100; break;
                case 156:  base = 221; break;
                case 157:  base = 97; break;
                case 158:  base = 52; break;
                case 159:  base = 76; break;
                case 160:  base = 17; break;
                case 161:  base = 200; break;
                case 162:  base = 235; break;
                case 163:  base = 233; break;
                case 164:  base = 130; break;
                case 165:  base = 209; break;
                case 166:  base = 123; break;
                case 167:  base = 131; break;
                case 168:  base = 255; break;
                case 169:  base = 34; break;
                case 170:  base = 113; break;
                case 171:  base = 54; break;
                case 172:  base = 165; break;
                case 173:  base = 126; break;
                case 174:  base = 99; break;
                case 175:  base = 245; break;
                case 176:  base = 18; break;
                case 177:  base = 107; break;
                case 178:  base = 68; break;
                case 179:  base = 50; break;
                case 180:  base = 173; break;
                case 181:  base = 224; break;
                case 182:  base = 147; break;
                case 183:  base = 234; break;
                case 184:  base = 110; break;
                case 185:  base = 78; break;
                case 186:  base = 35; break;
                case 187:  base = 139; break;
                case 188:  base = 96; break;
                case 189:  base = 161; break;
                case 190:  base = 229; break;
                case 191:  base = 12; break;
                case 192:  base = 249; break;
                case 193:  base = 138; break;
                case 194:  base = 22; break;
                case 195:  base = 30; break;
                case 196:  base = 21; break;
                case 197:  base = 153; break;
                case 198:  base = 104; break;
                case 199:  base = 166; break;
                case 200:  base = 124; break;
                case 201:  base = 109; break;
                case 202:  base = 19; break;
                case 203:  base = 141; break;
                case 204:  base = 0; break;
                case 205:  base = 92; break;
                case 206:  base = 134; break;
                case 207:  base = 211; break;
                case 208:  base = 117; break;
                case 209:  base = 163; break;
                case 210:  base = 93; break;
                case 211:  base = 56; break;
                case 212:  base = 41; break;
                case 213:  base = 26; break;
                case 214:  base = 6; break;
                case 215:  base = 244; break;
                case 216:  base = 192; break;
                case 217:  base = 129; break;
                case 218:  base = 246; break;
                case 219:  base = 7; break;
                case 220:  base = 140; break;
                case 221:  base = 143; break;
                case 222:  base = 196; break;
                case 223:  base = 142; break;
                case 224:  base = 86; break;
                case 225:  base = 169; break;
                case 226:  base = 160; break;
                case 227:  base = 241; break;
                case 228:  base = 13; break;
                case 229:  base = 227; break;
                case 230:  base = 150; break;
                case 231:  base = 8; break;
                case 232:  base = 174; break;
                case 233:  base = 14; break;
                case 234:  base = 210; break;
                case 235:  base = 33; break;
                case 236:  base = 23; break;
                case 237:  base = 37; break;
                case 238:  base = 98; break;
                case 239:  base = 182; break;
                case 240:  base = 171; break;
                case 241:  base = 216; break;
                case 242:  base = 238; break;
                case 243:  base = 186; break;
                case 244:  base = 63; break;
                case 245:  base = 74; break;
                case 246:  base = 9; break;
                case 247:  base = 137; break;
                case 248:  base = 205; break;
                case 249:  base = 252; break;
                case 250:  base = 20; break;
                case 251:  base = 253; break;
                case 252:  base = 193; break;
                case 253:  base = 118; break;
                case 254:  base = 79; break;
                default:  base = 223; break;
            }
            // k1 starts from the salt's low byte minus the base, wrapped into 0 to 255. For
            // example, salt 16212 has low byte 84; with a base of 100, 84 − 100 = −16, which wraps
            // to 240.
            int shift = base;
            int k1 = (salt & 0xff) - shift;
            if (k1 < 0) k1 += 256;
            // k2 starts from the salt's second byte minus the base. Masking with 0xffff first
            // makes negative salts work: −31042 & 0xffff = 34494, whose second byte is 134 and low
            // byte 190.
            int k2 = ((salt & 0xffff) >>> 8) - shift;
            if (k2 < 0) k2 += 256;
            // Even positions are unmasked with k1 and odd positions with k2. Each key then changes
            // based on the char it has just restored, so the chars must be processed strictly in
            // order.
            for (int k = 0; k < chars.length; k++) {
                if ((k % 2) == 0) {
                    chars[k] ^= k1;
                    // Within 8 bits, (k << 5 | k >>> 3) is a left rotation by 5, which works only
                    // because k is kept in 0 to 255. For example, 0x81 rotates to 0x30, and that
                    // value is then XORed with the restored char.
                    k1 = (k1 << 5 | k1 >>> 3) ^ chars[k];
                    k1 &= 0xff;
                } else {
                    chars[k] ^= k2;
                    k2 = (k2 << 5 | k2 >>> 3) ^ chars[k];
                    k2 &= 0xff;
                }
            }
            // Interning lets the decoded strings share storage with equal string literals.
            decodedStrings[hash] = new String(chars).intern();
        }
        return decodedStrings[hash];
    }
    /**
     * Filled by the static initializer in chunk order; the decoder looks entries up by the
     * computed slot.
     */
    private static final String[] encryptedStrings = new String[56];
    private static final String[] decodedStrings = new String[56];
    // Splits the two packed sources into length-prefixed chunks and unmasks each one into the string table.
    static {
        String src = "";
        int srcLength = "".length();
        char ch = '\u00b9';
        int pos = -1;
        // Each source has its own key: 112 here and 87 for the second source. The key is combined
        // with a per-position mask.
        int key = 112;
        boolean lastPart = false;
        int i = 0;
        while (true) {
            // substring throws if a length char points past the end of the source, so each length
            // must fit in what remains.
            char[] chars = src.substring(++pos, pos + ch).toCharArray();
            int k = 0;
            do {
                int mask;
                // The mask cycles through seven values by position within the chunk. At k = 9, k %
                // 7 = 2 gives 73, and with key 112 the char is XORed with 112 ^ 73 = 57.
                switch (k % 7) {
                    case 0:  mask = 54; break;
                    case 1:  mask = 58; break;
                    case 2:  mask = 73; break;
                    case 3:  mask = 22; break;
                    case 4:  mask = 79; break;
                    case 5:  mask = 56; break;
                    default:  mask = 24; break;
                }
                // A do-while runs at least once, so every chunk is expected to have at least one
                // char.
                chars[k] ^= key ^ mask;
                k++;
            } while (k < chars.length);
            encryptedStrings[i++] = new String(chars).intern();
            // Stepping pos by the chunk length lands on the next length char. Reaching the end of
            // the current source ends its chunk sequence.
            if ((pos += ch) < srcLength) {
                ch = src.charAt(pos);
            } else if (!lastPart) {
                src = "";
                srcLength = "".length();
                ch = 'C';
                pos = -1;
                key = 87;
                lastPart = true;
            } else {
                // The loop ends after the second source's last chunk. Each chunk fills one slot,
                // so together the sources may hold at most 56 chunks.
                break;
            }
        }
    }
}
