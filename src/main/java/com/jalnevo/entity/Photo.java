/*
 * Carries one file's metadata between the camera code and the rest of the app.
 * PtpipInitiator.getObjectInfo builds it by first setting photoId to the handle it asked for. It
 * then fills the other PTP fields from a little-endian ObjectInfo buffer, in the same order as the
 * fields are declared here, from storageId to keywords. Every member is a plain getter or setter
 * with no checks, so fields that are never set read 0 or null.
 */
package com.jalnevo.entity;

/**
 * One file on the camera or in the app: its id (the PTP object handle for the camera's files), the
 * image and thumbnail file names in the app, and the fields of its PTP ObjectInfo dataset. Dates
 * are kept as the PTP date strings.
 */
public class Photo {
    /**
     * For camera files, getObjectInfo copies in the handle it was called with, because it starts
     * reading the dataset at storageId and never reads a handle from it.
     */
    private int photoId;
    /**
     * These app-side names are separate from filename, which holds the camera's own file name read
     * from ObjectInfo.
     */
    private String imageFileName;
    private String appThumbFileName;
    private String cameraThumbFileName;
    private int storageId;
    /**
     * getObjectInfo reads this UINT16 masked with 0xFFFF, and does the same for protectionStatus,
     * thumbFormat and associationType. A raw short of -1 is therefore stored as 65535, and codes
     * such as OBJECT_FORMAT_JPEG (0x3801) compare as positive ints.
     */
    private int objectFormat;
    private int protectionStatus;
    /**
     * Read with getInt and not masked, so a size of 0x80000000 bytes or more is stored as a
     * negative number.
     */
    private int objectCompressedSize;
    private int thumbFormat;
    private int thumbCompressedSize;
    private int thumbPixWidth;
    private int thumbPixHeight;
    private int imagePixWidth;
    private int imagePixHeight;
    private int imageBitDepth;
    private int parentObject;
    private int associationType;
    private int associationDesc;
    private int sequenceNumber;
    /**
     * getObjectInfo reads filename, captureDate, modificationDate and keywords in that order with
     * PtpipConnector.readString, after all the fixed-size integers. A change to that order or to
     * any integer's width shifts every later field.
     */
    private String filename;
    /**
     * This is not parsed into a Date. The camera clock is written by PtpipInitiator.setTime in
     * DATE_TIME_FORMAT, yyyyMMdd'T'HHmmssZ.
     */
    private String captureDate;
    private String modificationDate;
    private String keywords;

    public int getPhotoId() {
        return photoId;
    }

    public void setPhotoId(int photoId) {
        this.photoId = photoId;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public String getAppThumbFileName() {
        return appThumbFileName;
    }

    public String getCameraThumbFileName() {
        return cameraThumbFileName;
    }

    public int getStorageId() {
        return storageId;
    }

    public void setStorageId(int storageId) {
        this.storageId = storageId;
    }

    public int getObjectFormat() {
        return objectFormat;
    }

    public void setObjectFormat(int objectFormat) {
        this.objectFormat = objectFormat;
    }

    public int getProtectionStatus() {
        return protectionStatus;
    }

    public void setProtectionStatus(int protectionStatus) {
        this.protectionStatus = protectionStatus;
    }

    public int getObjectCompressedSize() {
        return objectCompressedSize;
    }

    public void setObjectCompressedSize(int objectCompressedSize) {
        this.objectCompressedSize = objectCompressedSize;
    }

    public int getThumbFormat() {
        return thumbFormat;
    }

    public void setThumbFormat(int thumbFormat) {
        this.thumbFormat = thumbFormat;
    }

    public int getThumbCompressedSize() {
        return thumbCompressedSize;
    }

    public void setThumbCompressedSize(int thumbCompressedSize) {
        this.thumbCompressedSize = thumbCompressedSize;
    }

    public int getThumbPixWidth() {
        return thumbPixWidth;
    }

    public void setThumbPixWidth(int thumbPixWidth) {
        this.thumbPixWidth = thumbPixWidth;
    }

    public int getThumbPixHeight() {
        return thumbPixHeight;
    }

    public void setThumbPixHeight(int thumbPixHeight) {
        this.thumbPixHeight = thumbPixHeight;
    }

    public int getImagePixWidth() {
        return imagePixWidth;
    }

    public void setImagePixWidth(int imagePixWidth) {
        this.imagePixWidth = imagePixWidth;
    }

    public int getImagePixHeight() {
        return imagePixHeight;
    }

    public void setImagePixHeight(int imagePixHeight) {
        this.imagePixHeight = imagePixHeight;
    }

    public int getImageBitDepth() {
        return imageBitDepth;
    }

    public void setImageBitDepth(int imageBitDepth) {
        this.imageBitDepth = imageBitDepth;
    }

    public int getParentObject() {
        return parentObject;
    }

    public void setParentObject(int parentObject) {
        this.parentObject = parentObject;
    }

    public int getAssociationType() {
        return associationType;
    }

    public void setAssociationType(int associationType) {
        this.associationType = associationType;
    }

    public int getAssociationDesc() {
        return associationDesc;
    }

    public void setAssociationDesc(int associationDesc) {
        this.associationDesc = associationDesc;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getCaptureDate() {
        return captureDate;
    }

    public void setCaptureDate(String captureDate) {
        this.captureDate = captureDate;
    }

    public String getModificationDate() {
        return modificationDate;
    }

    public void setModificationDate(String modificationDate) {
        this.modificationDate = modificationDate;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }
}
