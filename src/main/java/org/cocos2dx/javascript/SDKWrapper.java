package org.cocos2dx.javascript;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

/**
 * Where AppActivity hands its lifecycle to the third-party SDKs. The project registers none, so each
 * call is the place to forward one and does nothing yet.
 */
public class SDKWrapper {
    private static SDKWrapper sInstance = null;

    public static synchronized SDKWrapper getInstance() {
        if (sInstance == null) {
            sInstance = new SDKWrapper();
        }
        return sInstance;
    }

    private SDKWrapper() {
    }

    public void init(Context context) {
    }

    public void setGLSurfaceView(GLSurfaceView view, Context context) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onRestart() {
    }

    public void onStop() {
    }

    public void onBackPressed() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onStart() {
    }
}
