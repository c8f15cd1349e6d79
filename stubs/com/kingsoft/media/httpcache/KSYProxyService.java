/*
 * Each GET here waits until the whole origin file has been downloaded into the cache folder before
 * any byte goes back to the player, whereas Kingsoft's proxy serves a video while it is still
 * caching it.
 */
package com.kingsoft.media.httpcache;

import android.content.Context;
import android.util.Log;

import io.dcloud.common.util.Md5Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.cybergarage.http.HTTPRequest;

/**
 * Stand-in for Kingsoft's caching video proxy: a small HTTP server on the loopback address. A GET
 * of a proxy URL answers the origin URL's bytes, fetched once into the application's cache folder
 * and served from there after.
 */
public class KSYProxyService {
    private static final String TAG = "KSYProxyService";
    private final File cacheDir;
    private ServerSocket serverSocket;

    public KSYProxyService(Context context) {
        cacheDir = new File(context.getApplicationContext().getCacheDir(), "httpcache");
    }

    /** Starts the server; a call while it runs does nothing. */
    public synchronized void startServer() {
        if (serverSocket != null) {
            return;
        }
        try {
            serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        final ServerSocket server = serverSocket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    final Socket socket;
                    try {
                        socket = server.accept();
                    } catch (IOException e) {
                        return;
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            serve(socket);
                        }
                    }).start();
                }
            }
        }, TAG).start();
    }

    public String getProxyUrl(String url) {
        try {
            return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void serve(Socket socket) {
        try {
            HTTPRequest request = new HTTPRequest(socket);
            OutputStream out = request.getOutputStream();
            File file;
            try {
                file = cached(URLDecoder.decode(request.getURI().substring(1), "UTF-8"));
            } catch (IOException e) {
                Log.e(TAG, "fetch failed", e);
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + file.length() + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            Files.copy(file.toPath(), out);
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "request failed", e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private synchronized File cached(String url) throws IOException {
        File file = new File(cacheDir, Md5Utils.md5(url));
        if (!file.exists()) {
            cacheDir.mkdirs();
            File part = new File(cacheDir, file.getName() + ".part");
            InputStream in = new URL(url).openStream();
            try {
                Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                in.close();
            }
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }
}
