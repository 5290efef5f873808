package com.jalnevo.license;

import android.content.Context;

import com.jalnevo.R;

/**
 * Each constant pairs a title string resource with the file name of its license text.
 */
public enum License {
    AWS_SDK(R.string.text_aws_sdk, "awsSDK.txt"),
    FACEBOOK_SDK(R.string.text_facebook_sdk, "facebookSDK.txt"),
    JSONIC(R.string.text_jsonic, "jsonic.txt"),
    MP4PARSER(R.string.text_mp4parser, "mp4parser.txt"),
    TWITTER4J(R.string.text_twitter4j, "twitter4j.txt"),
    TWITTERTEXT(R.string.twitter_text, "twitter-text.txt"),
    WECHATSDK(R.string.wechat_sdk, "wechatSDK.txt"),
    COMMONS_HTTPCLIENT(R.string.commons_httpclient, "commons-httpclient.txt"),
    HTTPCOMPONENTS(R.string.httpcomponents, "httpcomponents.txt"),
    COMMONS_LOGGING(R.string.commons_logging, "commons-logging.txt");

    /** Resource ID of the license title. */
    private int titleResourceId;

    /** Filename that has specific license(e.g. "awsSDK.txt") */
    private String fileName;

    /**
     * Constructor.
     *
     * @param titleId   resourceID that has a id of title.
     * @param fileName  name of file that has license.
     */
    private License(int titleId, String fileName) {
        titleResourceId = titleId;
        this.fileName = fileName;
    }

    /**
     * Get file name that has license of title that have a ID of resource string.
     * @param strTitle title of license in question.
     * @param context  context for resource string.
     * @return filename if strTitle exist. null else wise.
     */
    public static String getFileNameFromTitle(String strTitle, Context context) {
        String fileName = null;

        if (strTitle != null) {
            for (License license: License.values()) {
                // Titles are resolved through the context, so a match depends on the strings of
                // the current locale.
                String titleOnLicense = context.getString(license.getTitleResourceId());

                if (strTitle.equals(titleOnLicense)) {
                    // The first matching constant wins, so a duplicate title would make later
                    // entries unreachable.
                    return license.fileName;
                }
            }
        }

        // Still null here when strTitle is null or matches no title.
        return fileName;
    }

    /**
     * Getter for titleResourceId.
     *
     * @return resource ID of the title of the license.
     */
    public int getTitleResourceId() {
        return titleResourceId;
    }
}
