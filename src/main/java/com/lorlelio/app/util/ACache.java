/*
 * Stores JSON objects as UTF-8 text files, one file per key, in a named folder under the app's
 * cache dir. A static map keyed by the folder's absolute path hands out one instance per folder,
 * and each instance synchronizes its own reads and writes. A key is turned into a file name by its
 * hashCode, so put, getAsJSONObject and the delete-on-null path all reach the same file for the
 * same key.
 */
package com.lorlelio.app.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * A small file cache: each key is one file in a folder (named by the cache's name) of the app's
 * cache dir. Get with the same name returns the same instance.
 */
public class ACache {

    /**
     * Lives for the whole process and is only touched inside the static synchronized get, so two
     * threads asking for the same name cannot build two instances.
     */
    private static final HashMap<String, ACache> instances = new HashMap<>();

    private final File cacheDir;

    private ACache(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * Two contexts whose cache dirs resolve to the same path share one instance. The folder itself
     * is not created here; put creates it on first write.
     */
    public static synchronized ACache get(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        String path = dir.getAbsolutePath();
        ACache cache = instances.get(path);
        if (cache == null) {
            cache = new ACache(dir);
            instances.put(path, cache);
        }
        return cache;
    }

    /**
     * A null value deletes the key's file instead of writing, so a later get returns null for it.
     */
    public synchronized void put(String key, JSONObject value) {
        if (value == null) {
            newFile(key).delete();
            return;
        }
        // Created lazily, and again after something outside removed the folder.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        OutputStream out = null;
        try {
            // FileOutputStream truncates, so a new value fully replaces the old one.
            out = new FileOutputStream(newFile(key));
            out.write(value.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * null when nothing is stored under key or the stored text is not a JSON object.
     */
    public synchronized JSONObject getAsJSONObject(String key) {
        File file = newFile(key);
        if (!file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The buffer is sized once from the file length, which limits a readable entry to int
            // range.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            // Loops because read may return fewer bytes than asked.
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                // End of stream before the buffer is full means the file shrank; only the bytes
                // read are decoded.
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new JSONObject(new String(data, 0, read, "UTF-8"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Deletes the files only; the folder stays and the instance stays in the map.
     */
    public synchronized void clear() {
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    // 文件名用 key 的 hashCode，避免 key 中的特殊字符
    private File newFile(String key) {
        // Example: key "a" has hashCode 97, so it is stored in the file "97"; a negative hashCode
        // gives a name such as "-12".
        return new File(cacheDir, String.valueOf(key.hashCode()));
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
