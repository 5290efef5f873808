/*
 * Stand-in: the camera's still images (for the camera stand-in, a device). Builds 2:1
 * equirectangular JPEGs with javax.imageio, each with an APP1 Exif block right after SOI:
 * TIFF header "II", IFD0 (Make, Model and whatever entries a caller adds), an Exif IFD with the
 * camera's tilt (ExifReader.TAG_ELEVATION_ANGLE / TAG_HORIZONTAL_ANGLE, SRATIONAL degrees), IFD1
 * pointing to a small JPEG thumbnail (JPEGInterchangeFormat/Length). Runs in a plain JVM as well.
 */
package standin;

import com.jalnevo.lib.rexif.ExifReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

public final class StandInJpeg {

    private static final int TYPE_ASCII = 2;
    private static final int TYPE_SHORT = 3;
    private static final int TYPE_LONG = 4;
    private static final int TYPE_SRATIONAL = 10;

    private static final int TAG_MAKE = 0x010F;
    private static final int TAG_MODEL = 0x0110;
    private static final int TAG_COMPRESSION = 0x0103;
    private static final int TAG_JPEG_INTERCHANGE_FORMAT = 0x0201;
    private static final int TAG_JPEG_INTERCHANGE_FORMAT_LENGTH = 0x0202;
    private static final int TAG_EXIF_IFD_POINTER = 0x8769;

    /**
     * One IFD entry: count items of the type, the value as little-endian bytes.
     */
    private static final class Entry {
        final int tag;
        final int type;
        final int count;
        final byte[] value;

        Entry(int tag, int type, int count, byte[] value) {
            this.tag = tag;
            this.type = type;
            this.count = count;
            this.value = value;
        }

        static Entry ascii(int tag, String text) {
            byte[] bytes = (text + "\0").getBytes(StandardCharsets.US_ASCII);
            return new Entry(tag, TYPE_ASCII, bytes.length, bytes);
        }

        static Entry longValue(int tag, int value) {
            return new Entry(tag, TYPE_LONG, 1, le(4).putInt(value).array());
        }

        /** An SRATIONAL of hundredths: 12.5 is 1250/100. */
        static Entry srational(int tag, double value) {
            return new Entry(tag, TYPE_SRATIONAL, 1,
                    le(8).putInt((int) Math.round(value * 100)).putInt(100).array());
        }
    }

    private StandInJpeg() {
    }

    /**
     * @return A width x 2:1 equirectangular JPEG whose Exif block names make and model and holds
     * a thumbnail of a quarter of its size; seed varies the colours and the recorded tilt
     * (elevation -2..2 degrees, horizontal -1.5..1.5 degrees)
     */
    public static byte[] jpeg(int width, int height, int seed, String make, String model) throws IOException {
        List<Entry> ifd0 = new ArrayList<Entry>();
        ifd0.add(Entry.ascii(TAG_MAKE, make));
        ifd0.add(Entry.ascii(TAG_MODEL, model));
        List<Entry> exif = new ArrayList<Entry>();
        exif.add(Entry.srational(ExifReader.TAG_ELEVATION_ANGLE, seed % 5 - 2));
        exif.add(Entry.srational(ExifReader.TAG_HORIZONTAL_ANGLE, (seed % 7 - 3) * 0.5));
        return withExif(encode(equirectangular(width, height, seed)), ifd0, exif,
                encode(equirectangular(width / 4, height / 4, seed)));
    }

    /**
     * @return A plain JPEG (no Exif) of a width x height equirectangular picture
     */
    public static byte[] thumbnail(int width, int height, int seed) throws IOException {
        return encode(equirectangular(width, height, seed));
    }

    /**
     * Puts an APP1 Exif block with IFD0 (the given entries), the Exif IFD (exif's entries) and
     * IFD1 (the thumbnail) right after the SOI of jpeg.
     */
    private static byte[] withExif(byte[] jpeg, List<Entry> ifd0, List<Entry> exif, byte[] thumbnail) {
        List<Entry> ifd1 = new ArrayList<Entry>();
        ifd1.add(new Entry(TAG_COMPRESSION, TYPE_SHORT, 1, le(2).putShort((short) 6).array()));
        // IFD1's entries are all inline, so the thumbnail offset is patched in after layout.
        ifd1.add(Entry.longValue(TAG_JPEG_INTERCHANGE_FORMAT, 0));
        ifd1.add(Entry.longValue(TAG_JPEG_INTERCHANGE_FORMAT_LENGTH, thumbnail.length));
        ifd0 = new ArrayList<Entry>(ifd0);
        ifd0.add(Entry.longValue(TAG_EXIF_IFD_POINTER, 0));
        int ifd0Offset = 8;
        int exifOffset = ifd0Offset + ifdSize(ifd0);
        int ifd1Offset = exifOffset + ifdSize(exif);
        int thumbnailOffset = ifd1Offset + ifdSize(ifd1);
        ifd0.set(ifd0.size() - 1, Entry.longValue(TAG_EXIF_IFD_POINTER, exifOffset));
        ifd1.set(1, Entry.longValue(TAG_JPEG_INTERCHANGE_FORMAT, thumbnailOffset));

        ByteBuffer tiff = le(thumbnailOffset + thumbnail.length);
        tiff.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(ifd0Offset);
        writeIfd(tiff, ifd0, ifd1Offset);
        writeIfd(tiff, exif, 0);
        writeIfd(tiff, ifd1, 0);
        tiff.put(thumbnail);

        byte[] body = tiff.array();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF);
        out.write(0xD8);
        out.write(0xFF);
        out.write(0xE1);
        int length = 2 + 6 + body.length;
        out.write(length >> 8);
        out.write(length & 0xFF);
        out.write("Exif\0\0".getBytes(StandardCharsets.US_ASCII), 0, 6);
        out.write(body, 0, body.length);
        out.write(jpeg, 2, jpeg.length - 2);
        return out.toByteArray();
    }

    private static int ifdSize(List<Entry> entries) {
        int size = 2 + entries.size() * 12 + 4;
        for (Entry entry : entries) {
            if (entry.value.length > 4) {
                size += entry.value.length + (entry.value.length & 1);
            }
        }
        return size;
    }

    /**
     * Writes an IFD at the buffer's position, its out-of-line values right after it.
     */
    private static void writeIfd(ByteBuffer tiff, List<Entry> entries, int nextIfdOffset) {
        List<Entry> sorted = new ArrayList<Entry>(entries);
        Collections.sort(sorted, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return a.tag - b.tag;
            }
        });
        int start = tiff.position();
        int dataOffset = start + 2 + sorted.size() * 12 + 4;
        tiff.putShort((short) sorted.size());
        List<byte[]> data = new ArrayList<byte[]>();
        for (Entry entry : sorted) {
            tiff.putShort((short) entry.tag).putShort((short) entry.type).putInt(entry.count);
            if (entry.value.length > 4) {
                tiff.putInt(dataOffset);
                dataOffset += entry.value.length + (entry.value.length & 1);
                data.add(entry.value);
            } else {
                byte[] inline = new byte[4];
                System.arraycopy(entry.value, 0, inline, 0, entry.value.length);
                tiff.put(inline);
            }
        }
        tiff.putInt(nextIfdOffset);
        for (byte[] value : data) {
            tiff.put(value);
            if ((value.length & 1) == 1) {
                tiff.put((byte) 0);
            }
        }
    }

    /**
     * Sky above the horizon, ground below, and a meridian every 90 degrees.
     */
    private static BufferedImage equirectangular(int width, int height, int seed) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int tint = (seed * 53) & 0xFF;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb;
                if (x % (width / 4) == 0) {
                    rgb = 0xFFFFFF;
                } else if (y < height / 2) {
                    int light = 255 * y / height;
                    rgb = (light << 16) | ((light + 64) << 8) | 0xFF;
                } else {
                    rgb = ((96 + tint / 2) << 16) | ((160 - y * 64 / height) << 8) | tint / 3;
                }
                image.setRGB(x, y, rgb);
            }
        }
        return image;
    }

    /**
     * @return The JPEG of the image without its JFIF APP0 segment, which Exif replaces
     */
    private static byte[] encode(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "jpg", out)) {
            throw new IOException("no JPEG writer");
        }
        byte[] jpeg = out.toByteArray();
        if ((jpeg[2] & 0xFF) == 0xFF && (jpeg[3] & 0xFF) == 0xE0) {
            int length = ((jpeg[4] & 0xFF) << 8) | (jpeg[5] & 0xFF);
            ByteArrayOutputStream stripped = new ByteArrayOutputStream();
            stripped.write(jpeg, 0, 2);
            stripped.write(jpeg, 4 + length, jpeg.length - 4 - length);
            return stripped.toByteArray();
        }
        return jpeg;
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
