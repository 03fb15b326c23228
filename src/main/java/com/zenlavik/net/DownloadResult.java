/*
 * Carries a callback's verdict back to FileDownloader in the package-visible code field, which
 * stays null until finish or reject sets it.
 */
package com.zenlavik.net;

import com.zenlavik.event.DownloadErrorCode;

/**
 * A callback's answer for a task: finish() once its body is handled, reject(code) to refuse a
 * stop request.
 */
public class DownloadResult {
    DownloadErrorCode code;

    public void finish() {
        code = DownloadErrorCode.DOWNLOADED;
    }

    public void reject(DownloadErrorCode code) {
        this.code = code;
    }
}
