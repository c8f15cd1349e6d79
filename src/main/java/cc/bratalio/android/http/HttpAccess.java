/*
 * Encodes name/value pairs as a form body, posts it with fixed timeouts and returns the UTF-8 text
 * of a 200 reply; any other status returns a failure marker without reading the body.
 */
package cc.bratalio.android.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Posts a request over HttpURLConnection and gives back the reply's body.
 */
public class HttpAccess {
	/**
	 * Milliseconds: 15 s to connect, 30 s between reads.
	 */
	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	/**
	 * Posts the pairs form-encoded in UTF-8. SocketTimeoutException and ConnectException are
	 * thrown on to the caller; a status other than 200 answers {@link HttpStatus#MSG_WS_FAIL}.
	 */
	public static String doPost(String url, List<NameValuePair> pairs) throws IOException {
		StringBuilder form = new StringBuilder();
		for (NameValuePair pair : pairs) {
			// An ampersand goes only between pairs: (a,1) and (b,"x y") give a=1&b=x+y, since
			// URLEncoder writes a space as a plus.
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Getting the output stream opens the connection, so the method, timeouts and headers
			// must be set before it.
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return HttpStatus.MSG_WS_FAIL;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int read;
			while ((read = in.read(buf)) != -1) {
				body.write(buf, 0, read);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			// Runs after the early failure return and after any exception too.
			connection.disconnect();
		}
	}
}
