/*
 * Identifies one transfer to FileDownloader's callbacks and listener: type decides whether the
 * finished file is decoded into thumbnail, and tag and path are what cancel matches on.
 */
package com.zenlavik.net;

import android.graphics.Bitmap;

import java.io.File;
import java.util.HashMap;

/**
 * A file or thumbnail to download.
 */
public class MediaTask {

    public enum MediaType {
        MEDIA_TYPE_FILE,
        MEDIA_TYPE_THUMB
    }

    public MediaType type;
    public Object tag;
    public File file;
    public String path;
    /**
     * What the control learns about the file, such as its resolution, fps and duration.
     */
    public HashMap<String, String> extras = new HashMap<>();
    /**
     * The downloaded thumbnail, decoded; null before that.
     */
    public Bitmap thumbnail;

    public MediaTask(MediaType type, Object tag, File file, String path) {
        this.type = type;
        this.tag = tag;
        this.file = file;
        this.path = path;
    }
}
