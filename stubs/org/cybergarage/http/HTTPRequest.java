package org.cybergarage.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for CyberGarage's HTTP request: the request line and headers of one request read from
 * an accepted socket, whose output stream takes the answer.
 */
public class HTTPRequest {
    private final Socket socket;
    private final String method;
    private final String uri;
    private final Map<String, String> headers = new HashMap<String, String>();

    public HTTPRequest(Socket socket) throws IOException {
        this.socket = socket;
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String requestLine = reader.readLine();
        String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
        if (parts.length < 2) {
            throw new IOException("bad request line: " + requestLine);
        }
        method = parts[0];
        uri = parts[1];
        String line;
        while ((line = reader.readLine()) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
    }

    public String getMethod() {
        return method;
    }

    public String getURI() {
        return uri;
    }

    /** The header's value, its name matched without regard to case; null when it is absent. */
    public String getHeaderValue(String name) {
        return headers.get(name.toLowerCase(Locale.ROOT));
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }
}
