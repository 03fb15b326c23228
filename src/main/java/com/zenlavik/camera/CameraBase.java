/*
 * Picks the concrete control for a platform name and defines the operations every control offers.
 * Synchronous operations return a map built with resultMap, while downloads answer later through
 * the listener. create also hands the context to NetworkChecker, so NetworkChecker.isWifiEnabled
 * can answer only after some control has been created.
 */
package com.zenlavik.camera;

import android.content.Context;

import com.zenlavik.event.AitEventListener;
import com.zenlavik.novatek.ControlConfig;
import com.zenlavik.novatek.NovatekControl;

import java.io.File;
import java.util.HashMap;

/**
 * A Wi-Fi dash camera. An app creates a control with {@link #create}, gives it a listener with
 * setListener, calls connect(host, false, timeout), then the operations below, and closeSession
 * when it is done. Every operation that answers returns a map whose "errorCode" is 0 on success;
 * a timeout of -1 means 10 s.
 */
public abstract class CameraBase {

    /**
     * Returns the control for a platform as connect reports it ("novatek" or "ait"), or null for
     * any other.
     */
    public static CameraBase create(Context context, String platform) {
        // Runs for every platform name, including one that gets null back.
        NetworkChecker.init(context);
        if ("novatek".equals(platform)) {
            // Every Novatek control gets its own ControlConfig, and so its own notification
            // Connection.
            return new NovatekControl(context, new ControlConfig());
        } else if ("ait".equals(platform)) {
            return new AitCameraControl(context, null);
        }
        return null;
    }

    /**
     * Builds the map every operation returns: "errorCode" holds the code, then each key/value
     * pair follows.
     */
    public static HashMap<String, Object> resultMap(int errorCode, Object... keysAndValues) {
        // The code goes in first, so a pair whose key is "errorCode" replaces it.
        HashMap<String, Object> map = new HashMap<>();
        map.put("errorCode", errorCode);
        // Reads pairs and drops a trailing odd element; resultMap(0, "param", "x", "stray") gives
        // {errorCode=0, param=x}.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            // String.valueOf turns a null key into "null", and a repeated key keeps the later
            // value.
            map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return map;
    }

    public abstract HashMap<String, Object> connect(String host, boolean vfForcedTcp, int timeout);

    public abstract HashMap<String, Object> closeSession(int timeout);

    public abstract void setListener(AitEventListener listener);

    public abstract HashMap<String, Object> getSetting(String type, int timeout);

    public abstract HashMap<String, Object> setSetting(String type, String value, int timeout);

    public abstract HashMap<String, Object> getSettingInfo(String type, int timeout);

    public abstract HashMap<String, Object> listFiles(String type, int timeout);

    public abstract HashMap<String, Object> deleteFile(String path, int timeout);

    public abstract HashMap<String, Object> startRecording(int timeout);

    public abstract HashMap<String, Object> stopRecording(int timeout);

    /**
     * Downloads the file at path into file; the listener's onFileDownloaded tells the outcome.
     */
    public abstract void downloadFile(Object tag, File file, String path, boolean overwrite,
                                      int bufferSize, boolean resume, int timeout);

    /**
     * Downloads the thumbnail of the file at path into file; the listener's
     * onThumbnailDownloaded tells the outcome.
     */
    public abstract void downloadThumbnail(Object tag, File file, String path, boolean overwrite,
                                           int bufferSize, int timeout);

    public abstract HashMap<String, Object> getLiveViewUrls(int timeout);

    public abstract HashMap<String, Object> getStreamUrl(String path, String desc, int timeout);

    /**
     * Stops the file downloads of path (all of them for null).
     */
    public abstract void downloadHttp(String path, boolean notify, int timeout);

    public abstract void cancelThumbDownload(String path, int timeout);

    public abstract HashMap<String, Object> getRecordTime(int timeout);

    public abstract HashMap<String, Object> capturePhoto(int timeout);

    public abstract HashMap<String, Object> pauseRecord(int timeout);

    public abstract HashMap<String, Object> getDeviceStatus(int timeout);

    /**
     * The app's answer to an event it was sent, such as 59 before a mode change.
     */
    public abstract void onCameraEvent(int event);

    /**
     * Maps a camera name for a setting to the setting's key.
     */
    protected abstract String toSettingKey(String name);

    /**
     * Maps a camera value of a setting to the value shown to users.
     */
    protected abstract String toDisplayValue(String type, String value);

    protected abstract HashMap<String, Object> setSettingValue(String type, String value,
                                                               boolean forced, int timeout);
}
