/*
 * Holds one request's service id, its parameter map and an optional user-info map;
 * onBuildParamPairs merges both maps into the posted JSON, user info last.
 */
package cc.bratalio.android.http;

import java.util.Map;

public class HttpParams {
	private String wsid;
	private Map userInfo;
	private Map params;

	public String getWsid() {
		return wsid;
	}

	public void setWsid(String wsid) {
		this.wsid = wsid;
	}

	public Map getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(Map userInfo) {
		this.userInfo = userInfo;
	}

	public Map getParams() {
		return params;
	}

	public void setParams(Map params) {
		this.params = params;
	}
}
