/*
 * Callback type for code that handles an incoming cybergarage HTTPRequest.
 */
package com.weltarex.util;

import org.cybergarage.http.HTTPRequest;

public interface HTTPRequestListener {
	public void httpRequestRecieved(HTTPRequest httpReq);
}
