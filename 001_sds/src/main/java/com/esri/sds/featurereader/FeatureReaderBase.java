package com.esri.sds.featurereader;

import com.esri.core.geometry.DatumTransformation;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.ProjectionTransformation;
import com.esri.core.geometry.SpatialReference;
import com.esri.sds.util.GeometryUtil;
import com.esri.sds.util.Util;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.SignStyle;
import java.time.temporal.ChronoField;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

public abstract class FeatureReaderBase implements FeatureReader {
  // Builds the table of encoded strings read by decodeString
  static {
    String[] strings = new String[19];
    int count = 0;
    setSharedKey("");
    String data = "";
    int dataLength = ""
        .length();
    char chunkLength = '\u0006';
    int position = -1;
    int chunkKey = 51;
    boolean lastBlock = false;
    while (true) {
      position++;
      char[] chars = data.substring(position, position + chunkLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0:
            mask = 3;
            break;
          case 1:
            mask = 26;
            break;
          case 2:
            mask = 79;
            break;
          case 3:
            mask = 56;
            break;
          case 4:
            mask = 114;
            break;
          case 5:
            mask = 34;
            break;
          default:
            mask = 88;
            break;
        }
        chars[index] = (char) (chars[index] ^ (chunkKey ^ mask));
        index++;
      } while (index < chars.length);
      strings[count++] = new String(chars).intern();
      if ((position += chunkLength) < dataLength) {
        chunkLength = data.charAt(position);
        continue;
      }
      if (lastBlock)
        break;
      data = "";
      dataLength = ""
          .length();
      chunkLength = '\f';
      position = -1;
      chunkKey = 28;
      lastBlock = true;
    }
    encodedStrings = strings;
    decodedStrings = new String[19];
  }

  private static final DateTimeFormatter timeFormatter = new DateTimeFormatterBuilder()
      .appendValue(ChronoField.HOUR_OF_DAY, 1, 2, SignStyle.NEVER)
      .appendLiteral(':')
      .appendValue(ChronoField.MINUTE_OF_HOUR, 1, 2, SignStyle.NEVER)
      .optionalStart()
      .appendLiteral(':')
      .appendValue(ChronoField.SECOND_OF_MINUTE, 1, 2, SignStyle.NEVER)
      .optionalStart()
      .appendFraction(ChronoField.NANO_OF_SECOND, 0, 3, true)
      .optionalEnd()
      .toFormatter();
  private static final DateTimeFormatter dateTimeFormatter = new DateTimeFormatterBuilder()
      .parseCaseInsensitive()
      .optionalStart()
      .appendPattern(decodeString(10601, -5898))
      .append(timeFormatter)
      .optionalEnd()
      .optionalStart()
      .appendPattern(decodeString(10600, 2180))
      .appendLiteral("")
      .append(timeFormatter)
      .optionalEnd()
      .optionalStart()
      .appendPattern(decodeString(10608, -25627))
      .append(timeFormatter)
      .optionalEnd()
      .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
      .toFormatter();
  private static final DateTimeFormatter ampmTimeFormatter = new DateTimeFormatterBuilder()
      .appendValue(ChronoField.CLOCK_HOUR_OF_AMPM, 1, 2, SignStyle.NEVER)
      .appendLiteral(':')
      .appendValue(ChronoField.MINUTE_OF_HOUR, 1, 2, SignStyle.NEVER)
      .optionalStart()
      .appendLiteral(':')
      .appendValue(ChronoField.SECOND_OF_MINUTE, 1, 2, SignStyle.NEVER)
      .optionalStart()
      .appendFraction(ChronoField.NANO_OF_SECOND, 0, 3, true)
      .optionalEnd()
      .optionalEnd()
      .optionalStart()
      .appendLiteral(' ')
      .optionalEnd()
      .appendText(ChronoField.AMPM_OF_DAY)
      .toFormatter(Locale.US);
  private static final DateTimeFormatter localDateTimeFormatter = new DateTimeFormatterBuilder()
      .parseCaseInsensitive()
      .optionalStart()
      .appendPattern(decodeString(10593, -6219))
      .optionalEnd()
      .optionalStart()
      .appendPattern(decodeString(10606, -7862))
      .append(ampmTimeFormatter)
      .optionalEnd()
      .optionalStart()
      .appendPattern(decodeString(10602, 15672))
      .optionalEnd()
      .optionalStart()
      .appendPattern(decodeString(10595, -18321))
      .optionalEnd()
      .optionalStart()
      .appendPattern(decodeString(10607, -9521))
      .optionalEnd()
      .parseDefaulting(ChronoField.DAY_OF_MONTH, 1)
      .parseDefaulting(ChronoField.AMPM_OF_DAY, 0)
      .parseDefaulting(ChronoField.CLOCK_HOUR_OF_AMPM, 0)
      .toFormatter();
  private static final DateTimeFormatter dateFormatter = new DateTimeFormatterBuilder()
      .parseCaseInsensitive()
      .optionalStart()
      .append(DateTimeFormatter.ISO_LOCAL_DATE)
      .optionalEnd()
      .optionalStart()
      .appendPattern(decodeString(10607, -9521))
      .optionalEnd()
      .optionalStart()
      .appendPattern(decodeString(10603, -11935))
      .optionalEnd()
      .optionalStart()
      .appendPattern(decodeString(10604, 2515))
      .optionalEnd()
      .optionalStart()
      .appendPattern(decodeString(10607, -9521))
      .optionalEnd()
      .parseDefaulting(ChronoField.DAY_OF_MONTH, 1)
      .toFormatter();

  public static ZonedDateTime parseFeatureFileDateTime(String valueStr) throws IOException {
    try {
      if ( valueStr == null )
        return null;
      valueStr = valueStr.trim();
      if ( "".equals(valueStr) )
        return null;

      // assume milliseconds since January 1, 1970, 00:00:00 GMT
      try {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(valueStr)), ZoneId.of(decodeString(10592, -24824)));
      } catch (Exception e) {}

      // format-guess time
      try {
        return ZonedDateTime.parse(valueStr, DateTimeFormatter.ISO_DATE_TIME);
      } catch( Exception e ) {
        try {
          return LocalDateTime.parse(valueStr, localDateTimeFormatter).atZone(ZoneId.of(decodeString(10592, -24824)));
        } catch( Exception df ) {
          try {
            return LocalDateTime.parse(valueStr, dateTimeFormatter).atZone(ZoneId.of(decodeString(10592, -24824)));
          } catch (Exception df2) {
            try {
              ZonedDateTime now = ZonedDateTime.now(ZoneId.of(decodeString(10592, -24824)));
              DateTimeFormatter formatterWithAugmentedDefaults = new DateTimeFormatterBuilder()
                  .appendPattern(decodeString(10596, 17037))
                  .parseDefaulting(ChronoField.YEAR_OF_ERA, now.getYear())
                  .parseDefaulting(ChronoField.DAY_OF_MONTH, 1)
                  .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
                  .parseDefaulting(ChronoField.MINUTE_OF_DAY,0)
                  .parseDefaulting(ChronoField.SECOND_OF_DAY, 0)
                  .parseDefaulting(ChronoField.NANO_OF_DAY, 0)
                  .toFormatter(Locale.US);
              return LocalDateTime.parse(valueStr, formatterWithAugmentedDefaults).atZone(ZoneId.of(decodeString(10592, -24824)));
            } catch (Exception dfe) {
              throw new IOException(decodeString(10597, -13933) + valueStr);
            }
          }
        }
      }
    } catch (IOException e) {
      throw (IOException) unwrapException(e);
    }
  }

  public static LocalDate parseFeatureFileDate(String valueStr) throws IOException {
    try {
      if ( valueStr == null )
        return null;
      valueStr = valueStr.trim();
      if ( "".equals(valueStr) )
        return null;

      // format-guess date
      try {
        return LocalDate.parse(valueStr, dateFormatter);
      } catch( Exception e ) {
        try {
          ZonedDateTime now = ZonedDateTime.now(ZoneId.of(decodeString(10599, -4877)));
          DateTimeFormatter formatterWithAugmentedDefaults = new DateTimeFormatterBuilder()
              .appendPattern(decodeString(10594, 19751))
              .parseDefaulting(ChronoField.YEAR_OF_ERA, now.getYear())
              .parseDefaulting(ChronoField.DAY_OF_MONTH, 1)
              .toFormatter(Locale.US);
          return LocalDate.parse(valueStr, formatterWithAugmentedDefaults);
        } catch (Exception dfe) {
          try {
            return parseFeatureFileDateTime(valueStr).toLocalDate();
          } catch (Exception dfee) {
            throw new IOException(decodeString(10598, -915) + valueStr);
          }
        }
      }
    }catch(IOException e){
      throw (IOException) unwrapException(e);
    }
  }

  public static LocalTime parseFeatureFileTime(String valueStr) throws IOException {
    try {
      if ( valueStr == null )
        return null;
      valueStr = valueStr.trim();
      if ( "".equals(valueStr) )
        return null;

      // format-guess time
      try {
        return LocalTime.parse(valueStr, ampmTimeFormatter);
      } catch( Exception e ) {
        try {
          return LocalTime.parse(valueStr, timeFormatter);
        } catch (Exception df) {
          try {
            return parseFeatureFileDateTime(valueStr).toLocalTime();
          } catch (Exception dfe) {
            throw new IOException(decodeString(10605, 15061) + valueStr);
          }
        }
      }
    } catch (IOException e) {
      throw (IOException) unwrapException(e);
    }
  }

  public static Object convertToSqlEquivalent(Object value, int sqlType) throws IOException{
    try {
      if ( value == null )
        return null;
      if ( value instanceof Short)
        return convertShort((Short) value, sqlType);
      if ( value instanceof Integer )
        return convertInteger((Integer)value, sqlType);
      if ( value instanceof Long )
        return convertLong((Long)value, sqlType);
      if ( value instanceof Float )
        return convertFloat((Float)value, sqlType);
      if ( value instanceof Double )
        return convertDouble((Double)value, sqlType);
      if ( value instanceof String )
        return convertString((String)value, sqlType);
      if ( value instanceof BigDecimal )
        return convertBigDecimal((BigDecimal)value, sqlType);
      if ( value instanceof Timestamp )
        return convertTimestamp((Timestamp)value, sqlType);
      if ( value instanceof byte[] )
        return convertBytes((byte[])value, sqlType);
      if ( value instanceof Time )
        return convertTime((Time) value, sqlType);
      if ( value instanceof Date )
        return convertDate((Date) value, sqlType);
      throw new IOException(decodeString(10610, -15345));
    } catch (IOException e) {
      throw (IOException) unwrapException(e);
    }
  }

  private static Object convertDate(Date value, int sqlType) throws IOException {
    switch (sqlType) {
      case Types.BIGINT:       // -5
      case Types.TIMESTAMP:    // 93
        return value.getTime();
      case Types.VARCHAR:      // 12
      case Types.LONGVARCHAR:  // -1
      case Types.NVARCHAR:     // -9
      case Types.LONGNVARCHAR: // -16
        return DateTimeFormatter.ISO_DATE_TIME.format(Instant.ofEpochMilli(value.getTime()).atZone(ZoneOffset.UTC));
      case Types.DATE:
        return LocalDate.ofInstant(Instant.ofEpochMilli(value.getTime()), ZoneOffset.UTC);
      default:
        throw new IOException(decodeString(10611, -31974));
    }
  }

  private static Object convertTime(Time value, int sqlType) throws IOException {
    switch (sqlType) {
      case Types.VARCHAR:      // 12
      case Types.LONGVARCHAR:  // -1
      case Types.NVARCHAR:     // -9
      case Types.LONGNVARCHAR: // -16
        return value.toString(); // HH:mm:ss
      case Types.TIME: // 92
        return value.toLocalTime();
      default:
        throw new IOException(decodeString(10610, -15345));
    }
  }

  private static Object convertShort(Short value, int sqlType) throws IOException {
    switch (sqlType) {
      case Types.VARCHAR:      // 12
      case Types.LONGVARCHAR:  // -1
      case Types.NVARCHAR:     // -9
      case Types.LONGNVARCHAR: // -16
        return String.valueOf(value);
      case Types.SMALLINT:    // 5
      case Types.TINYINT:     // -6
        return value;
      case Types.INTEGER:     // 4
        return (int)value;
      case Types.BIGINT:      // -5
      case Types.TIMESTAMP:   // 93
        return (long)value;
      case Types.FLOAT:       // 6
      case Types.DOUBLE:      // 8
      case Types.NUMERIC:     // 2
      case Types.REAL:        // 7
        return (double)value;
    }
    throw new IOException(decodeString(10610, -15345));
  }

  private static Object convertInteger(Integer value, int sqlType) throws IOException{
    try {
      switch (sqlType) {
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.NVARCHAR:
        case Types.LONGNVARCHAR:
          return String.valueOf(value);
        case Types.SMALLINT:
        case Types.TINYINT:
          if ( value < Short.MIN_VALUE || value > Short.MAX_VALUE) throw new IOException(decodeString(10610, -15345));
          return value.shortValue();
        case Types.INTEGER:
          return value;
        case Types.BIGINT:
        case Types.TIMESTAMP:
          return (long) value;
        case Types.FLOAT:
        case Types.DOUBLE:
        case Types.NUMERIC:
        case Types.REAL:
          return (double) value;
      }
      throw new IOException(decodeString(10610, -15345));
    }catch(IOException e){
      throw (IOException) unwrapException(e);
    }
  }

  private static Object convertLong(Long value, int sqlType) throws IOException{
    try {
      switch (sqlType) {
        case Types.VARCHAR:      // 12
        case Types.LONGVARCHAR:  // -1
        case Types.NVARCHAR:     // -9
        case Types.LONGNVARCHAR: // -16
          return String.valueOf(value);
        case Types.SMALLINT:    // 5
        case Types.TINYINT:     // -6
          if (value < Short.MIN_VALUE || value > Short.MAX_VALUE) throw new IOException(decodeString(10610, -15345));
          return value.shortValue();
        case Types.BIGINT:      // -5
          return value;
        case Types.INTEGER:
          return Math.toIntExact(value);
        case Types.TIMESTAMP:   // 93
          return value;
        case Types.FLOAT:       // 6
        case Types.DOUBLE:      // 8
        case Types.NUMERIC:     // 2
        case Types.REAL:        // 7
          if (value < -Double.MAX_VALUE) throw new IOException(decodeString(10610, -15345));
          return (double) value;
        case Types.DATE:        // 91
          return LocalDateTime.ofInstant(Instant.ofEpochMilli(value), ZoneId.of(decodeString(10592, -24824))).toLocalDate();
        case Types.TIME:        // 92
          return LocalDateTime.ofInstant(Instant.ofEpochMilli(value), ZoneId.of(decodeString(10592, -24824))).toLocalTime();
      }
      throw new IOException(decodeString(10610, -15345));
    }catch(IOException e){
      throw (IOException) unwrapException(e);
    }
  }

  private static Object convertFloat(Float value, int sqlType) throws IOException{
    try {
      switch (sqlType) {
        case Types.VARCHAR:      // 12
        case Types.LONGVARCHAR:  // -1
        case Types.NVARCHAR:     // -9
        case Types.LONGNVARCHAR: // -16
          return String.valueOf(value);
        case Types.SMALLINT:    // 5
        case Types.TINYINT:     // -6
          if ((value > Short.MAX_VALUE) || (value < Short.MIN_VALUE) || (value % 1 != 0)) throw new IOException(decodeString(10610, -15345));
          return value.shortValue();
        case Types.BIGINT:      // -5
        case Types.TIMESTAMP:   // 93
          if (value % 1 != 0) throw new IOException(decodeString(10610, -15345));
          return value.longValue();
        case Types.INTEGER:     // 4
          if ((value < Integer.MIN_VALUE) || (value > Integer.MAX_VALUE) || (value % 1 != 0)) throw new IOException(decodeString(10610, -15345));
          return value.intValue();
        case Types.FLOAT:       // 6
        case Types.DOUBLE:      // 8
        case Types.NUMERIC:     // 2
        case Types.REAL:        // 7
          return value.doubleValue();
      }
      throw new IOException(decodeString(10610, -15345));
    }catch(IOException e){
      throw (IOException) unwrapException(e);
    }
  }

  private static Object convertBigDecimal(BigDecimal value, int sqlType) throws IOException{
    try {
      switch (sqlType) {
        case Types.VARCHAR:      // 12
        case Types.LONGVARCHAR:  // -1
        case Types.NVARCHAR:     // -9
        case Types.LONGNVARCHAR: // -16
          return String.valueOf(value);
        case Types.SMALLINT:    // 5
        case Types.TINYINT:     // -6
          if ((value.longValue() > Short.MAX_VALUE) || (value.longValue() < Short.MIN_VALUE) || !Util.isInteger(value)) throw new IOException(decodeString(10610, -15345));
          return value.shortValue();
        case Types.BIGINT:      // -5
        case Types.TIMESTAMP:   // 93
          if (!Util.isInteger(value)) throw new IOException(decodeString(10610, -15345));
          return value.longValue();
        case Types.INTEGER:
          if ((value.longValue() < Integer.MIN_VALUE) || (value.longValue() > Integer.MAX_VALUE) || !Util.isInteger(value)) throw new IOException(decodeString(10610, -15345));
          return value.intValue();
        case Types.FLOAT:       // 6
        case Types.DOUBLE:      // 8
        case Types.NUMERIC:     // 2
        case Types.REAL:        // 7
          return value;
      }
      throw new IOException(decodeString(10610, -15345));
    }catch(IOException e){
      throw (IOException) unwrapException(e);
    }
  }

  private static Object convertDouble(Double value, int sqlType) throws IOException{
    try {
      switch (sqlType) {
        case Types.VARCHAR:      // 12
        case Types.LONGVARCHAR:  // -1
        case Types.NVARCHAR:     // -9
        case Types.LONGNVARCHAR: // -16
          return String.valueOf(value);
        case Types.SMALLINT:    // 5
        case Types.TINYINT:     // -6
          if ((value > Short.MAX_VALUE) || (value < Short.MIN_VALUE) || (value % 1 != 0)) throw new IOException(decodeString(10610, -15345));
          return value.shortValue();
        case Types.BIGINT:      // -5
          if (value % 1 != 0) throw new IOException(decodeString(10610, -15345));
          return value.longValue();
        case Types.TIMESTAMP:   // 93
          if ((value < Long.MIN_VALUE) || (value > Long.MAX_VALUE) || (value % 1 != 0)) throw new IOException(decodeString(10610, -15345));
          return value.longValue();
        case Types.INTEGER:     // 4
          if ((value < Integer.MIN_VALUE) || (value > Integer.MAX_VALUE) || (value % 1 != 0)) throw new IOException(decodeString(10610, -15345));
          return value.intValue();
        case Types.FLOAT:       // 6
        case Types.DOUBLE:      // 8
        case Types.NUMERIC:     // 2
        case Types.REAL:        // 7
          return value;
      }
      throw new IOException(decodeString(10610, -15345));
    }catch(IOException e){
      throw (IOException) unwrapException(e);
    }
  }

  private static Object convertString(String value, int sqlType) throws IOException{
    long epochMilli;

    try {
      switch (sqlType) {
        case Types.VARCHAR:      // 12
        case Types.LONGVARCHAR:  // -1
        case Types.NVARCHAR:     // -9
        case Types.LONGNVARCHAR: // -16
          return value;
        case Types.SMALLINT:    // 5
        case Types.TINYINT:     // -6
          return Short.parseShort(value);
        case Types.BIGINT:      // -5
          return Long.parseLong(value);
        case Types.INTEGER:     // 4
          return Integer.parseInt(value);
        case Types.FLOAT:       // 6
        case Types.DOUBLE:      // 8
        case Types.REAL:        // 7
        case Types.NUMERIC:     // 2
          return Double.parseDouble(value);
        case Types.TIMESTAMP:   // 93
          ZonedDateTime time = FeatureReaderBase.parseFeatureFileDateTime(value);
          if (time == null) return null;
          epochMilli = time.toInstant().toEpochMilli();
          return epochMilli;
        case Types.DATE:        // 91
          return parseFeatureFileDate(value);
        case Types.TIME:        // 92
          return parseFeatureFileTime(value);
        case Types.BINARY:      // -2
        case Types.VARBINARY:   // -3
        case Types.LONGVARBINARY:// -4
        case Types.BLOB:        // 2004
          return Base64.getDecoder().decode(value);
      }
      throw new IOException(decodeString(10610, -15345));
    }catch(IOException e){
      throw (IOException) unwrapException(e);
    }
  }

  private static Object convertBytes(byte[] value, int sqlType) throws IOException{
    try {
      switch (sqlType) {
        case Types.VARCHAR:      // 12
        case Types.LONGVARCHAR:  // -1
        case Types.NVARCHAR:     // -9
        case Types.LONGNVARCHAR: // -16
          return Base64.getEncoder().encodeToString(value);
        case Types.BINARY:      // -2
        case Types.VARBINARY:   // -3
        case Types.LONGVARBINARY:// -4
        case Types.BLOB:        // 2004
          return value;
      }
      throw new IOException(decodeString(10610, -15345));
    }catch(IOException e){
      throw (IOException) unwrapException(e);
    }
  }

  private static Object convertTimestamp(Timestamp value, int sqlType) throws IOException {
    switch (sqlType) {
      case Types.TIMESTAMP:   // 93
      case Types.BIGINT:      // -5
        return value.getTime();
      default:
        throw new IOException(decodeString(10610, -15345));
    }
  }

  protected Envelope extent = new Envelope();
  @Override
  public Envelope getExtentOfReadFeatures() {
    return extent;
  }

  protected void updateExtent() {
    Geometry geometry = getGeometry();
    if ( geometry != null ){
      Envelope temp = new Envelope();
      geometry.queryEnvelope(temp);
      if ( !temp.isEmpty() )
        extent.merge(temp);
    }
  }

  Map<Integer, ProjectionTransformation> projectionCache = new HashMap<>();

  protected SpatialReference outputSpatialReference = null;
  protected DatumTransformation datumTransformation = null;

  public void setOutputSpatialReference(SpatialReference sr) {
    this.outputSpatialReference = sr;
    projectionCache.clear();
  }

  public void setDatumTransformation(JSONArray s) {
    datumTransformation = GeometryUtil.getDatumTransformation(getInputSpatialReference(), outputSpatialReference, s);
    projectionCache.clear();
  }

  protected Geometry transform(Geometry geom){
    if (outputSpatialReference == null || geom == null)
      return geom;
    SpatialReference input = getInputSpatialReference();
    SpatialReference output = outputSpatialReference;
    if ( !projectionCache.containsKey(input.getID()) ){
      ProjectionTransformation projectionTransformation = GeometryUtil.getProjectionTransformation(input, output, datumTransformation);
      if ( projectionTransformation != null)
        projectionCache.put(input.getID(), projectionTransformation);
    }
    return GeometryUtil.project(geom, projectionCache.get(input.getID()));
  }

  protected String getLookupName(String fieldName, Map<String, String> fieldNameRemap) {
    String lookupName = null;
    if ( fieldNameRemap != null )
      lookupName = fieldNameRemap.get(fieldName);
    if ( lookupName == null )
      lookupName = fieldName;
    return lookupName;
  }

  private static String sharedKey;

  public static void setSharedKey(String key) {
    sharedKey = key;
  }

  public static String getSharedKey(){
    return sharedKey;
  }

  private static Exception unwrapException(Exception e) {
    return e;
  }

  private static final String[] encodedStrings;
  private static final String[] decodedStrings;

  private static String decodeString(int i, int seed)
  {
    int cryptKey = (i ^ 0x2962) & 0xffff;
    if (decodedStrings[cryptKey] == null)
    {
      char[] buf = encodedStrings[cryptKey].toCharArray();
      int tableValue;
      switch ((buf[0] & 0xFF))
      {
        case 0:
          tableValue = 193;
          break;
        case 1:
          tableValue = 105;
          break;
        case 2:
          tableValue = 12;
          break;
        case 3:
          tableValue = 149;
          break;
        case 4:
          tableValue = 132;
          break;
        case 5:
          tableValue = 21;
          break;
        case 6:
          tableValue = 147;
          break;
        case 7:
          tableValue = 0;
          break;
        case 8:
          tableValue = 160;
          break;
        case 9:
          tableValue = 251;
          break;
        case 10:
          tableValue = 121;
          break;
        case 11:
          tableValue = 115;
          break;
        case 12:
          tableValue = 73;
          break;
        case 13:
          tableValue = 224;
          break;
        case 14:
          tableValue = 231;
          break;
        case 15:
          tableValue = 202;
          break;
        case 16:
          tableValue = 140;
          break;
        case 17:
          tableValue = 210;
          break;
        case 18:
          tableValue = 131;
          break;
        case 19:
          tableValue = 128;
          break;
        case 20:
          tableValue = 209;
          break;
        case 21:
          tableValue = 230;
          break;
        case 22:
          tableValue = 91;
          break;
        case 23:
          tableValue = 204;
          break;
        case 24:
          tableValue = 92;
          break;
        case 25:
          tableValue = 26;
          break;
        case 26:
          tableValue = 185;
          break;
        case 27:
          tableValue = 182;
          break;
        case 28:
          tableValue = 40;
          break;
        case 29:
          tableValue = 250;
          break;
        case 30:
          tableValue = 81;
          break;
        case 31:
          tableValue = 162;
          break;
        case 32:
          tableValue = 234;
          break;
        case 33:
          tableValue = 199;
          break;
        case 34:
          tableValue = 133;
          break;
        case 35:
          tableValue = 253;
          break;
        case 36:
          tableValue = 239;
          break;
        case 37:
          tableValue = 236;
          break;
        case 38:
          tableValue = 179;
          break;
        case 39:
          tableValue = 205;
          break;
        case 40:
          tableValue = 69;
          break;
        case 41:
          tableValue = 201;
          break;
        case 42:
          tableValue = 107;
          break;
        case 43:
          tableValue = 142;
          break;
        case 44:
          tableValue = 130;
          break;
        case 45:
          tableValue = 31;
          break;
        case 46:
          tableValue = 50;
          break;
        case 47:
          tableValue = 55;
          break;
        case 48:
          tableValue = 104;
          break;
        case 49:
          tableValue = 9;
          break;
        case 50:
          tableValue = 1;
          break;
        case 51:
          tableValue = 43;
          break;
        case 52:
          tableValue = 233;
          break;
        case 53:
          tableValue = 245;
          break;
        case 54:
          tableValue = 215;
          break;
        case 55:
          tableValue = 11;
          break;
        case 56:
          tableValue = 82;
          break;
        case 57:
          tableValue = 134;
          break;
        case 58:
          tableValue = 76;
          break;
        case 59:
          tableValue = 186;
          break;
        case 60:
          tableValue = 44;
          break;
        case 61:
          tableValue = 229;
          break;
        case 62:
          tableValue = 141;
          break;
        case 63:
          tableValue = 27;
          break;
        case 64:
          tableValue = 23;
          break;
        case 65:
          tableValue = 5;
          break;
        case 66:
          tableValue = 48;
          break;
        case 67:
          tableValue = 219;
          break;
        case 68:
          tableValue = 108;
          break;
        case 69:
          tableValue = 168;
          break;
        case 70:
          tableValue = 109;
          break;
        case 71:
          tableValue = 159;
          break;
        case 72:
          tableValue = 232;
          break;
        case 73:
          tableValue = 153;
          break;
        case 74:
          tableValue = 32;
          break;
        case 75:
          tableValue = 66;
          break;
        case 76:
          tableValue = 97;
          break;
        case 77:
          tableValue = 45;
          break;
        case 78:
          tableValue = 8;
          break;
        case 79:
          tableValue = 126;
          break;
        case 80:
          tableValue = 151;
          break;
        case 81:
          tableValue = 183;
          break;
        case 82:
          tableValue = 64;
          break;
        case 83:
          tableValue = 77;
          break;
        case 84:
          tableValue = 6;
          break;
        case 85:
          tableValue = 154;
          break;
        case 86:
          tableValue = 200;
          break;
        case 87:
          tableValue = 118;
          break;
        case 88:
          tableValue = 254;
          break;
        case 89:
          tableValue = 246;
          break;
        case 90:
          tableValue = 84;
          break;
        case 91:
          tableValue = 56;
          break;
        case 92:
          tableValue = 49;
          break;
        case 93:
          tableValue = 247;
          break;
        case 94:
          tableValue = 68;
          break;
        case 95:
          tableValue = 146;
          break;
        case 96:
          tableValue = 176;
          break;
        case 97:
          tableValue = 135;
          break;
        case 98:
          tableValue = 144;
          break;
        case 99:
          tableValue = 47;
          break;
        case 100:
          tableValue = 166;
          break;
        case 101:
          tableValue = 158;
          break;
        case 102:
          tableValue = 16;
          break;
        case 103:
          tableValue = 65;
          break;
        case 104:
          tableValue = 174;
          break;
        case 105:
          tableValue = 67;
          break;
        case 106:
          tableValue = 112;
          break;
        case 107:
          tableValue = 190;
          break;
        case 108:
          tableValue = 101;
          break;
        case 109:
          tableValue = 114;
          break;
        case 110:
          tableValue = 125;
          break;
        case 111:
          tableValue = 244;
          break;
        case 112:
          tableValue = 188;
          break;
        case 113:
          tableValue = 255;
          break;
        case 114:
          tableValue = 165;
          break;
        case 115:
          tableValue = 83;
          break;
        case 116:
          tableValue = 211;
          break;
        case 117:
          tableValue = 213;
          break;
        case 118:
          tableValue = 212;
          break;
        case 119:
          tableValue = 195;
          break;
        case 120:
          tableValue = 221;
          break;
        case 121:
          tableValue = 63;
          break;
        case 122:
          tableValue = 29;
          break;
        case 123:
          tableValue = 102;
          break;
        case 124:
          tableValue = 136;
          break;
        case 125:
          tableValue = 207;
          break;
        case 126:
          tableValue = 139;
          break;
        case 127:
          tableValue = 119;
          break;
        case 128:
          tableValue = 170;
          break;
        case 129:
          tableValue = 192;
          break;
        case 130:
          tableValue = 175;
          break;
        case 131:
          tableValue = 163;
          break;
        case 132:
          tableValue = 216;
          break;
        case 133:
          tableValue = 53;
          break;
        case 134:
          tableValue = 223;
          break;
        case 135:
          tableValue = 7;
          break;
        case 136:
          tableValue = 248;
          break;
        case 137:
          tableValue = 208;
          break;
        case 138:
          tableValue = 87;
          break;
        case 139:
          tableValue = 145;
          break;
        case 140:
          tableValue = 155;
          break;
        case 141:
          tableValue = 173;
          break;
        case 142:
          tableValue = 57;
          break;
        case 143:
          tableValue = 4;
          break;
        case 144:
          tableValue = 80;
          break;
        case 145:
          tableValue = 35;
          break;
        case 146:
          tableValue = 38;
          break;
        case 147:
          tableValue = 167;
          break;
        case 148:
          tableValue = 41;
          break;
        case 149:
          tableValue = 203;
          break;
        case 150:
          tableValue = 100;
          break;
        case 151:
          tableValue = 117;
          break;
        case 152:
          tableValue = 164;
          break;
        case 153:
          tableValue = 90;
          break;
        case 154:
          tableValue = 18;
          break;
        case 155:
          tableValue = 152;
          break;
        case 156:
          tableValue = 19;
          break;
        case 157:
          tableValue = 150;
          break;
        case 158:
          tableValue = 13;
          break;
        case 159:
          tableValue = 123;
          break;
        case 160:
          tableValue = 116;
          break;
        case 161:
          tableValue = 75;
          break;
        case 162:
          tableValue = 58;
          break;
        case 163:
          tableValue = 98;
          break;
        case 164:
          tableValue = 96;
          break;
        case 165:
          tableValue = 181;
          break;
        case 166:
          tableValue = 161;
          break;
        case 167:
          tableValue = 237;
          break;
        case 168:
          tableValue = 25;
          break;
        case 169:
          tableValue = 138;
          break;
        case 170:
          tableValue = 22;
          break;
        case 171:
          tableValue = 89;
          break;
        case 172:
          tableValue = 30;
          break;
        case 173:
          tableValue = 110;
          break;
        case 174:
          tableValue = 240;
          break;
        case 175:
          tableValue = 71;
          break;
        case 176:
          tableValue = 184;
          break;
        case 177:
          tableValue = 28;
          break;
        case 178:
          tableValue = 180;
          break;
        case 179:
          tableValue = 113;
          break;
        case 180:
          tableValue = 62;
          break;
        case 181:
          tableValue = 241;
          break;
        case 182:
          tableValue = 120;
          break;
        case 183:
          tableValue = 99;
          break;
        case 184:
          tableValue = 214;
          break;
        case 185:
          tableValue = 238;
          break;
        case 186:
          tableValue = 59;
          break;
        case 187:
          tableValue = 191;
          break;
        case 188:
          tableValue = 137;
          break;
        case 189:
          tableValue = 60;
          break;
        case 190:
          tableValue = 252;
          break;
        case 191:
          tableValue = 24;
          break;
        case 192:
          tableValue = 178;
          break;
        case 193:
          tableValue = 228;
          break;
        case 194:
          tableValue = 10;
          break;
        case 195:
          tableValue = 88;
          break;
        case 196:
          tableValue = 85;
          break;
        case 197:
          tableValue = 235;
          break;
        case 198:
          tableValue = 197;
          break;
        case 199:
          tableValue = 51;
          break;
        case 200:
          tableValue = 198;
          break;
        case 201:
          tableValue = 122;
          break;
        case 202:
          tableValue = 17;
          break;
        case 203:
          tableValue = 95;
          break;
        case 204:
          tableValue = 206;
          break;
        case 205:
          tableValue = 177;
          break;
        case 206:
          tableValue = 148;
          break;
        case 207:
          tableValue = 54;
          break;
        case 208:
          tableValue = 93;
          break;
        case 209:
          tableValue = 172;
          break;
        case 210:
          tableValue = 86;
          break;
        case 211:
          tableValue = 249;
          break;
        case 212:
          tableValue = 218;
          break;
        case 213:
          tableValue = 222;
          break;
        case 214:
          tableValue = 156;
          break;
        case 215:
          tableValue = 171;
          break;
        case 216:
          tableValue = 227;
          break;
        case 217:
          tableValue = 127;
          break;
        case 218:
          tableValue = 72;
          break;
        case 219:
          tableValue = 94;
          break;
        case 220:
          tableValue = 242;
          break;
        case 221:
          tableValue = 196;
          break;
        case 222:
          tableValue = 129;
          break;
        case 223:
          tableValue = 3;
          break;
        case 224:
          tableValue = 169;
          break;
        case 225:
          tableValue = 78;
          break;
        case 226:
          tableValue = 36;
          break;
        case 227:
          tableValue = 20;
          break;
        case 228:
          tableValue = 124;
          break;
        case 229:
          tableValue = 157;
          break;
        case 230:
          tableValue = 2;
          break;
        case 231:
          tableValue = 52;
          break;
        case 232:
          tableValue = 14;
          break;
        case 233:
          tableValue = 15;
          break;
        case 234:
          tableValue = 37;
          break;
        case 235:
          tableValue = 194;
          break;
        case 236:
          tableValue = 74;
          break;
        case 237:
          tableValue = 243;
          break;
        case 238:
          tableValue = 39;
          break;
        case 239:
          tableValue = 33;
          break;
        case 240:
          tableValue = 106;
          break;
        case 241:
          tableValue = 79;
          break;
        case 242:
          tableValue = 111;
          break;
        case 243:
          tableValue = 220;
          break;
        case 244:
          tableValue = 217;
          break;
        case 245:
          tableValue = 143;
          break;
        case 246:
          tableValue = 61;
          break;
        case 247:
          tableValue = 34;
          break;
        case 248:
          tableValue = 226;
          break;
        case 249:
          tableValue = 70;
          break;
        case 250:
          tableValue = 103;
          break;
        case 251:
          tableValue = 225;
          break;
        case 252:
          tableValue = 46;
          break;
        case 253:
          tableValue = 189;
          break;
        case 254:
          tableValue = 42;
          break;
        default:
          tableValue = 187;
          break;
      }

      int evenKey = (seed & 0xff) - tableValue;
      if (evenKey < 0)
        evenKey += 256;
      int oddKey = ((seed & 0xffff) >>> 8) - tableValue;
      if (oddKey < 0)
        oddKey += 256;

      for (int pos = 0; pos < buf.length; pos++)
      {
        if (pos % 2 == 0)
        {
          buf[pos] = (char) (buf[pos] ^ evenKey);
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ buf[pos]) & 0xff;
        }
        else
        {
          buf[pos] = (char) (buf[pos] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ buf[pos]) & 0xff;
        }
      }

      decodedStrings[cryptKey] = new String(buf).intern();
    }

    return decodedStrings[cryptKey];
  }
}
