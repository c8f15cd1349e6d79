/*
 * Keeps a static reference to the application from onCreate on, follows activity lifecycle
 * callbacks to remember which activity is resumed, and creates the caching proxy on the first
 * request, handing back the same one afterwards.
 */
package com.weltarex.integrate;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.kingsoft.media.httpcache.KSYProxyService;

/**
 * The app's Application: keeps the activity now resumed and the one caching video proxy.
 */
public class VrApplication extends Application {
    /**
     * Null until onCreate has run.
     */
    private static VrApplication instance;
    private Activity currentActivity;
    private KSYProxyService proxy;

    public static VrApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Clears only when the paused activity is the one recorded, so a pause that
                // arrives after another activity has resumed does not wipe the newer one.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * The activity now resumed, or null when there is none.
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public static KSYProxyService getProxy(Context context) {
        // Casts the application context, so this only works when the manifest names this class as
        // the application.
        VrApplication app = (VrApplication) context.getApplicationContext();
        if (app.proxy == null) {
            app.proxy = new KSYProxyService(app);
        }
        return app.proxy;
    }
}
