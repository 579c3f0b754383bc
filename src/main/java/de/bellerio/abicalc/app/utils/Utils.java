package de.bellerio.abicalc.app.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Small helpers for rounding, averages, the app version and file copies.
 */
public class Utils {

    /**
     * Rounds to the nearest int, halves up: 10.5 becomes 11, -1.5 becomes -1.
     */
    public static int round(float f) {
        return (int) Math.floor(f + 0.5f);
    }

    /**
     * The average num / count, or -1 when count is 0 (no data).
     */
    public static float div(float num, int count) {
        if (count == 0) {
            return -1;
        }
        return num / count;
    }

    /**
     * The package info of this app (versionName, versionCode).
     */
    public static PackageInfo getAppVersionInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies the file src to dst, replacing dst. The folder of dst must exist.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            copy(in, dst);
        } finally {
            in.close();
        }
    }

    /**
     * Writes everything left in the stream to dst, replacing dst. The stream stays open; the
     * caller closes it.
     */
    public static void copy(InputStream in, File dst) throws IOException {
        OutputStream out = new FileOutputStream(dst);
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            out.close();
        }
    }
}
