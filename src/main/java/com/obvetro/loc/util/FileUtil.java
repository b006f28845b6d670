/*
 * Finds the app's cache, internal and external folders, creating them as needed, and does small
 * whole-file reads and writes: serialized objects, asset text, copies, bitmaps and UTF-8 cache
 * files. Each stream method opens inside try, logs an IOException under the location tag and
 * closes through close() in finally. Callers therefore see only a boolean or null.
 */
package com.obvetro.loc.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.obvetro.loc.ui.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's folders and small file reads and writes. Folders are created on first use. Writes
 * report failure by their result (false) and log it.
 */
public final class FileUtil {

    /**
     * Returns the same File so calls can be chained; an existing folder is left as it is.
     */
    private static File mkdirs(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** A folder under the app's cache folder, e.g. "bmpCache" for downloaded pictures. */
    public static File getCacheSubDir(String name) {
        return mkdirs(new File(MyApplication.getInstance().getCacheDir(), name));
    }

    /**
     * A folder under the app's external files folder (pictures, voice, downloads other apps may
     * open), or under its internal files folder when there is no external storage.
     */
    public static File getExternalFilesSubDir(String name) {
        // getExternalFilesDir is null when shared storage is unavailable; the internal fallback
        // keeps the returned folder non-null.
        File dir = MyApplication.getInstance().getExternalFilesDir(name);
        if (dir == null) {
            dir = new File(MyApplication.getInstance().getFilesDir(), name);
        }
        return mkdirs(dir);
    }

    public static File getDirectory(String name) {
        return getExternalFilesSubDir(name);
    }

    /** The file dir/name+extension in the app's internal files folder, or its external one. */
    public static File getFilesDirFile(String dir, String name, String extension, boolean external) {
        // Example: ("voice", "abc", ".amr", false) gives voice/abc.amr inside the internal files
        // folder.
        File folder = external ? getExternalFilesSubDir(dir)
                : mkdirs(new File(MyApplication.getInstance().getFilesDir(), dir));
        return new File(folder, name + extension);
    }

    /** Stores one serializable object (a String here) in the file; false if that fails. */
    public static boolean writeObjectToFile(Object object, File file) {
        ObjectOutputStream out = null;
        try {
            // FileOutputStream replaces any earlier content of the file.
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(object);
            return true;
        } catch (IOException e) {
            AppLogger.logErrorWithThrowable(AppLogger.location, "writeObjectToFile " + file, e);
            return false;
        } finally {
            close(out);
        }
    }

    /** The object writeObjectToFile stored in the file; null if it cannot be read. */
    public static Object readObjectFromFile(File file) {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            // Returns whatever object type was stored; the caller does the cast.
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            AppLogger.logErrorWithThrowable(AppLogger.location, "readObjectFromFile " + file, e);
            return null;
        } finally {
            close(in);
        }
    }

    /** The UTF-8 text of an asset; null if it cannot be read. */
    public static String readAssetText(Context context, String assetName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(assetName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole asset is buffered before decoding, so a multi-byte UTF-8 character split
            // across reads still decodes correctly.
            copy(in, bytes);
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            AppLogger.logErrorWithThrowable(AppLogger.location, "readAssetText " + assetName, e);
            return null;
        } finally {
            close(in);
        }
    }

    public static boolean copyFile(String sourcePath, String destPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(sourcePath);
            out = new FileOutputStream(destPath);
            copy(in, out);
            return true;
        } catch (IOException e) {
            AppLogger.logErrorWithThrowable(AppLogger.location, "copyFile " + sourcePath + " -> " + destPath, e);
            return false;
        } finally {
            // Both are closed even if only one was opened, since close skips null.
            close(in);
            close(out);
        }
    }

    public static boolean saveBitmap(Bitmap.CompressFormat format, int quality, Bitmap bitmap, String path) {
        OutputStream out = null;
        try {
            File file = new File(path);
            // A bare file name has no parent, so the folder step is skipped.
            if (file.getParentFile() != null) {
                mkdirs(file.getParentFile());
            }
            out = new FileOutputStream(file);
            // compress reports an encoding failure as false; that value is returned as it is,
            // without a log line.
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            AppLogger.logErrorWithThrowable(AppLogger.location, "saveBitmap " + path, e);
            return false;
        } finally {
            close(out);
        }
    }

    /**
     * Writes the text as UTF-8 to the named file in the app's cache folder, replacing it; the
     * account cache ".account" is kept so.
     */
    public static boolean writeStringToCacheFile(String text, String name) {
        OutputStream out = null;
        try {
            // Overwrites the whole file, so a shorter text leaves no bytes of the earlier content
            // behind.
            out = new FileOutputStream(new File(MyApplication.getInstance().getCacheDir(), name));
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            AppLogger.logErrorWithThrowable(AppLogger.location, "writeStringToCacheFile " + name, e);
            return false;
        } finally {
            close(out);
        }
    }

    public static boolean saveString(String text, String name) {
        return writeStringToCacheFile(text, name);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 only at end of stream; a read of 0 bytes simply loops again.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Close failures are dropped so they never replace the result or exception of the calling
     * method.
     */
    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing left to do with a stream that fails to close
            }
        }
    }
}
