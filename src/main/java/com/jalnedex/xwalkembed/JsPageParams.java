/*
 * Lets page JavaScript read and write string entries in a Bundle supplied by the host, which the
 * host can replace later with updateBundle. put creates a Bundle if none is held, get returns null
 * when there is none, and getAll exports the string values as JSON object text.
 */
package com.jalnedex.xwalkembed;

import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;

public class JsPageParams {
    private Bundle bundle;
    public JsPageParams(Bundle bundle){
        this.bundle = bundle;
    }
    public void updateBundle(Bundle bundle){
        this.bundle = bundle;
    }
    @JavascriptInterface
    public void put(String key, String value){
        if(bundle == null){
            bundle = new Bundle();
        }
        bundle.putString(key, value);
    }
    @JavascriptInterface
    public String get(String key){
        if(bundle == null){
            return null;
        }
        // Bundle.getString returns null both for a missing key and for a value that is not a
        // String.
        String value = bundle.getString(key);
        return value;
    }

    @JavascriptInterface
    public String getAll(){
        if(bundle != null){
            JSONObject jsonObj = new JSONObject();
            for(Iterator<String> kt = bundle.keySet().iterator(); kt.hasNext();){
                String key = kt.next();
                if(key != null){
                    String value = bundle.getString(key);
                    // Entries whose value is not a String read as null and are left out of the
                    // JSON.
                    if(value != null){
                        try {
                            jsonObj.put(key, value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return jsonObj.toString();
        }
        return null;
    }

}
