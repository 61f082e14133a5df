/*
 * Keeps a plain-text log for each launch in a logs folder under the app-specific external files
 * directory, holding the newest log and two older ones. begin runs once per process: it rotates
 * the files, records the previous process exit when the platform reports one, writes a session
 * header, and installs a default uncaught exception handler that appends the stack trace before
 * passing it on. write appends lines to the current log and does nothing until begin has rotated
 * the files.
 */
package com.drarotor.theclosingshift.port;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class SessionLog {
    private static File current;
    private static boolean begun;

    private SessionLog() {
    }
    static File rotate(File exchangeRoot) throws IOException {
        File directory = new File(exchangeRoot, "logs");
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Cannot create session log directory");
        File latest = new File(directory, "closing-shift.log");
        File first = new File(directory, "closing-shift.1.log");
        File second = new File(directory, "closing-shift.2.log");
        // Shifts .1 to .2, dropping the old .2, so at most three logs remain.
        if (first.exists()) {
            if (second.exists() && !second.delete()) throw new IOException(
                    "Cannot rotate oldest session log");
            if (!first.renameTo(second)) throw new IOException(
                    "Cannot rotate previous session log");
        }
        // The latest log moves to .1 only after .1 has been cleared, so the rename cannot collide.
        if (latest.exists() && !latest.renameTo(first))
            throw new IOException("Cannot preserve previous session log");
        // The returned file does not exist yet; the first append creates it.
        return latest;
    }

    public static synchronized void begin(Context context) {
        if (begun) return;
        // Marked begun before any work, so a failed start is not retried in the same process.
        begun = true;
        File exchangeRoot = context.getExternalFilesDir(null);
        if (exchangeRoot == null) return;
        try {
            current = rotate(exchangeRoot);
            File previous = new File(new File(exchangeRoot, "logs"), "closing-shift.1.log");
            String previousExit = previousExit(context);
            // The exit record goes both to the log just rotated to .1 and to the new log below.
            if (previousExit != null && previous.exists()) append(previous, previousExit);
            append(current, "[session] The Closing Shift; model=" + Build.MODEL
                    + "; Android=" + Build.VERSION.RELEASE + "; API=" + Build.VERSION.SDK_INT
                    + "; startedUTC=" + System.currentTimeMillis());
            if (previousExit != null) append(current, previousExit);
            // Chains to the existing handler so the platform's crash handling still runs; with no
            // handler, the process is killed outright.
            Thread.UncaughtExceptionHandler parent = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                write("[java] " + Log.getStackTraceString(error));
                if (parent != null) parent.uncaughtException(thread, error);
                else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); }
            });
        } catch (IOException | RuntimeException exception) {
            Log.w("Unity", "PORT_LOG session log unavailable", exception);
        }
    }

    private static String previousExit(Context context) {
        // getHistoricalProcessExitReasons needs API 30 (R).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) return null;
            // Requests up to 16 records for any pid (0), and reports the first whose process name
            // equals the package name, which skips records from other processes of the app.
            for (ApplicationExitInfo exit : manager.getHistoricalProcessExitReasons(
                    context.getPackageName(), 0, 16)) {
                if (!context.getPackageName().equals(exit.getProcessName())) continue;
                return "[exit] reason=" + exit.getReason() + "; status=" + exit.getStatus()
                        + "; timestamp=" + exit.getTimestamp() + "; pssKiB=" + exit.getPss()
                        + "; rssKiB=" + exit.getRss();
            }
        } catch (RuntimeException exception) {
            // Failures still produce a line naming the exception type, so the log shows that the
            // query failed.
            return "[exit] Android exit information unavailable: "
                    + exception.getClass().getSimpleName();
        }
        return null;
    }

    private static void append(File target, String line) throws IOException {
        // Opens in append mode and closes on each call, so no stream stays open between lines.
        try (FileOutputStream output = new FileOutputStream(target, true)) {
            output.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    public static synchronized void write(String line) {
        if (current == null) return;
        try {
            append(current, line);
        } catch (IOException exception) {
            // Write failures are only reported to logcat, never thrown, so callers such as the
            // crash handler keep going.
            Log.w("Unity", "PORT_LOG cannot append session event");
        }
    }
}
