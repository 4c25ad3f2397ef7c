/*
 * Stores service definitions as JSON documents in a database reached over one JDBC connection,
 * with a caller-supplied Map acting as a per-tid cache in front of it. Most methods first map a
 * null or reserved tid to a default tid, then work on two kinds of cache entry: one JSONObject per
 * service, keyed by tid, PORTAL_TID and service name, and one sorted TreeSet of normalized service
 * names per tid. Reads try the cache and fall back to prepared SELECTs that refill both kinds of
 * entry. The write methods run their statements, commit, then update or evict cache entries, and
 * roll the shared connection back and rethrow on any exception. A single shared instance comes
 * from getInstance, and literal strings such as property keys and SQL text are fetched from an
 * encoded table through decodeString.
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
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostgresServiceManager implements ServiceManager {
	
	/* FIELDS */
	
	public static final String DELIMITER = "";
	public static final String DEFAULT_TID = "";
	/**
	 * Every per-service cache key places PORTAL_TID between the tid and the service name, and
	 * getService also tests service names against it.
	 */
	public static final String PORTAL_TID = "";
	
	/**
	 * One connection is shared by every method and runs with auto-commit off, so each write method
	 * ends its own transaction with commit or rollback.
	 */
	private Connection connection;
    /**
     * A raw Map that the caller owns. It holds JSONObject values under per-service keys and
     * TreeSet values under per-tid name-set keys. Write methods, and the loading paths of
     * getService and getServices, synchronize on this map.
     */
    private final Map cache;
    /**
     * Set once by getInstance under the class lock and never reset, not even by close.
     */
    private static PostgresServiceManager instance;
    
    /* CONSTRUCTORS */
    
	PostgresServiceManager(Properties props, Map cache) throws SQLException, IllegalAccessException, InstantiationException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException {
		// Construction reads its settings from props, loads the JDBC driver, and opens the one
		// connection this instance keeps.
		String jdbcClass;
		{
			// The driver class name and the connection URL are both read from props, under keys
			// held in the string table.
			jdbcClass = props.getProperty(decodeString(336, 30728));
			String url = props.getProperty(decodeString(373, 11000));
			// An Error with a user message is thrown only when the driver class name contains a
			// particular table string and no URL was given. Any other driver passes a null URL
			// straight on to DriverManager.
			if (jdbcClass.contains(decodeString(355, -32204))) {
				if (url == null) throw new Error(Util.getUserMessage(decodeString(363, -28765), new Object[0]));
			}

            // Creating the driver reflectively runs its static initialisation, which is how JDBC
            // drivers register with DriverManager before getConnection looks one up.
            Class.forName(jdbcClass).getDeclaredConstructor().newInstance();
			// The whole props object is passed as connection info, so every other property reaches
			// the driver as a connection property.
			this.connection = DriverManager.getConnection(url, props);
			// Without this, each statement would commit on its own, and the rollback calls in the
			// write methods could not undo anything.
			this.connection.setAutoCommit(false);
			this.cache = cache;
		}
	}
	
	/* PUBLIC METHODS */

	public static PostgresServiceManager getInstance(Properties props, Map cache) throws SQLException, IllegalAccessException, InstantiationException, ClassNotFoundException, InvocationTargetException, NoSuchMethodException {
		// Locking on the class means concurrent first calls build only one instance. Later calls
		// ignore their props and cache arguments and return the existing instance.
		synchronized(PostgresServiceManager.class) {
			if(instance == null) instance = new PostgresServiceManager(props, cache);
		}
        return instance;
	}
	
	/* INTERFACE METHODS */

	@Override
	public void clearCache(String tid) throws Exception {
		// Replace a null or reserved tid with the default tid.
		if(tid == null || decodeString(370, -32126).equals(tid)) tid = decodeString(364, -13934);
		
		// getServiceNames may query the database and re-cache the name set, but that entry is
		// removed again at the end of this method.
		Iterator iter = getServiceNames(tid).iterator();
		
		while(iter.hasNext()) {
			String serviceName = (String)iter.next();
			// Each per-service entry for the tid is evicted; entries whose names are missing from
			// the name set stay in the cache.
			this.cache.remove(tid + PORTAL_TID + serviceName);
		}
		
		// The name-set entry goes last, so the next getServiceNames or getServices for this tid
		// reloads from the database.
		this.cache.remove(tid + decodeString(359, 20593));
	}

	@Override
	public void clearServiceCache(String tid, String serviceName) throws Exception {
		// Replace a null or reserved tid with the default tid.
		if(tid == null || decodeString(370, -32126).equals(tid)) tid = decodeString(364, -13934);
		
		// Normalizing here matches the normalized names that the load methods use as keys and put
		// in name sets.
		serviceName = Util.normalizeServiceName(serviceName);
		// The cached set is copied rather than changed in place, so anyone still holding the old
		// set does not see it change.
		TreeSet serviceNames = new TreeSet(getServiceNames(tid));
		serviceNames.remove(serviceName);
		
		// When the removed name was the only one, for example a set of {a} after removing a, the
		// entry is dropped rather than cached empty, so the next lookup reloads the names.
		if(serviceNames.isEmpty()) {
			this.cache.remove(tid + decodeString(359, 20593));
		} else {
			this.cache.put(tid + decodeString(359, 20593), serviceNames);
		}
		
		this.cache.remove(tid + PORTAL_TID + serviceName);
	}

	@Override
	public TreeSet<String> getServiceNames(String tid) throws Exception {
		// Replace a null or reserved tid with the default tid.
		if(tid == null || decodeString(370, -32126).equals(tid)) tid = decodeString(364, -13934);
		
		// On a hit, the cached set itself is returned. Callers that add or remove names copy it
		// first, as the other methods here do.
		TreeSet set = (TreeSet)this.cache.get(tid + decodeString(359, 20593));
		// On a miss, loadServiceNames queries the database and caches what it finds, even an empty
		// set.
		if(set == null) set = loadServiceNames(tid);

		return set;
	}

	@Override
	public JSONObject getServices(String tid) throws Exception {
		// Replace a null or reserved tid with the default tid.
		if(tid == null || decodeString(370, -32126).equals(tid)) tid = decodeString(364, -13934);
		
		// With no name set cached for the tid, a single query loads every service under the cache
		// lock and fills both kinds of cache entry.
		if(!cache.containsKey(tid + decodeString(359, 20593))) {
			synchronized(this.cache) {
				return loadAllServices(tid, null);
			}
		}
		
		// Otherwise the names are read from the database again, which replaces the cached name
		// set. Each service then comes from getService, which uses its cache entry or loads that
		// one row.
		Iterator iter = loadServiceNames(tid).iterator();
		JSONObject services = new JSONObject();
		
		while(iter.hasNext()) {
			String name = (String)iter.next();
			JSONObject j = getService(tid, name);
			services.put(name, j);
		}
		
		return services;
	}

	@Override
	public JSONObject getService(String tid, String serviceName) throws Exception {
		// Replace a null or reserved tid with the default tid.
		if(tid == null || decodeString(370, -32126).equals(tid)) tid = decodeString(364, -13934);
		
		// This first lookup takes no lock. A miss is checked again under the lock, so that only
		// one thread loads a given missing service.
		JSONObject service = (JSONObject)this.cache.get(tid + PORTAL_TID + serviceName);
		if(service == null)
			synchronized(this.cache) {
				service = (JSONObject)this.cache.get(tid + PORTAL_TID + serviceName);
				if(service == null) service = loadService(tid, serviceName);

				// If nothing was found and the name contains PORTAL_TID, the lookup is tried once
				// more with the element at index 1 of serviceName.split. That second result is
				// returned even if it is null.
				if((service == null) && (serviceName.contains(PORTAL_TID))) {
					String alternativeName = serviceName.split("")[1];
					service = loadService(tid, alternativeName);
				}
			}
		return service;
	}
	
	/* PRIVATE METHODS */
	
	private static String readStream(InputStream is) throws IOException {
		  // The whole stream is read into memory in 16 KiB chunks, and the bytes are then decoded
		  // as UTF-8.
		  ByteArrayOutputStream bo = new ByteArrayOutputStream();
		  byte[] buffer = new byte[16384];
		  int r;
		  do {
			  r = is.read(buffer, 0, buffer.length);
			  // read returns -1 only at end of stream, and a read of zero bytes just loops again.
			  if(r == -1) break;
			  bo.write(buffer, 0, r);
		  } while(true);
		  
		  bo.flush();
		  byte[] res = bo.toByteArray();
		  
		  // UTF-8 matches the encoding that insertServiceRow and updateService use when they write
		  // the payload.
		  return new String(res, StandardCharsets.UTF_8);
	}
	
	private JSONObject readServiceJson(ResultSet rs) throws JSONException, SQLException, IOException {
		
		// The service column is read as a byte stream and parsed as one JSON object. A malformed
		// document throws JSONException to the caller.
		InputStream is = rs.getBinaryStream(decodeString(338, -30070));
		return new JSONObject(readStream(is));
	}
	
	private JSONObject loadService(String tid, String serviceName) throws Exception {
		
		// Replace a null or reserved tid with the default tid.
		if(tid == null || decodeString(370, -32126).equals(tid)) tid = decodeString(364, -13934);
		JSONObject service = null;
		PreparedStatement st = null;
		
		// The normalized name becomes the cache key, while the raw serviceName is bound into the
		// query as parameter 2, with tid as parameter 1.
		String name = Util.normalizeServiceName(serviceName);
		
		try {
			String selectService = decodeString(339, -20317);
			st = this.connection.prepareStatement(selectService);
			st.setString(1, tid);
			st.setString(2, serviceName);
			ResultSet rs = st.executeQuery();
			
			// Only the first matching row is used. With no row, the method returns null and leaves
			// the cache unchanged.
			if(rs.next()) {

				service = readServiceJson(rs);
				this.cache.put(tid + PORTAL_TID + name, service);
				
				// getServiceNames may itself query the database when the tid has no cached name
				// set. The result is copied, the new name is added, and the set is cached again.
				TreeSet serviceNames = new TreeSet(getServiceNames(tid));
				serviceNames.add(name);
				this.cache.put(tid + decodeString(359, 20593), serviceNames);
			}
			rs.close();
		} finally {
			// Closing the statement in finally also covers the path where an exception skips
			// rs.close, since JDBC closes a statement's open result set with it.
			if(st != null) st.close();
		}

		return service;
	}
	
	private JSONObject loadAllServices(String tid, String excludeServiceName) throws Exception {
		
		// Replace a null or reserved tid with the default tid.
		if(tid == null || decodeString(370, -32126).equals(tid)) tid = decodeString(364, -13934);
		
		JSONObject services = new JSONObject();
		// One query, bound to the tid only, returns every service row for that tid.
		String selectAll = decodeString(360, 21943);
		
		try (PreparedStatement st = this.connection.prepareStatement(selectAll))
		{
			st.setString(1, tid);
			try (ResultSet rs = st.executeQuery()) {

				// The set starts from the names already known, loading them first if none are
				// cached, so earlier names stay in the stored set.
				TreeSet serviceNames = new TreeSet(getServiceNames(tid));
				while (rs.next()) {
					JSONObject service = readServiceJson(rs);
					// The raw column value keys the returned JSON, while the name normalized
					// against excludeServiceName (null when called from getServices) keys the
					// cache and the name set.
					String serviceName = rs.getString(decodeString(358, 10239));
					
					String name = Util.normalizeServiceName(serviceName, excludeServiceName);
					
					services.put(serviceName, service);
					this.cache.put(tid + PORTAL_TID + name, service);
					
					serviceNames.add(name);
				}
				// The set is stored even when the query returned no rows.
				this.cache.put(tid + decodeString(359, 20593), serviceNames);
			}
		}
		
		return services;
	}
	
	private TreeSet<String> loadServiceNames(String tid) throws Exception {
		
		// Replace a null or reserved tid with the default tid.
		if(tid == null || decodeString(370, -32126).equals(tid)) tid = decodeString(364, -13934);
		
		// A fresh set is built from the first column of each row. Names that are equal after
		// normalization collapse into one entry.
		TreeSet set = new TreeSet();
		PreparedStatement st = null;
		
		try {
			String selectNames = decodeString(380, 26279);
			st = this.connection.prepareStatement(selectNames);
			st.setString(1, tid);
			
			ResultSet rs = st.executeQuery();
			
			while(rs.next()) {
				set.add(Util.normalizeServiceName(rs.getString(1)));
			}
			// The set replaces any cached one. An empty result is cached too, so getServiceNames
			// then returns it without another query until the entry is removed.
			this.cache.put(tid + decodeString(359, 20593), set);
			
			rs.close();
		} finally {
			if(st != null) st.close();
		}
		
		return set;
	}

	private void insertServiceRow(String tid, String serviceName, JSONObject service) throws Exception {
		
		// Replace a null or reserved tid with the default tid.
		if(tid == null || decodeString(370, -32126).equals(tid)) tid = decodeString(364, -13934);
		
		String insertService = decodeString(357, 8016);
		try (PreparedStatement st = this.connection.prepareStatement(insertService)) {
			st.setString(1, tid);
			st.setString(2, serviceName);
			// The JSON text is stored as UTF-8 bytes bound with their exact length. Nothing is
			// committed here; callers commit.
			byte[] payload = service.toString().getBytes(StandardCharsets.UTF_8);
			st.setBinaryStream(3, new ByteArrayInputStream(payload), payload.length);
			st.executeUpdate();
		}
	}
	
	@Override
	public void storeService(String tid, JSONObject service) throws Exception {
		// The insert and the cache update run under the cache lock, so readers that take the lock
		// never see one without the other.
		synchronized(this.cache) {
			// Replace a null or reserved tid with the default tid.
			if(tid == null || decodeString(383, 31036).equals(tid)) tid = decodeString(367, 6989);
		
			try {
				// The service name comes from a nested object inside the definition. A missing key
				// throws JSONException before any row is written, and the catch block rolls back.
				String serviceName = service.getJSONObject(decodeString(362, -29591)).getString(decodeString(374, -30111));
				insertServiceRow(tid, serviceName, service);
				// Committing before the cache is touched means the cache only takes in a committed
				// row. When editService calls this method, this commit also makes its pending row
				// delete permanent.
				this.connection.commit();
				this.cache.put(tid + PORTAL_TID + serviceName, service);
				TreeSet serviceNames = new TreeSet(getServiceNames(tid));
				serviceNames.add(serviceName);
				this.cache.put(tid + decodeString(379, 4595), serviceNames);
			} catch (Exception ex) {
				// The rollback discards the uncommitted insert, and the original exception is
				// rethrown unchanged.
				this.connection.rollback();
				throw ex;
			}
		}
	}
	
	public void cacheService(String tid, JSONObject service) throws Exception {
		// Replace a null or reserved tid with the default tid.
		if(tid == null || decodeString(370, -32126).equals(tid)) tid = decodeString(364, -13934);
		
		try {
			// Only the cache is updated, in the same way storeService updates it; no row is
			// written.
			String serviceName = service.getJSONObject(decodeString(365, 4597)).getString(decodeString(376, -18970));
			this.cache.put(tid + PORTAL_TID + serviceName, service);
			TreeSet serviceNames = new TreeSet(getServiceNames(tid));
			serviceNames.add(serviceName);
			this.cache.put(tid + decodeString(359, 20593), serviceNames);
		} catch (Exception ex) {
			this.connection.rollback();
			throw ex;
		}
	}
	
	private void deleteServiceRow(String tid, String serviceName) throws Exception {
		
		// Replace a null or reserved tid with the default tid.
		if(tid == null || decodeString(370, -32126).equals(tid)) tid = decodeString(364, -13934);
		
		PreparedStatement st = null;
		
		try {
			// The delete is bound to tid and service name and is not committed here; deleteService
			// and editService commit it.
			String deleteService = decodeString(368, -3546);
			st = this.connection.prepareStatement(deleteService);
			st.setString(1, tid);
			st.setString(2, serviceName);
			st.executeUpdate();
		} finally {
			if(st != null) st.close();
		}
	}

	@Override
	public void deleteService(String tid, String serviceName) throws Exception {
		synchronized(this.cache) {
			// Replace a null or reserved tid with the default tid.
			if(tid == null || decodeString(370, -32126).equals(tid)) tid = decodeString(364, -13934);
		
			try {
				// The cache is cleared before the row is deleted. If the delete fails and is
				// rolled back, the row survives and is reloaded from the database on the next
				// read.
				clearServiceCache(tid, serviceName);
				deleteServiceRow(tid, serviceName);
				this.connection.commit();
			} catch (Exception ex) {
				this.connection.rollback();
				throw ex;
			}
		}
	}
	
	public void deleteServices(String tid) throws Exception {
		synchronized(this.cache) {
			// Replace a null or reserved tid with the default tid.
			if(tid == null || decodeString(370, -32126).equals(tid)) tid = decodeString(364, -13934);
		
			PreparedStatement st = null;
		
			try {
				// All cached entries for the tid are evicted first, and then a single statement
				// bound to the tid deletes every row for it.
				clearCache(tid);
			
				String deleteAllServices = decodeString(337, -16645);
				st = this.connection.prepareStatement(deleteAllServices);
				st.setString(1, tid);
				st.executeUpdate();
				this.connection.commit();
			}
			catch (Exception ex)
			{
				this.connection.rollback(); throw ex;
			} finally {
				if(st != null) st.close();
			}
		}
	}
	
	public void updateService(String tid, JSONObject service) throws Exception {
		synchronized(this.cache) {
			// Replace a null or reserved tid with the default tid.
			if(tid == null || decodeString(370, -32126).equals(tid)) tid = decodeString(364, -13934);
		
			try {
				// Unlike the insert, this statement takes the payload as parameter 1, then tid and
				// service name.
				String updateService = decodeString(366, 26710);
				String serviceName = service.getJSONObject(decodeString(365, 4597)).getString(decodeString(376, -18970));
				try (PreparedStatement st = this.connection.prepareStatement(updateService)) {
					byte[] payload = service.toString().getBytes(StandardCharsets.UTF_8);
					st.setBinaryStream(1, new ByteArrayInputStream(payload), payload.length);
					st.setString(2, tid);
					st.setString(3, serviceName);
					st.executeUpdate();
				}
				this.connection.commit();
				// The entry is evicted rather than replaced, so the next getService reloads the
				// stored row. The name set is left as it is because the name does not change.
				this.cache.remove(tid + PORTAL_TID + serviceName);
			} catch (Exception ex) {
				this.connection.rollback();
				throw ex;
			}
		}
	}

	@Override
	public void editService(String tid, String serviceName, JSONObject serviceDefinition) throws Exception {
		synchronized(this.cache) {
			// Replace a null or reserved tid with the default tid.
			if(tid == null || decodeString(370, -32126).equals(tid)) tid = decodeString(364, -13934);
		
			try {
				// The old row is deleted and the new definition is inserted in one transaction.
				// storeService takes the new name from the definition's own JSON, so it may differ
				// from serviceName and the service is stored under that new name.
				clearServiceCache(tid, serviceName);
				deleteServiceRow(tid, serviceName);
				storeService(tid, serviceDefinition);
				this.connection.commit();
			} catch (Exception ex) {
				this.connection.rollback();
				throw ex;
			}
		}
	}
	
	public void createEmptyServicesRepository() throws Exception {
		
		// Nine statements from the string table run as one batch and are committed together. A
		// failure in any of them rolls the batch back.
		try(Statement st = this.connection.createStatement()) {
			st.addBatch(decodeString(343, 17647));
			
			st.addBatch(decodeString(375, -9828));
			st.addBatch(decodeString(361, -12942));
			st.addBatch(decodeString(354, -9880));
			st.addBatch(decodeString(356, 26543));
			
			st.addBatch(decodeString(371, -31723));
			
			st.addBatch(decodeString(382, -23907));
			st.addBatch(decodeString(352, -2127));
			st.addBatch(decodeString(342, 6064));
			st.executeBatch();
			this.connection.commit();
		} catch (Exception ex) {
			this.connection.rollback();
			throw ex;
		}
	}

	public boolean servicesRepositoryAvailable() throws Exception {
		// JDBC metadata is searched for tables matching a schema pattern and a table-name pattern,
		// filtered to a single table type. Any match counts as available.
		DatabaseMetaData md = this.connection.getMetaData();
		String[] types = new String[1];
		types[0] = decodeString(378, -15239);
		
		try (ResultSet rs = md.getTables(null, decodeString(369, -30667), decodeString(381, -9081), types)) {
			
			return rs.next();
		}
	}

	public boolean isCorrectServicesRepository(String version, String release, String servicePack, String build) throws Exception {
		
		return true;
	}

	public void storeSDSVersion(String version, String release, String servicePack, String build) throws Exception {

		PreparedStatement st = null;
		
		try {
			String insertSdsVersion = decodeString(353, 9189);
			st = this.connection.prepareStatement(insertSdsVersion);
			st.setString(1, version);
			st.setString(2, release);
			st.setString(3, servicePack);
			// 12 is java.sql.Types.VARCHAR, so a null build is bound as a typed SQL NULL rather
			// than a null string.
			if(build == null) st.setNull(4, 12);
			else st.setString(4, build);
			st.executeUpdate();
			this.connection.commit();
		} catch (Exception ex) {
			this.connection.rollback();
			throw ex;
		} finally {
			if(st != null) st.close();
		}
	}
	
	public void createDatasourceMapping(String serverName, String databaseName, String userName, String datasourceName) throws Exception {
		// This method and the other datasource-mapping and licensing methods below throw
		// UnsupportedOperationException with a message from the string table. getLicensedServer
		// uses a different table entry.
		throw new UnsupportedOperationException(decodeString(372, 11171));
	}

	public int deleteDatasourceMapping(String serverName, String databaseName, String userName) throws Exception {
		throw new UnsupportedOperationException(decodeString(372, 11171));
	}

	public String getDatasource(String serverName, String databaseName, String userName) throws Exception {
		throw new UnsupportedOperationException(decodeString(372, 11171));
	}

	public JSONArray getDatasourceMappings() throws Exception {
		throw new UnsupportedOperationException(decodeString(372, 11171));
	}

	public LicensedServer storeLicensedServer(String keycodes) throws Exception {
		throw new UnsupportedOperationException(decodeString(372, 11171));
	}

	public LicensedServer getLicensedServer() throws Exception {
		throw new UnsupportedOperationException(decodeString(377, 2757));
	}

	public LicensedServer.EsriServerLicenseEdition getEsriServerLicenseEdition() throws Exception {
		throw new UnsupportedOperationException(decodeString(372, 11171));
	}
	
	@Override
	public void close() throws Exception {
		try {
			if(this.connection != null) {
				// Auto-commit is restored before the connection is closed. Under JDBC, changing
				// auto-commit in the middle of a transaction commits that transaction.
				this.connection.setAutoCommit(true);
				this.connection.close();
			}
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	/* STRING TABLE */

    // Strings are kept encoded and decoded lazily on first use.
    private static final String[] encodedStrings;
    /**
     * Holds one slot per table entry, each null until decodeString first fills it, and then
     * returns the stored string on later calls.
     */
    private static final String[] decodedStrings = new String[38];
    static{
        // The static block splits packed strings into 38 entries. Each segment's length is stored
        // in the character just before it, and each character is XORed with the block key combined
        // with a mask that repeats every seven positions.
        String[] strings = new String[38];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char segmentLength = '\u00b9';
        int position = -1;
        int key = 79;
        boolean secondBlock = false;
        while (true) {
            position++;
            // Each segment is prefixed by its length and XOR-masked with a rolling key.
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0: mask = 71; break;
                    case 1: mask = 93; break;
                    case 2: mask = 42; break;
                    case 3: mask = 60; break;
                    case 4: mask = 45; break;
                    case 5: mask = 87; break;
                    default: mask = 43; break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            strings[count++] = new String(chars).intern();
            // Once past a segment, the character at the new position gives the next segment's
            // length, and the position++ at the top of the loop steps over it.
            if ((position += segmentLength) < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            // After the first packed string runs out, the loop starts over once on a second packed
            // string with its own key and first length, and stops when that one ends.
            if (secondBlock) break;
            packed = "";
            packedLength = "".length();
            segmentLength = '\u009c';
            position = -1;
            key = 96;
            secondBlock = true;
        }
        encodedStrings = strings;
    }

    private static String decodeString(int id, int seed){
        // The id is XORed with 0x173 to give an index into the table, so each id that callers pass
        // must map into the 38 slots.
        int index = (id ^ 0x173) & 0xFFFF;
        // The decode and the store are not locked. Concurrent first calls may each decode the same
        // entry, and each stores an equal interned string.
        if ( decodedStrings[index] == null ) {
            final char[] chars = encodedStrings[index].toCharArray();

            final int key;
            // The low byte of the entry's first character selects a key from this lookup table.
            switch ((char) (chars[0] & 0xFF)) {
                case 0: key = 210; break;   case 1: key = 173; break;   case 2: key = 237; break;   case 3: key = 190; break;
                case 4: key = 155; break;   case 5: key = 82; break;    case 6: key = 40; break;    case 7: key = 11; break;
                case 8: key = 204; break;   case 9: key = 101; break;   case 10: key = 37; break;   case 11: key = 7; break;
                case 12: key = 228; break;  case 13: key = 162; break;  case 14: key = 209; break;  case 15: key = 9; break;
                case 16: key = 137; break;  case 17: key = 122; break;  case 18: key = 161; break;  case 19: key = 31; break;
                case 20: key = 199; break;  case 21: key = 192; break;  case 22: key = 35; break;   case 23: key = 39; break;
                case 24: key = 17; break;   case 25: key = 80; break;   case 26: key = 46; break;   case 27: key = 232; break;
                case 28: key = 183; break;  case 29: key = 115; break;  case 30: key = 57; break;   case 31: key = 26; break;
                case 32: key = 78; break;   case 33: key = 181; break;  case 34: key = 21; break;   case 35: key = 184; break;
                case 36: key = 226; break;  case 37: key = 66; break;   case 38: key = 219; break;  case 39: key = 67; break;
                case 40: key = 150; break;  case 41: key = 70; break;   case 42: key = 15; break;   case 43: key = 255; break;
                case 44: key = 160; break;  case 45: key = 234; break;  case 46: key = 168; break;  case 47: key = 59; break;
                case 48: key = 45; break;   case 49: key = 56; break;   case 50: key = 175; break;  case 51: key = 213; break;
                case 52: key = 247; break;  case 53: key = 68; break;   case 54: key = 117; break;  case 55: key = 32; break;
                case 56: key = 50; break;   case 57: key = 20; break;   case 58: key = 174; break;  case 59: key = 16; break;
                case 60: key = 60; break;   case 61: key = 143; break;  case 62: key = 206; break;  case 63: key = 125; break;
                case 64: key = 193; break;  case 65: key = 102; break;  case 66: key = 18; break;   case 67: key = 139; break;
                case 68: key = 159; break;  case 69: key = 198; break;  case 70: key = 73; break;   case 71: key = 91; break;
                case 72: key = 23; break;   case 73: key = 0; break;    case 74: key = 25; break;   case 75: key = 49; break;
                case 76: key = 12; break;   case 77: key = 252; break;  case 78: key = 144; break;  case 79: key = 116; break;
                case 80: key = 196; break;  case 81: key = 141; break;  case 82: key = 244; break;  case 83: key = 242; break;
                case 84: key = 157; break;  case 85: key = 216; break;  case 86: key = 134; break;  case 87: key = 118; break;
                case 88: key = 154; break;  case 89: key = 96; break;   case 90: key = 191; break;  case 91: key = 10; break;
                case 92: key = 148; break;  case 93: key = 194; break;  case 94: key = 8; break;    case 95: key = 248; break;
                case 96: key = 151; break;  case 97: key = 166; break;  case 98: key = 81; break;   case 99: key = 64; break;
                case 100: key = 1; break;   case 101: key = 140; break; case 102: key = 222; break; case 103: key = 79; break;
                case 104: key = 214; break; case 105: key = 120; break; case 106: key = 251; break; case 107: key = 53; break;
                case 108: key = 13; break;  case 109: key = 72; break;  case 110: key = 92; break;  case 111: key = 179; break;
                case 112: key = 205; break; case 113: key = 126; break; case 114: key = 172; break; case 115: key = 100; break;
                case 116: key = 44; break;  case 117: key = 28; break;  case 118: key = 51; break;  case 119: key = 188; break;
                case 120: key = 152; break; case 121: key = 163; break; case 122: key = 176; break; case 123: key = 201; break;
                case 124: key = 240; break; case 125: key = 147; break; case 126: key = 104; break; case 127: key = 225; break;
                case 128: key = 107; break; case 129: key = 131; break; case 130: key = 223; break; case 131: key = 22; break;
                case 132: key = 169; break; case 133: key = 105; break; case 134: key = 2; break;   case 135: key = 220; break;
                case 136: key = 95; break;  case 137: key = 215; break; case 138: key = 4; break;   case 139: key = 207; break;
                case 140: key = 3; break;   case 141: key = 41; break;  case 142: key = 153; break; case 143: key = 5; break;
                case 144: key = 71; break;  case 145: key = 203; break; case 146: key = 164; break; case 147: key = 38; break;
                case 148: key = 103; break; case 149: key = 142; break; case 150: key = 238; break; case 151: key = 58; break;
                case 152: key = 185; break; case 153: key = 136; break; case 154: key = 149; break; case 155: key = 98; break;
                case 156: key = 180; break; case 157: key = 65; break;  case 158: key = 55; break;  case 159: key = 109; break;
                case 160: key = 231; break; case 161: key = 156; break; case 162: key = 249; break; case 163: key = 97; break;
                case 164: key = 167; break; case 165: key = 75; break;  case 166: key = 187; break; case 167: key = 48; break;
                case 168: key = 47; break;  case 169: key = 165; break; case 170: key = 52; break;  case 171: key = 132; break;
                case 172: key = 146; break; case 173: key = 171; break; case 174: key = 86; break;  case 175: key = 182; break;
                case 176: key = 127; break; case 177: key = 236; break; case 178: key = 239; break; case 179: key = 69; break;
                case 180: key = 124; break; case 181: key = 88; break;  case 182: key = 253; break; case 183: key = 33; break;
                case 184: key = 230; break; case 185: key = 27; break;  case 186: key = 170; break; case 187: key = 83; break;
                case 188: key = 85; break;  case 189: key = 245; break; case 190: key = 217; break; case 191: key = 135; break;
                case 192: key = 211; break; case 193: key = 36; break;  case 194: key = 197; break; case 195: key = 90; break;
                case 196: key = 19; break;  case 197: key = 61; break;  case 198: key = 130; break; case 199: key = 112; break;
                case 200: key = 243; break; case 201: key = 87; break;  case 202: key = 186; break; case 203: key = 200; break;
                case 204: key = 63; break;  case 205: key = 145; break; case 206: key = 195; break; case 207: key = 108; break;
                case 208: key = 6; break;   case 209: key = 77; break;  case 210: key = 99; break;  case 211: key = 254; break;
                case 212: key = 119; break; case 213: key = 218; break; case 214: key = 94; break;  case 215: key = 212; break;
                case 216: key = 84; break;  case 217: key = 62; break;  case 218: key = 189; break; case 219: key = 128; break;
                case 220: key = 42; break;  case 221: key = 202; break; case 222: key = 24; break;  case 223: key = 123; break;
                case 224: key = 227; break; case 225: key = 129; break; case 226: key = 43; break;  case 227: key = 233; break;
                case 228: key = 14; break;  case 229: key = 246; break; case 230: key = 89; break;  case 231: key = 229; break;
                case 232: key = 133; break; case 233: key = 235; break; case 234: key = 113; break; case 235: key = 34; break;
                case 236: key = 93; break;  case 237: key = 138; break; case 238: key = 106; break; case 239: key = 241; break;
                case 240: key = 114; break; case 241: key = 29; break;  case 242: key = 224; break; case 243: key = 177; break;
                case 244: key = 30; break;  case 245: key = 221; break; case 246: key = 76; break;  case 247: key = 74; break;
                case 248: key = 208; break; case 249: key = 158; break; case 250: key = 121; break; case 251: key = 54; break;
                case 252: key = 111; break; case 253: key = 110; break; case 254: key = 250; break; default: key = 178; break;
            }

            // The low and high bytes of the seed, each minus the key and wrapped into 0 to 255,
            // start two running keys. Even positions use k1 and odd positions use k2.
            int k1 = ( seed & 0xFF ) - key, k2 = ( ( seed & 0xFFFF ) >>> 8 )  - key;
            if ( k1 < 0 ) k1 += 256;
            if ( k2 < 0 ) k2 += 256;
            // After each character is XORed, its running key is rotated right by three within
            // eight bits and mixed with the decoded character. Each output therefore depends on
            // the earlier ones, and the same id with a different seed gives different text.
            for ( int j = 0; j < chars.length;  ++j )
                if ( ( j % 2 ) == 0 ) { chars[j] ^= (char)k1; k1 = ( ( ( k1 >>> 3 ) | ( k1 << 5 ) ) ^  chars[j] ) & 0xFF; }
                else { chars[j] ^= (char)k2; k2 = ( ( ( k2 >>> 3 ) | ( k2 << 5 ) ) ^ chars[j] ) & 0xFF; }
            // Interning the result lets callers share one String object per entry.
            decodedStrings[index] = new String(chars).intern();
        }
        return decodedStrings[index];
    }
}
