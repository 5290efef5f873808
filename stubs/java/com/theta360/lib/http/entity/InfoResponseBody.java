/*
 * Stand-in for the camera maker's SDK (not to be used): the body of GET /osc/info. Only the
 * members the app calls.
 */
package com.theta360.lib.http.entity;

public class InfoResponseBody {

    private final String manufacturer;
    private final String model;

    public InfoResponseBody(String manufacturer, String model) {
        this.manufacturer = manufacturer;
        this.model = model;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }
}
