/*
 * Static helpers for local files, delimited text rows and HTTP calls to a portal's sharing items
 * endpoint. unzip extracts a zip stream under a directory, deleteRecursively removes a tree, and
 * parseCSVLine and writeCSVLine read or write one row per call on a Reader or Writer that the
 * caller keeps across calls. The three portal methods each build a URL from the items base, an
 * item id, a decoded suffix and the token. Each passes the connection through configureConnection
 * before its first request and disconnects in a finally block. Most messages, JSON keys and header
 * names come from decodeString, which reads the table the static initializer builds, so that
 * initializer must finish before any of them runs.
 */
package com.esri.sds.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members; the static initializer fills the string tables, logger and resource
 * bundle before any method can run.
 */
public class FileUtil {

	/**
	 * The logger instance.
	 */
	private static final Logger logger;

	/**
	 * Message bundle for the JavaSDSException texts built here, loaded once in the static
	 * initializer under a decoded base name, so a missing bundle fails class initialization.
	 */
	protected static ResourceBundle rb;

	/**
	 * Encoded strings, one per chunk produced by the initializer; decodeString indexes it by an id
	 * derived from its first argument.
	 */
	private static final String[] stringTable;
	/**
	 * Lazy cache parallel to stringTable: an entry stays null until decodeString first decodes
	 * that index, then holds the interned result.
	 */
	private static final String[] decodedStrings;

	static {
		// Build the encoded string table in two passes, each chunk prefixed by its length
		String[] table = new String[34];
		// count is shared by both passes, so the second pass continues filling the table where the
		// first one stopped.
		int count = 0;
		String data = "";
		int dataLength = "".length();
		int chunkLength = 5;
		// pos starts at -1 because each iteration first steps over a length character; the first
		// chunk has no length prefix, so its length is fixed above at 5.
		int pos = -1;
		do {
			pos++;
			table[count++] = decryptChunk(data.substring(pos, pos + chunkLength), 120);
			pos += chunkLength;
			if (pos < dataLength) {
				// The character right after a chunk gives the length of the next chunk; once pos
				// reaches the end the loop stops.
				chunkLength = data.charAt(pos);
			}
		} while (pos < dataLength);

		data = "";
		dataLength = "".length();
		// The second pass starts with a chunk length of 12 and uses key 96 instead of 120.
		chunkLength = '\f';
		pos = -1;
		do {
			pos++;
			table[count++] = decryptChunk(data.substring(pos, pos + chunkLength), 96);
			pos += chunkLength;
			if (pos < dataLength) {
				chunkLength = data.charAt(pos);
			}
		} while (pos < dataLength);

		// Both arrays must be assigned before the decodeString call below, which reads them.
		stringTable = table;
		decodedStrings = new String[34];
		logger = Logger.getLogger(FileUtil.class.getName());
		// The bundle name comes from entry 6: -14644 is 0xffffc6cc, and XOR with 0xffffc6ca leaves
		// 6.
		rb = ResourceBundle.getBundle(decodeString(-14644, 14998));
	}

	/**
	 * Deletes bottom-up: files as they are visited, each directory only after its contents. A
	 * missing path does nothing, and the first failure stops the walk, leaving the rest in place.
	 * walkFileTree does not follow symbolic links by default, so a link is removed itself.
	 */
	public static void deleteRecursively(Path path) throws IOException {
	    if (Files.exists(path)) {
	        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
	            @Override
	            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
	                Files.delete(file);
	                return FileVisitResult.CONTINUE;
	            }
	            @Override
	            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
	                // exc is set when listing the directory failed; rethrowing it keeps the
	                // directory, whose children may not all be gone.
	                if (exc != null) {
	                    throw exc;
	                }
	                Files.delete(dir);
	                return FileVisitResult.CONTINUE;
	            }
	        });
	    }
	}

	/**
	 * Extracts every entry under destinationDir, creating it and parent directories as needed and
	 * overwriting existing files. Closing the ZipInputStream at the end also closes inputStream.
	 */
	public static void unzip(InputStream inputStream, Path destinationDir) throws IOException {
		int[] flags = Util.getFlags();
		File destDir = destinationDir.toFile();

		if (!destDir.exists()) {
			if (!destDir.mkdirs()) {
				throw new IOException(destDir.getAbsolutePath() + decodeString(-14630, 6909));
			}
		}

		byte[] buffer = new byte[1024];
		int length;
		try (ZipInputStream zipStream = new ZipInputStream(inputStream)) {
			ZipEntry zipEntry = zipStream.getNextEntry();
			while (zipEntry != null) {
				String entryName = zipEntry.getName();
				// Entry names are joined as given, so names containing .. are caught only by the
				// canonical-path check below.
				File dstFile = new File(destinationDir + File.separator + entryName);

				// reject entries that would be written outside the destination directory
				if (!dstFile.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
					// Example: with destination /tmp/out, entry ../x resolves to /tmp/x and is
					// rejected; the appended separator also rejects /tmp/outside/y, which shares
					// the /tmp/out prefix.
					throw new IOException("Zip entry is outside of the target directory: " + entryName);
				}

				// Entries for nested files may come before their directory entries, so each file's
				// parent is created here.
				File parentDir = new File(dstFile.getParent());
				if (!parentDir.exists()) {
					if (!parentDir.mkdirs()) {
						throw new IOException(parentDir.getAbsolutePath() + decodeString(-14614, 14094));
					}
				}

				if (zipEntry.isDirectory()) {
					dstFile.mkdirs();
				} else {
					try (FileOutputStream outputStream = new FileOutputStream(dstFile)) {
						// Copies the entry in 1024-byte reads until read reports the entry's end;
						// with non-null flags only one read is done.
						do {
							if ((length = zipStream.read(buffer)) <= 0) {
								break;
							}

							outputStream.write(buffer, 0, length);
						} while (flags == null);
					}
				}

				zipStream.closeEntry();
				zipEntry = zipStream.getNextEntry();
				// With non-null flags extraction stops after the first entry.
				if (flags != null) {
					break;
				}
			}

			zipStream.closeEntry();
		}
	}

	/**
	 * Parses a line from a CSV or text file according to the following rules:
	 * 
	 * <ol>
	 * <li>A null field is distinct from an empty string field.</li>
	 * <li>The field separator divides fields.</li>
	 * <li>Quoted fields are allowed. Embedded separators in them are ignored.</li>
	 * <li>Inside quoted fields, two adjacent quotes represent one literal quote character.</li>
	 * </ol>
	 * 
	 * @param r = reader
	 * @param fieldSeparatorChar the field separator [,\t]
	 * @return List of field values or null if no more lines to read
	 * @throws IOException
	 */
	public static List<String> parseCSVLine(Reader r, char fieldSeparatorChar) throws IOException {
		int[] flags = Util.getFlags();

		boolean inQuotes = false; // Inside quotes?
		boolean fieldHasContents = false;
		boolean sawQuote = false;
		StringBuilder field = new StringBuilder();
		List<String> result = new ArrayList<>();

		// A leading byte order mark is dropped and runs of CR and LF are skipped, so blank lines
		// never yield an empty row.
		int c = r.read();

		// skip any leading line feeds or carriage returns
		// also consume a leading "byte order mark" (BOM), U+FEFF (65279)
		if (c == '\uFEFF') {
			c = r.read();
		}
		while (c == '\r' || c == '\n') {
			c = r.read();

			if (flags != null) {
				break;
			}
		}

		// Only end of input before any row content returns null.
		if (c < 0) {
			return null;
		}

		// inQuotes holds between an opening and a closing quote; sawQuote marks that the field had
		// a quote, so an empty quoted field yields "" rather than null; fieldHasContents tells an
		// opening quote apart from a quote right after a closing one.
		while (c >= 0) {
			processing: {
				// Inside quotes every character, including separators, CR and LF, is kept, so a
				// quoted field may span lines; the closing quote itself is not stored.
				if (inQuotes) {
					fieldHasContents = true;
					if (c == '"') {
						inQuotes = false;

						if (flags == null) {
							break processing;
						}
					}
					field.append((char) c);
					if (flags == null) {
						break processing;
					}
				}

				// Trace of "a""b": the first quote opens and stores nothing, a is stored, the next
				// quote closes, the following quote reopens and stores one quote, b is stored, and
				// the last quote closes, giving a"b. A quote inside an unquoted field such as ab"c
				// fails this test and is kept as text.
				if (c == '"' && (sawQuote || field.length() == 0)) {
					inQuotes = true;
					sawQuote = true;
					if (!fieldHasContents) {
						break processing;
					}
					// a quote directly after a closing quote is a literal quote
					field.append('"');
					if (flags == null) {
						break processing;
					}
				}

				if (c == fieldSeparatorChar) {
					// Example: a,,"",b gives [a, null, "", b].
					String element = (field.length() != 0 || sawQuote) ? field.toString() : null;
					result.add(element);
					field = new StringBuilder();
					fieldHasContents = false;
					sawQuote = false;

					if (flags == null) {
						break processing;
					}
				}

				// CR outside quotes is dropped, so CRLF line endings give the same fields as LF.
				if (c == '\r') {
					break processing;
				}
				// LF outside quotes ends the row and leaves the reader just past it for the next
				// call.
				if (c == '\n' && flags == null) {
					break;
				}

				field.append((char) c);
			}

			c = r.read();

			// With non-null flags the loop ends after one character.
			if (flags != null) {
				break;
			}
		}

		// The last field is always added, so end of input and a trailing separator both close a
		// field: a, gives [a, null].
		String element = (field.length() != 0 || sawQuote) ? field.toString() : null;
		result.add(element);
		
		return result;
	}

	/**
	 * Joins fields with fieldSeparatorChar and ends the row with LF. A null field writes nothing
	 * between its separators, so parseCSVLine reads it back as null. An empty list writes only LF,
	 * which parseCSVLine skips as a blank line.
	 */
	public static void writeCSVLine(Writer w, List<String> fields, char fieldSeparatorChar) throws IOException {
		int[] flags = Util.getFlags();

		boolean atFirst = true;
		for (String f : fields) {
			if (!atFirst) {
				w.write(fieldSeparatorChar);
			}

			if (f != null) {
				w.write("");
				for (int i = 0; i < f.length(); i++) {
					char c = f.charAt(i);

					if (c == '"') {
						w.write("");
					}
					w.write(c);

					// With non-null flags only one character per field and, below, only the first
					// field are written.
					if (flags != null) {
						break;
					}
				}
				w.write("");
			}

			atFirst = false;

			if (flags != null) {
				break;
			}
		}
		w.write("\n");
	}

	/**
	 * Requests the item JSON up to retryCount + 1 times until one of its string fields equals an
	 * expected value or attempts run out. It then checks the response for an error object and for
	 * a required entry in a keyword array before returning it.
	 */
	public static JSONObject fetchHostedServiceFromPortalURL(String sharingItemsURL, String hostedServiceItemId, String portalToken, String referer, int retryCount) throws IOException {
		int[] flags = Util.getFlags();

		URL url;
		try {
			// The item id is appended straight after sharingItemsURL, so the base must end with
			// its path separator; the token then follows a decoded query suffix.
			String serviceUrl = sharingItemsURL + "" + hostedServiceItemId;
			if (logger.isLoggable(Level.FINER)) logger.finer(decodeString(-14632, -30670) + serviceUrl);

			// Characters that URI parsing rejects in the id or token give a URISyntaxException,
			// which is rethrown wrapped in IOException.
			url = (new URI(serviceUrl + decodeString(-14629, -151) + portalToken)).toURL();
		} catch (URISyntaxException ex) {
			throw new IOException(ex);
		}

		int attempt = 0;
		// Example: retryCount 2 allows attempts 0, 1 and 2; on attempt 2 pending is false whatever
		// the field holds, so that response is checked. A non-200 or pending response goes
		// straight to the next attempt, with no delay.
		while (attempt < retryCount + 1) {
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			try {
				// Must run before getResponseCode, which connects; request headers and the socket
				// factory cannot be set once connected.
				configureConnection(con, referer);
				if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
					try (InputStream inputstream = con.getInputStream()) {
						String data = new String(inputstream.readAllBytes(), StandardCharsets.UTF_8);
						if (logger.isLoggable(Level.FINER)) {
							// Only the first 300 characters of the body are logged.
							String d = data.substring(0, Math.min(300, data.length()));
							logger.finer(decodeString(-14627, -26240) + d);
						}
						JSONObject jobj = new JSONObject(data);
						JSONObject getHostedServiceJSON = null;
						boolean pending = !decodeString(-14651, 13619).equals(jobj.optString(decodeString(-14631, -5110))) && attempt < retryCount;
						if (pending && flags == null) {
							// poll again
						} else {
							if (pending) {
								JavaSDSException.setFlag("");
							}
							getHostedServiceJSON = jobj;

							// An error object is logged when it has a message; only a 403 code
							// inside it raises an exception, and other codes fall through to the
							// keyword check.
							if (getHostedServiceJSON.has(decodeString(-14641, 4731))) {
								JSONObject error = getHostedServiceJSON.getJSONObject(decodeString(-14647, 28360));
								if (!error.isNull(decodeString(-14613, 15024))) {
									String m = error.getString(decodeString(-14648, -24559));
									logger.warning(decodeString(-14637, 25831) + hostedServiceItemId + decodeString(-14654, -19865) + m);
								}
								if (HttpURLConnection.HTTP_FORBIDDEN == error.optInt(decodeString(-14635, -8275))) {
									// The item id is sanitized before it is placed in the bundle
									// message.
									throw new JavaSDSException(SDSErrorCodes.ACCESS_TO_SERVICE_DENIED.getCode(), MessageFormat.format(rb.getString(decodeString(-14650, 22238)), XSSPrevention.sanitize(hostedServiceItemId, false)));
								}
							}

							// check that it is a service that we can append to
							JSONArray typeKeywords = jobj.optJSONArray(decodeString(-14639, 18680));
							// Accepted only if some entry of the array equals the decoded keyword;
							// a missing array counts as no match.
							boolean okToAppend = false;
							if (typeKeywords != null) {
								for (int i = 0; i < typeKeywords.length(); i++) {
									String t = typeKeywords.getString(i);
									if (decodeString(-14643, 1104).equals(t)) {
										okToAppend = true;
									}

									if (flags != null) {
										break;
									}
								}
							}
							if (!okToAppend) {
								throw new JavaSDSException(SDSErrorCodes.INELIGIBLE_SERVICE_FOR_APPEND.getCode(), rb.getString(decodeString(-14656, 19531)));
							}
							return getHostedServiceJSON;
						}
					}
				}
			} finally {
				// Runs on every path out of the attempt, including the thrown exceptions and the
				// return.
				con.disconnect();
			}
			attempt++;

			if (flags != null) {
				break;
			}
		}
		
		// Reached when no attempt got a 200 response, or when retryCount is negative and no
		// attempt ran.
		throw new IOException(decodeString(-14652, 12215) + hostedServiceItemId + decodeString(-14634, -13870));
	}

	/**
	 * Streams an item's data to destinationFile in one attempt, replacing any existing file; a
	 * non-200 response raises IOException with the URL, code and message.
	 */
	public static void downloadFileFromPortalURL(String sharingItemsURL, String itemId, String portalToken, String referer, Path destinationFile) throws IOException {
		int[] flags = Util.getFlags();

		// A decoded path suffix follows the item id before the token query is added.
		String httpsURL = sharingItemsURL + "" + itemId + decodeString(-14646, 10180);
		URL url;
		try {
			if (logger.isLoggable(Level.FINER)) logger.finer(decodeString(-14640, -3321) + httpsURL);

			url = (new URI(httpsURL + decodeString(-14636, 22633) + portalToken)).toURL();
		} catch (URISyntaxException ex) {
			throw new IOException(ex);
		}

		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		try {
			configureConnection(con, referer);

			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				try (InputStream inputStream = con.getInputStream()) {
					Files.copy(inputStream, destinationFile, StandardCopyOption.REPLACE_EXISTING);
				}
				if (flags == null) {
					return;
				}
			}
			// Reached on a non-200 response; HttpURLConnection returns the stored code here and
			// does not repeat the request.
			int code = con.getResponseCode();
			String msg = con.getResponseMessage();
			throw new IOException(decodeString(-14638, 19527) + httpsURL + decodeString(-14653, 20461) + code + decodeString(-14634, -13870) + msg);
		} finally {
			con.disconnect();
		}
	}

	/**
	 * Fetches an item's JSON in one attempt, with no retry or content checks. A body that is not a
	 * JSON object raises org.json's unchecked JSONException rather than IOException.
	 */
	public static JSONObject downloadItemInfoFromPortalURL(String sharingItemsURL, String itemId, String portalToken, String referer) throws IOException {
		String httpsURL = sharingItemsURL + "" + itemId;
		URL url;
		try {
			if (logger.isLoggable(Level.FINER)) logger.finer(decodeString(-14628, 31208) + httpsURL);
			url = (new URI(httpsURL + decodeString(-14626, 31223) + portalToken)).toURL();
		} catch (URISyntaxException ex) {
			throw new IOException(ex);
		}

		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		try {
			configureConnection(con, referer);

			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				int code = con.getResponseCode();
				String msg = con.getResponseMessage();
				throw new IOException(decodeString(-14645, -4577) + httpsURL + decodeString(-14625, 5250) + code + decodeString(-14633, -30525) + msg);
			}

			try (InputStream inputStream = con.getInputStream()) {
				byte[] dataArray = inputStream.readAllBytes();
				String data = new String(dataArray, StandardCharsets.UTF_8);
				JSONObject jobj = new JSONObject(data);
				return jobj;
			}
		} finally {
			con.disconnect();
		}
	}

	/**
	 * Each HTTPS connection gets a new SSLContext for a decoded protocol name; init with null key
	 * and trust managers uses the platform defaults. Any failure there is rethrown as IOException
	 * carrying only the message. A header with a decoded name is then set to referer on every
	 * connection, HTTP or HTTPS.
	 */
	private static void configureConnection(HttpURLConnection conn, String referer) throws IOException {
		if (conn instanceof HttpsURLConnection) {
			try {
				HttpsURLConnection httpsConn = (HttpsURLConnection) conn;

				SSLContext ctx = SSLContext.getInstance(decodeString(-14649, -31745));
				ctx.init(null, null, new SecureRandom());

				SSLSocketFactory sf = ctx.getSocketFactory();
				httpsConn.setSSLSocketFactory(sf);
			} catch (Exception e) {
				throw new IOException(decodeString(-14642, 21010) + e.getMessage());
			}
		}
		conn.setRequestProperty(decodeString(-14655, 16225), referer);
	}

	// Decrypts one chunk of the encoded string table
	private static String decryptChunk(String chunk, int key) {
		// XORs each character with key ^ mask, the mask cycling over seven values by position, so
		// position 7 reuses the mask of position 0. The do-while reads index 0 before testing the
		// length, so chunk must be non-empty.
		char[] cs = chunk.toCharArray();
		int pos = 0;
		do {
			int mask;
			switch (pos % 7) {
			  case 0: mask = 71; break;
			  case 1: mask = 113; break;
			  case 2: mask = 47; break;
			  case 3: mask = 32; break;
			  case 4: mask = 121; break;
			  case 5: mask = 124; break;
			  default: mask = 51; break;
			}
			cs[pos] = (char) (cs[pos] ^ (key ^ mask));
			pos++;
		} while (pos < cs.length);
		return new String(cs).intern();
	}

	/**
	 * Turns dKey0 into a table index, decodes that entry once and caches it; later calls with the
	 * same index return the cached string, whatever dKey1 they pass.
	 */
	private static String decodeString(int dKey0, int dKey1) {
		// The index must fall below 34, the size of both arrays; for example -14644 gives 6.
		final int stringId = (dKey0 ^ 0xffffc6ca) & 0xffff;
		if (decodedStrings[stringId] == null) {
			final char[] cs = stringTable[stringId].toCharArray();
			
			final int shift;
			// The low byte of the first character picks a starting offset from this 256-entry
			// table, so the entry must be non-empty.
			switch (cs[0] & 255) {
			  case 0: shift = 59; break;
			  case 1: shift = 229; break;
			  case 2: shift = 105; break;
			  case 3: shift = 217; break;
			  case 4: shift = 46; break;
			  case 5: shift = 179; break;
			  case 6: shift = 31; break;
			  case 7: shift = 93; break;
			  case 8: shift = 22; break;
			  case 9: shift = 61; break;
			  case 10: shift = 237; break;
			  case 11: shift = 97; break;
			  case 12: shift = 17; break;
			  case 13: shift = 236; break;
			  case 14: shift = 81; break;
			  case 15: shift = 176; break;
			  case 16: shift = 227; break;
			  case 17: shift = 142; break;
			  case 18: shift = 34; break;
			  case 19: shift = 108; break;
			  case 20: shift = 216; break;
			  case 21: shift = 52; break;
			  case 22: shift = 195; break;
			  case 23: shift = 188; break;
			  case 24: shift = 102; break;
			  case 25: shift = 173; break;
			  case 26: shift = 180; break;
			  case 27: shift = 235; break;
			  case 28: shift = 23; break;
			  case 29: shift = 39; break;
			  case 30: shift = 47; break;
			  case 31: shift = 244; break;
			  case 32: shift = 212; break;
			  case 33: shift = 104; break;
			  case 34: shift = 8; break;
			  case 35: shift = 170; break;
			  case 36: shift = 7; break;
			  case 37: shift = 117; break;
			  case 38: shift = 249; break;
			  case 39: shift = 209; break;
			  case 40: shift = 183; break;
			  case 41: shift = 225; break;
			  case 42: shift = 164; break;
			  case 43: shift = 251; break;
			  case 44: shift = 122; break;
			  case 45: shift = 146; break;
			  case 46: shift = 223; break;
			  case 47: shift = 106; break;
			  case 48: shift = 143; break;
			  case 49: shift = 63; break;
			  case 50: shift = 152; break;
			  case 51: shift = 84; break;
			  case 52: shift = 247; break;
			  case 53: shift = 88; break;
			  case 54: shift = 186; break;
			  case 55: shift = 132; break;
			  case 56: shift = 147; break;
			  case 57: shift = 194; break;
			  case 58: shift = 222; break;
			  case 59: shift = 85; break;
			  case 60: shift = 242; break;
			  case 61: shift = 224; break;
			  case 62: shift = 167; break;
			  case 63: shift = 150; break;
			  case 64: shift = 226; break;
			  case 65: shift = 44; break;
			  case 66: shift = 165; break;
			  case 67: shift = 0; break;
			  case 68: shift = 99; break;
			  case 69: shift = 82; break;
			  case 70: shift = 134; break;
			  case 71: shift = 13; break;
			  case 72: shift = 53; break;
			  case 73: shift = 168; break;
			  case 74: shift = 221; break;
			  case 75: shift = 95; break;
			  case 76: shift = 92; break;
			  case 77: shift = 5; break;
			  case 78: shift = 141; break;
			  case 79: shift = 218; break;
			  case 80: shift = 129; break;
			  case 81: shift = 27; break;
			  case 82: shift = 71; break;
			  case 83: shift = 3; break;
			  case 84: shift = 160; break;
			  case 85: shift = 25; break;
			  case 86: shift = 232; break;
			  case 87: shift = 26; break;
			  case 88: shift = 101; break;
			  case 89: shift = 185; break;
			  case 90: shift = 123; break;
			  case 91: shift = 130; break;
			  case 92: shift = 90; break;
			  case 93: shift = 133; break;
			  case 94: shift = 2; break;
			  case 95: shift = 171; break;
			  case 96: shift = 136; break;
			  case 97: shift = 148; break;
			  case 98: shift = 204; break;
			  case 99: shift = 68; break;
			  case 100: shift = 64; break;
			  case 101: shift = 197; break;
			  case 102: shift = 253; break;
			  case 103: shift = 255; break;
			  case 104: shift = 70; break;
			  case 105: shift = 6; break;
			  case 106: shift = 62; break;
			  case 107: shift = 107; break;
			  case 108: shift = 16; break;
			  case 109: shift = 78; break;
			  case 110: shift = 140; break;
			  case 111: shift = 250; break;
			  case 112: shift = 234; break;
			  case 113: shift = 127; break;
			  case 114: shift = 69; break;
			  case 115: shift = 11; break;
			  case 116: shift = 156; break;
			  case 117: shift = 153; break;
			  case 118: shift = 246; break;
			  case 119: shift = 32; break;
			  case 120: shift = 67; break;
			  case 121: shift = 15; break;
			  case 122: shift = 139; break;
			  case 123: shift = 18; break;
			  case 124: shift = 202; break;
			  case 125: shift = 162; break;
			  case 126: shift = 19; break;
			  case 127: shift = 201; break;
			  case 128: shift = 206; break;
			  case 129: shift = 30; break;
			  case 130: shift = 128; break;
			  case 131: shift = 60; break;
			  case 132: shift = 243; break;
			  case 133: shift = 77; break;
			  case 134: shift = 35; break;
			  case 135: shift = 73; break;
			  case 136: shift = 252; break;
			  case 137: shift = 103; break;
			  case 138: shift = 41; break;
			  case 139: shift = 145; break;
			  case 140: shift = 254; break;
			  case 141: shift = 125; break;
			  case 142: shift = 12; break;
			  case 143: shift = 155; break;
			  case 144: shift = 20; break;
			  case 145: shift = 219; break;
			  case 146: shift = 157; break;
			  case 147: shift = 131; break;
			  case 148: shift = 24; break;
			  case 149: shift = 28; break;
			  case 150: shift = 231; break;
			  case 151: shift = 214; break;
			  case 152: shift = 184; break;
			  case 153: shift = 110; break;
			  case 154: shift = 29; break;
			  case 155: shift = 111; break;
			  case 156: shift = 1; break;
			  case 157: shift = 144; break;
			  case 158: shift = 238; break;
			  case 159: shift = 74; break;
			  case 160: shift = 190; break;
			  case 161: shift = 4; break;
			  case 162: shift = 55; break;
			  case 163: shift = 50; break;
			  case 164: shift = 135; break;
			  case 165: shift = 241; break;
			  case 166: shift = 45; break;
			  case 167: shift = 36; break;
			  case 168: shift = 191; break;
			  case 169: shift = 149; break;
			  case 170: shift = 203; break;
			  case 171: shift = 66; break;
			  case 172: shift = 79; break;
			  case 173: shift = 80; break;
			  case 174: shift = 100; break;
			  case 175: shift = 57; break;
			  case 176: shift = 240; break;
			  case 177: shift = 21; break;
			  case 178: shift = 220; break;
			  case 179: shift = 192; break;
			  case 180: shift = 86; break;
			  case 181: shift = 189; break;
			  case 182: shift = 72; break;
			  case 183: shift = 114; break;
			  case 184: shift = 51; break;
			  case 185: shift = 245; break;
			  case 186: shift = 154; break;
			  case 187: shift = 161; break;
			  case 188: shift = 10; break;
			  case 189: shift = 94; break;
			  case 190: shift = 239; break;
			  case 191: shift = 208; break;
			  case 192: shift = 40; break;
			  case 193: shift = 98; break;
			  case 194: shift = 113; break;
			  case 195: shift = 54; break;
			  case 196: shift = 182; break;
			  case 197: shift = 177; break;
			  case 198: shift = 138; break;
			  case 199: shift = 124; break;
			  case 200: shift = 248; break;
			  case 201: shift = 83; break;
			  case 202: shift = 89; break;
			  case 203: shift = 33; break;
			  case 204: shift = 215; break;
			  case 205: shift = 14; break;
			  case 206: shift = 56; break;
			  case 207: shift = 172; break;
			  case 208: shift = 37; break;
			  case 209: shift = 210; break;
			  case 210: shift = 181; break;
			  case 211: shift = 43; break;
			  case 212: shift = 126; break;
			  case 213: shift = 75; break;
			  case 214: shift = 9; break;
			  case 215: shift = 49; break;
			  case 216: shift = 38; break;
			  case 217: shift = 228; break;
			  case 218: shift = 115; break;
			  case 219: shift = 163; break;
			  case 220: shift = 213; break;
			  case 221: shift = 200; break;
			  case 222: shift = 76; break;
			  case 223: shift = 193; break;
			  case 224: shift = 230; break;
			  case 225: shift = 178; break;
			  case 226: shift = 118; break;
			  case 227: shift = 96; break;
			  case 228: shift = 205; break;
			  case 229: shift = 137; break;
			  case 230: shift = 109; break;
			  case 231: shift = 112; break;
			  case 232: shift = 187; break;
			  case 233: shift = 65; break;
			  case 234: shift = 58; break;
			  case 235: shift = 174; break;
			  case 236: shift = 175; break;
			  case 237: shift = 87; break;
			  case 238: shift = 119; break;
			  case 239: shift = 233; break;
			  case 240: shift = 116; break;
			  case 241: shift = 199; break;
			  case 242: shift = 151; break;
			  case 243: shift = 207; break;
			  case 244: shift = 121; break;
			  case 245: shift = 158; break;
			  case 246: shift = 42; break;
			  case 247: shift = 169; break;
			  case 248: shift = 198; break;
			  case 249: shift = 48; break;
			  case 250: shift = 159; break;
			  case 251: shift = 196; break;
			  case 252: shift = 166; break;
			  case 253: shift = 91; break;
			  case 254: shift = 120; break;
			  default: shift = 211; break;
			}
			
			// Two rolling keys, one for even and one for odd positions, start from the low and
			// high bytes of dKey1 minus shift, wrapped into 0 to 255. Example: dKey1 14998 is
			// 0x3A96, so with shift 59 evenKey is 150 - 59 = 91 and oddKey is 58 - 59 + 256 = 255.
			int evenKey = (dKey1 & 0xFF) - shift;
			if (evenKey < 0) evenKey += 256;
			
			int oddKey = ((dKey1 & 0xFFFF) >>> 8) - shift;
			if (oddKey < 0) oddKey += 256;
			
			// After each character is XORed, its key becomes that decoded character XOR the key
			// rotated right by 3 within 8 bits, so each output depends on all earlier ones of the
			// same parity.
			for (int k = 0; k < cs.length; k++) {
				final int parity = k % 2;
				cs[k] ^= (parity == 0) ? evenKey : oddKey;
				if (parity == 0) {
					evenKey = (cs[k] ^ ((evenKey >>> 3) | (evenKey << 5))) & 0xFF;
				} else {
					oddKey = (cs[k] ^ ((oddKey >>> 3) | (oddKey << 5))) & 0xFF;
				}
			}
			// Stored interned, so later calls with this index skip decoding.
			decodedStrings[stringId] = new String(cs).intern();
		}
		return decodedStrings[stringId];
	}
}
