package com.jalnevo.api.entity;

/**
 * One part of a photo upload: the URI its bytes are PUT to, and whether the service requires it.
 */
public class EditMedia {
    private String uri;
    private boolean required;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
}
