/*
 * Starts the LittlePlanet service on a photo directory that holds two 128×64 JPEGs with EXIF data.
 * One photo has no planet image yet; the other already has one. The test checks that only the
 * missing image is made, as a 300×300 "_planet.jpg", and that the existing file is left alone.
 * Native graphics mode lets BitmapFactory decode the real pixels.
 */
package com.jalnevo.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalnevo.lib.rexif.ExifJpegs;
import com.jalnevo.util.ImageUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LittlePlanetTest {

    @Test
    public void makesMissingLittlePlanetsOnly() throws Exception {
        File directory = ImageUtility.getPhotoDirectory(RuntimeEnvironment.getApplication());
        File newPhoto = ExifJpegs.write(new File(directory, "R0010001.JPG"), 128, 64,
                ByteOrder.LITTLE_ENDIAN, null, 10.0, -5.0);
        File donePhoto = ExifJpegs.write(new File(directory, "R0010002.JPG"), 128, 64,
                ByteOrder.BIG_ENDIAN, null, null, null);
        byte[] existing = {1, 2, 3};
        // A three-byte placeholder stands in for an already made planet image; if the service
        // rewrote it, the byte check below would fail.
        FileOutputStream out = new FileOutputStream(ImageUtility.getLittlePlanetFile(donePhoto));
        out.write(existing);
        out.close();

        // The service works in the background, so the loop polls every 50 ms until it stops itself
        // or three minutes pass.
        LittlePlanet service = Robolectric.buildService(LittlePlanet.class).create().startCommand(0, 1).get();
        long deadline = System.currentTimeMillis() + 180000;
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }

        assertTrue(shadowOf(service).isStoppedBySelf());
        File planet = new File(directory, "R0010001_planet.jpg");
        Bitmap bitmap = BitmapFactory.decodeFile(planet.getPath());
        assertEquals(300, bitmap.getWidth());
        assertEquals(300, bitmap.getHeight());
        // The directory must then hold four files: two photos and two planet images.
        assertArrayEquals(existing, Files.readAllBytes(ImageUtility.getLittlePlanetFile(donePhoto).toPath()));
        // The planet images themselves are not taken for photos.
        assertEquals(4, directory.list().length);
    }
}
