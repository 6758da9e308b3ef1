/*
 * Builds a picture address on the server API from the picture id, when the id is non-null.
 */
package com.dralelix.sdk.core;

public class PictureUrl implements Marker {

    public PictureUrl(String pictureId, String mimeType, int offset, int length) {
        if (pictureId != null) {
            String url = "http://server-api.example/api/v1/picture/" + pictureId;
        }
    }
}
