/*
 * Lets page JavaScript close its host Activity and record events through MobclickAgent. The
 * key-value variants parse a JSON object text into a map of Strings, using String.valueOf for each
 * value. They send the event even when parsing fails, with whatever entries were read before the
 * error.
 */
package com.jalnedex.xwalkembed;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;

public class JsUtils {


    private Activity mActivity;

    public JsUtils(Activity activity){
        this.mActivity = activity;
    }

    @JavascriptInterface
    public void close(){
        mActivity.finish();
    }

    @JavascriptInterface
    public void closeForResult(){
        Intent intent = new Intent();
        // The result code 100 and an empty Intent are set before finish, so they go back to the
        // Activity that started this one for a result.
        mActivity.setResult(100,intent);
        mActivity.finish();
    }

    /**
     *
     * @param eventName 　　　　事件id
     */
    @JavascriptInterface
    public void onEvent(String eventName) {
        MobclickAgent.onEvent(mActivity, eventName);
    }

    /**
     *
     * @param eventName 　　　　　　事件id
     * @param duration　数值属性
     *
     */
    @JavascriptInterface
    public void onEvent(String eventName, int duration) {
        // An empty attribute map is passed, so only the numeric duration goes with the event.
        Map<String,String> map = new HashMap<>();
        MobclickAgent.onEventValue(mActivity, eventName, map, duration);
    }

    /**
     *
     * @param eventName 　　　　　　　　　　　 事件id
     * @param json      属性<String,String>键值对
     *
     */
    @JavascriptInterface
    public void onKVEvent(String eventName, String json) {
        Map<String,String> map = new HashMap<String,String>();
        try{
            JSONObject jsonObj = new JSONObject(json);
            Iterator<String> keys = jsonObj.keys();
            while(keys.hasNext()){
                String key = keys.next();
                // String.valueOf turns numbers, booleans and nested objects into text, so
                // {"n":3,"ok":true} gives n→"3" and ok→"true".
                String value = String.valueOf(jsonObj.get(key));
                map.put(key,value);
            }
        }catch(Exception e){
            Log.e("jsUtils","友盟自定义计数事件操作统计异常",e);
        }
        // This runs after the catch, so malformed json still records the event, with an empty or
        // partial map.
        MobclickAgent.onEvent(mActivity, eventName, map);
    }

    /**
     *
     * @param eventName 　　　　事件id
     * @param json      属性<String,String>键值对
     * @param duration　数值属性
     *
     */
    @JavascriptInterface
    public void onKVEvent(String eventName, String json, int duration) {
        Map<String,String> map = new HashMap<String,String>();
        try{
            JSONObject jsonObj = new JSONObject(json);
            Iterator<String> keys = jsonObj.keys();
            while(keys.hasNext()){
                String key = keys.next();
                // Converts values the same way as the two-argument onKVEvent.
                String value = String.valueOf(jsonObj.get(key));
                map.put(key,value);
            }
        }catch(Exception e){
            Log.e("jsUtils","友盟自定义计算事件操作统计异常",e);
        }

        // This is sent even if parsing failed, together with the duration the caller passed in.
        MobclickAgent.onEventValue(mActivity, eventName, map, duration);
    }

    /**
     * @deprecated
     * @param eventName
     */
    @Deprecated
    @JavascriptInterface
    public void onEventBegin(String eventName) {
        // Starts a timed event by name. It is meant to be followed by onEventEnd with the same
        // name.
        MobclickAgent.onEventBegin(mActivity, eventName);
    }

    /**
     * @deprecated
     * @param eventName
     */
    @Deprecated
    @JavascriptInterface
    public void onEventEnd(String eventName) {
        MobclickAgent.onEventEnd(mActivity, eventName);
    }

    /**
     * @deprecated
     * @param eventName
     */
    @Deprecated
    @JavascriptInterface
    public void onEventDuration(String eventName, long duration) {
        // Reports an elapsed duration measured by the page, with no attributes.
        MobclickAgent.onEventDuration(mActivity, eventName, duration);
    }

    /**
     * @deprecated
     * @param eventName
     */
    @Deprecated
    @JavascriptInterface
    public void onEventDuration(String eventName, long duration, String json) {
        Map<String,String> map = new HashMap<String,String>();
        try{
            JSONObject jsonObj = new JSONObject(json);
            Iterator<String> keys = jsonObj.keys();
            while(keys.hasNext()){
                String key = keys.next();
                String value = String.valueOf(jsonObj.get(key));
                map.put(key,value);
            }
        }catch(Exception e){
            Log.e("jsUtils","友盟自定义计算事件操作统计异常",e);
        }
        // This runs after the catch, so a parse failure still sends the duration with an empty or
        // partial map.
        MobclickAgent.onEventDuration(mActivity, eventName, map, duration);
    }
}
