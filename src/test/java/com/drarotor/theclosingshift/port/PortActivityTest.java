/*
 * Launches PortActivity under Robolectric and checks what its startup leaves in the external files
 * directory: storage root, seeded configuration, rotating session logs, the previous exit record
 * and the uncaught-error handler. Other tests cover the memory-based command line, back handling
 * in both back modes and PortStorage's rules. launch() is shared with ControllerBridgeTest and
 * PortDisplayTest and resets the port's static fields before every build, so each launch starts
 * fresh.
 */
package com.drarotor.theclosingshift.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewRootImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PortActivityTest {
    private Application application;
    private File files;

    /** Robolectric keeps static fields between tests, so the port's state is cleared first. */
    static PortActivity launch(Intent intent) {
        ReflectionHelpers.setStaticField(SessionLog.class, "begun", false);
        ReflectionHelpers.setStaticField(SessionLog.class, "current", null);
        ReflectionHelpers.setStaticField(PortStorage.class, "root", null);
        ReflectionHelpers.setStaticField(PortDisplay.class, "activity", null);
        // -1 means no pad is selected, the value poll reports in state[1] after a pad is removed.
        ReflectionHelpers.setStaticField(ControllerBridge.class, "device", -1);
        // setup() runs create, start and resume, so onCreate and the installs are done before the
        // activity is returned.
        return Robolectric.buildActivity(PortActivity.class, intent).setup().get();
    }

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // All port files land under getExternalFilesDir(null), which the first test expects back
        // from saveRoot.
        files = application.getExternalFilesDir(null);
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(files, path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void launchPreparesStorageSeedsConfigurationAndBeginsLog() throws Exception {
        // A file already under TheClosingShift survives launch unchanged, while
        // Data/GameConfig.cfg is written byte for byte from the port-defaults asset.
        File kept = new File(files, "TheClosingShift/GameConfig.cfg");
        assertTrue(kept.getParentFile().mkdirs());
        Files.write(kept.toPath(), "player=kept".getBytes(StandardCharsets.UTF_8));
        launch(null);
        assertEquals(files.getAbsolutePath(), PortStorage.saveRoot());
        byte[] asset;
        try (InputStream input = application.getAssets().open("port-defaults/GameConfig.cfg")) {
            asset = input.readAllBytes();
        }
        assertArrayEquals(asset, Files.readAllBytes(new File(files, "Data/GameConfig.cfg").toPath()));
        assertEquals("player=kept", read("TheClosingShift/GameConfig.cfg"));
        // The log opens with a session header, and SessionLog.write appends each line plus a
        // newline to the current log.
        assertTrue(read("logs/closing-shift.log").startsWith("[session] The Closing Shift; "));
        SessionLog.write("[game] night 1");
        assertTrue(read("logs/closing-shift.log").endsWith("\n[game] night 1\n"));
    }

    @Test
    public void launchesRotateToThreeLogsAndRecordThePreviousExit() throws Exception {
        // Each launch shifts the logs up one slot: after run 4 the current log holds run 4, .1
        // holds run 3 and .2 holds run 2, while run 1's log is gone, leaving three files.
        for (int run = 1; run <= 4; run++) {
            launch(null);
            SessionLog.write("run " + run);
        }
        assertEquals(3, new File(files, "logs").list().length);
        assertTrue(read("logs/closing-shift.1.log").contains("run 3"));
        assertTrue(read("logs/closing-shift.2.log").contains("run 2"));
        // After an exit record appears, the next launch writes the exit line into the new log and
        // also appends it to the previous log, now .1, right after run 4.
        shadowOf(application.getSystemService(ActivityManager.class))
                .addApplicationExitInfo(application.getPackageName(), 1234, 6, 9);
        launch(null);
        String exit = "[exit] reason=6; status=9;";
        assertTrue(read("logs/closing-shift.log").contains(exit));
        assertTrue(read("logs/closing-shift.1.log").contains("run 4\n" + exit));
    }

    @Test
    public void uncaughtErrorIsLoggedAndHandedToThePreviousHandler() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handed = new Throwable[1];
        // Set before launch, so the handler that launch installs sees this one as the previous
        // handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handed[0] = error);
        try {
            launch(null);
            IllegalStateException error = new IllegalStateException("shift crashed");
            // Calls whichever default handler launch left in place; it must log a [java] line and
            // pass on the same Throwable.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
            assertEquals(error, handed[0]);
            assertTrue(read("logs/closing-shift.log").contains(
                    "[java] java.lang.IllegalStateException: shift crashed"));
        } finally {
            // Restoring keeps later tests off the port's handler.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    private String arguments(long totalMemory, String given) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = totalMemory;
        shadowOf(application.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // UnityPlayerActivity.onCreate reads the unity extra, passes it through
        // updateUnityCommandLineArguments and stores the result back, so the rewritten line is
        // read from the intent.
        Intent intent = new Intent(application, PortActivity.class).putExtra("unity", given);
        return launch(intent).getIntent().getStringExtra("unity");
    }

    @Test
    public void smallMemoryAddsStartupFlagsOnce() {
        // The limit is 3 GiB, 3221225472 bytes. At or below it both flags are appended, and a
        // -force-gfx-direct already given is not repeated. One byte more, or a total of 0, leaves
        // "-a" unchanged.
        long limit = 3L * 1024L * 1024L * 1024L;
        assertEquals("-a -force-gfx-direct -job-worker-count 2", arguments(limit, "-a"));
        assertEquals("-force-gfx-direct -job-worker-count 2", arguments(limit, "-force-gfx-direct"));
        assertEquals("-a", arguments(limit + 1, "-a"));
        assertEquals("-a", arguments(0L, "-a"));
    }

    private static void pressBack(PortActivity activity) {
        // The keys pass through ViewRootImpl, so the back handling set up by the activity runs in
        // either back mode; idle() runs the work that dispatch posted.
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        root.windowFocusChanged(true);
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void backIsCountedWithoutFinishing() {
        // Both the classic and the predictive back path must raise state[12] by one and leave the
        // activity running.
        for (boolean predictive : new boolean[] { false, true }) {
            ShadowApplication.setEnableOnBackInvokedCallback(predictive);
            PortActivity activity = launch(null);
            float before = ControllerBridge.poll()[12];
            pressBack(activity);
            assertEquals(before + 1f, ControllerBridge.poll()[12], 0f);
            assertFalse(activity.isFinishing());
        }
        // The flag is static on ShadowApplication, so it is switched off again for later tests.
        ShadowApplication.setEnableOnBackInvokedCallback(false);
    }

    @Test
    public void storageRules() {
        // With no root prepared, saveRoot throws instead of returning null.
        ReflectionHelpers.setStaticField(PortStorage.class, "root", null);
        assertThrows(IllegalStateException.class, PortStorage::saveRoot);
        assertThrows(IOException.class, () -> PortStorage.prepareDirectory(null));
        // resumeAfterCreation gives true when the first flag is set, or when the second and third
        // are both set; (false, true, false) gives false.
        assertTrue(PortStorage.resumeAfterCreation(true, false, false));
        assertTrue(PortStorage.resumeAfterCreation(false, true, true));
        assertFalse(PortStorage.resumeAfterCreation(false, true, false));
    }
}
