/*
 * Gives page JavaScript control of the media volume through @JavascriptInterface methods, and
 * every method acts on AudioManager.STREAM_MUSIC. getVolume and setVolume work in device steps.
 * The ratio methods scale between 0 and getMaxVolume, and addVolume and lessVolume move that ratio
 * by 0.1. Each change reads the volume back so the caller gets the level actually applied.
 */
package com.jalnedex.xwalkembed;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import org.xwalk.core.JavascriptInterface;

public class JsAudio {

    private AudioManager mAudioManager = null;

    public JsAudio(Context mContext){
        mAudioManager = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);
    }

    @JavascriptInterface
    public int getMaxVolume(){
        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.d("MUSIC", "max : " + max);
        return max;
    }
    @JavascriptInterface
    public int getVolume(){
        int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.d("MUSIC", "current : " + current);
        return current;
    }
    @JavascriptInterface
    public int setVolume(int index){
        // Flag 0 asks for no volume UI or sound. The level is read back afterwards so the caller
        // gets the applied value rather than the requested index.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
        int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.d("MUSIC", "current : " + current);
        return current;
    }

    @JavascriptInterface
    public int incrVolume(){
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
        int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.d("MUSIC", "current : " + current);
        return current;
    }
    @JavascriptInterface
    public int decrVolume(){
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
        int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.d("MUSIC", "current : " + current);
        return current;
    }

    @JavascriptInterface
    public float setVolumeRatio(float ratio){
        int max = getMaxVolume();
        // For example, max 15 and ratio 0.5 give round(7.5) = 8. Only the upper bound is limited
        // here.
        int index = Math.round(max*ratio);
        if(index > max)
            index = max;
        setVolume(index);
        // Returns the ratio actually reached, such as 8/15 ≈ 0.533, rather than the ratio
        // requested.
        return (float)getVolume()/max;
    }

    @JavascriptInterface
    public float getVolumeRatio(){
        int current = getVolume();
        int max = getMaxVolume();
        float ratio = (float)current/max;
        return ratio;
    }

    @JavascriptInterface
    public void addVolume(){
        float ratio = getVolumeRatio();
        // Moves a tenth of the range: with max 10 and volume 4, the new ratio 0.5 sets step 5.
        ratio += 0.1f;
        if(ratio > 1.0f){
            setVolumeRatio(1.0f);

        }else{
            setVolumeRatio(ratio);
        }
    }

    @JavascriptInterface
    public void lessVolume(){
        float ratio = getVolumeRatio();
        ratio -= 0.1f;
        // Limited at 0, so a negative ratio is never passed to setVolumeRatio.
        if(ratio < 0.0f){
            setVolumeRatio(0.0f);

        }else{
            setVolumeRatio(ratio);
        }
    }

}
