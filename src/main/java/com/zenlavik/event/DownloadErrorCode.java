/*
 * Outcomes of one download as FileDownloader reports them to its listener.
 */
package com.zenlavik.event;

public enum DownloadErrorCode {
    DOWNLOADED,
    DOWNLOAD_SOURCE_NOT_FOUND,
    DOWNLOAD_FILE_CREATE_FAIL,
    DOWNLOAD_CANNOT_STOP,
    DOWNLOAD_STOPPED,
    DOWNLOAD_FAILED
}
