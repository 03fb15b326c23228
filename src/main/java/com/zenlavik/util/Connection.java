/*
 * connect opens the socket with a timeout, stores it, and starts a reader thread that owns that
 * socket. close and the reader both clear the stored socket under the lock, and the reader
 * compares it with its own socket to tell a link it lost from one that close took away. port
 * doubles as the state that getState reports.
 */
package com.zenlavik.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The TCP link on which a camera pushes notifications. One reader thread hands every chunk it
 * reads to the data callback. When the camera closes the link or a read fails, the state goes
 * back to 0 and the listener's release runs; close() ends the link without calling it.
 */
public class Connection {

    public interface DataCallback {
        void onData(byte[] buffer, int start, int length);
    }

    public interface Listener {
        void release();
    }

    private Socket socket;
    private int port;
    private volatile DataCallback dataCallback;
    private volatile Listener listener;

    public boolean connect(String host, int port, int timeoutMs) {
        final Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), timeoutMs);
        } catch (IOException e) {
            // A failed connect leaves the previous state unchanged.
            closeQuietly(s);
            return false;
        }
        synchronized (this) {
            // Stored only after the connect succeeds, so getState stays as it was after a failure.
            socket = s;
            this.port = port;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The reader gets its own socket reference rather than the field, so its identity
                // check still works after close or a later connect.
                read(s);
            }
        }).start();
        return true;
    }

    /**
     * The port of the open connection, or 0 when there is none.
     */
    public synchronized int getState() {
        return port;
    }

    public void setDataCallback(DataCallback callback) {
        dataCallback = callback;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void close() {
        Socket s;
        synchronized (this) {
            s = socket;
            socket = null;
            port = 0;
        }
        if (s != null) {
            closeQuietly(s);
        }
    }

    private void read(Socket s) {
        byte[] buffer = new byte[4096];
        try {
            InputStream input = s.getInputStream();
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Read again for each chunk, so setDataCallback takes effect mid-stream; the
                // buffer is reused, so a callback must copy the data before returning.
                DataCallback callback = dataCallback;
                if (callback != null) {
                    callback.onData(buffer, 0, count);
                }
            }
        } catch (IOException e) {
            // End of stream and a failed read both fall through to the cleanup below.
            Logger.debug("Connection", "read ended: " + e);
        }
        // A socket that close() has already taken away ends without release.
        boolean lost;
        synchronized (this) {
            lost = socket == s;
            if (lost) {
                socket = null;
                port = 0;
            }
        }
        closeQuietly(s);
        Listener l = listener;
        // release runs outside the lock, only for a link that was lost rather than closed.
        if (lost && l != null) {
            l.release();
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
