/*
 * Lets page JavaScript save and read string values by key through PreferenceUtil. getValue passes
 * the caller's defaultValue on unchanged.
 */
package com.jalnedex.xwalkembed;

import com.ksy.statlibrary.util.PreferenceUtil;

import org.xwalk.core.JavascriptInterface;

public class JsPreference {


    @JavascriptInterface
    public void saveValue(String key, String value){
        PreferenceUtil.commitString(key,value);
    }

    @JavascriptInterface
    public String getValue(String key, String defaultValue){
        return PreferenceUtil.getString(key,defaultValue);
    }

}
