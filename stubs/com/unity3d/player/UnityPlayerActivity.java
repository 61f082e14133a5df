// Stand-in for Unity's player activity: the engine is a host program that is not rebuilt here.
// It only passes the launch command line through updateUnityCommandLineArguments and shows an
// empty view, so the port's own code can run.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class UnityPlayerActivity extends Activity {
    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String arguments = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", arguments);
        Log.i("Unity", "Command line: " + arguments);
        // Shows an empty view, unlike Unity, whose activity shows its own player view.
        setContentView(new View(this));
    }
}
