/*
 * Holds two startup helpers: one adds engine arguments on devices with little memory, and one
 * seeds a default game configuration file under the save root from the app's assets.
 */
package com.drarotor.theclosingshift.port;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PortConfig {
    private PortConfig() {
    }

    /** Adds startup flags on devices with at most 3 GiB of memory. */
    public static String startupArguments(String current, long totalMemory) {
        // For example, 2 GiB (2147483648 bytes) gets the flags, while 4 GiB or an unknown size of
        // 0 or less returns current unchanged.
        if (totalMemory <= 0L || totalMemory > 3L * 1024L * 1024L * 1024L) return current;
        // Null is treated as empty, and each flag is added only if its text does not already
        // appear anywhere in the arguments.
        String arguments = current == null ? "" : current;
        if (!arguments.contains("-force-gfx-direct")) arguments += " -force-gfx-direct";
        if (!arguments.contains("-job-worker-count")) arguments += " -job-worker-count 2";
        return arguments;
    }

    /** Copies the bundled default GameConfig.cfg into each configuration directory that lacks one. */
    public static void seed(Context context) {
        for (String directory : new String[] { "Data", "TheClosingShift" }) {
            // PortStorage.prepare must have run first, or saveRoot throws.
            File config = new File(new File(PortStorage.saveRoot(), directory), "GameConfig.cfg");
            boolean created = false;
            try {
                if (!config.getParentFile().isDirectory() && !config.getParentFile().mkdirs())
                    throw new IllegalStateException("Cannot create game configuration directory");
                // createNewFile creates the file only when it is absent, so an existing
                // configuration is never overwritten.
                created = config.createNewFile();
                if (!created) continue;
                try (InputStream input = context.getAssets().open(
                        "port-defaults/GameConfig.cfg");
                        FileOutputStream output = new FileOutputStream(config)) {
                    byte[] buffer = new byte[1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                    // Forces the copied bytes to storage before the stream closes.
                    output.getFD().sync();
                }
            } catch (IOException exception) {
                // Remove a partially written file so the next start seeds it again.
                if (created) config.delete();
                // A failure stops seeding with an unchecked exception, so later directories stay
                // unseeded.
                throw new IllegalStateException(
                        "Cannot seed original game configuration", exception);
            }
        }
    }
}
