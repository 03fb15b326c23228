/*
 * One object serves as both request and result: HttpClient fills in code and body, and errorMap
 * turns code and args into a CameraBase.resultMap map.
 */
package com.zenlavik.net;

import com.zenlavik.camera.CameraBase;

import java.util.HashMap;

/**
 * A request and, once HttpClient has fetched it, its reply. code is 0 when a reply arrived.
 */
public class HttpResponse {
    public int code;
    public String url;
    String body = "";
    private Object[] args;

    public HttpResponse(String url) {
        this.url = url;
        // No args, so errorMap gives only "errorCode".
        this.args = new Object[0];
    }

    public HttpResponse(HttpResponse response) {
        this.code = response.code;
        this.url = response.url;
        this.body = response.body;
        // The copy shares the same args array.
        this.args = response.args;
    }

    /**
     * A result without body, for example an error found before any request.
     */
    public HttpResponse(int code, Object... args) {
        this.code = code;
        // args are read by resultMap as key/value pairs.
        this.args = args;
    }

    public void setError(int code) {
        this.code = code;
    }

    public HashMap<String, Object> errorMap() {
        return CameraBase.resultMap(code, args);
    }

    /**
     * The body text.
     */
    @Override
    public String toString() {
        return body;
    }
}
