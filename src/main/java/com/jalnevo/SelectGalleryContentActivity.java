package com.jalnevo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jalnevo.sphere.ScreenMode;

/**
 * ギャラリー選択画面。
 * Asks the system for a file of the MIME type the album chose (ACTION_GET_CONTENT) and opens the
 * picked photo in SphereViewActivity or the picked movie in MovieSphereViewActivity. A cancelled
 * choice, and the viewer's end, return to the album.
 */
public class SelectGalleryContentActivity extends AlbumTabBaseActivity {

    private static final String EXTRA_NAME_MIME_TYPE = "EXTRA_NAME_MIME_TYPE";

    private static final String MIME_TYPE_MOVIE_PREFIX = "video/";

    /**
     * @param activity Calling activity
     * @param mimeType MIME type to pick, "image/jpeg" or "video/mp4"
     */
    public static void startView(final Activity activity, String mimeType) {
        Intent intent = new Intent(activity, SelectGalleryContentActivity.class);
        intent.putExtra(EXTRA_NAME_MIME_TYPE, mimeType);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout comes first so that the superclass finds the tab bar.
        setContentView(R.layout.activity_select_gallery_content);
        super.onCreate(savedInstanceState);
        // A screen re-created while the picker is open keeps waiting for its result.
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType(getIntent().getStringExtra(EXTRA_NAME_MIME_TYPE));
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, REQUEST_CODE_SELECT_GALLERY_CONTENT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = data != null ? data.getData() : null;
        if (requestCode == REQUEST_CODE_SELECT_GALLERY_CONTENT && resultCode == RESULT_OK && uri != null) {
            String mimeType = getIntent().getStringExtra(EXTRA_NAME_MIME_TYPE);
            if (mimeType != null && mimeType.startsWith(MIME_TYPE_MOVIE_PREFIX)) {
                MovieSphereViewActivity.startFromGallery(this, uri);
            } else {
                SphereViewActivity.startView(this, uri, ScreenMode.GallerySphere);
            }
        } else if (requestCode == REQUEST_CODE_SELECT_GALLERY_CONTENT
                || requestCode == REQUEST_CODE_OPEN_GALLERY_CONTENT
                || requestCode == REQUEST_CODE_SELECT_ALUBM_PHOTO) {
            finish();
        }
    }
}
