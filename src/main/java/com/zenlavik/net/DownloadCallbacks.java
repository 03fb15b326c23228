/*
 * Hooks used by FileDownloader transfers: the type that cancel matches on, and a Callback that
 * decides stops and completions.
 */
package com.zenlavik.net;

public class DownloadCallbacks {

    public enum Type {
        /**
         * The only type, and every Transfer carries it, so cancel matches on it the same way
         * whether it is passed this value or null.
         */
        HTTP_DOWNLOAD
    }

    public static class Callback {

        /**
         * Asked when a stop reaches the task after it started; a reject keeps it running.
         */
        public void onStopRequested(MediaTask task, DownloadResult result) {
        }

        /**
         * Runs on the download thread once the body is complete. A task that is neither finished
         * nor rejected here counts as failed.
         */
        public void onFinish(MediaTask task, DownloadResult result) {
            result.finish();
        }
    }
}
