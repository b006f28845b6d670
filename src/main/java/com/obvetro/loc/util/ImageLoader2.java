/*
 * Downloads files and loads bitmaps through one shared HttpUtils, keeping downloaded images in a
 * "bmpCache" cache subdirectory under a name made from the url. loadBitmap does its work on a
 * single background thread. It first decodes the cached file, and only when that fails does it
 * download into a sibling file ending in "tmp", which is renamed into place and then decoded.
 * Requests for a url that is already downloading are parked in waitingCallbacks and answered once
 * the first download succeeds or fails; downloadingUrls and waitingCallbacks are only touched
 * inside blocks locked on the same string literal. Results reach callers on the UI thread through
 * TaskRunner, while downloadFile is a simpler path that reports progress and outcome without
 * caching or deduplication.
 */
package com.obvetro.loc.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.obvetro.loc.ui.MyApplication;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lazily created singleton, so downloadingUrls, waitingCallbacks and the executor are shared by
 * every caller for the life of the process.
 */
public final class ImageLoader2 {
    /**
     * Used by both downloadFile and loadBitmap, so both paths go through one HttpUtils
     * configuration.
     */
    private HttpUtils httpUtils = null;
    private Context context;

    // 同一个url，有后续调用的，直接放在这里，等待第一次调用的完成后一起回调
    private List<String> downloadingUrls = new ArrayList<>();
    /**
     * Holds callbacks that arrived while their URL was in downloadingUrls. The entry is removed
     * and drained when the download succeeds or fails.
     */
    private HashMap<String, List<BitmapCallback>> waitingCallbacks = new HashMap<>();

    /**
     * Private so instances come only from getInstance; the context comes from MyApplication and is
     * not passed in.
     */
    private ImageLoader2() {
        httpUtils = new HttpUtils();
        context = MyApplication.getInstance();

        // A single worker thread, so the cache lookup, the downloading check, the rename and the
        // decodes queued on it run one at a time, in the order they were submitted.
        executor = Executors.newSingleThreadExecutor();
    }

    private final ExecutorService executor;

    /**
     * Receives downloadFile results: progress as (total, current), success as the local path that
     * was asked for, and failure as the library's message text.
     */
    public interface DownloadCallback {
        void onSuccess2(final String fullPath);

        void onFailure2(final String errorMessage);

        void onProgress(long total, long current);
    }

    /**
     * loadBitmap calls these on the UI thread, passing the decoded bitmap with its cache path and
     * the original url, or onError when nothing usable could be decoded.
     */
    public interface BitmapCallback {
        void onLoaded(Bitmap bitmap, final String fullPath, String url);

        void onError();
    }

    /**
     * Downloads url straight to localPath, optionally resuming, without caching or merging
     * duplicate requests. An empty or null url fails at once with "no url" before any request is
     * made. callback must be non-null: the empty-url, progress and ordinary failure paths call it
     * without a check.
     */
    public void downloadFile(final String localPath, final String url, final boolean resume, final DownloadCallback callback) {
        if (TextUtils.isEmpty(url)) {
            callback.onFailure2("no url");
            return;
        }

        httpUtils.download(url,
                localPath,
                resume,
                false,
                new RequestCallBack<File>() {
                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                        // Passes total and current through in that order; the upload flag is
                        // dropped.
                        callback.onProgress(total, current);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        if (callback != null) {
                            // Reports localPath rather than the result File, so callers get back
                            // exactly the path they passed in.
                            callback.onSuccess2(localPath);
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        AppLogger.logErrorWithThrowable(AppLogger.location2, msg, error);

                        // This exact library message, which means the target file is already
                        // complete, is treated as success, so resuming a file that is already
                        // whole still reports its path.
                        if (msg.equals("maybe the file has downloaded completely")) {
                            if (callback != null) {
                                callback.onSuccess2(localPath);
                            }
                        } else {
                            callback.onFailure2(msg);
                        }
                    }
                });
    }

    private static ImageLoader2 instance;

    /**
     * The first call creates the loader; later calls return the same object and so share its
     * executor and pending-download tables.
     */
    public static ImageLoader2 getInstance() {
        if (instance == null) {
            instance = new ImageLoader2();
        }
        return instance;
    }

    /**
     * Returns the image for url from the cache file or by downloading it, and calls callback on
     * the UI thread. An empty url calls onError at once on the caller's thread, so callback must
     * be non-null in that case. Everywhere else a null callback is accepted: it skips the cache
     * check, goes straight to the download and only gets no notification.
     */
    public <T extends View> void loadBitmap(final String url, final BitmapCallback callback) {
        if (TextUtils.isEmpty(url)) {
            callback.onError();
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The file name is HashUtils.hashString(url) inside the "bmpCache" subdirectory;
                // the download below writes next to it with a "tmp" suffix.
                File localFile = new File(FileUtil.getCacheSubDir("bmpCache"),
                        HashUtils.hashString(url));
                final String localPath = localFile.getAbsolutePath();

                if (callback != null) {
                    // The decode also works as the cache check: a null or recycled result falls
                    // through to the download path instead of returning.
                    final Bitmap bitmap = BitmapUtils.decodeScaledBitmap(localPath, 1.0f);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        // 缓存文件夹中有，直接从文件中加载
                        TaskRunner.prepare();
                        TaskRunner.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLoaded(bitmap, localPath, url);
                            }
                        });
                        // Returning here skips the downloading bookkeeping entirely, so a cache
                        // hit never touches downloadingUrls.
                        return;
                    }
                }

                // The check and the add happen under one lock. The first request for a url marks
                // it as downloading and goes on; any later request made while it is marked only
                // queues its callback and returns. Example: three quick calls for the same
                // uncached url give one download and a waitingCallbacks list of two entries.
                synchronized ("SYN_AVOID_REPPEAT") {
                    if (downloadingUrls.contains(url)) {
                        List<BitmapCallback> list;
                        if (waitingCallbacks.containsKey(url)) {
                            list = waitingCallbacks.get(url);
                        } else {
                            list = new ArrayList<>();
                        }
                        // A null callback still puts the url into waitingCallbacks, possibly with
                        // an empty list.
                        if (callback != null) {
                            list.add(callback);
                        }
                        waitingCallbacks.put(url, list);
                        return;
                    } else {
                        downloadingUrls.add(url);
                    }
                }

                // Downloads to localPath + "tmp" with auto-resume on, so a partial tmp file left
                // by an earlier attempt is continued. The final cache name is only filled by the
                // rename after success, so the cache check above never decodes a half-written
                // file.
                httpUtils.download(url, localPath + "tmp", true, false, new RequestCallBack<File>() {
                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(final ResponseInfo<File> responseInfo) {
                        // 记录这个文件下载完成时的实际大小
                        if (responseInfo != null && url.contains("head_ae856b8b-b7e1-4ebf-aedc-f08d22680230.jpg")) {
                            AppLogger.logError(AppLogger.location, "onSuccess--url:" + url + "," +
                                    responseInfo.result.getAbsolutePath() + "," +
                                    new File(responseInfo.result.getAbsolutePath()).length() + "," +
                                    responseInfo.contentLength);
                        }
                        // The completion work is queued back onto the executor, so the rename and
                        // the decodes run in order with other loadBitmap steps instead of inside
                        // the HTTP callback.
                        executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Moves the tmp file to the final cache name; the decode below
                                    // reads the renamed path, so it has to come after renameTo.
                                    synchronized ("SYN_RENAME") {
                                        File tmpFile = new File(localPath + "tmp");
                                        File file1 = new File(localPath);
                                        file1.deleteOnExit();
                                        tmpFile.renameTo(file1);

                                        final Bitmap bitmap = BitmapUtils.decodeScaledBitmap(localPath, 1.0f);
                                        // This decode answers only the caller that started the
                                        // download. A width of 0 or less counts as a failed decode
                                        // and leads to onError.
                                        if (callback == null) {
                                            // No caller to notify here; waiters are handled below.
                                        } else if (bitmap != null && bitmap.getWidth() > 0) {
                                            TaskRunner.prepare();
                                            TaskRunner.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callback.onLoaded(bitmap, localPath, url);
                                                }
                                            });
                                        } else {
                                            TaskRunner.prepare();
                                            TaskRunner.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callback.onError();
                                                }
                                            });
                                        }
                                    }

                                    // Clears the downloading mark and then drains the waiters.
                                    // Each waiter gets its own decode of the file, so no Bitmap
                                    // object is shared between callbacks, and each one gets
                                    // onLoaded or onError on the UI thread.
                                    synchronized ("SYN_AVOID_REPPEAT") {
                                        downloadingUrls.remove(url);

                                        if (waitingCallbacks.containsKey(url)) {
                                            List<BitmapCallback> list = waitingCallbacks.get(url);
                                            // The entry is removed before the callbacks are
                                            // posted, so a later request for this url starts a new
                                            // cycle instead of joining a list that is already
                                            // finished.
                                            waitingCallbacks.remove(url);

                                            if (list != null) {
                                                for (int i = 0; i < list.size(); i++) {
                                                    final BitmapCallback bitmapCallback = list.get(i);

                                                    final Bitmap bitmap = BitmapUtils.decodeScaledBitmap(localPath, 1.0f);
                                                    if (bitmap != null && bitmap.getWidth() > 0) {
                                                        TaskRunner.prepare();
                                                        TaskRunner.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                bitmapCallback.onLoaded(bitmap, localPath, url);
                                                            }
                                                        });
                                                    } else {
                                                        TaskRunner.prepare();
                                                        TaskRunner.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                bitmapCallback.onError();
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                        });
                    }

                    @Override
                    public void onFailure(HttpException error, final String msg) {
                        AppLogger.logErrorWithThrowable(AppLogger.location2, msg, error);

                        executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // A download the library reports as already complete is
                                    // handled as a success, which moves the "tmp" file into place.
                                    if (msg.equals("maybe the file has downloaded completely")) {
                                        // Passing null skips the size logging, which needs a
                                        // non-null responseInfo; the rest of onSuccess queues one
                                        // more executor task that renames the file, decodes it and
                                        // drains the waiters.
                                        onSuccess(null);
                                        return;
                                    } else if (callback != null) {
                                        TaskRunner.prepare();
                                        TaskRunner.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onError();
                                            }
                                        });
                                    }

                                    // 有可能多个访问同一个url，如果失败要让后续访问能够重新尝试
                                    synchronized ("SYN_AVOID_REPPEAT") {
                                        downloadingUrls.remove(url);

                                        // remove returns the list and drops it in one step, or
                                        // returns null when no one waited. Waiters get onError
                                        // straight away, without the decode attempt that the
                                        // success path makes.
                                        List<BitmapCallback> list = waitingCallbacks.remove(url);
                                        if (list != null) {
                                            for (final BitmapCallback bitmapCallback : list) {
                                                TaskRunner.prepare();
                                                TaskRunner.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        bitmapCallback.onError();
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                        });
                    }
                });
            }
        });
    }
}
