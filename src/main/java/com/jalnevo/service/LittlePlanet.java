package com.jalnevo.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.util.Log;

import com.jalnevo.eventlistener.OnGenerateLittlePlanetListener;
import com.jalnevo.util.ImageUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes the little planet image of every equirectangular JPEG in the app's photo folder that has
 * none yet, on its own thread, saves each beside its photo (the album's thumbnail) and stops
 * itself. ThetaBaseActivity.reStartLittlePlanetService() starts it again when photos arrive.
 */
public class LittlePlanet extends Service {
    private static final String TAG = "LittlePlanet";

    /** Width and height of a little planet image in pixels. */
    private static final int LITTLE_PLANET_SIZE = 300;
    private static final int JPEG_QUALITY = 90;

    /** Set when the service is stopped, so a running thread leaves before the next photo. */
    private volatile boolean stopped;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "LittlePlanet Service Start.");
        final File directory = ImageUtility.getPhotoDirectory(getApplicationContext());
        new Thread(new Runnable() {
            @Override
            public void run() {
                generateAll(directory);
                if (!stopped) {
                    stopSelf();
                }
            }
        }, TAG).start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    private void generateAll(File directory) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (stopped) {
                return;
            }
            if (!isEquirectangularJpeg(file) || ImageUtility.getLittlePlanetFile(file).exists()) {
                continue;
            }
            try {
                ImageUtility.generateLittlePlanet(file, LITTLE_PLANET_SIZE, LITTLE_PLANET_SIZE,
                        new OnGenerateLittlePlanetListener() {
                            @Override
                            public void onCreate(String path, Bitmap bitmap) {
                                save(ImageUtility.getLittlePlanetFile(new File(path)), bitmap);
                            }
                        });
            } catch (IOException | RuntimeException e) {
                // One unreadable photo must not keep the others without their thumbnails.
                Log.w(TAG, "failed to make the little planet of " + file.getName(), e);
            }
        }
    }

    /**
     * A JPEG twice as wide as it is high. Little planet images themselves are square, so they
     * never qualify.
     */
    private static boolean isEquirectangularJpeg(File file) {
        String name = file.getName().toLowerCase(Locale.ENGLISH);
        if (!file.isFile() || !(name.endsWith(".jpg") || name.endsWith(".jpeg"))) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options.outHeight > 0 && options.outWidth == options.outHeight * 2;
    }

    /**
     * Writes to a temporary file first, so an interrupted write leaves no partial image that
     * would count as done.
     */
    private static void save(File planetFile, Bitmap bitmap) {
        File temporary = new File(planetFile.getPath() + ".tmp");
        try {
            OutputStream out = new FileOutputStream(temporary);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            } finally {
                out.close();
            }
            if (!temporary.renameTo(planetFile)) {
                Log.w(TAG, "failed to save " + planetFile.getName());
                temporary.delete();
            }
        } catch (IOException e) {
            Log.w(TAG, "failed to save " + planetFile.getName(), e);
            temporary.delete();
        }
    }
}
