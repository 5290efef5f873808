/*
 * Reads Exif JPEGs built by ExifJpegs.write back through ExifReader. The files vary byte order,
 * thumbnail presence and which tilt angles exist. Tests check the thumbnail bytes and the OmniInfo
 * angles, which ExifJpegs stores as SRATIONAL hundredths of a degree. Input that isn't a JPEG,
 * lacks an Exif block or holds an out-of-range IFD offset must raise ExifReadException from the
 * constructor.
 */
package com.jalnevo.lib.rexif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalnevo.lib.rexif.entity.OmniInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class ExifReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsThumbnailAndAnglesInLittleEndian() throws Exception {
        byte[] thumb = ExifJpegs.jpeg(32, 16, Color.RED);
        // Stored as -1250/100 and 325/100, so the angles read back exactly as -12.5 and 3.25.
        File file = ExifJpegs.write(folder.newFile(), 64, 32, ByteOrder.LITTLE_ENDIAN, thumb, -12.5, 3.25);

        ExifReader exif = new ExifReader(file);
        // The thumbnail must come back as the exact bytes written into IFD1.
        assertArrayEquals(thumb, exif.getThumbnail().getData());
        OmniInfo omni = exif.getOmniInfo();
        assertEquals(-12.5, omni.getElevationAngle(), 1e-9);
        assertEquals(3.25, omni.getHorizontalAngle(), 1e-9);
    }

    @Test
    public void readsBigEndianWithoutThumbnailAndWithOneAngle() throws Exception {
        File file = ExifJpegs.write(folder.newFile(), 64, 32, ByteOrder.BIG_ENDIAN, null, null, -7.0);

        ExifReader exif = new ExifReader(file);
        assertNull(exif.getThumbnail());
        // A missing elevation reads as null, not 0, while the horizontal angle still reads -7.0.
        assertNull(exif.getOmniInfo().getElevationAngle());
        assertEquals(-7.0, exif.getOmniInfo().getHorizontalAngle(), 1e-9);
    }

    @Test(expected = ExifReadException.class)
    public void rejectsNonJpegFile() throws Exception {
        File file = folder.newFile("notes.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("not a picture".getBytes("UTF-8"));
        out.close();
        new ExifReader(file);
    }

    @Test(expected = ExifReadException.class)
    public void rejectsJpegWithoutExif() throws Exception {
        File file = folder.newFile();
        FileOutputStream out = new FileOutputStream(file);
        out.write(ExifJpegs.jpeg(64, 32, Color.RED));
        out.close();
        // A valid JPEG with no APP1 Exif block is refused.
        new ExifReader(file);
    }

    @Test(expected = ExifReadException.class)
    public void rejectsIfdOffsetOutsideTheBlock() throws Exception {
        File file = ExifJpegs.write(folder.newFile(), 64, 32, ByteOrder.BIG_ENDIAN, null, 1.0, 1.0);
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        // SOI (2) + APP1 marker and length (4) + "Exif\0\0" (6) + byte order and 42 (4): IFD0 offset.
        raf.seek(16);
        // RandomAccessFile.writeInt is always big-endian, matching this file's byte order, so the
        // reader sees 0x7FFF0000, far past the end of the block.
        raf.writeInt(0x7FFF0000);
        raf.close();
        new ExifReader(file);
    }
}
