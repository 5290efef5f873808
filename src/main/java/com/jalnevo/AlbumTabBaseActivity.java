/*
 * Base for tabbed screens that marks the album tab as current and the settings tab as normal on
 * each resume. Null checks skip layouts without those tab views.
 */
package com.jalnevo;

import android.widget.ImageView;

/**
 * タブ付き基底Activity。
 * @see ThetaBaseActivity
 */
public class AlbumTabBaseActivity extends ThetaBaseActivity {

    @Override
    protected void onResume() {
        super.onResume();
        resetTabIcon();
    }

    @Override
    protected void resetTabIcon() {
        final ImageView btnAlbum = (ImageView) findViewById(R.id.imageView_album);
        if (null != btnAlbum) {
            btnAlbum.setImageResource(R.drawable.tab_album_current);
        }
        final ImageView btnSetting = (ImageView) findViewById(R.id.imageView_setting);
        if (null != btnSetting) {
            btnSetting.setImageResource(R.drawable.tab_setting_normal);
        }

    }
}
