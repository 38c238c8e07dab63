/*
 * Stand-in for the Matrix Android SDK's ImageInfo: size, rotation and MIME type of an image.
 */
package org.matrix.androidsdk.rest.model;

public class ImageInfo {
    public Integer w;
    public Integer h;
    /**
     * Clockwise rotation in degrees (0, 90, 180 or 270) read from the image's EXIF data.
     */
    public Integer orientation;
    public String mimetype;
    public Long size;
}
