/*
 * Stand-in for the Matrix Android SDK's upload response: the mxc:// URI of the stored content.
 */
package org.matrix.androidsdk.rest.model;

public class ContentResponse {
    public String contentUri;
}
