/*
 * Immutable carrier of the parsed code, message and data, plus the request's HttpParams, so
 * handleResult can pass the originating request back to the listener.
 */
package cc.bratalio.android.http;

public class HttpResult {
	private String resultCode;
	private String resultMsg;
	private Object data;

	private HttpParams httpParams;

	public HttpResult(String resultCode, String resultMsg, Object data, HttpParams httpParams) {
		this.resultCode = resultCode;
		this.resultMsg = resultMsg;
		this.data = data;
		this.httpParams = httpParams;
	}

	public String getResultCode() {
		return resultCode;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	public Object getData() {
		return data;
	}

	public HttpParams getHttpParams() {
		return httpParams;
	}
}
