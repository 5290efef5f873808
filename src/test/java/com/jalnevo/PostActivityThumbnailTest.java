/*
 * Checks how PostActivity shows the EXIF thumbnail of the image it is opened with. Each test
 * writes a JPEG into a temporary folder, then opens the activity on that file's path. One test
 * gives the file an embedded thumbnail and checks the round bitmap in the thumbnail view. The
 * other gives the file no thumbnail and checks that the whole thumbnail area is hidden.
 */
package com.jalnevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.jalnevo.lib.rexif.ExifJpegs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostActivityThumbnailTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Passes the file's path as the image extra, and runs the activity through setup so its views
     * are built before the caller inspects them.
     */
    private PostActivity open(File image) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostActivity.class);
        intent.putExtra(PostActivity.EXTRA_NAME_IMAGE_FILE_NAME, image.getPath());
        return Robolectric.buildActivity(PostActivity.class, intent).setup().get();
    }

    @Test
    public void showsExifThumbnailAsCircle() throws Exception {
        // The 64x32 red thumbnail sits inside a 128x64 main image, written little-endian here and
        // big-endian in the other test.
        byte[] thumb = ExifJpegs.jpeg(64, 32, java.awt.Color.RED);
        PostActivity activity = open(ExifJpegs.write(folder.newFile("R0010001.JPG"), 128, 64,
                ByteOrder.LITTLE_ENDIAN, thumb, null, null));

        ImageView image = (ImageView) activity.findViewById(R.id.post_thumb);
        Bitmap circle = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The 64x32 thumbnail comes out as a 32x32 bitmap, the size of its shorter side.
        assertEquals(32, circle.getWidth());
        assertEquals(32, circle.getHeight());
        int centre = circle.getPixel(16, 16);
        assertEquals(255, Color.alpha(centre));
        assertTrue(Color.red(centre) > 200 && Color.green(centre) < 60);
        // The corner at (0, 0) lies outside the circle, so it must be fully transparent, while the
        // centre at (16, 16) is opaque and red.
        assertEquals(0, Color.alpha(circle.getPixel(0, 0)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.circle_anti_alias).getVisibility());
    }

    @Test
    public void hidesThumbnailAreaWithoutExifThumbnail() throws Exception {
        PostActivity activity = open(ExifJpegs.write(folder.newFile("R0010002.JPG"), 128, 64,
                ByteOrder.BIG_ENDIAN, null, null, null));

        // With no embedded thumbnail, the whole circle layout is GONE, not just left empty.
        assertEquals(View.GONE, activity.findViewById(R.id.circle_thumb_layout).getVisibility());
    }
}
