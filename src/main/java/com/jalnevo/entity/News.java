/*
 * Holds one news feed entry as four string properties, each with a plain getter and setter that
 * store and return the value as given, with no checks; a field reads null until it is set.
 */
package com.jalnevo.entity;

/**
 * One entry of the service's news feed.
 */
public class News {
    private String id;
    private String title;
    /** The published date, already formatted for display. */
    private String published;
    /**
     * Stored as a plain string; nothing here parses it or checks that it is a valid URL.
     */
    private String link;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPublished() {
        return published;
    }

    public void setPublished(String published) {
        this.published = published;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
