/*
 * Connects page JavaScript to an SMB file listing and to a caching proxy URL. getFiles packs its
 * arguments into a JSON array that starts with 0 and hands it to a new SmbManager. The callbacks
 * post the outcome to the Handler given at construction: what 1 carries the result array and what
 * -1 carries the error text. getProxyUrl gets the proxy for the Activity from VrApplication,
 * starts its server and returns the proxied address.
 */
package com.jalnedex.xwalkembed;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.kingsoft.media.httpcache.KSYProxyService;
import com.weltarex.integrate.VrApplication;
import com.weltarex.wifi.core.SmbManager;

import org.json.JSONArray;
import org.xwalk.core.JavascriptInterface;

public class JsWlan {

    private Handler handler;
    private Activity avt;
    private KSYProxyService proxy;

    public JsWlan(Handler handler,Activity avt){
        super();
        this.handler = handler;
        this.avt =avt;
    }

    @JavascriptInterface
    public void getFiles(String ip, String name, String psw, String path) {
        // Element order matters: the constant 0 comes first, followed by ip, name, psw and path.
        JSONArray data = new JSONArray();
        data.put(0);
        data.put(ip);
        data.put(name);
        data.put(psw);
        data.put(path);
        SmbManager smbManager = new SmbManager();
        smbManager.getFiles(data);
        // Results never come back through this void method. They reach the host only as Handler
        // messages.
        smbManager.setInfoInterface
                (new SmbManager.FileInfoInterface() {
                    @Override
                    public void onResult(JSONArray array) {
                        try {
                            // what 1 marks a successful listing, and obj is the JSONArray exactly
                            // as SmbManager delivered it.
                            Message message = new Message();
                            message.what = 1;
                            message.obj = array;
                            handler.sendMessage(message);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                    @Override
                    public void onFail(String err) {
                        // -1, as SmbManager marks a failed listing, with the error text.
                        Message message = new Message();
                        message.what = -1;
                        message.obj = err;
                        handler.sendMessage(message);
                    }
                });
    }

    @JavascriptInterface
    public String getProxyUrl(String url) {
        // The proxy is fetched again and startServer is called on every request, before the URL is
        // mapped. The result is also kept in the proxy field.
        proxy = VrApplication.getProxy(avt);
        proxy.startServer();
        String addr = proxy.getProxyUrl(url);
        return addr;
    }
}
