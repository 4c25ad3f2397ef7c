package com.esri.sds.featurereader;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.sds.util.ExifInfo;
import com.esri.sds.util.OGCGeometryType;
import com.esri.sds.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.GenericImageMetadata;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.io.input.CountingInputStream;
import org.json.JSONArray;

/**
 * Feature reader for a zip input stream that contains image attachments. Each call to next()
 * reads the next image entry of the archive; directories and entries whose names start with
 * a fixed prefix are skipped.
 */
public class AttachmentReader extends FeatureReaderBase {

    private final SpatialReference wgs84Reference;
    private final CountingInputStream countingStream;
    private final ZipInputStream zipStream;
    private final Boolean ignoreWithoutLocation;
    private ZipEntry currentEntry;
    private final String globalIdField;
    private Geometry geometry;
    private byte[] attachment;
    private String contentType;
    private String keywords;
    private JSONArray exifInfo;
    private final static String entryPrefix = decodePrefix("".toCharArray());

    /**
     * Decode the stored prefix characters.
     * @param chars the encoded characters, decoded in place
     * @return the decoded string
     */
    private static String decodePrefix(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 122;
                    break;
                case 1:
                    mask = 88;
                    break;
                case 2:
                    mask = 58;
                    break;
                case 3:
                    mask = 104;
                    break;
                case 4:
                    mask = 12;
                    break;
                case 5:
                    mask = 37;
                    break;
                default:
                    mask = 15;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (69 ^ mask));
        }
        return new String(chars).intern();
    }

    public AttachmentReader(InputStream inputStream, SpatialReference outputSpatialReference,
            JSONArray datumTransformations, String globalIdFieldName, Boolean ignoreAttachmentsWithoutLocation) {
        this.setOutputSpatialReference(outputSpatialReference);
        this.setDatumTransformation(datumTransformations);
        this.countingStream = new CountingInputStream(inputStream);
        this.zipStream = new ZipInputStream(this.countingStream);
        this.wgs84Reference = SpatialReference.create(4326);
        this.globalIdField = globalIdFieldName;
        this.ignoreWithoutLocation = ignoreAttachmentsWithoutLocation;
    }

    @Override
    public boolean next(boolean updateExtent) throws IOException {
        this.currentEntry = this.zipStream.getNextEntry();
        if (this.currentEntry == null) {
            return false;
        }
        if (this.currentEntry.isDirectory() || this.currentEntry.getName().startsWith(entryPrefix)) {
            return this.next(updateExtent);
        }

        this.attachment = Util.convertStreamToBytes(this.zipStream);
        ImageMetadata metadata;
        try {
            // an entry whose image metadata cannot be read is skipped
            metadata = Imaging.getMetadata(this.attachment);
            this.geometry = transform(this.getGpsLocation(metadata));
            if (this.geometry == null && this.ignoreWithoutLocation) {
                return this.next(updateExtent);
            }
            readKeywords (metadata);
            this.contentType = URLConnection.guessContentTypeFromName(this.currentEntry.getName());

            if (updateExtent) {
                this.updateExtent();
            }
        } catch (ImageReadException ex) {
            return this.next(updateExtent);
        }

        if (this.attachment.length == 0) {
            return false;
        }

        try {
            this.exifInfo = ExifInfo.extractExifMetadata(new ByteArrayInputStream(this.attachment));
            return true;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Collection<String> getAttributeNames() {
        return List.of(this.globalIdField);
    }

    @Override
    public boolean hasAttribute(String name, Map<String, String> fieldNameRemap) {
        return false;
    }

    @Override
    public Object getAttribute(String name, int sqlTypeCode, Map<String, String> fieldNameRemap) {
        return null;
    }

    @Override
    public OGCGeometryType getGeometryType() {
        return OGCGeometryType.POINT;
    }

    @Override
    public Geometry getGeometry() {
        return geometry;
    }

    /**
     * Get the attachment bytes.
     * @return an array of bytes that compose an image
     */
    public byte[] getAttachment() {
        return this.attachment;
    }

    @Override
    public SpatialReference getInputSpatialReference() {
        return wgs84Reference;
    }

    @Override
    public void close() throws IOException {
        this.zipStream.close();
    }

    @Override
    public List<Object> getDeleteIds() throws IOException {
        return super.getDeleteIds();
    }

    /**
     * Get the attachment name.
     * @return name of the zip entry that contains the image
     */
    public String getAttachmentName() {
        return this.currentEntry.getName();
    }

    /**
     * Get the attachment content type.
     * @return a content type guessed from the entry name
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Get the attachment keywords.
     * @return a string joined from the keywords of the metadata items
     */
    public String getKeywords() {
        return keywords;
    }

    /**
     * Get the attachment exif information.
     * @return a json string describing the Exif metadata found in the image
     */
    public String getExifInfo() {
        return exifInfo == null ? null : exifInfo.toString();
    }

    /**
     * Read keywords metadata.
     * @param metadata the image metadata
     */
    private void readKeywords(ImageMetadata metadata) {
        this.keywords = null;
        StringBuilder keywords = new StringBuilder();
        if (metadata instanceof GenericImageMetadata) {
            GenericImageMetadata exif = (GenericImageMetadata) metadata;
            Iterator<?> i = exif.getItems().iterator();
            while (i.hasNext()) {
                Object item = i.next();
                if (item instanceof GenericImageMetadata.GenericImageMetadataItem) {
                    GenericImageMetadata.GenericImageMetadataItem gImage = (GenericImageMetadata.GenericImageMetadataItem) item;
                    keywords.append(gImage.getKeyword()).append("");
                }
            }
        }
        // Chomp the trailing char
        if (keywords.length() > 0) {
            keywords.deleteCharAt(keywords.length() - 1);
            this.keywords = keywords.toString();
        }
    }

    /**
     * Get the geometry coordinate.
     * @param metadata the image metadata
     * @return a point, or null if not available
     */
    private Geometry getGpsLocation(ImageMetadata metadata) {
        try {
            TiffImageMetadata.GPSInfo gpsInfo = findGpsInfo(metadata);
            if (gpsInfo == null) {
                return null;
            } else {
                double longitude = gpsInfo.getLongitudeAsDegreesEast();
                double latitude = gpsInfo.getLatitudeAsDegreesNorth();
                return new Point(longitude, latitude);
            }
        } catch (ImageReadException ex) {
            // reading gps info has failed, so return null
            return null;
        }
    }

    /**
     * Get the Gps info from the Exif metadata.
     * @param metadata the image metadata
     * @return a Gps info object, null if not found
     * @throws ImageReadException if the metadata cannot be read
     */
    private static TiffImageMetadata.GPSInfo findGpsInfo(ImageMetadata metadata) throws ImageReadException {
        TiffImageMetadata.GPSInfo result = null;

        if (metadata instanceof JpegImageMetadata) {
            JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
            final TiffImageMetadata exif = jpegMetadata.getExif();
            if (null != exif) {
                result = exif.getGPS();
            }
        } else if (metadata instanceof TiffImageMetadata) {
            final TiffImageMetadata tiffMetadata = (TiffImageMetadata) metadata;
            result = tiffMetadata.getGPS();
        }
        return result;
    }

    @Override
    public long getBytesRead() {
        return this.countingStream.getByteCount();
    }

}
