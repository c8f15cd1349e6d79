package cc.bratalio.android.http;

import java.io.OutputStream;

/**
 * Copies the content behind a URL into a caller-supplied stream; the boolean reports whether the
 * copy counts as complete.
 */
public interface Downloader {
	/**
	 * 根据给定的地址，将其内容拷贝到输出流中
	 * 
	 * @param urlString
	 * @param outputStream
	 * @return
	 */
	public boolean downloadToLocalStreamByUrl(String urlString, OutputStream outputStream);
}
