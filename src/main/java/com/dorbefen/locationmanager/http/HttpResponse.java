/*
 * Decodes the response body as UTF-8 and keeps null when there is no body. isSuccess holds for
 * codes 200 through 299: 204 counts as success, 300 does not.
 */
package com.dorbefen.locationmanager.http;

import java.nio.charset.StandardCharsets;

/**
 * A server's answer to an upload, posted on the EventBus.
 */
public class HttpResponse {
    public int statusCode;
    public String responseText;

    public HttpResponse(int statusCode, byte[] data) {
        this.statusCode = statusCode;
        this.responseText = (data != null) ? new String(data, StandardCharsets.UTF_8) : null;
    }

    public boolean isSuccess() {
        return statusCode >= 200 && statusCode < 300;
    }
}
