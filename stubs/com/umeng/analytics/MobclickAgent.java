package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Umeng's analytics agent: it logs each event it is given and sends nothing.
 */
public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        Log.i(TAG, "event " + eventId + " " + map);
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> map, int value) {
        Log.i(TAG, "event " + eventId + " " + map + " value " + value);
    }

    /**
     * This call is only logged here, while Umeng's agent times the span from this call to
     * onEventEnd and reports it as the event's duration.
     */
    public static void onEventBegin(Context context, String eventId) {
        Log.i(TAG, "event begin " + eventId);
    }

    public static void onEventEnd(Context context, String eventId) {
        Log.i(TAG, "event end " + eventId);
    }

    public static void onEventDuration(Context context, String eventId, long duration) {
        Log.i(TAG, "event " + eventId + " duration " + duration);
    }

    public static void onEventDuration(Context context, String eventId, Map<String, String> map, long duration) {
        Log.i(TAG, "event " + eventId + " " + map + " duration " + duration);
    }
}
