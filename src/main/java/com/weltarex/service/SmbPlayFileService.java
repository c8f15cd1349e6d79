/*
 * Binds a loopback server socket on a port the system picks, publishes its address and port
 * through SmbFileUtil's static fields, and runs an accept loop on its own thread that hands each
 * connection to a new thread. That thread parses the request and calls httpRequestRecieved. It
 * splits user, password and path out of the URI, opens the SMB file with NTLM credentials, writes
 * response headers and copies the file, starting at the offset of an open-ended Range header.
 * onDestroy closes the server socket, which ends the accept loop.
 */
package com.weltarex.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.weltarex.util.HTTPRequestListener;
import com.weltarex.util.SmbFileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.cybergarage.http.HTTPRequest;

/**
 * 局域网视频播放服务: a small HTTP server on the loopback address that answers a GET of a
 * videoUrl built by SmbManager ({@code /smb=user:password@<URL-encoded path>}) with the SMB
 * file's bytes.
 */
public class SmbPlayFileService extends Service implements HTTPRequestListener {
    private static final String TAG = "SmbPlayFileService";
    private ServerSocket serverSocket;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            Log.e(TAG, "本地服务启动失败", e);
            // On failure no thread starts and the SmbFileUtil fields keep whatever values they
            // held before.
            return;
        }
        SmbFileUtil.ip = serverSocket.getInetAddress().getHostAddress();
        SmbFileUtil.port = serverSocket.getLocalPort();
        final ServerSocket server = serverSocket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    final Socket socket;
                    try {
                        socket = server.accept();
                    } catch (IOException e) {
                        // accept throws once onDestroy closes the socket, and returning here ends
                        // the loop thread.
                        return;
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // One thread per connection keeps a long stream from holding up
                                // the next request, such as a player's seek.
                                httpRequestRecieved(new HTTPRequest(socket));
                            } catch (IOException e) {
                                Log.e(TAG, "请求读取失败", e);
                            } finally {
                                try {
                                    socket.close();
                                } catch (IOException e) {
                                    // already closed
                                }
                            }
                        }
                    }).start();
                }
            }
        }, TAG).start();
    }

    @Override
    public void httpRequestRecieved(HTTPRequest httpReq) {
        try {
            OutputStream out = httpReq.getOutputStream();
            String uri = httpReq.getURI();
            int at = uri.lastIndexOf('@');
            int colon = uri.indexOf(':');
            // Example: /smb=u:pw@server%2Fshare%2Fa.mp4 gives user u, password pw and path
            // server/share/a.mp4; the user ends at the first colon and the password runs to the
            // last @.
            if (!uri.startsWith("/smb=") || at < 0 || colon < 0 || colon > at) {
                writeHead(out, "400 Bad Request", 0, null);
                return;
            }
            String user = uri.substring(5, colon);
            String password = uri.substring(colon + 1, at);
            String path = URLDecoder.decode(uri.substring(at + 1), "UTF-8");
            // The text before the first slash, server in the example, becomes the NTLM domain;
            // with no slash Math.max turns -1 into 0 and the domain is empty.
            String host = path.substring(0, Math.max(0, path.indexOf('/')));
            InputStream in;
            long length;
            try {
                SmbFile file = new SmbFile("smb://" + path, new NtlmPasswordAuthentication(host, user, password));
                length = file.length();
                in = file.getInputStream();
            } catch (IOException e) {
                Log.e(TAG, "文件打开失败", e);
                writeHead(out, "404 Not Found", 0, null);
                return;
            }
            long start = 0;
            String range = httpReq.getHeaderValue("Range");
            // Only the form bytes=N- is honoured; bytes=0-99 or several ranges fall through to a
            // full 200 reply. With a 1000-byte file and bytes=400- the reply is 206 with
            // Content-Length 600 and Content-Range bytes 400-999/1000.
            if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
                start = Long.parseLong(range.substring(6, range.length() - 1));
                writeHead(out, "206 Partial Content", length - start,
                        "Content-Range: bytes " + start + "-" + (length - 1) + "/" + length + "\r\n");
            } else {
                writeHead(out, "200 OK", length, null);
            }
            try {
                // Skips to start so the body begins where the headers say; for a 200 reply start
                // is 0.
                in.skip(start);
                byte[] buf = new byte[64 * 1024];
                int read;
                while ((read = in.read(buf)) != -1) {
                    out.write(buf, 0, read);
                }
                out.flush();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "播放请求失败", e);
        }
    }

    private static void writeHead(OutputStream out, String status, long length, String extra) throws IOException {
        // Every reply claims video/mp4 and closes the connection, which matches the socket being
        // closed after the handler returns.
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: video/mp4\r\nAccept-Ranges: bytes\r\nContent-Length: "
                + length + "\r\n" + (extra == null ? "" : extra) + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when binding failed in onCreate.
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "本地服务关闭失败", e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
