/*
 * Callbacks through which a control reaches the app: camera events, the outcome of each file or
 * thumbnail download, and the end of a session.
 */
package com.zenlavik.event;

import android.graphics.Bitmap;

import java.io.File;
import java.util.HashMap;

/**
 * The app's listener. Events carry the camera's own text under "param" where there is one;
 * downloads report on the main thread.
 */
public interface AitEventListener {

    /**
     * event is the camera's number, the same numbering the app echoes back through
     * CameraBase.onCameraEvent.
     */
    void onEvent(int event, HashMap<String, Object> params);

    void onFileDownloaded(Object tag, File file, String path, long received, long total,
                          HashMap<String, String> extras, DownloadErrorCode code);

    void onThumbnailDownloaded(Object tag, File file, String path, long received, long total,
                               HashMap<String, String> extras, Bitmap thumbnail,
                               DownloadErrorCode code);

    /**
     * The session has ended: the camera went away or restarts its Wi-Fi.
     */
    void onClosed();
}
