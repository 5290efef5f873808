package com.jalnevo.lib.rexif;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

/**
 * Test helper: writes a JPEG with an APP1 Exif block as the camera writes it (IFD0, an Exif IFD
 * with the tilt tags of ExifReader, IFD1 with a JPEG thumbnail).
 */
public final class ExifJpegs {

    private ExifJpegs() {
    }

    /** A plain JPEG of one colour, without Exif. */
    public static byte[] jpeg(int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * Writes a width x height JPEG; thumbnail (null for none) goes to IFD1, the angles (null for
     * absent) to the Exif IFD as SRATIONAL hundredths of a degree.
     */
    public static File write(File file, int width, int height, ByteOrder order, byte[] thumbnail,
                             Double elevation, Double horizontal) throws IOException {
        int angles = (elevation != null ? 1 : 0) + (horizontal != null ? 1 : 0);
        int exifOffset = 8 + 18;
        int ifd1Offset = exifOffset + 6 + 20 * angles;
        int size = ifd1Offset + (thumbnail != null ? 42 + thumbnail.length : 0);
        ByteBuffer tiff = ByteBuffer.allocate(size).order(order);
        tiff.putShort((short) (order == ByteOrder.LITTLE_ENDIAN ? 0x4949 : 0x4D4D)).putShort((short) 42).putInt(8);
        tiff.putShort((short) 1);
        entry(tiff, 0x8769, 4, exifOffset);
        tiff.putInt(thumbnail != null ? ifd1Offset : 0);
        tiff.putShort((short) angles);
        int valueOffset = exifOffset + 2 + 12 * angles + 4;
        if (elevation != null) {
            entry(tiff, ExifReader.TAG_ELEVATION_ANGLE, 10, valueOffset);
            valueOffset += 8;
        }
        if (horizontal != null) {
            entry(tiff, ExifReader.TAG_HORIZONTAL_ANGLE, 10, valueOffset);
        }
        tiff.putInt(0);
        for (Double angle : new Double[]{elevation, horizontal}) {
            if (angle != null) {
                tiff.putInt((int) Math.round(angle * 100)).putInt(100);
            }
        }
        if (thumbnail != null) {
            tiff.putShort((short) 3);
            tiff.putShort((short) 0x0103).putShort((short) 3).putInt(1).putShort((short) 6).putShort((short) 0);
            entry(tiff, 0x0201, 4, ifd1Offset + 42);
            entry(tiff, 0x0202, 4, thumbnail.length);
            tiff.putInt(0);
            tiff.put(thumbnail);
        }
        byte[] image = jpeg(width, height, Color.BLUE);
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(image, 0, 2);
            int length = 2 + 6 + size;
            out.write(new byte[]{(byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length,
                    'E', 'x', 'i', 'f', 0, 0});
            out.write(tiff.array());
            out.write(image, 2, image.length - 2);
        } finally {
            out.close();
        }
        return file;
    }

    private static void entry(ByteBuffer tiff, int tag, int type, int value) {
        tiff.putShort((short) tag).putShort((short) type).putInt(1).putInt(value);
    }
}
