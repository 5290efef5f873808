package com.jalnevo.api.entity;

/**
 * The post the service created: its id, note and privacy, the page of the sphere and its
 * thumbnail.
 */
public class CreatePostResult {
    private long id;
    private String note;
    private String privacy;
    private String sphereUri;
    private String thumbnailUri;

    public void setId(long id) {
        this.id = id;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }

    public String getSphereUri() {
        return sphereUri;
    }

    public void setSphereUri(String sphereUri) {
        this.sphereUri = sphereUri;
    }

    public void setThumbnailUri(String thumbnailUri) {
        this.thumbnailUri = thumbnailUri;
    }
}
