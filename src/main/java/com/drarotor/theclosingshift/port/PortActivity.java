/*
 * Starts the port's session log, save storage and default configuration before the Unity player
 * activity is created, then attaches display and controller handling once it exists. The Unity
 * command line gets extra startup arguments that depend on the device's total memory. Key and
 * motion events go to ControllerBridge first and reach the default dispatch only when it does not
 * consume them. Back presses are counted for the engine instead of finishing the activity.
 */
package com.drarotor.theclosingshift.port;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;

/** Starts the port's services around Unity and hands input to ControllerBridge. */
public class PortActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The session log begins first so a failed start is recorded.
        SessionLog.begin(this);
        // A storage failure is rethrown unchecked, so onCreate stops before the player activity is
        // created.
        try {
            PortStorage.prepare(this);
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot prepare save storage", exception);
        }
        PortConfig.seed(this);
        // Log, storage and config run before this call, which reads the command line through
        // updateUnityCommandLineArguments; display and controller installs need the created
        // activity and come after it.
        super.onCreate(savedInstanceState);
        PortDisplay.install(this);
        ControllerBridge.install(this);
    }

    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        return PortConfig.startupArguments(super.updateUnityCommandLineArguments(cmdLine),
                memory.totalMem);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return ControllerBridge.key(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return ControllerBridge.motion(event) || super.dispatchGenericMotionEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Counted for the engine; the activity is not finished.
        ControllerBridge.back();
    }
}
