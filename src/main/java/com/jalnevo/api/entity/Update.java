package com.jalnevo.api.entity;

/**
 * The update notice {"update": true|false}: whether a newer app is available.
 */
public class Update {
    private boolean update;

    public boolean getUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }
}
