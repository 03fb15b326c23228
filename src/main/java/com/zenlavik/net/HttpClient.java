/*
 * Runs blocking GETs, each filling in the HttpResponse it is given and returning that same object.
 * Each connection is kept in the running set for as long as the request is in flight, so cancel on
 * another thread can disconnect it.
 */
package com.zenlavik.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;

public class HttpClient {
    private final HashSet<HttpURLConnection> running = new HashSet<>();

    /**
     * GETs the request's url, with timeoutMs to connect and to read. A 200 reply gives code 0
     * and its body; no connection, a timeout or another status gives -1.
     */
    public HttpResponse fetch(HttpResponse request, int timeoutMs) {
        HttpURLConnection connection = null;
        // Set to -1 first, so every path that does not reach the end of a 200 reply leaves -1.
        request.code = -1;
        try {
            connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            // Registered before getResponseCode, the call that blocks, so cancel can break it; a
            // cancel that comes before this line does not reach this connection.
            synchronized (running) {
                running.add(connection);
            }
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream input = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                input.close();
                // The body is replaced only on a 200 reply; otherwise the request's earlier body
                // stays, "" for a new one.
                request.body = body.toString(StandardCharsets.UTF_8.name());
                request.code = 0;
            }
        } catch (IOException e) {
            // The failure is only printed; the caller sees code -1.
            e.printStackTrace();
        } finally {
            if (connection != null) {
                synchronized (running) {
                    running.remove(connection);
                }
                connection.disconnect();
            }
        }
        return request;
    }

    /**
     * Aborts every fetch of this client still running; the client stays usable.
     */
    public void cancel() {
        ArrayList<HttpURLConnection> connections;
        synchronized (running) {
            // Copied under the lock, so disconnects happen outside it while fetching threads
            // remove their own connections.
            connections = new ArrayList<>(running);
        }
        for (HttpURLConnection connection : connections) {
            connection.disconnect();
        }
    }
}
