/*
 * Sends a form POST on an AsyncTask and turns its JSON reply into listener callbacks. submit wraps
 * wsid and params in HttpParams and runs an HttpTask, whose background step builds form pairs with
 * onBuildParamPairs, posts them to the address from getUrl and replaces any failure by an
 * HttpStatus reply. On the UI thread onPostExecute parses that text with onBuildHttpResult, and
 * handleResult routes it through the optional filter to the listener. The listener must be set
 * before a reply arrives.
 */
package cc.bratalio.android.http;

import android.os.AsyncTask;

import cc.bratalio.android.util.JSONUtils;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class HttpRequest {

	public interface OnHttpResultListener {
		public void onSuccess(String wsid, Object data, HttpParams httpParams);

		public void onException(String wsid, String resultCode, String resultMsg, HttpParams httpParams);

		public void onFailure(String wsid, String resultCode, String resultMsg, HttpParams httpParams);
	}

	public interface OnHttpResultFilter {
		/**
		 * return true to cancel the successive action (callbacks);
		 * 
		 * @param httpResult
		 * @return
		 */
		public boolean doFilter(HttpResult httpResult);
	}

	private OnHttpResultListener mOnHttpResultListener;
	private OnHttpResultFilter mOnHttpResultFilter;
	/**
	 * Set by onDestroy and never cleared, so every task of this instance drops its reply
	 * afterwards.
	 */
	private boolean mExitTasksEarly = false;

	public void submit(String wsid, Map params) {
		// Only wsid and params are set; userInfo stays null, so onBuildParamPairs adds nothing
		// from it.
		HttpParams httpParams = new HttpParams();
		httpParams.setWsid(wsid);
		httpParams.setParams(params);
		HttpTask task = new HttpTask(httpParams);
		task.execute();
	}

	public void handleResult(HttpResult httpResult) {
		try {
			// A filter returning true stops the result here, with no callback at all.
			if (mOnHttpResultFilter == null || (!mOnHttpResultFilter.doFilter(httpResult))) {
				HttpParams httpParams = httpResult.getHttpParams();
				String wsid = httpParams.getWsid();
				String resultCode = httpResult.getResultCode();
				String resultMsg = httpResult.getResultMsg();
				Object data = httpResult.getData();

				// Code "0" is success; codes like "L15" (L plus two digits) are locally produced
				// errors and go to onException; any other code, or none, is a server failure.
				if ("0".equals(resultCode)) {
					mOnHttpResultListener.onSuccess(wsid, data, httpParams);
				} else {
					if (resultCode != null && resultCode.matches("L[0-9]{2}")){
						mOnHttpResultListener.onException(wsid, resultCode, resultMsg, httpParams);
					} else {
						mOnHttpResultListener.onFailure(wsid, resultCode, resultMsg, httpParams);
					}
				}
			}
		} catch (Exception e) {
			// Exceptions from the filter or a callback are printed and not passed on, including
			// the NullPointerException raised when no listener is set.
			e.printStackTrace();
		}
	}

	public String getUrl(HttpParams httpParams) {
		return null;
	}

	public List<NameValuePair> onBuildParamPairs(HttpParams httpParams) {
		Map params = new HashMap();
		if (httpParams.getParams() != null) {
			params.putAll(httpParams.getParams());
		}

		if (httpParams.getUserInfo() != null) {
			// userInfo goes in after params, so a key present in both takes the userInfo value.
			params.putAll(httpParams.getUserInfo());
		}

		return HttpParameterBuilder.buildParamPairs(httpParams.getWsid(), params);
	}

	/**
	 * A reply that fails to parse becomes the local-error code (L15, as in
	 * HttpStatus.MSG_LOCAL_ERROR) with the exception message, so handleResult always receives a
	 * non-null result.
	 */
	public HttpResult onBuildHttpResult(HttpParams httpParams, String jsonString) {
		HttpResult resp = null;
		try {
			Map<String, Object> resultMap = JSONUtils.toSimpleMap(jsonString);
			// If the parsed result_code is not a String, this cast throws and the catch turns the
			// reply into L15.
			String resp_code = (String) resultMap.get("result_code");
			String resp_msg = (String) resultMap.get("result_msg");
			Object resp_data = resultMap.get("data");
			resp = new HttpResult(resp_code, resp_msg, resp_data, httpParams);
		} catch (Exception e) {
			// A null exception message becomes the text "null" through the concatenation.
			resp = new HttpResult("L15", "" + e.getMessage(), null, httpParams);
			e.printStackTrace();
		}
		return resp;
	}

	public void onDestroy() {
		mExitTasksEarly = true;
	}

	protected class HttpTask extends AsyncTask<Void, Void, String> {
		HttpParams httpParams;

		public HttpTask(HttpParams httpParams) {
			this.httpParams = httpParams;
		}

		@Override
		protected String doInBackground(Void... params) {
			String respText = HttpStatus.MSG_WS_SOCKET_TIMEOUT;

			try {
				List<NameValuePair> pairList = onBuildParamPairs(httpParams);

				respText = HttpAccess.doPost(getUrl(httpParams), pairList);

			} catch (SocketTimeoutException ste) {
				respText = HttpStatus.MSG_WS_SOCKET_TIMEOUT;
			} catch (ConnectException ce) {
				// A refused connection gives MSG_WS_CONNECT_TIMEOUT, which parses to code L11 and
				// so reaches onException, not onFailure.
				respText = HttpStatus.MSG_WS_CONNECT_TIMEOUT;
			} catch (Exception e) {
				// Any other failure, such as the IllegalArgumentException from a null or empty
				// wsid, gives code L15.
				respText = HttpStatus.MSG_LOCAL_ERROR;
				e.printStackTrace();
			}
			return respText;
		}

		@Override
		protected void onPostExecute(final String respText) {
			// The background POST has already run; only parsing and callbacks are skipped.
			if (isCancelled() || mExitTasksEarly) {
				return;
			}

			// Parsing happens here on the UI thread, after the background step has returned its
			// text.
			HttpResult resp = onBuildHttpResult(httpParams, respText);
			handleResult(resp);
		}
	}

	public OnHttpResultFilter getOnHttpResultFilter() {
		return mOnHttpResultFilter;
	}

	public void setOnHttpResultFilter(OnHttpResultFilter onHttpResultFilter) {
		this.mOnHttpResultFilter = onHttpResultFilter;
	}

	public OnHttpResultListener getOnHttpResultListener() {
		return mOnHttpResultListener;
	}

	public void setOnHttpResultListener(OnHttpResultListener onHttpResultListener) {
		this.mOnHttpResultListener = onHttpResultListener;
	}
}
