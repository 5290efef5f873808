/*
 * Sends user-action events to Google Analytics through EasyTracker and holds the fixed strings
 * used as event category, action and label. track builds one event from a category, action and
 * label, with no numeric value, and sends it. makeLabel joins several option strings into one
 * label using SEPARATOR. The class keeps no state of its own.
 */
package com.jalnevo.util;

import android.content.Context;

import com.amazonaws.util.StringUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.List;

public class GoogleAnalyticsTracking {
    /**
     * Used by makeLabel to join options. Several labels below contain a space themselves, so a
     * joined label such as "1stView on facebook" cannot be split back into its parts by spaces
     * alone.
     */
    public static final String SEPARATOR = " ";

    // Category
    public static final String CATEGORY_UI_ACTION = "uiAction";

    // Action
    public static final String ACTION_CAMERA_SETTING_AUTO = "camera_setting_auto";
    /**
     * Each action string is sent verbatim, so renaming one reports later events under a new
     * action, separate from the earlier ones.
     */
    public static final String ACTION_CAMERA_SETTING_ISOSPEED = "camera_setting_isospeed";
    public static final String ACTION_CAMERA_SETTING_SHUTTERSPEED = "camera_setting_shutterspeed";
    public static final String ACTION_POST = "post";
    public static final String ACTION_TAKE_PHOTO = "take_photo";
    public static final String ACTION_TAKE_PHOTO_TIMELAPSE = "take_photo_timelapse";
    public static final String ACTION_START_RECORDING = "start_recording";
    public static final String ACTION_FINISH_RECORDING = "finish_recording";
    public static final String ACTION_IMPORT = "import";
    public static final String ACTION_EXPORT = "export";
    public static final String ACTION_DELETE = "delete";
    public static final String ACTION_MOVE_OLD = "move_old";
    public static final String ACTION_MOVE_NEW = "move_new";
    public static final String ACTION_SPHEREVIEW = "sphereview";
    public static final String ACTION_RECORDING = "recording";
    public static final String ACTION_MOVIE_SPHEREVIEW = "movie_sphere_view";
    public static final String ACTION_CHECK_FIRM = "check_firm";
    public static final String ACTION_CHANGE_WIFI_PASSWORD = "change_wifi_password";
    public static final String ACTION_INSTALL_THETAPLUS = "install_thetaplus";
    public static final String ACTION_LAUNCHER_THETAPLUS = "launcher_thetaplus";
    // Label
    public static final String LABEL_WHITEBALANCE = "whitebalance";
    /**
     * Camera setting labels; as with every constant here, the string value, not the constant name,
     * is what gets sent.
     */
    public static final String LABEL_ISOSPEED = "isospeed";
    public static final String LABEL_EXPOSURE = "exposure";
    public static final String LABEL_SHUTTERSPEED = "shutterspeed";

    /**
     * The values of these social labels lack the _ON of their constant names, so match reports by
     * the value.
     */
    public static final String LABEL_FACEBOOK_ON = "facebook";
    public static final String LABEL_TWITTER_ON = "twitter";
    public static final String LABEL_WEIBO_ON = "weibo";
    public static final String LABEL_HASH_TAG_ON = "hashTag";
    /**
     * These values contain spaces; see SEPARATOR.
     */
    public static final String LABEL_POST_1STVIEW_ON = "1stView on";
    public static final String LABEL_POST_1STVIEW_OFF = "1stView off";
    public static final String LABEL_POST_FROM_APP = "post from app";
    public static final String LABEL_POST_FROM_CAMERA = "post from camera";
    public static final String LABEL_POST_FROM_GALLERY = "post from gallery";

    public static final String LABEL_FAIL_POSTING_TWITTER = "failTwitter";
    public static final String LABEL_FAIL_POSTING_WEIBO = "failWeibo";

    public static final String LABEL_DELETE_EXEC_FROM_APP_ALBUM_LIST = "execution from app_album_list";
    public static final String LABEL_DELETE_EXEC_FROM_CAMERA_ALBUM_LIST = "execution from camera_album_list";

    /**
     * Generic outcome labels; the extra spaces before the equals signs only align the code.
     */
    public static final String LABEL_EXECUTION  = "execution";
    public static final String LABEL_SUCCESS    = "success";
    public static final String LABEL_FAIL       = "fail";
    public static final String LABEL_CANCEL     = "cancel";
    public static final String LABEL_LOCAL_HASH_TAG_ON = "localHashTag";

    public static final String LABEL_SPHEREVIEW_OPEN    = "sphereview open";
    public static final String LABEL_FIRMVERSION_UNDER_0121 = "firmversion under 0121";
    /**
     * These install labels use underscores, while most other labels use spaces.
     */
    public static final String LABEL_INSTALL_BY_APP     = "install_by_app";
    public static final String LABEL_INSTALL_BY_BROWSER = "install_by_browser";

    /**
     * Error texts are full phrases, and some end with a period that is part of the sent value.
     */
    public static final String ERROR_SPHEREVIEW_OPEN                   = "failed to open sphereview";
    public static final String ERROR_COMPLETING_UPLOAD                 = "error with completing upload.";
    public static final String ERROR_CREATING_POST                     = "error with creating post.";
    public static final String ERROR_PUTTING_METADATA                  = "error with putting metadata.";
    public static final String ERROR_PUTTING_EQUIRECTANGULAR           = "error with putting equirectangular.";
    public static final String ERROR_INITIATING_UPLOAD                 = "error with initiating upload.";

    /**
     * Each of these error strings begins with "error with" followed by the condition.
     */
    public static final String ERROR_WITH_NOT_SAVED_IN_DEVICE          = "error with not saved in device";
    public static final String ERROR_WITH_FILE_IS_NOT_EXIST            = "error with file is not exist";
    public static final String ERROR_WITH_FILE_IS_NOT_JPEG             = "error with file is not JPEG";
    public static final String ERROR_WITH_WRONG_ASPECT                 = "error with error with wrong aspect";
    public static final String ERROR_WITH_WRONG_EXIF                   = "error with wrong exif";
    public static final String ERROR_WITH_CANT_READ                    = "error with can't read";
    public static final String ERROR_WITH_CANT_CREATE_DIR              = "error with can't create Dir";
    public static final String ERROR_WITH_CAMERA_DISCONNECTED          = "error with camera disconnected";
    public static final String ERROR_WITH_CANT_WRITE                   = "error with can't write";
    public static final String ERROR_WITH_STORE_FULL                   = "error with store full";
    public static final String ERROR_WITH_DEVICE_BUSY                  = "error with device busy";

    /**
     * Gets the EasyTracker for the context on every call and sends one event. The value argument
     * of createEvent is null, so no number is attached to the event.
     */
    public static void track(Context context, String category, String action, String label) {
        EasyTracker easyTracker = EasyTracker.getInstance(context);
        easyTracker.send(MapBuilder
            .createEvent(category,
                    action,
                    label,
                    null)
                .build());
    }

    public static String makeLabel(List<String> optionList) {
        // Copies the list into an array for the AWS StringUtils join: ["facebook", "twitter"]
        // gives "facebook twitter". A null list throws NullPointerException from size.
        return StringUtils.join(SEPARATOR, optionList.toArray(new String[optionList.size()]));
    }
}
