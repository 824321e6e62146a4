/*
 * Appends timestamped lines to text files under an OpenowLogs folder in external storage, one file
 * per day and device address. Nothing is written unless the app is debuggable and storage writes
 * are allowed. Both flags are refreshed from the context on each call that passes one. Any
 * exception while logging is caught and printed, so writeLog does not throw to callers.
 */
package com.solravex.tesalocklibrary;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class TesaLockLogger {
    private static final Object LOCK = new Object();
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
    private static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    /**
     * Set by initFlags and recomputed by every writeLog call that passes a context.
     */
    private static Boolean debugEnabled = null;
    private static Boolean storageEnabled = null;

    static void initFlags(Context context) {
        debugEnabled = (context.getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Before Android 6.0 permissions are granted at install, so only newer versions need the
        // runtime check.
        storageEnabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    static void writeLog(Context context, String deviceAddress, String message) {
        try {
            if (context != null) initFlags(context);
            if (!debugEnabled || !storageEnabled) return;
            File basePath = new File(Environment.getExternalStorageDirectory().getPath() + "/OpenowLogs");
            if (!basePath.exists()) if (!basePath.mkdirs()) return;
            Date timestamp = new Date();
            String fileName, timeStr;
            // SimpleDateFormat is not thread-safe, so each shared formatter is used only under its
            // own lock.
            synchronized (DAY_FORMAT) {
                fileName = DAY_FORMAT.format(timestamp);
            }
            synchronized (TIME_FORMAT) {
                timeStr = TIME_FORMAT.format(timestamp);
            }
            // One lock covers file creation and the append, so lines from concurrent callers land
            // whole rather than mixed.
            synchronized (LOCK) {
                // The name has the form dd-MM-yyyy.<address>.txt, so each day and device gets its
                // own file.
                File file = new File(basePath.getPath() + "/" + fileName + "." + deviceAddress + ".txt");
                file.createNewFile();
                // Opened in append mode and closed by try-with-resources after each line.
                try (FileOutputStream os = new FileOutputStream(file, true)) {
                    String data = timeStr + " " + message + "\r\n";
                    os.write(data.getBytes("UTF-8"));
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
}
