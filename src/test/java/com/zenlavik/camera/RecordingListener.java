/*
 * Implements AitEventListener for the camera tests and puts every callback into a blocking queue
 * that test threads drain with timeouts. It registers itself with the camera when it is built.
 * Each event's parameters are copied with the event number added, and event 59 is answered back to
 * the camera. File and thumbnail reports share one record type, and awaitDownload runs
 * Robolectric's main looper while it polls.
 */
package com.zenlavik.camera;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.zenlavik.event.AitEventListener;
import com.zenlavik.event.DownloadErrorCode;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The app's part in the tests: keeps what the control reports and answers event 59 as an app
 * does, with onCameraEvent(59).
 */
public class RecordingListener implements AitEventListener {

    /** One report of a finished, stopped or refused download. */
    public static class Download {
        public String path;
        /**
         * Bytes received so far and the expected total, as the control reported them.
         */
        public long received;
        public long total;
        public HashMap<String, String> extras;
        public Bitmap thumbnail;
        public DownloadErrorCode code;
    }

    /**
     * One map per event, a copy of its parameters with the number under "event".
     */
    public final LinkedBlockingQueue<HashMap<String, Object>> events = new LinkedBlockingQueue<>();
    public final LinkedBlockingQueue<Download> downloads = new LinkedBlockingQueue<>();
    /**
     * Gets one true for each onClosed call, so a test can wait for the session to end.
     */
    public final LinkedBlockingQueue<Boolean> closed = new LinkedBlockingQueue<>();
    private final CameraBase camera;

    public RecordingListener(CameraBase camera) {
        this.camera = camera;
        // Registering here means that building the listener is enough for it to get callbacks; no
        // separate call is needed.
        camera.setListener(this);
    }

    @Override
    public void onEvent(int event, HashMap<String, Object> params) {
        // The copy leaves the camera's own map unchanged when "event" is added.
        HashMap<String, Object> copy = new HashMap<>(params);
        copy.put("event", event);
        events.add(copy);
        if (event == 59) {
            // The answer goes back from inside the callback, on whatever thread delivered event
            // 59.
            camera.onCameraEvent(59);
        }
    }

    @Override
    public void onFileDownloaded(Object tag, File file, String path, long received, long total,
                                 HashMap<String, String> extras, DownloadErrorCode code) {
        // A file download reuses the thumbnail path with a null bitmap, so both kinds end up as
        // Download records in the same queue.
        onThumbnailDownloaded(tag, file, path, received, total, extras, null, code);
    }

    @Override
    public void onThumbnailDownloaded(Object tag, File file, String path, long received, long total,
                                      HashMap<String, String> extras, Bitmap thumbnail, DownloadErrorCode code) {
        Download download = new Download();
        download.path = path;
        download.received = received;
        download.total = total;
        download.extras = extras;
        download.thumbnail = thumbnail;
        download.code = code;
        downloads.add(download);
    }

    @Override
    public void onClosed() {
        closed.add(true);
    }

    /** The entry for a setting in connect's "settinginfos". */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> settingInfo(HashMap<String, Object> connected, String type) {
        // Throws when the map has no "settinginfos" list, and returns null when no entry has this
        // type.
        for (HashMap<String, Object> info : (List<HashMap<String, Object>>) connected.get("settinginfos")) {
            if (info.get("type").equals(type)) {
                return info;
            }
        }
        return null;
    }

    /** The next event with this number, waiting up to 10 s. */
    public HashMap<String, Object> awaitEvent(int event) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The 10-second limit covers the whole search: the first poll may wait all of it, and each
        // later poll waits only the time left. Events with other numbers are taken off the queue
        // and lost, so a later awaitEvent cannot find them.
        for (HashMap<String, Object> e = events.poll(10, TimeUnit.SECONDS); e != null; e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) {
            // The stored Integer is compared with the boxed argument, so equal numbers match.
            if (e.get("event").equals(event)) {
                return e;
            }
        }
        throw new AssertionError("no event " + event);
    }

    /** The next download report, idling the main looper, where reports arrive, while it waits. */
    public Download awaitDownload() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        Download download = null;
        while (download == null && System.currentTimeMillis() < end) {
            // Running the tasks queued on the main looper first lets a pending report be delivered
            // before each 20 ms poll.
            shadowOf(Looper.getMainLooper()).idle();
            download = downloads.poll(20, TimeUnit.MILLISECONDS);
        }
        assertNotNull("no download report", download);
        return download;
    }
}
