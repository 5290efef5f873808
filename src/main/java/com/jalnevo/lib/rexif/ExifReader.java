package com.jalnevo.lib.rexif;

import com.jalnevo.lib.rexif.entity.JpegImageData;
import com.jalnevo.lib.rexif.entity.OmniInfo;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the APP1 Exif block of a JPEG file: the TIFF header (either byte order), IFD0, the Exif
 * sub-IFD and IFD1 with its JPEG thumbnail. The block is parsed in the constructor. No caller
 * reads GPS data, so the GPS sub-IFD is left alone.
 * <p>
 * The camera records its tilt in the Exif IFD under two tags of TIFF's free range for private use
 * (65000-65535), each one SRATIONAL (RATIONAL is read too) in degrees:
 * {@link #TAG_ELEVATION_ANGLE} (pitch) and {@link #TAG_HORIZONTAL_ANGLE} (roll).
 */
public class ExifReader {
    /** Exif IFD tag: the camera's elevation angle (pitch) in degrees, SRATIONAL, count 1. */
    public static final int TAG_ELEVATION_ANGLE = 0xFDE8;
    /** Exif IFD tag: the camera's horizontal angle (roll) in degrees, SRATIONAL, count 1. */
    public static final int TAG_HORIZONTAL_ANGLE = 0xFDE9;

    private static final int TAG_EXIF_IFD_POINTER = 0x8769;
    private static final int TAG_JPEG_INTERCHANGE_FORMAT = 0x0201;
    private static final int TAG_JPEG_INTERCHANGE_FORMAT_LENGTH = 0x0202;

    private static final int TYPE_SHORT = 3;
    private static final int TYPE_LONG = 4;
    private static final int TYPE_RATIONAL = 5;
    private static final int TYPE_SRATIONAL = 10;
    /** Byte size of one value, by TIFF field type (1 BYTE .. 12 DOUBLE). */
    private static final int[] TYPE_SIZES = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};

    private static final int MARKER_SOI = 0xFFD8;
    private static final int MARKER_APP1 = 0xFFE1;
    private static final int MARKER_SOS = 0xFFDA;
    private static final int MARKER_EOI = 0xFFD9;
    private static final byte[] EXIF_HEADER = {'E', 'x', 'i', 'f', 0, 0};

    /** The TIFF block (from its byte order mark on); offsets in the IFDs count from its start. */
    private final ByteBuffer tiff;
    private final Map<Integer, Integer> exifIfd;
    private final JpegImageData thumbnail;

    /**
     * Reads the file's Exif block.
     *
     * @param file JPEG file
     * @throws IOException the file cannot be read
     * @throws ExifReadException the file is not a JPEG, has no Exif block or a broken one
     */
    public ExifReader(File file) throws IOException, ExifReadException {
        byte[] block = readExifBlock(file);
        tiff = ByteBuffer.wrap(block, EXIF_HEADER.length, block.length - EXIF_HEADER.length).slice();
        try {
            if (tiff.getShort(0) == 0x4949) {
                tiff.order(ByteOrder.LITTLE_ENDIAN);
            } else if (tiff.getShort(0) == 0x4D4D) {
                tiff.order(ByteOrder.BIG_ENDIAN);
            } else {
                throw new ExifReadException("unknown byte order");
            }
            if (tiff.getShort(2) != 42) {
                throw new ExifReadException("not a TIFF header");
            }
            int ifd0Offset = tiff.getInt(4);
            Map<Integer, Integer> ifd0 = readIfd(ifd0Offset);
            exifIfd = readSubIfd(getInt(ifd0, TAG_EXIF_IFD_POINTER));
            // The offset of IFD1 follows IFD0's entries; 0 means there is no IFD1.
            int ifd1Offset = tiff.getInt(ifd0Offset + 2 + 12 * (tiff.getShort(ifd0Offset) & 0xFFFF));
            thumbnail = readThumbnail(readSubIfd(ifd1Offset == 0 ? null : ifd1Offset));
        } catch (IndexOutOfBoundsException | BufferUnderflowException e) {
            throw new ExifReadException("broken Exif block", e);
        }
    }

    /**
     * @return the IFD1 JPEG thumbnail, or null when there is none
     */
    public JpegImageData getThumbnail() {
        return thumbnail;
    }

    /**
     * @return the camera's tilt; an angle is null when the Exif IFD does not record it
     */
    public OmniInfo getOmniInfo() {
        return new OmniInfo(getRational(exifIfd, TAG_ELEVATION_ANGLE),
                getRational(exifIfd, TAG_HORIZONTAL_ANGLE));
    }

    /**
     * Finds the APP1 segment that starts with "Exif\0\0" and returns its payload.
     */
    private static byte[] readExifBlock(File file) throws IOException, ExifReadException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            if (in.readUnsignedShort() != MARKER_SOI) {
                throw new ExifReadException("not a JPEG file");
            }
            while (true) {
                int marker = in.readUnsignedShort();
                if (marker == MARKER_SOS || marker == MARKER_EOI || (marker & 0xFF00) != 0xFF00) {
                    throw new ExifReadException("no Exif block");
                }
                int length = in.readUnsignedShort() - 2;
                if (length < 0) {
                    throw new ExifReadException("broken JPEG segment");
                }
                if (marker == MARKER_APP1 && length >= EXIF_HEADER.length + 8) {
                    byte[] segment = new byte[length];
                    in.readFully(segment);
                    if (startsWithExifHeader(segment)) {
                        return segment;
                    }
                } else {
                    in.skipBytes(length);
                }
            }
        } catch (EOFException e) {
            throw new ExifReadException("unexpected end of file", e);
        } finally {
            in.close();
        }
    }

    private static boolean startsWithExifHeader(byte[] segment) {
        for (int i = 0; i < EXIF_HEADER.length; i++) {
            if (segment[i] != EXIF_HEADER[i]) {
                return false;
            }
        }
        return true;
    }

    private JpegImageData readThumbnail(Map<Integer, Integer> ifd1) throws ExifReadException {
        Integer offset = getInt(ifd1, TAG_JPEG_INTERCHANGE_FORMAT);
        Integer length = getInt(ifd1, TAG_JPEG_INTERCHANGE_FORMAT_LENGTH);
        if (offset == null || length == null || length == 0) {
            return null;
        }
        if (offset < 0 || length < 0 || offset > tiff.limit() - length) {
            throw new ExifReadException("thumbnail outside the Exif block");
        }
        byte[] data = new byte[length];
        ByteBuffer copy = tiff.duplicate();
        copy.position(offset);
        copy.get(data);
        return new JpegImageData(data);
    }

    private Map<Integer, Integer> readSubIfd(Integer offset) {
        return offset == null ? new HashMap<Integer, Integer>() : readIfd(offset);
    }

    /**
     * Reads one IFD into a map from tag to the offset of its 12-byte entry.
     */
    private Map<Integer, Integer> readIfd(int offset) {
        Map<Integer, Integer> entries = new HashMap<>();
        int count = tiff.getShort(offset) & 0xFFFF;
        for (int i = 0; i < count; i++) {
            int entry = offset + 2 + 12 * i;
            entries.put(tiff.getShort(entry) & 0xFFFF, entry);
        }
        return entries;
    }

    /**
     * @return the offset of the entry's value: inside the entry when it fits in 4 bytes
     */
    private int valueOffset(int entry) {
        int type = tiff.getShort(entry + 2) & 0xFFFF;
        int size = (type < TYPE_SIZES.length ? TYPE_SIZES[type] : 1) * tiff.getInt(entry + 4);
        return size <= 4 ? entry + 8 : tiff.getInt(entry + 8);
    }

    /**
     * @return the first value of a SHORT or LONG entry, or null when absent or of another type
     */
    private Integer getInt(Map<Integer, Integer> ifd, int tag) {
        Integer entry = ifd.get(tag);
        if (entry == null) {
            return null;
        }
        int type = tiff.getShort(entry + 2) & 0xFFFF;
        if (type == TYPE_SHORT) {
            return tiff.getShort(entry + 8) & 0xFFFF;
        }
        return type == TYPE_LONG ? tiff.getInt(entry + 8) : null;
    }

    /**
     * @return the first value of a RATIONAL or SRATIONAL entry, or null when absent, of another
     * type, out of the block or with a zero denominator
     */
    private Double getRational(Map<Integer, Integer> ifd, int tag) {
        Integer entry = ifd.get(tag);
        if (entry == null) {
            return null;
        }
        int type = tiff.getShort(entry + 2) & 0xFFFF;
        try {
            int offset = valueOffset(entry);
            if (type == TYPE_SRATIONAL) {
                int denominator = tiff.getInt(offset + 4);
                return denominator == 0 ? null : (double) tiff.getInt(offset) / denominator;
            } else if (type == TYPE_RATIONAL) {
                long denominator = tiff.getInt(offset + 4) & 0xFFFFFFFFL;
                return denominator == 0 ? null : (double) (tiff.getInt(offset) & 0xFFFFFFFFL) / denominator;
            }
        } catch (IndexOutOfBoundsException e) {
        }
        return null;
    }
}
