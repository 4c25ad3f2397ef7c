/*
 * Supplies the shared machinery for feature readers: converting raw field values to the Java form
 * matching a java.sql.Types code, parsing date, time and date-time text through a chain of
 * fallback formats, accumulating the extent of the geometries read, and reprojecting geometries
 * into an output spatial reference. The bundle name, zone ids, date patterns and error messages
 * are not literals; each is fetched by number from a packed string table that the static block
 * unpacks and decode2 decodes on first use. The string-valued branch of convertToSqlEquivalent
 * reaches the date parsers, so every conversion shares the same formats. Subclasses supply
 * getGeometry and getInputSpatialReference; updateExtent and transform build on them and on the
 * cached projection transformations.
 */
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
import java.util.ResourceBundle;

import org.json.JSONArray;

/**
 * Abstract because geometry access and the input spatial reference come from subclasses; the
 * static parsing and conversion helpers need no instance and can be called directly.
 */
public abstract class FeatureReaderBase implements FeatureReader {

    /**
     * Holds the 20 packed entries built by the static block; decode2 reads one by slot number and
     * never changes it.
     */
    private static final String[] encodedStrings;
    /**
     * Cache running parallel to encodedStrings: a null slot means that entry has not been decoded
     * yet, and decode2 fills it once.
     */
    private static final String[] decodedStrings;

    // Unpacks the string table before the formatters below are built from it
    static {
        // The table has exactly 20 slots, and every id passed to decode2 in this class maps into
        // the range 0 to 19.
        String[] tmpEncodedStrings = new String[20];
        int i = 0;
        String es = "";
        // ne is the length of the current packed source; once ci reaches it, the current part is
        // exhausted.
        int ne = "".length(); // end of packed data
        // The first chunk is 19 characters long; each later chunk's length is read from the single
        // character that precedes it.
        char ee = '\u0013'; // current chunk length
        // Starts at -1 because each pass first steps ci forward past a length character, and the
        // first chunk has none before it.
        int ci = -1; // current pos
        int xorKey = 93;
        boolean lastPart = false;
        // Resets the shared keys array while the class initializes; the field initializer of keys
        // further down also runs during class initialization and leaves it null too.
        setKeys(null);

        for (;;) {
            ci++;
            // Copies out the next ee characters starting just after the length character, so the
            // XOR below works on a private array.
            char[] c = es.substring(ci, ci + ee).toCharArray();
            int j = 0;
            do {
                int positionKey;
                // The position key repeats every seven characters, so character j gets the same
                // key as character j+7.
                switch (j % 7) {
                    case 0:
                        positionKey = 122;
                        break;
                    case 1:
                        positionKey = 126;
                        break;
                    case 2:
                        positionKey = 118;
                        break;
                    case 3:
                        positionKey = 95;
                        break;
                    case 4:
                        positionKey = 14;
                        break;
                    case 5:
                        positionKey = 107;
                        break;
                    default:
                        positionKey = 56;
                        break;
                }
                // Each character is XORed with the part key combined with the position key; for j
                // = 0 in the first part that is 93 ^ 122 = 39.
                c[j] ^= xorKey ^ positionKey;
                j++;
            } while (j < c.length);

            // Entries are stored in the order their chunks appear, so a chunk's position in the
            // packed data is its slot number.
            tmpEncodedStrings[i++] = new String(c).intern();
            // Skips past the chunk just consumed, so ci now sits on the next chunk's length
            // character if one exists.
            ci = ci + ee;
            // More data remains in this part, so the character at ci becomes the next chunk length
            // and the loop restarts with ci++ moving past it.
            if (ci < ne) {
                ee = es.charAt(ci);
                continue;
            }
            // The loop ends only after both parts are consumed; the first exhaustion switches to
            // the second part below instead.
            if (lastPart) {
                break;
            }
            // second part of the packed data uses a different chunk length and key
            es = "";
            ne = "".length();
            // The second part starts with an 8-character chunk and uses XOR key 101 in place of
            // 93; the seven position keys stay the same.
            ee = '\b';
            ci = -1;
            xorKey = 101;
            lastPart = true;
        }
        encodedStrings = tmpEncodedStrings;
        // Starts all null so decode2 decodes lazily; this must be assigned before any decode2
        // call, which the textual order of the static fields guarantees.
        decodedStrings = new String[20];
    }

    /**
     * The bundle name comes from table slot 4 (29945 ^ 0x74fd); if no such bundle exists,
     * getBundle throws MissingResourceException and class initialization fails.
     */
    protected static final ResourceBundle rb = ResourceBundle.getBundle(decode2(29945, -26613));
    /**
     * Accepts hours and minutes of one or two digits, with optional seconds and an optional
     * fraction of up to three digits after a decimal point, for example 7:05 or 07:05:09.123; the
     * second optional section is closed implicitly by toFormatter.
     */
    private final static DateTimeFormatter timeFormatter = new DateTimeFormatterBuilder()
            .appendValue(ChronoField.HOUR_OF_DAY, 1, 2, SignStyle.NEVER).appendLiteral(':')
            .appendValue(ChronoField.MINUTE_OF_HOUR, 1, 2, SignStyle.NEVER)
            .optionalStart()
            .appendLiteral(':').appendValue(ChronoField.SECOND_OF_MINUTE, 1, 2, SignStyle.NEVER).optionalStart()
            .appendFraction(ChronoField.NANO_OF_SECOND, 0, 3, true)
            .optionalEnd().toFormatter();
    /**
     * Tries three date patterns from the table in turn, each followed by the 24-hour time; the
     * hour defaults to 0 when a matched section leaves it out.
     */
    private final static DateTimeFormatter dateTimeFormatter = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .optionalStart().appendPattern(decode2(29937, 1874)).append(timeFormatter)
            .optionalEnd()
            .optionalStart().appendPattern(decode2(29935, 21404)).appendLiteral("").append(timeFormatter).optionalEnd()
            .optionalStart().appendPattern(decode2(29949, -8857)).append(timeFormatter).optionalEnd()
            .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
            .toFormatter();
    /**
     * Twelve-hour clock time ending in an AM or PM marker, with an optional single space before
     * it; Locale.US fixes the marker text, so 3:07 PM parses to 15:07.
     */
    private final static DateTimeFormatter amPmTimeFormatter = new DateTimeFormatterBuilder().appendValue(ChronoField.CLOCK_HOUR_OF_AMPM, 1, 2, SignStyle.NEVER).appendLiteral(':')
            .appendValue(ChronoField.MINUTE_OF_HOUR, 1, 2, SignStyle.NEVER)
            .optionalStart()
            .appendLiteral(':').appendValue(ChronoField.SECOND_OF_MINUTE, 1, 2, SignStyle.NEVER).optionalStart()
            .appendFraction(ChronoField.NANO_OF_SECOND, 0, 3, true)
            .optionalEnd()
            .optionalEnd()
            .optionalStart()
            .appendLiteral(' ')
            .optionalEnd()
            .appendText(ChronoField.AMPM_OF_DAY)
            .toFormatter(Locale.US);
    /**
     * Five optional date patterns from the table, only the second of which is followed by an AM/PM
     * time; day of month and the AM/PM fields fall back to the parseDefaulting values when absent.
     */
    private final static DateTimeFormatter amPmDateTimeFormatter = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .optionalStart().appendPattern(decode2(29946, 16280)).optionalEnd()
            .optionalStart().appendPattern(decode2(29947, -23969)).append(amPmTimeFormatter).optionalEnd()
            .optionalStart().appendPattern(decode2(29939, -1060)).optionalEnd()
            .optionalStart().appendPattern(decode2(29941, -8775)).optionalEnd()
            .optionalStart().appendPattern(decode2(29943, -16449)).optionalEnd()
            .parseDefaulting(ChronoField.DAY_OF_MONTH, 1)
            .parseDefaulting(ChronoField.AMPM_OF_DAY, 0)
            .parseDefaulting(ChronoField.CLOCK_HOUR_OF_AMPM, 0)
            .toFormatter();
    
    /**
     * Tries ISO yyyy-MM-dd first, then table patterns (slot 10 is listed twice); a pattern without
     * a day resolves to the 1st of the month.
     */
    private final static DateTimeFormatter dateFormatter = new DateTimeFormatterBuilder().parseCaseInsensitive()
        .optionalStart().append(DateTimeFormatter.ISO_LOCAL_DATE).optionalEnd()
        .optionalStart().appendPattern(decode2(29943, -16449)).optionalEnd()
        .optionalStart().appendPattern(decode2(29940, -17932)).optionalEnd()
        .optionalStart().appendPattern(decode2(29938, 3787)).optionalEnd()
        .optionalStart().appendPattern(decode2(29943, -16449)).optionalEnd()
        .parseDefaulting(ChronoField.DAY_OF_MONTH, 1)
        .toFormatter();
    
    /**
     * Parse a string representation of a date/time into a ZonedDateTime using the feature file time zone
     */
    public static ZonedDateTime parseFeatureFileDateTime(String value) throws IOException {
        // Null or blank text yields null rather than an exception; surrounding whitespace is
        // trimmed before any format is tried.
        if (value == null) return null;
        value = value.trim();
        if ("".equals(value)) return null;

        ZonedDateTime result = null;
        // Any text that Long.parseLong accepts is taken as epoch milliseconds in the zone from
        // slot 3, so an all-digit string such as 20200101 becomes 20,200,101 ms after the epoch,
        // not a calendar date.
        try {
            // Check if it's a number of epoch milliseconds
            result = ZonedDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(value)), ZoneId.of(decode2(29950, -18817)));
        } catch (Exception ex) {
            // Look for a date/time formatted string in a series of patterns
            try {
                // ZonedDateTime.parse needs an offset or zone in the text, so offset-free strings
                // fail here and fall through to the local formats.
                result = ZonedDateTime.parse(value, DateTimeFormatter.ISO_DATE_TIME);
            } catch (Exception ex2) {
                try {
                    // The AM/PM form is tried before the 24-hour form, and local results are
                    // placed in the zone from slot 1, which differs from the slot used for epoch
                    // milliseconds.
                    result = LocalDateTime.parse(value, amPmDateTimeFormatter).atZone(ZoneId.of(decode2(29948, 2886)));
                } catch (Exception ex4) {
                    try {
                        // Reached only when the AM/PM formats reject the text; succeeds for a date
                        // followed by a 24-hour time.
                        result = LocalDateTime.parse(value, dateTimeFormatter).atZone(ZoneId.of(decode2(29948, 2886)));
                    } catch (Exception ex3) {
                        // Fall back to a partial pattern, defaulting the missing fields

                        try {
                            // Reads the current clock so a pattern without a year resolves to the
                            // present year in the slot 1 zone; the same text can therefore parse
                            // differently in different years.
                            ZonedDateTime realNow = ZonedDateTime.now(ZoneId.of(decode2(29948, 2886)));

                            // Built on every call because the year default depends on the moment
                            // of parsing; day defaults to 1 and all time fields to 0.
                            DateTimeFormatter mediumPrecisionDateTimeFormatter = new DateTimeFormatterBuilder().appendPattern(decode2(29933, -24401))
                                    .parseDefaulting(ChronoField.YEAR_OF_ERA, realNow.getYear())
                                    .parseDefaulting(ChronoField.DAY_OF_MONTH, 1)
                                    .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
                                    .parseDefaulting(ChronoField.MINUTE_OF_DAY, 0)
                                    .parseDefaulting(ChronoField.SECOND_OF_DAY, 0)
                                    .parseDefaulting(ChronoField.NANO_OF_DAY, 0)
                                    .toFormatter(Locale.US);
                            result = LocalDateTime.parse(value, mediumPrecisionDateTimeFormatter).atZone(ZoneId.of(decode2(29948, 2886)));
                        } catch (Exception ex5) {
                            // Every parse failure ends here with an IOException whose message is a
                            // table entry followed by the trimmed input; the underlying causes are
                            // discarded.
                            throw new IOException(decode2(29934, -15634) + value);
                        }
                    }
                }
            }
        }

        // Never null at this point, since each path either assigns result or throws.
        return result;
    }

    /**
     * Parse a string representation of a date into a LocalDate using the feature file time zone
     */
    public static LocalDate parseFeatureFileDate(String value) throws IOException {
        if (value == null) return null;
        value = value.trim();
        if ("".equals(value)) return null;

        LocalDate result = null;
        // Tries the fixed dateFormatter first, then a per-call formatter whose missing year
        // defaults to the current year in the slot 1 zone.
        try {
            // Look for a date
            result = LocalDate.parse(value, dateFormatter);
        } catch (Exception ex3) {
            // Fall back to a partial pattern, defaulting the missing fields
            try {
                ZonedDateTime realNow = ZonedDateTime.now(ZoneId.of(decode2(29948, 2886)));
                // Unlike dateFormatter this one is rebuilt per call because its year default is
                // taken from realNow.
                DateTimeFormatter smallPrecisionDateFormatter = new DateTimeFormatterBuilder().appendPattern(decode2(29944, -10351))
                        .parseDefaulting(ChronoField.YEAR_OF_ERA, realNow.getYear())
                        .parseDefaulting(ChronoField.DAY_OF_MONTH, 1)
                        .toFormatter(Locale.US);     
                result = LocalDate.parse(value, smallPrecisionDateFormatter);
            } catch (Exception ex5) {
              // Failures of both formats become an IOException carrying a table message plus the
              // trimmed value.
              throw new IOException(decode2(29942, 22524) + value);
            }
        }
        return result;
    }

    /**
     * Parses a time of day, returning null for null or blank input and throwing IOException when
     * neither the AM/PM nor the 24-hour form matches.
     */
    public static LocalTime parseFeatureFileTime(String value) throws IOException {
        if (value == null) return null;
        value = value.trim();
        if ("".equals(value)) return null;

        LocalTime result = null;

        // Check for AM/PM time first
        try {
            // AM/PM first, because 24-hour text such as 14:30 lacks the marker and simply fails
            // here, while 3:00 PM would fail the 24-hour formatter.
            result = LocalTime.parse(value, amPmTimeFormatter);
        } catch (Exception ex2) {
            // Check for 24hr only
            try {
                // Falls back to plain hours and minutes with optional seconds and fraction; 14:30
                // gives 14:30.
                result = LocalTime.parse(value, timeFormatter);
            } catch (Exception ex) {
                // The table message is prefixed to the offending value so the caller can see which
                // text was rejected.
                throw new IOException(decode2(29932, -20107) + value); // Off-spec input can't be parsed; throw exception
            }

        }

        return result;
    }

    /**
     * Dispatches on the runtime class of the value to a per-type converter that returns the Java
     * object for the requested java.sql.Types code; null passes through as null.
     */
    public static Object convertToSqlEquivalent(Object value, int sqlType) throws IOException {
        if (value == null) return null;

        // Only the classes listed below are handled; a Byte, for example, reaches the final throw.
        if (value instanceof Short) return convertShort((Short) value, sqlType);
        if (value instanceof Integer) return convertInteger((Integer) value, sqlType);
        if (value instanceof Long) return convertLong((Long) value, sqlType);
        if (value instanceof Float) return convertFloat((Float) value, sqlType);
        if (value instanceof Double) return convertDouble((Double) value, sqlType);
        if (value instanceof String) return convertString((String) value, sqlType);
        if (value instanceof BigDecimal) return convertBigDecimal((BigDecimal) value, sqlType);
        // Timestamp and Time both extend java.util.Date, so they must be tested before the Date
        // check or they would take the Date path.
        if (value instanceof Timestamp) return convertTimestamp((Timestamp) value, sqlType);
        if (value instanceof byte[]) return convertBytes((byte[]) value, sqlType);
        if (value instanceof Time) return convertTime((Time)value, sqlType);
        if (value instanceof Date) return convertDate((Date)value, sqlType);

        // Any class not matched above is rejected with the general conversion message from slot 2.
        throw new IOException(decode2(29951, 23823));
    }

    /**
     * Handles plain java.util.Date values, interpreting the instant in UTC for both the text and
     * the date forms.
     */
    private static Object convertDate(Date date, int sqlType) throws IOException {
        switch (sqlType) {
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
                // Produces ISO text in UTC such as 2020-01-02T03:04:05Z, regardless of the default
                // time zone.
                return DateTimeFormatter.ISO_DATE_TIME.format(Instant.ofEpochMilli(date.getTime()).atZone(ZoneOffset.UTC));
            case Types.DATE:
                // The calendar date is taken in UTC, so an instant late in the day elsewhere may
                // land on the next or previous date.
                return LocalDate.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneOffset.UTC);
            case Types.BIGINT:
            case Types.TIMESTAMP:
                // BIGINT and TIMESTAMP both receive epoch milliseconds as a Long.
                return date.getTime();
            default:
                break;
        }

        throw new IOException(decode2(29951, 23823));
    }
    
    /**
     * A Time value converts only to text or to LocalTime; every other type code throws.
     */
    private static Object convertTime(Time time, int sqlType) throws IOException {
        switch (sqlType) {
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
                // java.sql.Time.toString gives hh:mm:ss with no fractional part.
                return time.toString();
            case Types.TIME:
                return time.toLocalTime();
            default:
                break;
        }

        throw new IOException(decode2(29951, 23823));
    }
    
    /**
     * Widens a Short to whatever Java type the target code expects; no range check is needed since
     * every target is at least as wide.
     */
    private static Object convertShort(Short shortValue, int sqlType) throws IOException {
        switch (sqlType) {
            case Types.TINYINT:
            case Types.SMALLINT:
                // TINYINT also receives the Short unchanged; nothing narrows it to a byte.
                return shortValue;
            case Types.INTEGER:
                return (int)shortValue;
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.REAL:
                // NUMERIC and the floating types all get a Double here, not a BigDecimal.
                return (double)shortValue;
            case Types.BIGINT:
            case Types.TIMESTAMP:
                return (long)shortValue;
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
                return String.valueOf(shortValue);
            default:
                break;
        }

        throw new IOException(decode2(29951, 23823));
    }

    /**
     * Converts an Integer, range-checking only when narrowing to the short types.
     */
    private static Object convertInteger(Integer intValue, int sqlType) throws IOException {
        switch (sqlType) {
            case Types.SMALLINT:
            case Types.TINYINT:
                try {
                    // Narrowing to short requires -32768 to 32767; 40000 is rejected with an
                    // IOException.
                    if (intValue < Short.MIN_VALUE || intValue > Short.MAX_VALUE)
                        throw new IOException(decode2(29951, 23823));
                } catch (IOException ex) {
                    // wrapException returns its argument, so this rethrows the same IOException
                    // just raised; the catch does not change what the caller sees.
                    throw wrapException(ex);
                }
                return intValue.shortValue();

            case Types.INTEGER:
                return intValue;
                
            case Types.BIGINT:
            case Types.TIMESTAMP:
                // BIGINT and TIMESTAMP share a Long result, so a timestamp column receives the
                // number as epoch milliseconds.
                return (long) intValue;

            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.REAL:
                return (double) intValue;

            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
                return String.valueOf(intValue);

            default:
                break;
        }

        throw new IOException(decode2(29951, 23823));
    }

    /**
     * Converts a Long, checking ranges when narrowing and widening to Double for floating and
     * numeric codes.
     */
    private static Object convertLong(Long longValue, int sqlType) throws IOException {
        switch (sqlType) {
            case Types.SMALLINT:
            case Types.TINYINT:
                try {
                    // Rejects values outside the short range before shortValue, which would
                    // otherwise silently wrap.
                    if (longValue < Short.MIN_VALUE || longValue > Short.MAX_VALUE)
                        throw new IOException(decode2(29951, 23823)); // throw exception
                } catch (IOException ex) {
                    throw wrapException(ex);
                }
                return longValue.shortValue();

            case Types.INTEGER:
                // Math.toIntExact throws ArithmeticException, not IOException, when the value does
                // not fit in an int, for example 3000000000.
                return Math.toIntExact(longValue);

            case Types.BIGINT:
            case Types.TIMESTAMP:
                return longValue;

            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.REAL:
                try {
                    if (longValue < -Double.MAX_VALUE)
                        throw new IOException(decode2(29951, 23823));
                } catch (IOException ex) {
                    throw wrapException(ex);
                }
                // Doubles hold integers exactly only up to 2^53, so larger longs may round;
                // 9007199254740993 becomes 9007199254740992.
                return (double) longValue;

            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
                return String.valueOf(longValue);

            default:
                break;
        }

        throw new IOException(decode2(29951, 23823));
    }

    /**
     * Converts a Float, requiring a whole number in range for each integer target; there is no
     * default branch, so unlisted codes fall to the final throw.
     */
    private static Object convertFloat(Float floatValue, int sqlType) throws IOException {
        switch (sqlType) {
            case Types.SMALLINT:
            case Types.TINYINT:
                try {  
                    // NaN and infinities fail the whole-number test because x % 1 is NaN for them;
                    // 2.5f is rejected and 3.0f yields 3.
                    if (floatValue < Short.MIN_VALUE || floatValue > Short.MAX_VALUE || floatValue % 1 != 0) 
                        throw new IOException(decode2(29951, 23823)); // throw exception
                } catch (IOException ex) {
                    throw wrapException(ex);
                }
                return floatValue.shortValue();

            case Types.INTEGER:
                try {  
                    // Bounds are checked first, then fractional parts; both failures raise the
                    // same message.
                    if (floatValue >= -2147483648.0F 
                            && floatValue <= 2147483648.0F ) {
                        if(floatValue % 1 != 0) {
                            throw new IOException(decode2(29951, 23823)); // throw exception
                        }
                    } else {
                        throw new IOException(decode2(29951, 23823)); // throw exception
                    }
                } catch (IOException ex) {
                    throw wrapException(ex);
                }
                return floatValue.intValue();

            case Types.BIGINT:
            case Types.TIMESTAMP:
                try {  
                    // BIGINT and TIMESTAMP only require a whole number; no long range check is
                    // applied before longValue.
                    if (floatValue % 1 != 0) {
                        throw new IOException(decode2(29951, 23823));
                    }
                } catch (IOException ex) {
                    throw wrapException(ex);
                }
                // A timestamp target receives the whole number as epoch milliseconds in a Long.
                return floatValue.longValue();

            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.REAL:
                return floatValue.doubleValue();

            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
                return String.valueOf(floatValue);
        }

        // Reached for any type code the switch does not list.
        throw new IOException(decode2(29951, 23823));
    }
    
    /**
     * Converts a BigDecimal; whole-number tests are delegated to Util.isInteger, and floating and
     * numeric codes get the BigDecimal itself rather than a Double.
     */
    private static Object convertBigDecimal(BigDecimal bigDecimalValue, int sqlType) throws IOException {
        switch (sqlType) {
            case Types.BIGINT:
            case Types.TIMESTAMP:
                try {  
                    // Values that Util.isInteger does not accept are rejected before longValue
                    // truncates them.
                    if (!Util.isInteger(bigDecimalValue)) {
                        throw new IOException(decode2(29951, 23823));
                    }
                } catch (IOException ex) {
                    throw wrapException(ex);
                }
                return bigDecimalValue.longValue();
            case Types.INTEGER:
                try {  
                    // The range test runs on longValue, then the whole-number test; 2147483648 is
                    // rejected by the first, 1.5 by the second.
                    if (bigDecimalValue.longValue() < Integer.MIN_VALUE 
                            || bigDecimalValue.longValue() > Integer.MAX_VALUE) { 
                        throw new IOException(decode2(29951, 23823));
                    } else {
                        if(!Util.isInteger(bigDecimalValue)) {
                            throw new IOException(decode2(29951, 23823));
                        }
                    }
                } catch (IOException ex) {
                    throw wrapException(ex);
                }
                return bigDecimalValue.intValue();
            case Types.SMALLINT:
            case Types.TINYINT:
                try {  
                    if (bigDecimalValue.longValue() < Short.MIN_VALUE 
                            || bigDecimalValue.longValue() > Short.MAX_VALUE
                            || !Util.isInteger(bigDecimalValue)) { 
                        // Unlike the other branches, the short-range failure uses the message from
                        // slot 13.
                        throw new IOException(decode2(29936, 22675));
                    }
                } catch (IOException ex) {
                    throw wrapException(ex);
                }
                return bigDecimalValue.shortValue();
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
                // Returned unchanged so no precision is lost; callers receive BigDecimal here, not
                // Double.
                return bigDecimalValue;
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
                // String.valueOf uses BigDecimal.toString, which may give exponent notation, for
                // example 1E+3.
                return String.valueOf(bigDecimalValue);
        }

        throw new IOException(decode2(29951, 23823));
    }

    /**
     * Converts a Double with the same whole-number rule as convertFloat; NaN fails every
     * whole-number test because NaN % 1 is NaN.
     */
    private static Object convertDouble(Double doubleValue, int sqlType) throws IOException {
        switch (sqlType) {
            case Types.SMALLINT:
            case Types.TINYINT:
                try {  
                    // Range is checked before the fractional part; 32768.0 and 1.25 are both
                    // rejected.
                    if (doubleValue < Short.MIN_VALUE || doubleValue > Short.MAX_VALUE || doubleValue.doubleValue() % 1 != 0) 
                        throw new IOException(decode2(29951, 23823)); // throw exception
                } catch (IOException ex) {
                    throw wrapException(ex);
                }
                return doubleValue.shortValue();
            case Types.INTEGER:
                try {  
                    // Integer bounds are compared as doubles, so -2147483648.0 and 2147483647.0
                    // are accepted.
                    if (doubleValue < Integer.MIN_VALUE || doubleValue > Integer.MAX_VALUE) { // integer underflow/overflow
                        throw new IOException(decode2(29951, 23823)); // throw exception
                    } else {
                        if(doubleValue%1 != 0) {
                            throw new IOException(decode2(29951, 23823));
                        }
                    }
                } catch (IOException ex) {
                    throw wrapException(ex);
                }
                return doubleValue.intValue();
            case Types.BIGINT:
                try {  
                    // BIGINT checks only for a fractional part, while TIMESTAMP below also checks
                    // the long range.
                    if (doubleValue % 1 != 0) {
                        throw new IOException(decode2(29951, 23823));
                    }
                } catch (IOException ex) {
                    throw wrapException(ex);
                }
                return doubleValue.longValue();
            case Types.TIMESTAMP:
                try {  
                    // A timestamp target must be a whole number inside long range; the result is
                    // used as epoch milliseconds.
                    if (doubleValue < Long.MIN_VALUE || doubleValue > Long.MAX_VALUE) { // long underflow/overflow
                        throw new IOException(decode2(29951, 23823)); // throw exception
                    } else {
                        if(doubleValue % 1 != 0) {
                            throw new IOException(decode2(29951, 23823));
                        }
                    }
                } catch (IOException ex) {
                    throw wrapException(ex);
                }
                return doubleValue.longValue();
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.REAL:
                return doubleValue.doubleValue();
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
                return String.valueOf(doubleValue);
        }

        throw new IOException(decode2(29951, 23823));
    }
    
    /**
     * Parses text into the target type; numeric parsers throw NumberFormatException on bad or
     * padded text, while the date and time parsers trim input and map blank text to null.
     */
    private static Object convertString(String stringValue, int sqlType) throws IOException {
        switch (sqlType) {
            case Types.TINYINT:
            case Types.SMALLINT:
                // Short.parseShort does not trim, so " 5" fails while "5" yields 5.
                return Short.parseShort(stringValue);
            case Types.INTEGER:
                return Integer.parseInt(stringValue);
            case Types.BIGINT:
                return Long.parseLong(stringValue);
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
                return Double.parseDouble(stringValue);
            case Types.DATE:
                // Delegates to parseFeatureFileDate, so blank text gives null and unparseable text
                // gives IOException.
                return parseFeatureFileDate(stringValue);
            case Types.TIMESTAMP:
                // A blank string yields null, so that case is returned before toInstant is called.
                ZonedDateTime zonedDateTime = parseFeatureFileDateTime(stringValue);
                if (zonedDateTime == null) return null;
                // Timestamps are stored as epoch milliseconds, matching the Long that other
                // converters return for TIMESTAMP.
                return zonedDateTime.toInstant().toEpochMilli();
            case Types.BLOB:
            case Types.LONGVARBINARY:
            case Types.BINARY:
            case Types.VARBINARY:
                // Uses the basic Base64 alphabet; invalid input raises IllegalArgumentException
                // rather than IOException.
                return Base64.getDecoder().decode(stringValue);
            case Types.LONGNVARCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
                return stringValue;
            case Types.TIME:
                return parseFeatureFileTime(stringValue);
            default:
                break;
        }

        throw new IOException(decode2(29951, 23823));
    }
    
    /**
     * Byte arrays pass unchanged to binary codes and become Base64 text for string codes; both
     * directions use the basic encoder and decoder.
     */
    private static Object convertBytes(byte[] value, int sqlType) throws IOException {
        switch (sqlType) {
            case Types.BLOB:
            case Types.BINARY:
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
                // The same array reference is returned, so later changes to it are visible in the
                // result.
                return value;
            case Types.LONGNVARCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
                // Basic Base64 without line breaks, the inverse of the decoding in convertString.
                return Base64.getEncoder().encodeToString(value);
            default:
                break;
        }

        throw new IOException(decode2(29951, 23823));
    }

    /**
     * Only numeric timestamp forms are supported; text and date codes throw.
     */
    private static Object convertTimestamp(Timestamp value, int sqlType) throws IOException {
        switch (sqlType) {
            case Types.BIGINT:
                // getTime returns epoch milliseconds, dropping any nanoseconds finer than a
                // millisecond.
                return value.getTime();
            case Types.TIMESTAMP:
                return value.getTime();
            default:
                break;
        }

        throw new IOException(decode2(29951, 23823));
    }
    
    /**
     * Union of the envelopes of every geometry passed through updateExtent; it starts empty and
     * only grows.
     */
    protected Envelope extent = new Envelope();

    /**
     * Returns the live envelope, so changes made by the caller alter the reader's running extent.
     */
    @Override
    public Envelope getExtentOfReadFeatures() {
        return extent;
    }

    /**
     * Merges the current feature's geometry bounds into extent; subclasses call it once per
     * feature read.
     */
    protected void updateExtent() {
        Geometry geometry = getGeometry();
        if (geometry == null) return;

        Envelope recordEnvelope = new Envelope();
        geometry.queryEnvelope(recordEnvelope);
        // Empty envelopes are skipped so features without coordinates leave the extent unchanged.
        if (recordEnvelope.isEmpty()) {
            return;
        }

        extent.merge(recordEnvelope);
    }

    /**
     * Maps an input spatial reference id to its projection transformation so it is built once per
     * id; emptied whenever the output reference or datum transformation changes.
     */
    Map<Integer, ProjectionTransformation> projectionTransformations = new HashMap<>();
    protected SpatialReference outputSpatialReference = null;
    protected DatumTransformation datumTransformation = null;

    /**
     * Does not recompute datumTransformation, so set the output reference before calling
     * setDatumTransformation.
     */
    public void setOutputSpatialReference(SpatialReference outputSpatialReference) {
        this.outputSpatialReference = outputSpatialReference;

        // clear out the cached projection transformations when switching spatial reference
        projectionTransformations.clear();
    }

    /**
     * Builds the datum transformation from the current input and output references, so it reflects
     * whatever output reference is set at call time.
     */
    public void setDatumTransformation(JSONArray transformations) {
        datumTransformation = GeometryUtil.getDatumTransformation(getInputSpatialReference(), outputSpatialReference, transformations);
        // Cached projections embed the old datum transformation and must be discarded.
        projectionTransformations.clear();
    }

    /**
     * Reprojects a geometry into outputSpatialReference, reusing a cached transformation keyed by
     * the input reference id.
     */
    protected Geometry transform(Geometry queryResultGeometry) {
        // With no output reference set, or no geometry, the input is returned unchanged.
        if (outputSpatialReference == null || queryResultGeometry == null) return queryResultGeometry;

        // Get the input and output spatial references
        SpatialReference inputSpatialReference = getInputSpatialReference();
        // Local copy shadows the field for the lookup and build below.
        SpatialReference outputSpatialReference = this.outputSpatialReference;

        // Projection transformations are cached by input spatial reference ID
        if (!projectionTransformations.containsKey(inputSpatialReference.getID())) {
            // Built once per input id using the current datum transformation.
            ProjectionTransformation projectionTransformation = GeometryUtil.getProjectionTransformation(inputSpatialReference, outputSpatialReference, datumTransformation);

            // A null result is not cached, so the build is attempted again on the next call for
            // that id.
            if (projectionTransformation != null) {
                projectionTransformations.put(inputSpatialReference.getID(), projectionTransformation);
            }
        }
        // Uses whatever the cache holds for the id, which is null if no transformation could be
        // built.
        queryResultGeometry = GeometryUtil.project(queryResultGeometry, projectionTransformations.get(inputSpatialReference.getID()));

        return queryResultGeometry;
    }

    /**
     * Resolves the name to look up for a field: the remapped name when the map has one, otherwise
     * the field name itself.
     */
    protected String getLookupName(String fieldName, Map<String, String> fieldNameRemap) {
        String lookupName = null;

        if (fieldNameRemap != null) {
            lookupName = fieldNameRemap.get(fieldName);
        }
        // With remap {A=B}, A resolves to B and C stays C; a null map or a null mapped value also
        // falls back to the field name.
        if (lookupName == null) lookupName = fieldName;

        return lookupName;
    }

    /**
     * Static state shared by every reader instance and thread.
     */
    public static void setKeys( int[] keys) { FeatureReaderBase.keys = keys; }
    
    public static int[] getKeys() { return keys; }

    /**
     * Its initializer runs during class initialization after the static block, so keys is null
     * once the class is ready unless setKeys is called later.
     */
    private static int[] keys = null;

    /**
     * Identity function: returns the exception it receives, typed as the same class.
     */
    private static <T extends Exception> T wrapException(T ex) {
        return ex;
    }

    // Decodes and caches one entry of the string table
    private static String decode2(int id, int index) {
        // Maps an id to a table slot by XOR with 0x74fd and a 16-bit mask; 29948 gives slot 1 and
        // 29950 gives slot 3.
        id = (id ^ 0x74fd) & 0xffff;
        // Decodes only on first request for a slot; later calls return the cached string.
        if (decodedStrings[id] == null) {
            char[] chars = encodedStrings[id].toCharArray();
            int seed;
            // The low byte of the packed entry's first character selects a seed from a fixed
            // 256-way substitution; any value not listed, including 255, gives 56.
            switch (chars[0] & 0xff) {
                case 0: seed = 98; break;
                case 1: seed = 87; break;
                case 2: seed = 231; break;
                case 3: seed = 244; break;
                case 4: seed = 131; break;
                case 5: seed = 62; break;
                case 6: seed = 199; break;
                case 7: seed = 40; break;
                case 8: seed = 195; break;
                case 9: seed = 206; break;
                case 10: seed = 253; break;
                case 11: seed = 81; break;
                case 12: seed = 104; break;
                case 13: seed = 73; break;
                case 14: seed = 49; break;
                case 15: seed = 22; break;
                case 16: seed = 108; break;
                case 17: seed = 164; break;
                case 18: seed = 82; break;
                case 19: seed = 15; break;
                case 20: seed = 96; break;
                case 21: seed = 132; break;
                case 22: seed = 223; break;
                case 23: seed = 6; break;
                case 24: seed = 124; break;
                case 25: seed = 163; break;
                case 26: seed = 123; break;
                case 27: seed = 147; break;
                case 28: seed = 121; break;
                case 29: seed = 145; break;
                case 30: seed = 30; break;
                case 31: seed = 1; break;
                case 32: seed = 137; break;
                case 33: seed = 210; break;
                case 34: seed = 31; break;
                case 35: seed = 155; break;
                case 36: seed = 54; break;
                case 37: seed = 181; break;
                case 38: seed = 172; break;
                case 39: seed = 241; break;
                case 40: seed = 19; break;
                case 41: seed = 174; break;
                case 42: seed = 33; break;
                case 43: seed = 72; break;
                case 44: seed = 150; break;
                case 45: seed = 208; break;
                case 46: seed = 192; break;
                case 47: seed = 166; break;
                case 48: seed = 71; break;
                case 49: seed = 170; break;
                case 50: seed = 7; break;
                case 51: seed = 219; break;
                case 52: seed = 45; break;
                case 53: seed = 77; break;
                case 54: seed = 238; break;
                case 55: seed = 247; break;
                case 56: seed = 100; break;
                case 57: seed = 139; break;
                case 58: seed = 255; break;
                case 59: seed = 86; break;
                case 60: seed = 140; break;
                case 61: seed = 113; break;
                case 62: seed = 217; break;
                case 63: seed = 92; break;
                case 64: seed = 52; break;
                case 65: seed = 10; break;
                case 66: seed = 74; break;
                case 67: seed = 126; break;
                case 68: seed = 117; break;
                case 69: seed = 18; break;
                case 70: seed = 133; break;
                case 71: seed = 234; break;
                case 72: seed = 143; break;
                case 73: seed = 182; break;
                case 74: seed = 78; break;
                case 75: seed = 211; break;
                case 76: seed = 93; break;
                case 77: seed = 29; break;
                case 78: seed = 90; break;
                case 79: seed = 8; break;
                case 80: seed = 201; break;
                case 81: seed = 25; break;
                case 82: seed = 88; break;
                case 83: seed = 97; break;
                case 84: seed = 9; break;
                case 85: seed = 34; break;
                case 86: seed = 129; break;
                case 87: seed = 242; break;
                case 88: seed = 91; break;
                case 89: seed = 46; break;
                case 90: seed = 191; break;
                case 91: seed = 28; break;
                case 92: seed = 107; break;
                case 93: seed = 61; break;
                case 94: seed = 39; break;
                case 95: seed = 240; break;
                case 96: seed = 11; break;
                case 97: seed = 156; break;
                case 98: seed = 114; break;
                case 99: seed = 67; break;
                case 100: seed = 178; break;
                case 101: seed = 44; break;
                case 102: seed = 76; break;
                case 103: seed = 200; break;
                case 104: seed = 43; break;
                case 105: seed = 220; break;
                case 106: seed = 85; break;
                case 107: seed = 105; break;
                case 108: seed = 239; break;
                case 109: seed = 185; break;
                case 110: seed = 151; break;
                case 111: seed = 102; break;
                case 112: seed = 95; break;
                case 113: seed = 194; break;
                case 114: seed = 236; break;
                case 115: seed = 111; break;
                case 116: seed = 180; break;
                case 117: seed = 213; break;
                case 118: seed = 161; break;
                case 119: seed = 249; break;
                case 120: seed = 75; break;
                case 121: seed = 227; break;
                case 122: seed = 42; break;
                case 123: seed = 37; break;
                case 124: seed = 160; break;
                case 125: seed = 89; break;
                case 126: seed = 38; break;
                case 127: seed = 186; break;
                case 128: seed = 3; break;
                case 129: seed = 202; break;
                case 130: seed = 209; break;
                case 131: seed = 175; break;
                case 132: seed = 193; break;
                case 133: seed = 4; break;
                case 134: seed = 157; break;
                case 135: seed = 135; break;
                case 136: seed = 13; break;
                case 137: seed = 80; break;
                case 138: seed = 225; break;
                case 139: seed = 84; break;
                case 140: seed = 55; break;
                case 141: seed = 179; break;
                case 142: seed = 47; break;
                case 143: seed = 232; break;
                case 144: seed = 109; break;
                case 145: seed = 148; break;
                case 146: seed = 103; break;
                case 147: seed = 0; break;
                case 148: seed = 99; break;
                case 149: seed = 252; break;
                case 150: seed = 173; break;
                case 151: seed = 245; break;
                case 152: seed = 226; break;
                case 153: seed = 32; break;
                case 154: seed = 146; break;
                case 155: seed = 159; break;
                case 156: seed = 65; break;
                case 157: seed = 26; break;
                case 158: seed = 35; break;
                case 159: seed = 58; break;
                case 160: seed = 2; break;
                case 161: seed = 183; break;
                case 162: seed = 187; break;
                case 163: seed = 24; break;
                case 164: seed = 94; break;
                case 165: seed = 250; break;
                case 166: seed = 141; break;
                case 167: seed = 235; break;
                case 168: seed = 222; break;
                case 169: seed = 134; break;
                case 170: seed = 101; break;
                case 171: seed = 246; break;
                case 172: seed = 60; break;
                case 173: seed = 188; break;
                case 174: seed = 115; break;
                case 175: seed = 229; break;
                case 176: seed = 248; break;
                case 177: seed = 125; break;
                case 178: seed = 116; break;
                case 179: seed = 168; break;
                case 180: seed = 5; break;
                case 181: seed = 212; break;
                case 182: seed = 118; break;
                case 183: seed = 243; break;
                case 184: seed = 169; break;
                case 185: seed = 228; break;
                case 186: seed = 79; break;
                case 187: seed = 207; break;
                case 188: seed = 14; break;
                case 189: seed = 120; break;
                case 190: seed = 142; break;
                case 191: seed = 221; break;
                case 192: seed = 12; break;
                case 193: seed = 230; break;
                case 194: seed = 36; break;
                case 195: seed = 68; break;
                case 196: seed = 17; break;
                case 197: seed = 203; break;
                case 198: seed = 69; break;
                case 199: seed = 23; break;
                case 200: seed = 190; break;
                case 201: seed = 196; break;
                case 202: seed = 64; break;
                case 203: seed = 59; break;
                case 204: seed = 215; break;
                case 205: seed = 251; break;
                case 206: seed = 63; break;
                case 207: seed = 138; break;
                case 208: seed = 144; break;
                case 209: seed = 158; break;
                case 210: seed = 184; break;
                case 211: seed = 218; break;
                case 212: seed = 171; break;
                case 213: seed = 149; break;
                case 214: seed = 53; break;
                case 215: seed = 176; break;
                case 216: seed = 130; break;
                case 217: seed = 122; break;
                case 218: seed = 128; break;
                case 219: seed = 162; break;
                case 220: seed = 48; break;
                case 221: seed = 233; break;
                case 222: seed = 66; break;
                case 223: seed = 153; break;
                case 224: seed = 214; break;
                case 225: seed = 27; break;
                case 226: seed = 224; break;
                case 227: seed = 204; break;
                case 228: seed = 136; break;
                case 229: seed = 197; break;
                case 230: seed = 254; break;
                case 231: seed = 51; break;
                case 232: seed = 112; break;
                case 233: seed = 237; break;
                case 234: seed = 110; break;
                case 235: seed = 165; break;
                case 236: seed = 106; break;
                case 237: seed = 154; break;
                case 238: seed = 205; break;
                case 239: seed = 20; break;
                case 240: seed = 177; break;
                case 241: seed = 41; break;
                case 242: seed = 16; break;
                case 243: seed = 70; break;
                case 244: seed = 50; break;
                case 245: seed = 198; break;
                case 246: seed = 57; break;
                case 247: seed = 167; break;
                case 248: seed = 119; break;
                case 249: seed = 127; break;
                case 250: seed = 216; break;
                case 251: seed = 21; break;
                case 252: seed = 189; break;
                case 253: seed = 152; break;
                case 254: seed = 83; break;
                default: seed = 56; break;
            }

            // Derives two 8-bit starting keys from the low and high bytes of index minus the seed,
            // modulo 256; for index 23823 and seed 56 the keys are 15 - 56 + 256 = 215 and 93 - 56
            // = 37.
            int index1 = (index & 255) - seed;
            if (index1 < 0) index1 = index1 + 256;
            // Masking with 65535 first makes negative indexes usable: -26613 becomes 38923, whose
            // high byte is 152 and low byte 11.
            int index2 = ((index & 65535) >>> 8) - seed;
            if (index2 < 0) index2 = index2 + 256;

            // Characters alternate between the two keys, even positions using index1 and odd
            // positions index2.
            for (int i = 0; i < chars.length; i++) {
                int j = i % 2;
                if (j == 0) {
                    chars[i] ^= index1;
                    // After each character the key is rotated right by three bits within a byte
                    // and XORed with the decoded character, so every output depends on all earlier
                    // characters at the same parity.
                    index1 = ((index1 >>> 3 | index1 << 5) ^ (int) chars[i]) & 255;

                } else {
                    chars[i] ^= index2;
                    index2 = ((index2 >>> 3 | index2 << 5) ^ (int) chars[i]) & 255;
                }
            }
            // Interned and stored so every later request for this slot returns the same String
            // instance.
            decodedStrings[id] = (new String(chars)).intern();
        }
        return decodedStrings[id];
    }


}
