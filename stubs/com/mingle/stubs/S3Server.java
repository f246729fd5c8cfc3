/*
 * Stand-in for Amazon S3, compiled with the tests only: a small HTTP server on 127.0.0.1 that
 * keeps in memory each object PUT to /bucket/key (path-style, as UploadUtils reaches a local
 * endpoint), answers with the ETag the SDK checks (the hex MD5 of the body), and serves a stored
 * object back on GET. The SDK's aws-chunked bodies are decoded; signatures are not checked.
 * Point UploadUtils at it with System.setProperty(UploadUtils.ENDPOINT_PROPERTY, getEndpoint()).
 */
package com.mingle.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class S3Server implements AutoCloseable {

    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final HttpServer server;

    public S3Server() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        try {
            // Any PUT with a key is stored whether or not the bucket exists, where S3 answers 404
            // NoSuchBucket; every other request, HEAD and DELETE included, and a PUT to a bare
            // bucket path, gets a bodiless 404 here, unlike S3.
            if (exchange.getRequestMethod().equals("PUT") && path.indexOf('/', 1) > 1) {
                final byte[] body = readBody(exchange);
                objects.put(path, body);
                final StringBuilder etag = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
                    etag.append(String.format("%02x", b));
                }
                exchange.getResponseHeaders().set("ETag", "\"" + etag + "\"");
                exchange.sendResponseHeaders(200, -1);
            } else if (exchange.getRequestMethod().equals("GET") && objects.containsKey(path)) {
                final byte[] body = objects.get(path);
                // Unlike S3, the GET answer carries no ETag, Content-Type or other metadata
                // headers.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    /** The body as sent, or the data of its aws-chunked frames ("size;chunk-signature=...\r\n" data "\r\n"). */
    private static byte[] readBody(HttpExchange exchange) throws IOException {
        final InputStream in = exchange.getRequestBody();
        final String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        if (sha == null || !sha.startsWith("STREAMING-")) {
            return in.readAllBytes();
        }
        final DataInputStream data = new DataInputStream(in);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size;
        do {
            final String header = readLine(data);
            size = Integer.parseInt(header.substring(0, header.indexOf(';')), 16);
            final byte[] chunk = new byte[size];
            data.readFully(chunk);
            out.write(chunk);
            readLine(data);
        } while (size > 0);
        return out.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException {
        final StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
