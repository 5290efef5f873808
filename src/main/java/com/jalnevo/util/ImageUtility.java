/*
 * Image helpers for sphere photos: finding the photo folder and each photo's little planet file,
 * cutting a round thumbnail, and rendering a little planet from an equirectangular file. Rendering
 * reads pitch and roll from the file's Exif and builds an inverse tilt matrix. For each output
 * pixel it chains the inverse little planet mapping, the inverse tilt and a wrap to pixel indices,
 * then copies the source pixel. The result goes to the listener on the calling thread.
 */
package com.jalnevo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalnevo.eventlistener.OnGenerateLittlePlanetListener;
import com.jalnevo.lib.rexif.ExifReadException;
import com.jalnevo.lib.rexif.ExifReader;
import com.jalnevo.lib.rexif.entity.OmniInfo;

import java.io.File;
import java.io.IOException;

public class ImageUtility {

    private static final float SKY_RATIO = -2.9f;  // リトルプラネットエフェクトの強度を表します

    /** Folder, under the app's external files folder, that holds the imported photos and movies. */
    private static final String PHOTO_DIRECTORY = "photo";

    /** Appended to a photo's name (without its extension) to name its little planet image. */
    private static final String LITTLE_PLANET_SUFFIX = "_planet.jpg";

    /**
     * The app's photo folder, made when missing. Imported files keep their camera file name here.
     * @param context context
     * @return the folder
     */
    public static File getPhotoDirectory(Context context) {
        // mkdirs returns false both when the folder already exists and when creation fails, and
        // its result is not checked here, so callers get the File either way.
        File directory = new File(context.getExternalFilesDir(null), PHOTO_DIRECTORY);
        directory.mkdirs();
        return directory;
    }

    /**
     * The little planet image of a photo: "X.JPG" has "X_planet.jpg" in the same folder.
     * @param photo photo file
     * @return the little planet file, which may not exist yet
     */
    public static File getLittlePlanetFile(File photo) {
        String name = photo.getName();
        int dot = name.lastIndexOf('.');
        // A name with no dot keeps the whole name. "a.tar.gz" becomes "a.tar_planet.jpg", because
        // only the part after the last dot is cut.
        String baseName = (dot < 0) ? name : name.substring(0, dot);
        return new File(photo.getParentFile(), baseName + LITTLE_PLANET_SUFFIX);
    }

    public static Bitmap createCircleThumb(byte[] rawTumb) {

        Bitmap bitmaprawTumb = BitmapFactory.decodeByteArray(rawTumb, 0, rawTumb.length);
        // The output is a square as tall as the source. Columns are read starting half a height
        // in, so the source must be at least height/2 + height wide, or getPixel throws
        // IllegalArgumentException.
        int diameter = bitmaprawTumb.getHeight();
        int radius = diameter / 2;
        Bitmap circleThumb = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);

        for (int y = 0; y < diameter; y++) {
            for (int x = 0; x < diameter; x++) {
                int color = bitmaprawTumb.getPixel(diameter / 2 + x, y);
                int a = loadA(color);
                // Pixels on or outside the circle centered at (radius, radius) become transparent.
                // With diameter 100, even (50, 0) is cleared, because the test uses >=.
                if ((radius - x) * (radius - x) + (radius - y) * (radius - y) >= radius * radius) {
                    a = 0;
                }

                int r = loadR(color);
                int g = loadG(color);
                int b = loadB(color);
                color = makeArgb(a, r, g, b);
                circleThumb.setPixel(x, y, color);
            }
        }
        return circleThumb;
    }

    private static int loadA(int argb) {
        return argb >>> 24;
    }

    private static int loadR(int argb) {
        return (argb >> 16) & 0xff;
    }

    private static int loadG(int argb) {
        return (argb >> 8) & 0xff;
    }

    private static int loadB(int argb) {
        return (argb) & 0xff;
    }

    private static int makeArgb(int a, int r, int g, int b) {
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * 指定のFileからリトルプラネットを生成します。
     * @param file メタデータを参照するEquirectangular
     * @param listener リトルプラネット作成完了後に呼び出されるコールバック
     * @throws java.io.IOException
     */
    public static void generateLittlePlanet(File file, int width, int height, OnGenerateLittlePlanetListener listener) throws IOException {
        // Both angles default to 0, a level image, when the file has no omni info, lacks an angle,
        // or Exif reading throws ExifReadException.
        double pitch = 0.0, roll = 0.0;

        try {
            ExifReader exif = new ExifReader(file);
            OmniInfo omniInfo = exif.getOmniInfo();
            if (omniInfo != null) {
                Double elevationAngle = omniInfo.getElevationAngle();
                Double horizontalAngle = omniInfo.getHorizontalAngle();

                pitch = (elevationAngle == null)? 0.0 : elevationAngle;
                roll = (horizontalAngle == null)? 0.0 : horizontalAngle;
            }
        } catch (ExifReadException e) {
        }
        // BitmapFactory.decodeFile returns null for a file it cannot decode, and in that case
        // getWidth below throws NullPointerException.
        Bitmap read = BitmapFactory.decodeFile(file.getPath());
        int readWidth = read.getWidth();
        int readHeight = read.getHeight();

        Bitmap write = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // The matrix is built from negated angles and then transposed; for a rotation matrix, the
        // transpose is its inverse.
        Matrix3 inverseTiltMatrix = CoordinateUtil.getTiltMatrix(-pitch, -roll).transpose();

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Destination coordinates lie in [0, 1). For a 100-wide output, x = 50 gives 0.5,
                // the planet's center.
                Vector2 dst = new Vector2((double) x / width, (double) y / height);
                // The negative SKY_RATIO flips both axes in the planet mapping, which turns the
                // result half a turn around the center.
                Vector2 lpSrc = CoordinateUtil.getSourcePositionForLittlePlanet(dst, SKY_RATIO);
                Vector2 tSrc = CoordinateUtil.getSourcePositionForTilt(lpSrc, inverseTiltMatrix);

                int targetx = CoordinateUtil.getAbsolutePosition(tSrc.getX(), readWidth);  // 本当の座標
                int targety = CoordinateUtil.getAbsolutePosition(tSrc.getY(), readHeight);  // 本当の座標

                int pixel = read.getPixel(targetx, targety);
                write.setPixel(x, y, pixel);
            }
        }
        // The listener is called synchronously, with the file path and the new bitmap.
        listener.onCreate(file.getPath(), write);
    }
}
