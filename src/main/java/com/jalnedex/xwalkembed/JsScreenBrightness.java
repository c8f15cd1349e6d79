/*
 * Gives page JavaScript control of screen brightness on a 0–255 scale. Reads and mode changes go
 * to Settings.System through the Activity's ContentResolver. setBrightness switches to manual
 * mode, writes the system value, and then sets the window's screenBrightness as a fraction from 0
 * to 1 on the UI thread. The ratio methods map 0–1 onto 0–255, and the add and less methods move
 * the current ratio by 0.1.
 */
package com.jalnedex.xwalkembed;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import org.xwalk.core.JavascriptInterface;

public class JsScreenBrightness {

    private Activity mActivity = null;
    public JsScreenBrightness(Activity activity){
        mActivity = activity;
    }


    /**
     * 判断是否开启了自动亮度调节
     */
    @JavascriptInterface
    public boolean isAutoBrightness(){
        // Returns false both for manual mode and when the setting cannot be read.
        boolean automicBrightness = false;
        try {
            int scmode = Settings.System.getInt(mActivity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
            if (scmode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                automicBrightness = true;
            } else {
                automicBrightness = false;
            }
            Log.d("ScreenBritness", "isAutoBrightness: "+ automicBrightness);

        } catch (Exception e) {
            Log.e("ScreenBritness", "获取亮度的模式异常", e);
        }
        return automicBrightness;
    }


    /**
     * 获取屏幕的亮度
     */
    @JavascriptInterface
    public int  getBrightness() {
        // 255 is the value returned when the setting cannot be read.
        int nowBrightnessValue = 255;
        try {
            nowBrightnessValue = android.provider.Settings.System.getInt(
                    mActivity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
            Log.d("ScreenBritness", "getBrightness: " + nowBrightnessValue);
        } catch (Exception e) {
            Log.e("ScreenBritness","获取屏幕的亮度异常", e);
        }
        return nowBrightnessValue;
    }

    /**
     * 设置亮度
     *
     * @param brightness
     */
    @JavascriptInterface
    public int setBrightness(int brightness) {
        // A final copy is needed so the anonymous Runnable below can capture the value.
        final int birght;
        // Only values above 255 are capped, and the capped value is what the method returns.
        if (brightness > 255) {
            brightness = 255;
        }
        birght = brightness;

        // Switches to manual mode before writing the level, because in automatic mode the system
        // chooses the brightness itself. There is no catch here, so a failed settings write throws
        // to the caller.
        Settings.System.putInt(mActivity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(mActivity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, birght);

        // Window attributes must be changed on the UI thread, and JavaScript interface calls may
        // arrive on another thread. For example, 128 gives a window brightness of 128/255 ≈ 0.502.
        mActivity .runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams lp = mActivity.getWindow()
                        .getAttributes();
                lp.screenBrightness = Float.valueOf(birght) / 255;
                Log.d("ScreenBritness","set lp.screenBrightness = "+lp.screenBrightness);
                mActivity.getWindow().setAttributes(lp);
            }
        });
        return brightness;

    }


    @JavascriptInterface
    public float setBrightnessRatio(float ratio){
        // For example, 0.5 gives round(127.5) = 128, and the method returns 128/255 ≈ 0.502.
        int brightness = Math.round(255*ratio);
        if(brightness > 255)
            brightness = 255;
        setBrightness(brightness);
        return (float)brightness/(float)255;
    }

    @JavascriptInterface
    public float getBrightnessRatio(){
        int brightness = getBrightness();
        float ratio = (float)brightness/(float)255;
        return ratio;
    }

    @JavascriptInterface
    public void stopAutoBrightness(){
        Settings.System.putInt(mActivity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }
    @JavascriptInterface
    public void startAutoBrightness(){
        Settings.System.putInt(mActivity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }
    @JavascriptInterface
    public void addAutoBrightness(){
        float ratio = getBrightnessRatio();
        // Moves a tenth of the range: from 128/255 ≈ 0.502, the new ratio 0.602 sets level 154.
        ratio += 0.1f;
        if(ratio > 1.0f){
            setBrightnessRatio(1.0f);
        }else{
            setBrightnessRatio(ratio);
        }
    }
    @JavascriptInterface
    public void lessAutoBrightness(){
        float ratio = getBrightnessRatio();
        ratio -= 0.1f;
        // Limited at 0, so the ratio passed on is never negative.
        if(ratio < 0.0f){
            setBrightnessRatio(0.0f);
        }else{
            setBrightnessRatio(ratio);
        }
    }

}
