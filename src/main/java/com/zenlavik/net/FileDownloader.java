/*
 * Downloads files over HTTP. download wraps its arguments in a Transfer, appends it to the queue
 * and starts a worker thread when none is working. work takes transfers one at a time, marks each
 * as running, runs it without holding the lock, and reports its outcome through report, which
 * posts to the main looper. cancel drops queued matches and stops the running one through
 * Transfer.stop, which disconnects its open connection. queue, running and working are guarded by
 * this object's lock, and a Transfer's stopped and connection fields are shared between the
 * cancelling thread and the worker.
 */
package com.zenlavik.net;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.zenlavik.camera.MainThreadUtil;
import com.zenlavik.event.DownloadErrorCode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Downloads files over HTTP, one at a time in the order they were queued, on one worker thread.
 * Each outcome reaches the listener once, on the main thread.
 */
public class FileDownloader {

    public interface DownloadEventListener {
        void onDownloadFinished(FileDownloader downloader, MediaTask task, long received, long total,
                                DownloadErrorCode code);
    }

    private final DownloadEventListener listener;
    private final LinkedList<Transfer> queue = new LinkedList<>();
    private Transfer running;
    /**
     * Set when a worker thread starts and cleared by that worker when the queue is empty, both
     * under the lock, so a download racing with the worker's exit is either picked up or starts a
     * new thread.
     */
    private boolean working;

    /**
     * context is not kept.
     */
    public FileDownloader(Context context, DownloadEventListener listener) {
        this.listener = listener;
    }

    /**
     * Queues a transfer of url into file. With resume and a partial file only the rest is asked
     * for and appended; otherwise an existing file with overwrite false counts as downloaded. An
     * I/O failure is tried again, attempts times in all. bufferSize is the copy buffer (a default
     * when it is not positive).
     */
    public void download(MediaTask.MediaType type, Object tag, File file, String path, boolean overwrite,
                         int bufferSize, URL url, int attempts, boolean resume, int timeoutMs,
                         DownloadCallbacks.Callback callback) {
        Transfer transfer = new Transfer();
        transfer.task = new MediaTask(type, tag, file, path);
        transfer.overwrite = overwrite;
        // 0 or -1 gives an 8192-byte buffer.
        transfer.bufferSize = bufferSize > 0 ? bufferSize : 8192;
        transfer.url = url;
        transfer.attempts = attempts;
        transfer.resume = resume;
        transfer.timeoutMs = timeoutMs;
        transfer.callback = callback;
        // The add and the working check share one lock, so at most one worker runs and it
        // processes transfers in the order they were queued.
        synchronized (this) {
            queue.add(transfer);
            if (!working) {
                working = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        work();
                    }
                }).start();
            }
        }
    }

    /**
     * Stops the matching transfers; a null type, tag or path matches any. Queued ones are dropped.
     * A running one stops at once when force; otherwise its callback's onStopRequested is asked
     * first, and a reject keeps it running. With notify the listener hears DOWNLOAD_STOPPED for
     * each one stopped and the reject's code for one kept.
     */
    public void cancel(DownloadCallbacks.Type type, Object tag, String path, boolean notify, boolean force) {
        ArrayList<Transfer> stopped = new ArrayList<>();
        Transfer kept = null;
        // Stays null unless the running transfer's callback rejects the stop.
        DownloadErrorCode refusal = null;
        synchronized (this) {
            Iterator<Transfer> it = queue.iterator();
            while (it.hasNext()) {
                Transfer transfer = it.next();
                if (transfer.matches(type, tag, path)) {
                    it.remove();
                    stopped.add(transfer);
                }
            }
            // A transfer that is already stopped is skipped, so a second cancel neither asks its
            // callback again nor reports it twice.
            if (running != null && !running.stopped && running.matches(type, tag, path)) {
                // With force, or with no callback, the transfer is stopped without asking;
                // onStopRequested runs while the lock is held.
                if (!force && running.callback != null) {
                    DownloadResult result = new DownloadResult();
                    running.callback.onStopRequested(running.task, result);
                    // The default onStopRequested leaves code null, so the stop goes ahead.
                    refusal = result.code;
                }
                // A run that has already returned but whose running field is still set can be
                // stopped here as well; work then skips its report, so the listener hears only
                // DOWNLOAD_STOPPED.
                if (refusal == null) {
                    running.stop();
                    stopped.add(running);
                } else {
                    kept = running;
                }
            }
        }
        // Reports are made outside the lock; without notify, stopped transfers are never reported
        // at all, because work skips them too.
        if (notify) {
            for (Transfer transfer : stopped) {
                report(transfer, DownloadErrorCode.DOWNLOAD_STOPPED);
            }
            if (kept != null) {
                // The kept transfer keeps running, so the listener later hears its final outcome
                // as well.
                report(kept, refusal);
            }
        }
    }

    private void work() {
        while (true) {
            Transfer transfer;
            synchronized (this) {
                transfer = queue.poll();
                // Set under the same lock as the poll, so cancel always finds a transfer either in
                // the queue or as running.
                running = transfer;
                if (transfer == null) {
                    working = false;
                    return;
                }
            }
            // Runs outside the lock, so download and cancel never wait on the network.
            DownloadErrorCode code = transfer.run();
            synchronized (this) {
                running = null;
                // A stopped transfer is reported by cancel when notify is set, or not at all.
                if (transfer.stopped) {
                    continue;
                }
            }
            report(transfer, code);
        }
    }

    private void report(final Transfer transfer, final DownloadErrorCode code) {
        // received and total are read now, on the reporting thread, so the main thread sees the
        // values as they were when the outcome was reported.
        final long received = transfer.received;
        final long total = transfer.total;
        MainThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadFinished(FileDownloader.this, transfer.task, received, total, code);
            }
        });
    }

    private static class Transfer {
        final DownloadCallbacks.Type type = DownloadCallbacks.Type.HTTP_DOWNLOAD;
        MediaTask task;
        boolean overwrite;
        int bufferSize;
        URL url;
        int attempts;
        boolean resume;
        int timeoutMs;
        DownloadCallbacks.Callback callback;
        volatile boolean stopped;
        /**
         * The current attempt's connection, published so that stop on another thread can
         * disconnect it and unblock a read in progress.
         */
        volatile HttpURLConnection connection;
        long received;
        /**
         * -1 while the length is unknown.
         */
        long total = -1;

        boolean matches(DownloadCallbacks.Type type, Object tag, String path) {
            // A null argument matches anything; a transfer whose tag is null is matched only by a
            // null tag.
            return (type == null || type == this.type)
                    && (tag == null || tag.equals(task.tag))
                    && (path == null || path.equals(task.path));
        }

        void stop() {
            // stopped is set before the disconnect, and fetch checks it after publishing its
            // connection, so a stop that lands between openConnection and that check is still
            // seen.
            stopped = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        DownloadErrorCode run() {
            File file = task.file;
            // If the file exists and neither resume nor overwrite is set, it counts as downloaded:
            // a 5000-byte file gives received = total = 5000 with no request, and it still goes
            // through decoding and onFinish.
            if (!file.exists() || resume || overwrite) {
                DownloadErrorCode code = DownloadErrorCode.DOWNLOAD_FAILED;
                // Only DOWNLOAD_FAILED is tried again. With attempts 3, fail, fail, success gives
                // DOWNLOADED; with attempts 0, no request is made and the result stays
                // DOWNLOAD_FAILED.
                for (int i = 0; i < attempts && !stopped && code == DownloadErrorCode.DOWNLOAD_FAILED; i++) {
                    code = fetch(file);
                }
                // Failed and stopped transfers return without their callback's onFinish.
                if (code != DownloadErrorCode.DOWNLOADED) {
                    return code;
                }
            } else {
                received = total = file.length();
            }
            if (task.type == MediaTask.MediaType.MEDIA_TYPE_THUMB) {
                // BitmapFactory.decodeFile returns null for a file it cannot decode, so thumbnail
                // can stay null.
                task.thumbnail = BitmapFactory.decodeFile(file.getPath());
            }
            DownloadResult result = new DownloadResult();
            if (callback != null) {
                callback.onFinish(task, result);
            } else {
                result.finish();
            }
            // A callback that neither finishes nor rejects leaves code null, which counts as
            // failed.
            return result.code == null ? DownloadErrorCode.DOWNLOAD_FAILED : result.code;
        }

        /**
         * One attempt; DOWNLOAD_FAILED when it may be tried again.
         */
        private DownloadErrorCode fetch(File file) {
            // Resuming starts after the bytes already on disk.
            long offset = resume && file.exists() ? file.length() : 0;
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) url.openConnection();
                // Published before the stopped check, so a stop from now on can disconnect it.
                connection = c;
                if (stopped) {
                    return DownloadErrorCode.DOWNLOAD_STOPPED;
                }
                // A timeoutMs of 0 means HttpURLConnection waits without limit.
                c.setConnectTimeout(timeoutMs);
                c.setReadTimeout(timeoutMs);
                if (offset > 0) {
                    c.setRequestProperty("Range", "bytes=" + offset + "-");
                }
                int status = c.getResponseCode();
                // Any status outside 2xx ends as DOWNLOAD_SOURCE_NOT_FOUND, which the retry loop
                // does not try again.
                if (status < 200 || status >= 300) {
                    return DownloadErrorCode.DOWNLOAD_SOURCE_NOT_FOUND;
                }
                // The file is appended to only when the server answers 206; a 200 to a Range
                // request resends the whole body, so the file is rewritten from the start.
                // Example: offset 4000 with a 206 of length 6000 gives received 4000 and total
                // 10000.
                boolean append = offset > 0 && status == HttpURLConnection.HTTP_PARTIAL;
                received = append ? offset : 0;
                long length = c.getContentLengthLong();
                // An unknown length keeps total at -1 until the copy ends and total is set to
                // received.
                total = length < 0 ? -1 : received + length;
                File parent = file.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                OutputStream output;
                try {
                    // A file that cannot be opened ends as DOWNLOAD_FILE_CREATE_FAIL and is not
                    // tried again.
                    output = new FileOutputStream(file, append);
                } catch (FileNotFoundException e) {
                    return DownloadErrorCode.DOWNLOAD_FILE_CREATE_FAIL;
                }
                try {
                    InputStream input = c.getInputStream();
                    byte[] buffer = new byte[bufferSize];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        output.write(buffer, 0, count);
                        received += count;
                    }
                } finally {
                    output.close();
                }
                if (total < 0) {
                    total = received;
                }
                return DownloadErrorCode.DOWNLOADED;
            } catch (IOException e) {
                return DownloadErrorCode.DOWNLOAD_FAILED;
            } finally {
                // Cleared before the disconnect, so a later stop does not touch a finished
                // connection.
                connection = null;
                if (c != null) {
                    c.disconnect();
                }
            }
        }
    }
}
