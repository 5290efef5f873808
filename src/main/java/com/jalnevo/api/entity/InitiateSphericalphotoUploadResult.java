package com.jalnevo.api.entity;

/**
 * The answer to POST /sphericalphotos: the upload's credentials, where to PUT the equirectangular
 * image and its metadata, and the edit URI that completes the upload.
 */
public class InitiateSphericalphotoUploadResult {
    private Credentials credentials;
    private EditMedia equirectangular;
    private EditMedia metadata;
    private String edit;

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public EditMedia getEquirectangular() {
        return equirectangular;
    }

    public void setEquirectangular(EditMedia equirectangular) {
        this.equirectangular = equirectangular;
    }

    public EditMedia getMetadata() {
        return metadata;
    }

    public void setMetadata(EditMedia metadata) {
        this.metadata = metadata;
    }

    public String getEdit() {
        return edit;
    }

    public void setEdit(String edit) {
        this.edit = edit;
    }
}
