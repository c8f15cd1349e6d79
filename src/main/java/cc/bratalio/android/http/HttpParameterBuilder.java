/*
 * Turns a service id and a parameter map into the two form fields that get posted: wsid, and
 * dataPost holding the whole map as JSON. A null or empty wsid, or a null map, throws
 * IllegalArgumentException.
 */
package cc.bratalio.android.http;

import cc.bratalio.android.util.JSONUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HttpParameterBuilder {
	public static List<NameValuePair> buildParamPairs(String wsid, Map params) {
		if (wsid == null || wsid.equals("") || params == null) {
			throw new IllegalArgumentException("the [wsid,params] is null.");
		}
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("wsid", wsid));
		String paramJson = JSONUtils.toSimpleJson(params);
		pairs.add(new BasicNameValuePair("dataPost", paramJson));
		return pairs;
	}
}
