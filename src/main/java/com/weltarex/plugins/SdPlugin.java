/*
 * Finds MP4 videos on external storage and reports them to JavaScript in two ways. scanSd walks a
 * folder tree on a background thread through getFile and the recursive scanFile. The walk collects
 * one JSON entry per readable video in curListFiles and one per video-holding folder in
 * parentArray, flagged as panorama or plain video by width/height ratio. A repeating Timer waits
 * until three seconds pass without historyTime changing, then hands both arrays to the SdResult
 * set by scanSd. listenerSd starts a FileObserver on the storage root and forwards its create
 * events to that call's JS callback.
 */
package com.weltarex.plugins;

import android.os.Environment;
import android.os.FileObserver;
import android.util.Log;

import com.weltarex.util.FileSizeUtil;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.File;
import java.io.FileFilter;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdPlugin extends StandardFeature {
    private SdResult sdResult;
    private SDFileObserver fileObserver;
    /** Held here: a FileObserver that is garbage collected stops watching. */
    private SDCardListener sdCardListener;
    /**
     * Entries for single video files; replaced with a fresh array at the start of each scan.
     */
    private JSONArray curListFiles = new JSONArray();
    /**
     * Entries for folders that directly contain MP4 files, one per folder.
     */
    private JSONArray parentArray = new JSONArray();

    private Timer timer = new Timer();
    /**
     * Time of the last scan activity; scanSd and every scanFile call reset it, and the timer
     * reports only after more than 3000 ms have passed since then.
     */
    private long historyTime = 0;
    /**
     * The app's document folder in "/sdcard" form, compared with converted urls to mark its video
     * and panorama subfolders and its default videos.
     */
    private String pathObj = "/sdcard/Android/data/com.weltarex.integrate/apps/WELTAREX/doc";
    private PanoramaTypeEnum panoramaType;
    /**
     * Paths sent to and from JS use this prefix in place of the real storage root.
     */
    private String SD_PRIFIX = "/sdcard";
    private String SD_ROOT_PATH = Environment.getExternalStorageDirectory().getPath();
    /**
     * 全景视频: 比例 2,1,1.87
     * 普通视频: 比例 非以上3种
     *
     * @param pWebview
     * @param array
     */
    public void listenerSd(final IWebview pWebview, final JSONArray array) {
        // The callback id is captured so each forwarded event reaches the JS callback of this
        // call; a later listenerSd call replaces the stored listener and watcher.
        final String callBackID = array.optString(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 监听手机内存自动扫描视频文件
                File root = Environment.getExternalStorageDirectory();
                // FileObserver does not recurse, so only entries created directly in the storage
                // root are reported.
                sdCardListener = new SDCardListener(root.getPath());
                sdCardListener.startWatching();
            }
        }).start();

        setFileObserver(new SDFileObserver() {
            @Override
            public void success(int type,String path) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("type",type);
                    jsonObject.put("path",path);
                    JSUtil.execCallback(pWebview,callBackID,jsonObject, JSUtil.OK,false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void error() {

            }
        });
    }


    public void scanSd(final IWebview pWebview, final JSONArray array){
        historyTime = new Date().getTime();
        final String callBackID = array.optString(0);
        // The second argument is an optional folder in "/sdcard/..." form; an empty or absent
        // value means the whole storage root.
        final String url = array.optString(1);
        File root = Environment.getExternalStorageDirectory();
        if(url != null && url.length() > 0){
            String rootPath = root.getPath();
            // url has to begin with SD_PRIFIX; its first 7 characters are cut and the real storage
            // root put in their place, so "/sdcard/Movies" becomes "<root>/Movies".
            // A missing folder is scanned too: it lists nothing, and the callback still answers.
            File file = new File(rootPath + url.substring(SD_PRIFIX.length()));
            getFile(file);
        }else {
            getFile(root);
        }
        // 手动扫描SD存储视频
        setSdResult(new SdResult() {
            @Override
            public void success(JSONArray childArray,JSONArray parentArray) {
                timer.cancel();
                JSONObject resultObj = new JSONObject();
                try {
                    resultObj.put("children",childArray);
                    resultObj.put("parent",parentArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JSUtil.execCallback(pWebview,callBackID,resultObj, JSUtil.OK,false);
            }

            @Override
            public void error() {

            }
        });
    }

    /**
     * Scans run one at a time; each cancels the timer of the scan before it and resets the result
     * arrays, so only the latest scan's results are reported.
     */
    public void getFile(final File file){
        // 子线程访问返回查询数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Locking on the plugin keeps two scans from filling the shared arrays at the same
                // time.
                synchronized (SdPlugin.this) {
                    timer.cancel();
                    // A cancelled Timer cannot schedule new tasks, so a fresh one is made for each
                    // scan.
                    timer = new Timer();
                    parentArray = new JSONArray();
                    curListFiles = new JSONArray();
                    scanFile(file);
                    // 扫描结束3秒后返回结果
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            long time = new Date().getTime();
                            if(time - historyTime > 3000){
                                sdResult.success(curListFiles,parentArray);
                            }
                        }
                    },0,1000);
                }
            }
        }).start();
    }


    public  void scanFile(File file){
        historyTime = new Date().getTime();
        // This one folder under the storage root is never scanned or listed.
        if(file.getPath().equals(SD_ROOT_PATH + "/Android/data/io.dcloud.HBuilder"))
            return;
        // Hidden folders are skipped as a whole; hidden directories still pass the filter below
        // and are dropped by this check when recursed into.
        if(!file.isHidden()) {
            //获取目录下的子目录和所有MP4文件
            FileFilter ff = new FileFilter(){
                @Override
                public boolean accept(File pathname) {
                    if (!pathname.isDirectory() && pathname.isHidden())
                        return false;
                    // Matches names that contain ".mp4" anywhere, case-sensitive, so
                    // "clip.mp4.part" passes and "CLIP.MP4" does not.
                    return pathname.isDirectory() || (pathname.isFile() && pathname.getName().contains(".mp4"));
                }
            };
            File[] listFiles = file.listFiles(ff);
            // listFiles gives null when the path is not a directory or cannot be read, as for a
            // missing folder passed from scanSd.
            if (listFiles == null)
                return;
            boolean isHaseMp4 = false;
            String isPano = "0";
            String isVideo = "0";
            int childSize = 0;
            for (int i=0;i<listFiles.length;i++){
                File childrenFile = listFiles[i];
                if(childrenFile.isDirectory()){
                    // Subfolders are handled before this folder's entry is added, so a nested
                    // folder appears in parentArray ahead of its parent.
                    scanFile(childrenFile);
                }else {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        File dataDirectory = Environment.getExternalStorageDirectory();
                        String path = dataDirectory.getPath();
                        JSONObject mediaMetadata = VideoThumbnailUtils.getMediaMetadata(childrenFile.getPath());
                        jsonObject.put("isFile",childrenFile.isFile());
                        long modifiedDate = childrenFile.lastModified();
                        jsonObject.put("name",childrenFile.getName());
                        jsonObject.put("date",modifiedDate);
                        jsonObject.put("filesize",FileSizeUtil.getFileOrFilesSize(childrenFile.getPath(),1));
                        String fullPath = childrenFile.getPath();
                        // The real storage root is swapped for "/sdcard": "<root>/Movies/a.mp4"
                        // becomes "/sdcard/Movies/a.mp4".
                        fullPath = fullPath.replace(path, SD_PRIFIX);
                        jsonObject.put("url", fullPath);
                        jsonObject.put("isDirectory", file.isDirectory());//file为父目录，childrenFile为子文件
                        DecimalFormat df = new DecimalFormat("0.00");
                        //判断大小宽比例，判断是否为全景图
                        if (mediaMetadata != null && !mediaMetadata.isNull("height")) {
                            double scale = mediaMetadata.optDouble("width") / mediaMetadata.optDouble("height");
                            BigDecimal bg = new BigDecimal(scale);
                            // Truncated, not rounded, to two decimals: 1920/1080 = 1.777...
                            // becomes 1.77 (plain video), while 3840/1920 gives 2.0 (panorama).
                            scale =  bg.setScale(2, BigDecimal.ROUND_DOWN).doubleValue();
                            jsonObject.put("scale",scale);
                            if(PanoramaTypeEnum.isHas(scale)){
                                jsonObject.put("isPano","1");
                                jsonObject.put("isVideo","0");
                                isPano = "1";
                            }else {
                                isVideo = "1";
                                jsonObject.put("isPano","0");
                                jsonObject.put("isVideo","1");
                            }
                            //判断是否为默认播放全景视频
                            if(fullPath.equals(pathObj+ "/video/weltarex.mp4") || fullPath.equals(pathObj+ "/panorama/weltarex.mp4")){
                                jsonObject.put("isPano","1");
                                jsonObject.put("isVideo","1");
                            }
                            childSize += 1;
                            curListFiles.put(jsonObject);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    isHaseMp4 = true;
                }
            }

            // A folder gets an entry only when it directly holds at least one accepted MP4 file;
            // folders with only subfolders get none.
            if(isHaseMp4){
                try {
                    JSONObject jsonObject = new JSONObject();
                    File dataDirectory = Environment.getExternalStorageDirectory();
                    String path = dataDirectory.getPath();
                    jsonObject.put("isFile",file.isFile());
                    jsonObject.put("name",file.getName());
                    jsonObject.put("children_size", childSize);
                    String mui_path = file.getPath().replace(path, SD_PRIFIX);
                    jsonObject.put("url", mui_path);
                    jsonObject.put("isDirectory", file.isDirectory());//file为父目录，childrenFile为子文件
                    // The app's own video and panorama folders take fixed flags; other folders get
                    // "1" for each kind found among their children, and may have both.
                    if(mui_path.equals(pathObj + "/video")){
                        isPano = "0";
                        isVideo = "1";
                    }else if(mui_path.equals(pathObj + "/panorama")) {
                        isPano = "1";
                        isVideo = "0";
                    }
                    jsonObject.put("isPano",isPano);
                    jsonObject.put("isVideo",isVideo);
                    parentArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public void setSdResult(SdResult sdResult){
        this.sdResult = sdResult;
    }

    public void setFileObserver(SDFileObserver fileObserver){
        this.fileObserver = fileObserver;
    }

    /**
     * 监听手机内存自动扫描视频文件
     */
    public class SDCardListener extends FileObserver {

        public SDCardListener(String path) {
            super(path);
        }

        @Override
        public void onEvent(int event, String path) {
            switch (event) {
                case FileObserver.CREATE:
                    Log.d("Create","path:" + path);
                    // path here is relative to the watched root, as FileObserver reports it.
                    fileObserver.success(FileObserver.CREATE,path);
                    break;
                case FileObserver.ALL_EVENTS:
                    Log.d("all","path:" + path);
                    fileObserver.success(FileObserver.ALL_EVENTS,path);
                    break;
            }
        }
    }

    public interface SdResult{
        void success(JSONArray childArray,JSONArray parent);
        void error();
    }

    public interface SDFileObserver{
        void success(int type,String path);
        void error();
    }
}
