/*
 * Stand-in for the Matrix Android SDK's file info: MIME type and size of a file or audio clip.
 */
package org.matrix.androidsdk.rest.model;

public class FileInfo {
    public String mimetype;
    public Long size;
}
