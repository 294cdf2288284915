/*
 * Minimal HTTP client that prefixes each path with a fixed server base and sends GET or POST
 * requests. It returns the reply body as a UTF-8 string, and a non-2xx reply becomes an
 * IOException.
 */
package com.evrevia.core.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ServerClientController {
    private final String mClientVersionAndId;
    private final String mServers;

    public ServerClientController(String clientVersionAndId, String servers) {
        mClientVersionAndId = clientVersionAndId;
        mServers = servers;
    }

    public String get(String path) throws IOException {
        return request("GET", path, null);
    }

    public String post(String path, String body) throws IOException {
        return request("POST", path, body);
    }

    private String request(String method, String path, String body) throws IOException {
        // The base and the path are concatenated as they are, with no separator or encoding added.
        HttpURLConnection connection = (HttpURLConnection) new URL(mServers + path).openConnection();
        connection.setRequestMethod(method);
        // Connecting may take up to 10 seconds and each read up to 30 seconds; exceeding either
        // throws SocketTimeoutException, an IOException.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("User-Agent", mClientVersionAndId);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(UTF_8));
            }
        }
        int code = connection.getResponseCode();
        // Any 2xx code counts as success, for example 204 as well as 200. For other codes the
        // error stream is read instead, and it may be null, which leaves the reply empty.
        boolean ok = code / 100 == 2;
        String reply = "";
        try (InputStream in = ok ? connection.getInputStream() : connection.getErrorStream()) {
            if (in != null) {
                reply = new String(in.readAllBytes(), UTF_8);
            }
        }
        if (!ok) {
            // The error body becomes the message, or text such as "HTTP 404" when the server sent
            // no body.
            throw new IOException(reply.isEmpty() ? "HTTP " + code : reply);
        }
        return reply;
    }
}
