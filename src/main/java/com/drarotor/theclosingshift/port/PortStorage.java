/*
 * Chooses and checks the directory that holds saves: prepare verifies that the app-specific
 * external files directory is writable and stores its absolute path, which saveRoot then hands to
 * other code. resumeAfterCreation is a separate rule over three flags.
 */
package com.drarotor.theclosingshift.port;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class PortStorage {
    private static String root;

    private PortStorage() {
    }

    public static boolean resumeAfterCreation(boolean created, boolean completeProgress,
            boolean completeSettings) {
        // For example, (false, true, true) gives true, while (false, true, false) gives false.
        return created || (completeProgress && completeSettings);
    }
    static File prepareDirectory(File directory) throws IOException {
        if (directory == null)
            throw new IOException("App-specific external storage is unavailable");
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Cannot create save directory");
        // Writing, syncing and deleting a temp file shows that the directory can actually be
        // written, not just that it exists.
        File sentinel = File.createTempFile(".write-check-", ".tmp", directory);
        try (FileOutputStream output = new FileOutputStream(sentinel)) {
            output.write(1);
            output.getFD().sync();
        } finally {
            // The sentinel is deleted even when the write fails, and a failed delete raises its
            // own IOException from the finally block.
            if (!sentinel.delete()) throw new IOException("Cannot finish save directory write check");
        }
        return directory;
    }

    /** Must run before Unity starts; sets the save root. */
    public static void prepare(Context context) throws IOException {
        root = prepareDirectory(context.getExternalFilesDir(null)).getAbsolutePath();
    }

    public static String saveRoot() {
        if (root == null) throw new IllegalStateException("Save storage must be prepared before Unity starts");
        return root;
    }
}
