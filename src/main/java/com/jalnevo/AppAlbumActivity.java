package com.jalnevo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.jalnevo.sphere.ScreenMode;
import com.jalnevo.util.ImageUtility;
import com.jalnevo.view.AlbumListArrayAdapter;
import com.jalnevo.view.AlbumListRow;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * アプリ内画像一覧画面。
 * The photos and movies imported into the app's photo folder, newest first. A tap opens a photo
 * in SphereViewActivity and a movie in MovieSphereViewActivity.
 */
public class AppAlbumActivity extends AlbumTabBaseActivity {

    private static final String PHOTO_EXTENSION_JPG = ".jpg";
    private static final String PHOTO_EXTENSION_JPEG = ".jpeg";
    private static final String MOVIE_EXTENSION = ".mp4";

    public static void startView(final Activity activity) {
        Intent intent = new Intent(activity, AppAlbumActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout comes first so that the superclass finds the tab bar.
        setContentView(R.layout.activity_app_album);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The folder is local, so the list is drawn at once; an import made meanwhile shows up
        // when the screen comes back.
        drawList();
    }

    /**
     * 画像一覧の表示。
     */
    @Override
    protected void drawList() {
        List<AlbumListRow> rows = new ArrayList<AlbumListRow>();
        for (final File file : listContents()) {
            final boolean movie = isMovie(file);
            AlbumListRow row = new AlbumListRow();
            row.setIcon(createThumbnail(file));
            row.setText(file.getName());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (movie) {
                        startMovieView(file);
                    } else {
                        SphereViewActivity.startView(AppAlbumActivity.this, Uri.fromFile(file),
                                ScreenMode.AppSphere);
                    }
                }
            });
            rows.add(row);
        }
        ListView list = (ListView) findViewById(R.id.app_album_list);
        list.setAdapter(new AlbumListArrayAdapter(this, R.layout.listlayout_album, rows));
    }

    /**
     * The photos and movies of the photo folder, newest first. The little planet images of the
     * photos and the temporary files of running imports are left out.
     */
    private List<File> listContents() {
        List<File> contents = new ArrayList<File>();
        File[] files = ImageUtility.getPhotoDirectory(this).listFiles();
        if (files == null) {
            return contents;
        }
        Set<String> littlePlanetNames = new HashSet<String>();
        for (File file : files) {
            littlePlanetNames.add(ImageUtility.getLittlePlanetFile(file).getName());
        }
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ENGLISH);
            if (file.isFile() && !littlePlanetNames.contains(file.getName())
                    && (name.endsWith(PHOTO_EXTENSION_JPG) || name.endsWith(PHOTO_EXTENSION_JPEG)
                    || name.endsWith(MOVIE_EXTENSION))) {
                contents.add(file);
            }
        }
        Collections.sort(contents, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // Newest first; files of the same time by name, last first.
                int result = Long.compare(rhs.lastModified(), lhs.lastModified());
                return result != 0 ? result : rhs.getName().compareTo(lhs.getName());
            }
        });
        return contents;
    }

    private static boolean isMovie(File file) {
        return file.getName().toLowerCase(Locale.ENGLISH).endsWith(MOVIE_EXTENSION);
    }

    /**
     * The little planet image when the service has made one, else the album's plain icon.
     */
    private Drawable createThumbnail(File file) {
        File littlePlanet = ImageUtility.getLittlePlanetFile(file);
        if (littlePlanet.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(littlePlanet.getPath());
            if (bitmap != null) {
                return new BitmapDrawable(getResources(), bitmap);
            }
        }
        return getResources().getDrawable(R.drawable.img1);
    }

    /**
     * Opens the movie viewer on an album movie; ScreenMode.AppSphere lets it restore the sight.
     */
    private void startMovieView(File file) {
        Intent intent = new Intent(this, MovieSphereViewActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.fromFile(file));
        intent.putExtra(EXTRA_NAME_OPEN_FROM_ALBUM, ScreenMode.AppSphere);
        startActivityForResult(intent, REQUEST_CODE_SELECT_ALUBM_PHOTO);
    }
}
