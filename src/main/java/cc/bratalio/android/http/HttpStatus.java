/*
 * Canned JSON replies that HttpTask substitutes when a request fails locally; they pass through
 * the same parsing, and their L codes route to onException.
 */
package cc.bratalio.android.http;

public interface HttpStatus {
	public final static String MSG_SUCCESS = "{\"result_code\":\"0\"}";
	public final static String MSG_WS_CONNECT_TIMEOUT = "{\"result_code\":\"L11\"}";
	public final static String MSG_WS_SOCKET_TIMEOUT = "{\"result_code\":\"L17\"}";
	public final static String MSG_WS_FAIL = "{\"result_code\":\"L14\"}";
	public final static String MSG_LOCAL_ERROR = "{\"result_code\":\"L15\"}";
	public final static String MSG_OTHER_MESSAGE = "{\"result_code\":\"L16\"}";
}
