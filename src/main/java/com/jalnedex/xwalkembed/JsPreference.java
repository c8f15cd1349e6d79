package com.jalnedex.xwalkembed;

import com.ksy.statlibrary.util.PreferenceUtil;

public class JsPreference {


    public void saveValue(String key, String value){
        PreferenceUtil.commitString(key,value);
    }

    public void getValue(String key, String defaultValue){
        PreferenceUtil.getString(key,defaultValue);
    }

}
