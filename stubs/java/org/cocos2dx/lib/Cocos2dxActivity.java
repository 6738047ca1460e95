// Stand-in for the Cocos2d-x engine's activity (not served by any registry; the engine is not rebuilt).
// It hosts the view from onCreateView in a FrameLayout and runs "GL thread" work on the UI thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    private static Context sContext = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.addView(onCreateView());
        setContentView(frameLayout);
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    // The stand-in has no GL thread: the engine's queue is the UI thread.
    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    // Called by the JS bridge after each async call; AppActivity overrides it.
    public void onAsyncCall(String methodName) {
    }
}
