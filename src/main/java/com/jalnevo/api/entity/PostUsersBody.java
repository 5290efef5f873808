package com.jalnevo.api.entity;

/**
 * The sign-up body of POST /users, as JSONIC encodes it: {"displayName", "locale", "timeZone"}.
 */
public class PostUsersBody {
    private final String displayName;
    private final String locale;
    private final String timeZone;

    public PostUsersBody(String displayName, String locale, String timeZone) {
        this.displayName = displayName;
        this.locale = locale;
        this.timeZone = timeZone;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLocale() {
        return locale;
    }

    public String getTimeZone() {
        return timeZone;
    }
}
