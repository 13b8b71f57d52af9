// Stand-in for trinea android-common's ImageSDCardCache: not served by any registry. A small
// working cache: get copies the image that a content: or file: url names into the cache folder on
// a worker thread and answers through the callback on the main thread; an url already cached
// answers from the folder. The url-to-file map is kept by saveDataToDb and restored by initData,
// in a file of the app's files dir named by the tag.
package cn.trinea.android.common.service.impl;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import cn.trinea.android.common.entity.FailedReason;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageSDCardCache {

    /** Its calls all run on the main thread. */
    public interface OnImageSDCallbackListener {

        void onPreGet(String imageUrl, View view);

        void onGetNotInCache(String imageUrl, View view);

        void onGetSuccess(String imageUrl, String imagePath, View view, boolean isInCache);

        void onGetFailed(String imageUrl, String imagePath, View view, FailedReason failedReason);
    }

    /** Url to cached file path; written by the worker, read on the main thread. */
    private final Properties paths = new Properties();
    /** Url to the views waiting for it while it is copied; used on the main thread only. */
    private final Map<String, List<View>> waiting = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ImageSDCardCache");
        thread.setDaemon(true);
        return thread;
    });
    private OnImageSDCallbackListener listener;
    private FileNameRuleImageUrl fileNameRule = new FileNameRuleImageUrl();
    private String cacheFolder;
    private Context context;
    private boolean openWaitingQueue = true;
    private long validTime = -1;

    public void setOnImageSDCallbackListener(OnImageSDCallbackListener listener) {
        this.listener = listener;
    }

    public void setCacheFullRemoveType(RemoveTypeLastUsedTimeFirst removeType) {
        // No size limit is set, so the cache is never full.
    }

    public void setFileNameRule(FileNameRuleImageUrl fileNameRule) {
        this.fileNameRule = fileNameRule;
    }

    public void setHttpReadTimeOut(int readTimeOutMillis) {
        // Only content: and file: urls are read, so no network read can time out.
    }

    public void setCheckNetwork(boolean checkNetwork) {
        // Only content: and file: urls are read, so there is no network to check.
    }

    /** If true, every view that asks for an url while it is copied gets it, else the newest. */
    public void setOpenWaitingQueue(boolean openWaitingQueue) {
        this.openWaitingQueue = openWaitingQueue;
    }

    /** How long, in milliseconds, a cached file stays valid after it was copied; below 0, always. */
    public void setValidTime(long validTime) {
        this.validTime = validTime;
    }

    public Context getContext() {
        return context;
    }

    /** The context whose content resolver reads the urls. */
    public void setContext(Context context) {
        this.context = context;
    }

    public void setCacheFolder(String cacheFolder) {
        this.cacheFolder = cacheFolder;
    }

    public void get(final String imageUrl, View view) {
        listener.onPreGet(imageUrl, view);
        String path = paths.getProperty(imageUrl);
        File file = path == null ? null : new File(path);
        if (file != null && file.exists()
                && (validTime < 0 || System.currentTimeMillis() - file.lastModified() <= validTime)) {
            listener.onGetSuccess(imageUrl, path, view, true);
            return;
        }
        listener.onGetNotInCache(imageUrl, view);
        List<View> views = waiting.get(imageUrl);
        if (views == null) {
            views = new ArrayList<>();
            waiting.put(imageUrl, views);
            worker.execute(() -> copy(imageUrl));
        } else if (!openWaitingQueue) {
            views.clear();
        }
        views.add(view);
    }

    /** Runs on the worker thread. */
    private void copy(final String imageUrl) {
        final File file = new File(cacheFolder, fileNameRule.getFileName(imageUrl));
        FailedReason failure = null;
        file.getParentFile().mkdirs();
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(imageUrl));
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            file.delete();
            failure = new FailedReason(e);
        }
        if (failure == null) {
            paths.setProperty(imageUrl, file.getPath());
        }
        final FailedReason failedReason = failure;
        mainHandler.post(() -> {
            for (View view : waiting.remove(imageUrl)) {
                if (failedReason == null) {
                    listener.onGetSuccess(imageUrl, file.getPath(), view, false);
                } else {
                    listener.onGetFailed(imageUrl, file.getPath(), view, failedReason);
                }
            }
        });
    }

    /** Restores the url-to-file map saved under tag; nothing saved yet leaves it as it is. */
    public void initData(Context context, String tag) {
        try (InputStream in = context.openFileInput(tag)) {
            paths.load(in);
        } catch (IOException e) {
            // Nothing was saved under this tag.
        }
    }

    /** Saves the url-to-file map under tag; false if it could not be written. */
    public boolean saveDataToDb(Context context, String tag) {
        // This stub writes the map to a private properties file, whereas the library keeps it in
        // an SQLite database.
        try (OutputStream out = context.openFileOutput(tag, Context.MODE_PRIVATE)) {
            paths.store(out, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
