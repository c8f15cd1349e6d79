/*
 * Checks a remote server for a newer app version and exposes the result to JavaScript. onStart
 * compares the installed versionCode with the server's answer. It caches the download URL, the
 * latest code and a has-new-version flag in default SharedPreferences, and shows
 * VersionUpdateDialog the first time a given newer code is seen. The JS methods hasNewVersion and
 * openVersionUpdateDialog only read that cached flag, so they reflect the last completed check, or
 * report nothing new if none has finished. Each entry point looks up the current activity again
 * from VrApplication and does nothing when there is none.
 */
package com.weltarex.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import cc.bratalio.android.dialog.VersionUpdateDialog;
import cc.bratalio.android.http.HttpParams;
import cc.bratalio.android.http.HttpRequest;

import com.weltarex.integrate.VrApplication;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class AppUpdatePlugin extends StandardFeature {
    private final static String TAG = "AppUpdatePlugin";
    /**
     * Kept from onStart so later JS calls can reach the application and fetch whatever activity is
     * current at that moment.
     */
    private Context pContext;
    /**
     * Activity used for preferences, the package manager and the dialog's fragment manager; every
     * entry point fetches it again.
     */
    private Activity mContext;
    private String updateURL = "https://www.app-update.example/web/appsoft/version/latest";
    private DataRequest dataRequest;
    /**
     * Both codes are shared with the HTTP listener: onSuccess compares the parsed remote code
     * against the local one, which is read before the request is sent.
     */
    private int localVersionCode = 0;
    private int latestVersionCode = 0;
    @Override
    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
        this.pContext = pContext;
        mContext = ((VrApplication) pContext.getApplicationContext())
                .getCurrentActivity();
        if (mContext != null) {
            getLatestVersion();
        }
    }

    /**
     * 判断是否有最新版本
     *
     * @param pWebview
     * @param array
     * @return
     */
    public String hasNewVersion(IWebview pWebview, JSONArray array) {
        // Stays "n" when there is no activity, the flag is unset, or any exception occurs.
        String result = "n";
        try {
            mContext = ((VrApplication) pContext.getApplicationContext())
                    .getCurrentActivity();
            if (mContext != null) {
                SharedPreferences sharePrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                boolean state = sharePrefs.getBoolean("version_HasNewVersion", false);
                if (state) {
                    result = "y";
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "判断是否有最新版本(y/n)", e);
        }
        return JSUtil.wrapJsVar(result);
    }

    /**
     * 打开更新对话框
     *
     * @param pWebview
     * @param array
     * @return
     */
    public String openVersionUpdateDialog(IWebview pWebview, JSONArray array) {
        try {
            mContext = ((VrApplication) pContext.getApplicationContext())
                    .getCurrentActivity();
            if (mContext != null) {
                SharedPreferences sharePrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                boolean state = sharePrefs.getBoolean("version_HasNewVersion", false);
                // Without a pending update the call does nothing but still answers "success".
                if (state) {
                    // The first JS argument is the language code; optString gives an empty string
                    // when it is absent, and the value is stored under version_textLanguage before
                    // the dialog opens.
                    String lang = array.optString(0);
                    SharedPreferences.Editor editor = sharePrefs.edit();
                    editor.putString("version_textLanguage", lang);
                    editor.commit();
                    Log.i(TAG, "language:" + lang);
                    // An empty message leaves the dialog's own prompt in place.
                    showUpdateMessage("");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "打开更新对话框", e);
        }
        return JSUtil.wrapJsVar("success");
    }

    /**
     * 获取本地APK安装包版本号
     *
     * @return int
     */
    private int getLocalVersionCode() {
        // Returns 0 when the package lookup fails; getLatestVersion treats 0 as unknown and sends
        // no request.
        int appVersion = 0;
        PackageManager manager = mContext.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            appVersion = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("APK", "读取本地版本号异常：" + e.getMessage());
        }
        return appVersion;
    }

    /**
     * 获取最新远程APP的版本号
     */
    private void getLatestVersion() {
        localVersionCode = getLocalVersionCode();
        if (localVersionCode != 0) {
            dataRequest = new DataRequest();
            dataRequest.setOnHttpResultListener(new HttpRequest.OnHttpResultListener() {
                @Override
                public void onSuccess(String wsid, Object data, HttpParams httpParams) {
                    try {
                        SharedPreferences sharePrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

                        // parseInt throws on a missing or non-numeric version_code; the catch
                        // below then logs the error and leaves every stored value unchanged.
                        Map res_map = (Map) data;
                        String version_code = (String) res_map.get("version_code");
                        latestVersionCode = Integer.parseInt(version_code);
                        String soft_desc = (String) res_map.get("soft_desc");
                        if (latestVersionCode > localVersionCode) {
                            // Read before the overwrite below, so it holds the code stored by the
                            // previous check. Example: local 5, server 7, stored 0 shows the
                            // dialog and stores 7; a later check with the server still at 7 finds
                            // 7 == 7 and only logs.
                            int localRemoteVersion = sharePrefs.getInt("version_LatestCode", 0);
                            SharedPreferences.Editor editor = sharePrefs.edit();
                            editor.putString("version_DownloadURL", (String) res_map.get("download_url"));
                            editor.putInt("version_LatestCode", latestVersionCode);
                            editor.putBoolean("version_HasNewVersion", true);
                            editor.commit();
                            if (latestVersionCode == localRemoteVersion) {
                                Log.i("APK", "已经提示过了");
                            } else {
                                showUpdateMessage(soft_desc);
                            }
                        } else {
                            // Not newer: the flag is cleared so hasNewVersion turns to "n", and
                            // the stored code and URL still follow the server.
                            SharedPreferences.Editor editor = sharePrefs.edit();
                            editor.putString("version_DownloadURL", (String) res_map.get("download_url"));
                            editor.putInt("version_LatestCode", latestVersionCode);
                            editor.putBoolean("version_HasNewVersion", false);
                            editor.commit();
                            Log.i("APK", "您的应用已经是最新版本了");
                        }
                    } catch (Exception e) {
                        Log.e("APK", "处理更新信息异常：" + e.getMessage());
                    }
                }

                @Override
                public void onFailure(String wsid, String code, String message, HttpParams httpParams) {
                    Log.i("APK", code + ":未获取到最新软件版本");
                }

                @Override
                public void onException(String wsid, String code, String message, HttpParams httpParams) {
                    Log.i("APK", code);
                }
            });
            // Sent as request parameters; DataRequest ignores them when choosing the URL, which is
            // always updateURL.
            Map<String, String> params = new HashMap<String, String>();
            params.put("app_code", "weltarex-player");
            params.put("device_type", "android");
            dataRequest.submit("appsoft.version.latest", params);
        }
    }


    /**
     * 发现新版本提示用户
     *
     * @param updatemessage
     */
    private void showUpdateMessage(String updatemessage) {
        // Needs mContext to be non-null; the text is passed to the dialog under the "message"
        // argument key.
        VersionUpdateDialog dialog = new VersionUpdateDialog();
        Bundle args = new Bundle();
        args.putString("message", updatemessage);
        dialog.setArguments(args);
        dialog.show(mContext.getFragmentManager(),"versionDialog");
    }

    /**
     * HttpRequest subclass whose only change is fixing the request URL to updateURL.
     */
    class DataRequest extends HttpRequest {
        @Override
        public String getUrl(HttpParams httpParams) {
            return updateURL;
        }
    }
}
