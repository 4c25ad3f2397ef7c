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
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileUtil {

  private static final Logger logger = Logger.getLogger(FileUtil.class.getName());

  public static void deleteRecursively(Path folder) throws IOException {
    if (Files.exists(folder)) {
      Files.walkFileTree(folder, new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
          Files.delete(file);
          return FileVisitResult.CONTINUE;
        }
        @Override
        public FileVisitResult postVisitDirectory(Path dir,
                                    IOException exc) throws IOException {
          if (exc == null) {
            Files.delete(dir);
            return FileVisitResult.CONTINUE;
          } else {
            throw exc;
          }
        }
      });
    }
  }
  
  public static void unzip(InputStream zipForInputStream, Path unzipInFolder) throws IOException {
    File destDir = unzipInFolder.toFile();
    if (!destDir.exists()) {
      if (!destDir.mkdirs()) {
        throw new IOException(destDir.getAbsolutePath() + decodeString(27432, 30009));
      }
    }
    
    byte[] buffer = new byte[1024];
    try (ZipInputStream zis = new ZipInputStream(zipForInputStream)) {
      ZipEntry ze = zis.getNextEntry();
      while(ze != null){
        String fileName = ze.getName();
        File newFile = new File(unzipInFolder + File.separator + fileName);
        // Reject entries that would be written outside the target folder
        if (!newFile.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
          throw new IOException("Zip entry is outside of the target folder: " + fileName);
        }
        File pathToFile = new File(newFile.getParent());
        if (!pathToFile.exists()) {
          if (!pathToFile.mkdirs()) {
            throw new IOException(pathToFile.getAbsolutePath() + decodeString(27453, -1170));
          }      
        }
        if (ze.isDirectory()) {
          newFile.mkdirs();
        } else {
          try (FileOutputStream fos = new FileOutputStream(newFile)) {       
            int len;
            while ((len = zis.read(buffer)) > 0) {
              fos.write(buffer, 0, len);
            }
          }
        }
        zis.closeEntry();
        ze = zis.getNextEntry();
      }
      zis.closeEntry();
    }
  }

  /**
   * Parses a CSV line into a List of strings using the given delimiter.
   *
   * @param reader the CSV streaming data source positioned at the beginning of the line to parse
   * @param delimiter the delimiter
   * @return the parsed line, or {@code null} if there were no more lines available
   * @throws IOException  if an I/O error occurs
   */
  public static List<String> parseCSVLine(Reader reader, char delimiter) throws IOException {
    int c = reader.read();
    // Skip Unicode Byte Order Mark, also known as Zero Width No-Break Space
    if (c == '\ufeff') {
      c = reader.read();
    }
    // Skip carriage returns & line feeds between CSV lines
    while (c == '\015' || c == '\012') {
      c = reader.read();
    }
    
    if (c < 0) {
      return null;
    }
    
    List<String> parsedLine = new ArrayList<>();
    StringBuilder value = new StringBuilder();
    boolean inQuotes = false;
    boolean valueIsQuoted = false;
    boolean hadQuote = false;

    while (c >= 0) {
      if (inQuotes) {
        hadQuote = true;
        if (c == '\042') {
          inQuotes = false;
        } else {
          value.append((char)c);
        }
      } else {
        if (c == '\042' && (valueIsQuoted || value.length() == 0)) {
          inQuotes = true;
          valueIsQuoted = true;
          if (hadQuote) {
            // A doubled quotation mark inside a quoted value stands for one
            // literal quotation mark.
            value.append('\042');
          }
        } else if (c == delimiter) {
          String s = (value.length()!=0 || valueIsQuoted) ? value.toString() : null;
          parsedLine.add(s);
          value = new StringBuilder();
          hadQuote = false;
          valueIsQuoted = false;
        } else if (c == '\015') {
          // do nothing (i.e. skip carriage returns)
        } else if (c == '\012') {
          // a line feed ends the line
          break;
        } else {
          value.append((char)c);
        }
      }
      c = reader.read();
    }
    
    String object = (value.length()!=0 || valueIsQuoted) ? value.toString() : null;
    parsedLine.add(object);
    
    return parsedLine;
  }
  
  /**
   * Writes a list of strings to the provided writer as a line of delimiter-separated values.
   *
   * @param writer the writer
   * @param values the values
   * @param delimiter the delimiter
   * @throws IOException if an I/O error occurs
   */
  public static void writeCSVLine(Writer writer, List<String> values, char delimiter) throws IOException {    
    boolean first = true;
    
    // create CSV row
    for (String value : values) {
      char k;
      
      if (!first) {
        writer.write(delimiter);
      }
      
      if (value != null) {
        writer.write("");
        for (int j = 0; j < value.length(); j++) {
          k = value.charAt(j);
          if (k == '"') {
            writer.write("");
          }
          writer.write(k);
        }
        writer.write("");
      }
      first = false;
    }
    writer.write("\n");
  }
  
  /**
   * Downloads the service JSON from the input Portal URL.
   *
   * @param baseURLWithoutTrailingSlash  the base URL
   * @param itemID  the Portal item ID
   * @param portalToken  the token used to authenticate with the portal and get the metadata
   * @param serverKey the instance key for this server
   * @param retries number of additional attempts
   * @return the service JSON
   * @throws IOException  if an I/O error occurs, or response code != SC_OK
   */
  public static JSONObject fetchHostedServiceFromPortalURL(
      String baseURLWithoutTrailingSlash, String itemID, String portalToken, String serverKey, int retries) 
      throws IOException {
    final String serviceURLPath = "";
    try {
      String urlBase = baseURLWithoutTrailingSlash + serviceURLPath + itemID;
      if (logger.isLoggable(Level.FINER)) {
        logger.finer(decodeString(27455, -14391) + urlBase);
      }
      URL fileURL = 
          new URI(urlBase + decodeString(27443, 32246) + portalToken).toURL();
      for (int i = 0; i < retries + 1; i++) {
        HttpURLConnection connection = (HttpURLConnection)fileURL.openConnection();
        try {
          prepareConnection(connection, serverKey);
          if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            try (InputStream itemInfoInputStream = connection.getInputStream()) {
              byte[] bytes = itemInfoInputStream.readAllBytes();
              String json = new String(bytes, StandardCharsets.UTF_8);
              if (logger.isLoggable(Level.FINER)) {
                logger.finer(decodeString(27440, -22477) + json.substring(0, 
                    Math.min(300, json.length())));
              }
              JSONObject serviceJSON = new JSONObject(json);
              if (!decodeString(27427, 755).equals(serviceJSON.optString(decodeString(27452, -10098))) && 
                  i < retries) { // Retry until the status matches or the retries run out.
                continue;
              }
              if (serviceJSON.has(decodeString(27442, -27460))) {
                JSONObject responseInfo = serviceJSON.getJSONObject(decodeString(27425, -19516));
                if (!responseInfo.isNull(decodeString(27439, 26158))) {
                  String detail = responseInfo.getString(decodeString(27424, 17395));
                  logger.warning(decodeString(27435, 30516) + itemID + decodeString(27447, -16905) + detail);
                }
                if (HttpURLConnection.HTTP_FORBIDDEN == responseInfo.optInt(decodeString(27397, -25784))) {
                  throw new JavaSDSException(SDSErrorCodes.ACCESS_TO_SERVICE_DENIED.getCode(), 
                      Util.getUserMessage(decodeString(27448, -1952), 
                      XSSPrevention.sanitize(itemID, false)));
                }
              }
              // Check that the array lists the required entry
              JSONArray entries = serviceJSON.optJSONArray(decodeString(27449, -20323));
              boolean hasRequiredEntry = false;
              if (entries != null) {
                for (int j = 0; j < entries.length(); j++) {
                  if (decodeString(27438, -13424).equals(entries.getString(j))) {
                    hasRequiredEntry = true;
                  }
                }
              }
              if (!hasRequiredEntry) {
                throw new JavaSDSException(SDSErrorCodes.INELIGIBLE_SERVICE_FOR_APPEND.getCode(), 
                    Util.getUserMessage(decodeString(27445, 25168)));
              }
              return serviceJSON;
            }
          }
        } finally {
          connection.disconnect();
        }
      } // end retry loop
    } catch (URISyntaxException e) {
      throw new IOException(e);
    }
    throw new IOException(decodeString(27426, 15686) + itemID + 
        decodeString(27454, -26661));
  }

  /**
   * Downloads a file for the input Portal item.
   *
   * @param baseURLWithoutTrailingSlash  the base URL
   * @param itemID  the Portal item ID
   * @param portalToken  the token used to authenticate with the portal and get the metadata
   * @param serverKey the instance key for this server
   * @param filePath the path to download the file to
   * @throws IOException  if an I/O error occurs, or response code != SC_OK
   */
  public static void downloadFileFromPortalURL(
      String baseURLWithoutTrailingSlash, String itemID, String portalToken, String serverKey, 
      Path filePath) 
      throws IOException {
    final String itemPath = "";
    final String pathSuffix = decodeString(27446, 10925);
    try {
      String urlBase = baseURLWithoutTrailingSlash + itemPath + itemID + pathSuffix;
      if (logger.isLoggable(Level.FINER)) {
        logger.finer(decodeString(27437, 12938) + urlBase);
      }
      URL fileURL = 
          new URI(urlBase + decodeString(27441, -10325) + portalToken).toURL();
      HttpURLConnection connection = (HttpURLConnection)fileURL.openConnection();
      try {
        prepareConnection(connection, serverKey);
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
          try (InputStream in = connection.getInputStream()) {
            Files.copy(in, filePath, StandardCopyOption.REPLACE_EXISTING);
          }
          
          return;
        }
        int responseCode = connection.getResponseCode();
        String responseMessage = connection.getResponseMessage();
        throw new IOException(decodeString(27434, -26778) + urlBase +
            decodeString(27436, 30978) +
            responseCode +
            decodeString(27454, -26661) +
            responseMessage);
      } finally {
        connection.disconnect();
      }
    } catch (URISyntaxException e) {
      throw new IOException(e);
    }
  }
  
  /**
   * Downloads the item info JSON from the input Portal URL.
   *
   * @param baseURLWithoutTrailingSlash  the base URL
   * @param itemID  the Portal item ID
   * @param portalToken  the token used to authenticate with the portal and get the metadata
   * @param serverKey the instance key for this server
   * @return the item info JSON
   * @throws IOException  if an I/O error occurs, or response code != SC_OK
   */
  public static JSONObject downloadItemInfoFromPortalURL(
      String baseURLWithoutTrailingSlash, String itemID, String portalToken, String serverKey) 
      throws IOException {
    final String itemInfoPath = "";
    try {
      String urlBase = baseURLWithoutTrailingSlash + itemInfoPath + itemID;
      if (logger.isLoggable(Level.FINER)) {
        logger.finer(decodeString(27429, 9997) + urlBase);
      }
      URL fileURL = 
          new URI(urlBase + decodeString(27428, 203) + portalToken).toURL();
      
      HttpURLConnection connection = (HttpURLConnection)fileURL.openConnection();
      try {
        prepareConnection(connection, serverKey);
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
          try (InputStream itemInfoInputStream = connection.getInputStream()) {
            byte[] bytes = itemInfoInputStream.readAllBytes();
            String json = new String(bytes, StandardCharsets.UTF_8);
            return new JSONObject(json);
          }
        } else {
          int responseCode = connection.getResponseCode();
          String responseMessage = connection.getResponseMessage();
          throw new IOException(decodeString(27431, -31668) + urlBase +
              decodeString(27430, 19257) +
              responseCode +
              decodeString(27450, -14727) +
              responseMessage);
        }
      } finally {
        connection.disconnect();
      }
    } catch (URISyntaxException e) {
      throw new IOException(e);
    }
  }
  
  /**
   * A convenience method that sets the HTTP request parameters.
   *
   * @param connection  the connection
   * @param serverKey  the instance key for this server
   * @throws IOException if an I/O error occurs or the configuration fails
   */
  private static void prepareConnection(HttpURLConnection connection, String serverKey) throws IOException {
    // Use an SSL context of the configured protocol with the default certificate checks
    if (connection instanceof HttpsURLConnection) {
      try {
        HttpsURLConnection sslCon = (HttpsURLConnection) connection;
        SSLContext sc = SSLContext.getInstance(decodeString(27444, 8026));
        sc.init(null, null, new SecureRandom());
        sslCon.setSSLSocketFactory(sc.getSocketFactory());
      } catch(Exception e) {
        throw new IOException(decodeString(27451, 7302) + e.getMessage());
      }
    }

    // Send the server key as a request header
    connection.setRequestProperty(decodeString(27433, -29962), serverKey);
  }

  /**
   * Decodes the string in the slot selected by the first key and caches it.
   */
  private static String decodeString(int key1, int key2) {
    char[] chars;
    int offset;

    int slot = (key1 ^ 27429) & 0xFFFF;
    if (internedCache[slot] == null) {
      chars = strings[slot].toCharArray();
      int first;
      switch (chars[0] & 0xFF) {
        case 0: first = 78; break;
        case 1: first = 133; break;
        case 2: first = 100; break;
        case 3: first = 4; break;
        case 4: first = 114; break;
        case 5: first = 145; break;
        case 6: first = 232; break;
        case 7: first = 113; break;
        case 8: first = 28; break;
        case 9: first = 14; break;
        case 10: first = 119; break;
        case 11: first = 56; break;
        case 12: first = 89; break;
        case 13: first = 30; break;
        case 14: first = 149; break;
        case 15: first = 214; break;
        case 16: first = 226; break;
        case 17: first = 224; break;
        case 18: first = 40; break;
        case 19: first = 176; break;
        case 20: first = 144; break;
        case 21: first = 219; break;
        case 22: first = 225; break;
        case 23: first = 20; break;
        case 24: first = 170; break;
        case 25: first = 63; break;
        case 26: first = 22; break;
        case 27: first = 125; break;
        case 28: first = 0; break;
        case 29: first = 156; break;
        case 30: first = 179; break;
        case 31: first = 206; break;
        case 32: first = 75; break;
        case 33: first = 37; break;
        case 34: first = 10; break;
        case 35: first = 108; break;
        case 36: first = 215; break;
        case 37: first = 91; break;
        case 38: first = 33; break;
        case 39: first = 44; break;
        case 40: first = 36; break;
        case 41: first = 220; break;
        case 42: first = 235; break;
        case 43: first = 216; break;
        case 44: first = 74; break;
        case 45: first = 153; break;
        case 46: first = 109; break;
        case 47: first = 50; break;
        case 48: first = 183; break;
        case 49: first = 73; break;
        case 50: first = 136; break;
        case 51: first = 120; break;
        case 52: first = 35; break;
        case 53: first = 88; break;
        case 54: first = 166; break;
        case 55: first = 242; break;
        case 56: first = 128; break;
        case 57: first = 218; break;
        case 58: first = 154; break;
        case 59: first = 76; break;
        case 60: first = 39; break;
        case 61: first = 9; break;
        case 62: first = 64; break;
        case 63: first = 174; break;
        case 64: first = 237; break;
        case 65: first = 236; break;
        case 66: first = 191; break;
        case 67: first = 66; break;
        case 68: first = 198; break;
        case 69: first = 93; break;
        case 70: first = 203; break;
        case 71: first = 1; break;
        case 72: first = 197; break;
        case 73: first = 65; break;
        case 74: first = 131; break;
        case 75: first = 150; break;
        case 76: first = 15; break;
        case 77: first = 212; break;
        case 78: first = 123; break;
        case 79: first = 83; break;
        case 80: first = 138; break;
        case 81: first = 117; break;
        case 82: first = 29; break;
        case 83: first = 194; break;
        case 84: first = 139; break;
        case 85: first = 248; break;
        case 86: first = 132; break;
        case 87: first = 209; break;
        case 88: first = 137; break;
        case 89: first = 104; break;
        case 90: first = 105; break;
        case 91: first = 164; break;
        case 92: first = 72; break;
        case 93: first = 200; break;
        case 94: first = 48; break;
        case 95: first = 172; break;
        case 96: first = 43; break;
        case 97: first = 207; break;
        case 98: first = 26; break;
        case 99: first = 95; break;
        case 100: first = 157; break;
        case 101: first = 171; break;
        case 102: first = 177; break;
        case 103: first = 190; break;
        case 104: first = 159; break;
        case 105: first = 90; break;
        case 106: first = 233; break;
        case 107: first = 124; break;
        case 108: first = 49; break;
        case 109: first = 246; break;
        case 110: first = 204; break;
        case 111: first = 188; break;
        case 112: first = 47; break;
        case 113: first = 222; break;
        case 114: first = 61; break;
        case 115: first = 181; break;
        case 116: first = 58; break;
        case 117: first = 168; break;
        case 118: first = 147; break;
        case 119: first = 169; break;
        case 120: first = 199; break;
        case 121: first = 3; break;
        case 122: first = 96; break;
        case 123: first = 5; break;
        case 124: first = 121; break;
        case 125: first = 106; break;
        case 126: first = 62; break;
        case 127: first = 11; break;
        case 128: first = 6; break;
        case 129: first = 82; break;
        case 130: first = 41; break;
        case 131: first = 46; break;
        case 132: first = 186; break;
        case 133: first = 148; break;
        case 134: first = 228; break;
        case 135: first = 24; break;
        case 136: first = 18; break;
        case 137: first = 70; break;
        case 138: first = 52; break;
        case 139: first = 118; break;
        case 140: first = 211; break;
        case 141: first = 238; break;
        case 142: first = 21; break;
        case 143: first = 69; break;
        case 144: first = 254; break;
        case 145: first = 251; break;
        case 146: first = 205; break;
        case 147: first = 244; break;
        case 148: first = 202; break;
        case 149: first = 158; break;
        case 150: first = 16; break;
        case 151: first = 126; break;
        case 152: first = 182; break;
        case 153: first = 173; break;
        case 154: first = 97; break;
        case 155: first = 208; break;
        case 156: first = 32; break;
        case 157: first = 68; break;
        case 158: first = 85; break;
        case 159: first = 127; break;
        case 160: first = 103; break;
        case 161: first = 239; break;
        case 162: first = 13; break;
        case 163: first = 102; break;
        case 164: first = 112; break;
        case 165: first = 111; break;
        case 166: first = 116; break;
        case 167: first = 77; break;
        case 168: first = 129; break;
        case 169: first = 107; break;
        case 170: first = 175; break;
        case 171: first = 253; break;
        case 172: first = 31; break;
        case 173: first = 195; break;
        case 174: first = 201; break;
        case 175: first = 98; break;
        case 176: first = 99; break;
        case 177: first = 167; break;
        case 178: first = 92; break;
        case 179: first = 38; break;
        case 180: first = 71; break;
        case 181: first = 180; break;
        case 182: first = 60; break;
        case 183: first = 55; break;
        case 184: first = 230; break;
        case 185: first = 134; break;
        case 186: first = 94; break;
        case 187: first = 135; break;
        case 188: first = 184; break;
        case 189: first = 140; break;
        case 190: first = 146; break;
        case 191: first = 23; break;
        case 192: first = 185; break;
        case 193: first = 25; break;
        case 194: first = 80; break;
        case 195: first = 143; break;
        case 196: first = 193; break;
        case 197: first = 101; break;
        case 198: first = 243; break;
        case 199: first = 252; break;
        case 200: first = 234; break;
        case 201: first = 162; break;
        case 202: first = 87; break;
        case 203: first = 86; break;
        case 204: first = 255; break;
        case 205: first = 155; break;
        case 206: first = 7; break;
        case 207: first = 84; break;
        case 208: first = 221; break;
        case 209: first = 196; break;
        case 210: first = 42; break;
        case 211: first = 122; break;
        case 212: first = 178; break;
        case 213: first = 51; break;
        case 214: first = 241; break;
        case 215: first = 130; break;
        case 216: first = 151; break;
        case 217: first = 189; break;
        case 218: first = 163; break;
        case 219: first = 165; break;
        case 220: first = 245; break;
        case 221: first = 142; break;
        case 222: first = 27; break;
        case 223: first = 227; break;
        case 224: first = 57; break;
        case 225: first = 34; break;
        case 226: first = 161; break;
        case 227: first = 187; break;
        case 228: first = 152; break;
        case 229: first = 229; break;
        case 230: first = 247; break;
        case 231: first = 53; break;
        case 232: first = 17; break;
        case 233: first = 250; break;
        case 234: first = 19; break;
        case 235: first = 192; break;
        case 236: first = 79; break;
        case 237: first = 12; break;
        case 238: first = 213; break;
        case 239: first = 210; break;
        case 240: first = 160; break;
        case 241: first = 59; break;
        case 242: first = 217; break;
        case 243: first = 240; break;
        case 244: first = 54; break;
        case 245: first = 81; break;
        case 246: first = 2; break;
        case 247: first = 141; break;
        case 248: first = 110; break;
        case 249: first = 8; break;
        case 250: first = 223; break;
        case 251: first = 249; break;
        case 252: first = 231; break;
        case 253: first = 45; break;
        case 254: first = 115; break;
        default: first = 67;
      }
      offset = first;
      int lowByte = key2 & 0xFF;
      int evenKey = lowByte - offset;
      if (evenKey < 0) {
        evenKey = (lowByte + 256) - offset;
      }
      int highByte = (key2 & 0xFFFF) >>> 8;
      int oddKey = highByte - offset;
      if (oddKey < 0) {
        oddKey = (highByte + 256) - offset;
      }

      for (int i = 0; i < chars.length; i++) {
        if (i % 2 == 0) {
          chars[i] = (char)(chars[i] ^ evenKey);
          int decodedChar = chars[i];
          int shifted = evenKey >>> 3;
          int current = evenKey;
          int rotated = current << 5;
          int combined = shifted | rotated;
          int nextKey = decodedChar ^ combined;
          nextKey &= 0xFF;
          evenKey = nextKey;
        } else {
          chars[i] = (char)(chars[i] ^ oddKey);
          int decodedChar = chars[i];
          int shifted = oddKey >>> 3;
          int current = oddKey;
          int rotated = current << 5;
          int combined = shifted | rotated;
          int nextKey = decodedChar ^ combined;
          nextKey &= 0xFF;
          oddKey = nextKey;
        }
      }
      internedCache[slot] = new String(chars).intern();
    }
    return internedCache[slot];
  }

  private static final String[] strings;
  private static final String[] internedCache;

  // Decodes the encoded string tables
  static {
    String[] decoded = new String[33];
    int count = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    char partLength = '\u001b';
    int index = -1;
    int key = 36;
    boolean secondTable = false;
    while (true) {
      index++;
      char[] chars = encoded.substring(index, index + partLength).toCharArray();
      int j = 0;
      do {
        int mask;
        switch (j % 7) {
          case 0: mask = 50; break;
          case 1: mask = 107; break;
          case 2: mask = 41; break;
          case 3: mask = 14; break;
          case 4: mask = 73; break;
          case 5: mask = 95; break;
          default: mask = 95; break;
        }
        chars[j] = (char) (chars[j] ^ (key ^ mask));
        j++;
      } while (j < chars.length);
      decoded[count++] = new String(chars).intern();
      index += partLength;
      if (index < encodedLength) {
        partLength = encoded.charAt(index);
        continue;
      }
      if (secondTable) {
        break;
      }
      // continue with the second table
      encoded = "";
      encodedLength = encoded.length();
      partLength = '\u0002';
      index = -1;
      key = 6;
      secondTable = true;
    }
    strings = decoded;
    internedCache = new String[33];
  }
}
