package com.jalnevo.lib.rexif.entity;

/**
 * The camera's tilt when the spherical image was shot, in degrees.
 * Each angle is null when the Exif block does not record it.
 */
public class OmniInfo {
    private final Double elevationAngle;
    private final Double horizontalAngle;

    public OmniInfo(Double elevationAngle, Double horizontalAngle) {
        this.elevationAngle = elevationAngle;
        this.horizontalAngle = horizontalAngle;
    }

    /**
     * @return the elevation angle (pitch) in degrees, or null
     */
    public Double getElevationAngle() {
        return elevationAngle;
    }

    /**
     * @return the horizontal angle (roll) in degrees, or null
     */
    public Double getHorizontalAngle() {
        return horizontalAngle;
    }
}
