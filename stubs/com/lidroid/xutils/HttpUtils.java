// Replacement for xUtils 2's HttpUtils (xUtils 2 is not served by any registry), download only: fetches the
// URL with HttpURLConnection on a background thread into the target file, at the replacement server
// (LocateApi.localUrl), and reports progress, success or failure to the callback on the main thread. With
// autoResume and a partly downloaded target it asks for the rest (Range) and appends when the server sends
// a part; a server answering 416 to that is reported as onFailure(e, "maybe the file has downloaded
// completely"), as xUtils 2 does. autoRename (naming the file from the response) is not supported: the app
// always passes false.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.obvetro.loc.util.LocateApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpUtils {
    private static final int TIMEOUT_MS = 15000;
    private static final long PROGRESS_EVERY_MS = 1000;
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "HttpUtils-download");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Returns nothing, so a started download can't be cancelled, whereas xUtils 2 returns an
     * HttpHandler that can stop it.
     */
    public void download(final String url, final String target, final boolean autoResume, boolean autoRename,
                         final RequestCallBack<File> callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    fetch(url, new File(target), autoResume, callback);
                } catch (final HttpException e) {
                    fail(callback, e);
                } catch (IOException | RuntimeException e) {
                    fail(callback, new HttpException(e));
                }
            }
        });
    }

    private void fetch(String url, final File file, boolean autoResume, final RequestCallBack<File> callback)
            throws IOException, HttpException {
        HttpURLConnection connection = (HttpURLConnection) new URL(LocateApi.localUrl(url)).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            long have = autoResume && file.exists() ? file.length() : 0;
            if (have > 0) {
                connection.setRequestProperty("Range", "bytes=" + have + "-");
            }
            final int status = connection.getResponseCode();
            if (status == 416 && autoResume) {
                throw new HttpException(status, "maybe the file has downloaded completely");
            }
            if (status >= 300) {
                throw new HttpException(status, status + " " + connection.getResponseMessage());
            }
            boolean append = have > 0 && status == HttpURLConnection.HTTP_PARTIAL;
            final long length = connection.getContentLengthLong();
            long current = append ? have : 0;
            long total = length < 0 ? -1 : current + length;
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            progress(callback, total, current);
            long lastReport = System.currentTimeMillis();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    current += n;
                    if (System.currentTimeMillis() - lastReport >= PROGRESS_EVERY_MS) {
                        lastReport = System.currentTimeMillis();
                        progress(callback, total, current);
                    }
                }
            }
            progress(callback, total, current);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(new ResponseInfo<>(file, status, length));
                }
            });
        } finally {
            connection.disconnect();
        }
    }

    private void progress(final RequestCallBack<File> callback, final long total, final long current) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onLoading(total, current, false);
            }
        });
    }

    private void fail(final RequestCallBack<File> callback, final HttpException e) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(e, e.getMessage());
            }
        });
    }
}
