/*
 * Decodes local image files into bitmaps off the calling thread and caches them in memory by path
 * and requested size. loadBitmap returns a cached bitmap at once or queues a decode. The queued
 * task runs only if the path is still registered; it samples the image down, crops sized requests
 * to a centred square, corrects EXIF rotation, caches the result and hands it to the listener on
 * the pool thread. Sized thumbnails sampled down by at least four are also written to a picture
 * cache directory and reused while they are not older than the source. release drops the cache and
 * the singleton.
 */
package com.obvetro.loc.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Decodes local image files in the background and keeps the results in a memory cache.
 * Scaled square thumbnails are also stored as files in the picture cache directory.
 */
@SuppressWarnings("unused")
public class ImageLoader {

    /**
     * Called on a worker thread, with a null bitmap when decoding fails.
     */
    public interface OnBitmapLoadedListener {

        public void onLoaded(Bitmap bitmap, String path);
    }

    private volatile static ImageLoader sInstance;

    /**
     * Keys are path + "_" + width + "_" + height. Sizes are counted in kilobytes to match the
     * capacity set in the constructor.
     */
    android.support.v4.util.LruCache<String, Bitmap> memoryCache;
    /**
     * Decodes for paths not in this list are dropped when their task starts. The list allows
     * duplicates.
     */
    private ArrayList<String> registeredPaths;
    /**
     * With an unbounded queue, ThreadPoolExecutor never grows past its two core threads, so at
     * most two decodes run at once and the rest wait.
     */
    ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 5, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()); // 使用无界队列线程池

    private ImageLoader() {
        // Example: a 256 MB heap gives 262144 KB / 10 = 26214 KB of cache.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 10);// 结果以 KB 为单位，heapsize 的 1/10

        memoryCache = new android.support.v4.util.LruCache(cacheSize) {
            @Override
            public final int sizeOf(Object key, Object value) {
                Bitmap bitmap = (Bitmap) value;
                // A 1000×1000 ARGB_8888 bitmap has 4000 row bytes, so it counts as 4000 × 1000 /
                // 1024 = 3906 KB.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
        registeredPaths = new ArrayList<String>();
    }

    /**
     * Tasks that start after this see the null cache and return without decoding or calling the
     * listener. The next getInstance call builds a fresh loader.
     */
    public final void release() {
        memoryCache.evictAll();
        memoryCache = null;
        sInstance = null;
    }

    public static ImageLoader getInstance() {
        if (null == sInstance) {
            synchronized (ImageLoader.class) {
                if (null == sInstance) {
                    sInstance = new ImageLoader();
                }
            }
        }
        return sInstance;
    }

    public final Bitmap loadBitmap(String path, int width, int height, OnBitmapLoadedListener listener, Object... args) {
        Bitmap bmp = getFromCache(path, width, height);
        // On a miss the caller gets null now and receives the bitmap later through the listener,
        // provided the path was registered with registerPath first.
        if (bmp == null) {
            decodeInBackground(path, width, height, listener, args);
        }
        return bmp;
    }

    private void decodeInBackground(final String path, final int width, final int height, final OnBitmapLoadedListener listener,
                                    Object... args) throws OutOfMemoryError {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!registeredPaths.contains(path) || null == memoryCache)
                    return; // 不在注册的任务列表中，或者缓存已经释放，则放弃执行

                Bitmap bm = null;

                if (0 != width && 0 != height) {
                    // The disk file name is a hash of the same key the memory cache uses, stored
                    // in the "pic" cache subdirectory.
                    String cachePicFileName = HashUtils.hash(path + "_" + width + "_" + height);
                    File cacheFile = new File(FileUtil.getCacheSubDir("pic"), cachePicFileName + ".tmp");
                    String cachePicFilePath = cacheFile.getAbsolutePath();

                    File loadFile = new File(path);
                    File cacheFileNew = new File(cachePicFilePath);
                    // A stored thumbnail is used only if it is at least as new as the source file,
                    // so an edited source forces a fresh decode.
                    if (cacheFileNew.exists() && loadFile.lastModified() <= cacheFileNew.lastModified()) {
                        bm = BitmapFactory.decodeFile(cachePicFilePath);
                    }
                    if (bm == null) {
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(path, opt);

                        int scaleX = (int) ((float) opt.outWidth / (float) width);
                        int scaleY = (int) ((float) opt.outHeight / (float) height);
                        // Example: a 4000×3000 source requested at 200×200 gives scales 20 and 15,
                        // so inSampleSize is 20. BitmapFactory rounds that down to the power of
                        // two 16 and decodes about 250 by 188.
                        int scaleSize = scaleX > scaleY ? scaleX : scaleY;

                        opt.inSampleSize = scaleSize <= 0 ? 1 : scaleSize;
                        opt.inJustDecodeBounds = false;
                        try {
                            // An out-of-memory error here leaves bm null, so nothing is cropped,
                            // saved or cached.
                            bm = BitmapFactory.decodeFile(path, opt);
                        } catch (OutOfMemoryError e) {
                        }

                        if (null != bm && null != memoryCache) {
                            int width = bm.getWidth();
                            int height = bm.getHeight();
                            // The crop side is the shorter edge, so the square keeps the largest
                            // centred region.
                            int side = width > height ? height : width;
                            bm = cropToSquare(bm, side);
                        }

                        // Only thumbnails sampled by 4 or more are written to disk, and what is
                        // stored is already square and not yet rotated.
                        if (null != bm && opt.inSampleSize >= 4) {
                            FileUtil.saveBitmap(Bitmap.CompressFormat.PNG, 50, bm, cachePicFilePath);
                        }

                    } else if (null != bm && null != memoryCache) {
                        // A thumbnail read from disk was saved square, so cropToSquare returns it
                        // unchanged.
                        int width = bm.getWidth();
                        int height = bm.getHeight();
                        int side = width > height ? height : width;
                        bm = cropToSquare(bm, side);
                    }
                } else {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, opt);

                    // Unsized requests are sampled against the screen size instead; they are not
                    // cropped and not stored on disk.
                    int scaleX = (int) ((float) opt.outWidth / (float) ScreenUtil.getScreenWidth());
                    int scaleY = (int) ((float) opt.outHeight / (float) ScreenUtil.getScreenHeight());
                    int scaleSize = scaleX > scaleY ? scaleX : scaleY;

                    opt.inSampleSize = scaleSize <= 0 ? 1 : scaleSize;
                    opt.inJustDecodeBounds = false;
                    try {
                        bm = BitmapFactory.decodeFile(path, opt);
                    } catch (OutOfMemoryError e) {
                        // 调整缓存大小
                        memoryCache.evictAll();
                        // After an out-of-memory error the cache is emptied and shrunk to 1 KB
                        // before one retry. From then on almost every bitmap is evicted as soon as
                        // it is put, until release and a new instance.
                        memoryCache.resize(1);
                        bm = BitmapFactory.decodeFile(path, opt);
                    }
                }

                // 处理图片旋转和截取为方形两个问题，这样头像看起来会舒服一点点
                int degree = BitmapUtils.getExifRotation(path);
                // Rotation is read from the source file's EXIF data on each load, so disk
                // thumbnails, which are stored unrotated, are rotated every time.
                if (degree % 360 != 0) {
                    bm = BitmapUtils.rotateBitmap(bm, degree);
                }

                // width and height here are the requested sizes captured from the method, not the
                // cropped bitmap's, so the key matches getFromCache.
                if (null != bm && null != memoryCache)
                    memoryCache.put((path + "_" + width + "_" + height), bm);

                // The listener must not be null, and it is called even when bm is null.
                listener.onLoaded(bm, path);
            }
        });
    }

    /**
     * squareEdge should not exceed either side; the offsets centre the square. Example: 300×200
     * with edge 200 gives x = 50, y = 0. An input that is already square is returned as the same
     * object.
     */
    public static Bitmap cropToSquare(Bitmap orgBitmap, int squareEdge) {
        if (orgBitmap == null || squareEdge <= 0)
            return null;

        Bitmap cropedBitmap;
        int orgWidth = orgBitmap.getWidth();
        int orgHeight = orgBitmap.getHeight();

        int x = (orgWidth - squareEdge) / 2;
        int y = (orgHeight - squareEdge) / 2;

        if (x == 0 && y == 0) {
            return orgBitmap;
        }

        try {
            cropedBitmap = Bitmap.createBitmap(orgBitmap, x, y, squareEdge,
                    squareEdge);
        } catch (OutOfMemoryError e) {
            return orgBitmap;
        }
        try {
            // On success the original is recycled, so callers must use only the returned bitmap.
            orgBitmap.recycle();
        } catch (OutOfMemoryError e) {
            return cropedBitmap;
        }
        return cropedBitmap;
    }

    private Bitmap getFromCache(String path, int width, int height) {
        return memoryCache.get(path + "_" + width + "_" + height);
    }

    /**
     * remove drops one occurrence, so each registerPath call needs its own unregisterPath call.
     */
    public final void registerPath(String path) {
        registeredPaths.add(path);
    }

    public final void unregisterPath(String path) {
        registeredPaths.remove(path);
    }
}
