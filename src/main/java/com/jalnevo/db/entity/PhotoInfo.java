/*
 * Holds one photo's metadata as plain mutable fields: nineteen ints (IDs, format codes, sizes,
 * pixel dimensions, bit depth and association values) and seven strings (three file names, an
 * original filename, two dates and keywords). Both constructors funnel into a single private init
 * that assigns everything except objectHandle, so objectHandle stays 0 until setObjectHandle is
 * called. One constructor lifts all values out of a Photo through its getters, the other takes
 * them as arguments. No method validates, converts or derives anything: each getter returns
 * exactly what the constructor or the matching setter last stored.
 */
package com.jalnevo.db.entity;

import com.jalnevo.entity.Photo;

public class PhotoInfo {
    private int photoId;
    private int storageId;
    private int objectFormat;
    private int protectionStatus;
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
    private String filename;
    private String captureDate;
    private String modificationDate;
    private String keywords;
    /**
     * Set by neither constructor nor init, so it keeps the int default 0 until setObjectHandle
     * assigns it; code reading it must tell that 0 apart from a real handle.
     */
    private int objectHandle;
    private String appThumbFileName;
    private String cameraThumbFileName;
    private String imageFileName;


    /**
     * Reads each value through a Photo getter and hands it to init in init's parameter order, not
     * the field order above. A null photo throws NullPointerException at the first getter. No
     * handle is read from photo, so objectHandle is left at 0 here too.
     */
    public PhotoInfo(final Photo photo) {
        init(photo.getPhotoId(),
                photo.getImageFileName(), photo.getAppThumbFileName(),
                photo.getCameraThumbFileName(), photo.getStorageId(),
                photo.getObjectFormat(), photo.getProtectionStatus(),
                photo.getObjectCompressedSize(), photo.getThumbFormat(),
                photo.getThumbCompressedSize(), photo.getThumbPixWidth(),
                photo.getThumbPixHeight(), photo.getImagePixWidth(), photo.getImagePixHeight(),
                photo.getImageBitDepth(), photo.getParentObject(), photo.getAssociationType(),
                photo.getAssociationDesc(), photo.getSequenceNumber(), photo.getFilename(),
                photo.getCaptureDate(), photo.getModificationDate(), photo.getKeywords());
    }

    /**
     * Takes 23 arguments in this order: photoId, the three file names (image, app thumb, camera
     * thumb), fifteen ints from storageId to sequenceNumber, then filename, captureDate,
     * modificationDate and keywords. Many neighbours share a type, so swapping two of them still
     * compiles and stores wrong values silently. For example, passing thumbPixHeight where
     * thumbPixWidth belongs swaps the thumbnail's width and height.
     */
    public PhotoInfo(final int photoId, final String imageFileName, final String appThumbFileName,
                     final String cameraThumbFileName, final int storageId, final int objectFormat,
                     final int protectionStatus, final int objectCompressedSize,
                     final int thumbFormat, final int thumbCompressedSize, final int thumbPixWidth,
                     final int thumbPixHeight, final int imagePixWidth, final int imagePixHeight,
                     final int imageBitDepth, final int parentObject, final int associationType,
                     final int associationDesc, final int sequenceNumber, final String filename,
                     final String captureDate, final String modificationDate, String keywords) {
        init(photoId, imageFileName, appThumbFileName, cameraThumbFileName, storageId, objectFormat,
                protectionStatus, objectCompressedSize, thumbFormat, thumbCompressedSize, thumbPixWidth,
                thumbPixHeight, imagePixWidth, imagePixHeight, imageBitDepth, parentObject,
                associationType, associationDesc, sequenceNumber, filename, captureDate,
                modificationDate, keywords);
    }


    /**
     * The one place that fills the fields, so a new field needs a parameter here and an argument
     * at both constructor call sites. Values are stored as given: nulls, negative sizes and dates
     * in any text format are all accepted.
     */
    private void init(final int photoId, final String imageFileName, final String appThumbFileName,
                      final String cameraThumbFileName, final int storageId, final int objectFormat,
                      final int protectionStatus, final int objectCompressedSize,
                      final int thumbFormat, final int thumbCompressedSize, final int thumbPixWidth,
                      final int thumbPixHeight, final int imagePixWidth, final int imagePixHeight,
                      final int imageBitDepth, final int parentObject, final int associationType,
                      final int associationDesc, final int sequenceNumber, final String filename,
                      final String captureDate, final String modificationDate,
                      final String keywords) {
        this.photoId = photoId;
        this.imageFileName = imageFileName;
        this.appThumbFileName = appThumbFileName;
        this.cameraThumbFileName = cameraThumbFileName;
        this.storageId = storageId;
        this.objectFormat = objectFormat;
        this.protectionStatus = protectionStatus;
        this.objectCompressedSize = objectCompressedSize;
        this.thumbFormat = thumbFormat;
        this.thumbCompressedSize = thumbCompressedSize;
        this.thumbPixWidth = thumbPixWidth;
        this.thumbPixHeight = thumbPixHeight;
        this.imagePixWidth = imagePixWidth;
        this.imagePixHeight = imagePixHeight;
        this.imageBitDepth = imageBitDepth;
        this.parentObject = parentObject;
        this.associationType = associationType;
        this.associationDesc = associationDesc;
        this.sequenceNumber = sequenceNumber;
        this.filename = filename;
        // Both dates are kept as unparsed strings, so their format is whatever the caller
        // supplied.
        this.captureDate = captureDate;
        this.modificationDate = modificationDate;
        this.keywords = keywords;
    }


    public int getPhotoId() {
        return photoId;
    }

    public void setPhotoId(int photoId) {
        this.photoId = photoId;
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

    /**
     * Returns the stored text unchanged; any parsing of the date is up to the caller.
     */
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

    /**
     * Returns 0 unless setObjectHandle was called after construction.
     */
    public int getObjectHandle() {
        return objectHandle;
    }

    /**
     * The only way objectHandle gets a value, since neither constructor assigns it.
     */
    public void setObjectHandle(int objectHandle) {
        this.objectHandle = objectHandle;
    }

    public String getAppThumbFileName() {
        return appThumbFileName;
    }

    public void setAppThumbFileName(String appThumbFileName) {
        this.appThumbFileName = appThumbFileName;
    }

    public String getCameraThumbFileName() {
        return cameraThumbFileName;
    }

    public void setCameraThumbFileName(String cameraThumbFileName) {
        this.cameraThumbFileName = cameraThumbFileName;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public void setImageFileName(String imageFileName) {
        this.imageFileName = imageFileName;
    }
}
