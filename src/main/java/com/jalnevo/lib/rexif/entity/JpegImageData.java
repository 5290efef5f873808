package com.jalnevo.lib.rexif.entity;

/**
 * JPEG bytes embedded in the Exif block (the IFD1 thumbnail).
 */
public class JpegImageData {
    private final byte[] data;

    public JpegImageData(byte[] data) {
        this.data = data;
    }

    /**
     * @return the complete JPEG stream of the image, from SOI to EOI
     */
    public byte[] getData() {
        return data;
    }
}
