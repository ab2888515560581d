/*
 * Measures and empties the app's internal cache dir and, when external storage is mounted, its
 * external cache dir. Both public methods walk each dir recursively: one sums file lengths and
 * formats the total, the other deletes children depth first. Missing or unreadable dirs count as
 * empty, not as errors.
 */
package com.lorlelio.app.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Size and clearing of the app's cache dirs (internal, and external when mounted).
 */
public class DataCleanManager {

    /**
     * Total size as text, e.g. "0KB", "512KB", "1.2MB".
     */
    public static String getTotalCacheSize(Context context) {
        long size = getFolderSize(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getExternalCacheDir can still return null; getFolderSize treats null as 0.
            size += getFolderSize(context.getExternalCacheDir());
        }
        return getFormatSize(size);
    }

    /**
     * Deletes everything inside the cache dirs; the dirs themselves stay.
     */
    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            deleteContents(context.getExternalCacheDir());
        }
    }

    private static void deleteContents(File dir) {
        if (dir == null) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                // Recursion first, because File.delete fails on a directory that still has
                // children.
                deleteContents(f);
            }
            // A failed delete is ignored; the file simply stays and still counts in the next size.
            f.delete();
        }
    }

    private static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        // Only files add bytes; a directory's own entry counts as 0.
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getFolderSize(f);
            }
        }
        return size;
    }

    // 按 KB / MB / GB 显示，保留一位小数，去掉末尾的 0
    private static String getFormatSize(long size) {
        // Example: 1536 bytes give 1.5 KB, so "1.5KB"; 1048576 bytes give 1024 KB, which is not
        // under 1024, so 1 MB and "1MB".
        double kb = size / 1024.0;
        if (kb < 1024) {
            return format(kb) + "KB";
        }
        double mb = kb / 1024;
        if (mb < 1024) {
            return format(mb) + "MB";
        }
        return format(mb / 1024) + "GB";
    }

    private static String format(double value) {
        BigDecimal d = new BigDecimal(value).setScale(1, RoundingMode.HALF_UP);
        // Zero is returned directly so it always prints as "0"; e.g. 40 bytes is about 0.039 KB,
        // rounds to 0.0, and shows as "0KB".
        if (d.signum() == 0) {
            return "0";
        }
        // Strips the trailing zero left by the scale, so 2.0 prints as "2".
        return d.stripTrailingZeros().toPlainString();
    }
}
