/*
 * Holds one process-wide instance that tracks the current activity and the application context,
 * and passes each activity callback on to two JSCallHandler objects. The first is the
 * InternalHandler it creates itself; the second is an optional extend handler that the app
 * supplies. The first setCurrentActivity call runs the one-time init, which builds the internal
 * handler and loads JSBridge. Every lifecycle forwarder dereferences that handler, so
 * setCurrentActivity must be called before any of them. A launch Intent can also be recorded, so
 * the scheme Uri found in it is kept for later queries.
 */
package com.peldevik.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import com.peldevik.helper.misc.AndroidTool;

public class AndroidHelper {
    /**
     * volatile makes the double-checked lazy creation in getInstance publish a fully built object
     * to other threads.
     */
    private static volatile AndroidHelper sInstance = null;

    public static AndroidHelper getInstance(){
        // The unsynchronized null check keeps later calls lock-free; the second check inside the
        // lock stops two threads that both saw null from building two instances.
        if (sInstance == null) {
            synchronized (AndroidHelper.class){
                if (sInstance == null) {
                    sInstance = new AndroidHelper();
                }
            }
        }
        return sInstance;
    }

    private Activity mCurActivity = null;
    private Context mAppContext = null;

    private boolean mInited = false;
    private InternalHandler mInternalHandler = null;
    private JSCallHandler mExtendHandler = null;

    private Uri mLaunchFromSchemeUri = null;

    private AndroidHelper(){

    }

    private void init(Context appContext){
        if (mInited) return;

        // The flag is set before the work, so any later setCurrentActivity returns early here and
        // never re-creates the internal handler.
        mInited = true;

        // Keeps the application context rather than the activity passed in, so this reference
        // stays valid when activities are replaced.
        mAppContext = appContext.getApplicationContext();
        mInternalHandler = new InternalHandler();
        // setCurrentActivity has already assigned mCurActivity at this point, and
        // InternalHandler.onInit reads the current activity from this singleton to check and
        // request permissions.
        mInternalHandler.onInit(mCurActivity);

        // The call has no body; if JSBridge has not been used yet, it triggers JSBridge's static
        // initialization on this thread, which creates its message Handler here.
        JSBridge.init();
    }

    public void setCurrentActivity(Activity currentActivity){
        mCurActivity = currentActivity;

        // init receives the activity but uses it only to reach the application context.
        if (!mInited) init(mCurActivity);

        // Runs on every call, so switching activities re-targets both handlers; the extend handler
        // is updated only once one has been set.
        mInternalHandler.setCurrentActivity(mCurActivity);
        if (mExtendHandler!=null) {
            mExtendHandler.setCurrentActivity(mCurActivity);
        }
    }

    public Activity getCurrentActivity() {
        return mCurActivity;
    }

    public Context getAppContext(){
        return mAppContext;
    }

    public JSCallHandler getInternalHandler() {
        return mInternalHandler;
    }

    public void setExtendHandler(JSCallHandler handler) {
        mExtendHandler = handler;
        // onInit runs at once with whatever activity is current, which is null if
        // setCurrentActivity has not run yet; passing a null handler throws here.
        mExtendHandler.onInit(mCurActivity);
    }

    public JSCallHandler getExtendHandler() {
        return mExtendHandler;
    }

    public void setLaunchIntent(Intent intent) {
        // Replaces any earlier value with whatever checkIsLaunchFromScheme returns for this
        // intent; InternalHandler.GetLaunchFromSchemeQueryData reads it back.
        mLaunchFromSchemeUri = AndroidTool.checkIsLaunchFromScheme(intent);
    }

    public Uri getLaunchFromSchemeQueryData() {
        return mLaunchFromSchemeUri;
    }

    /**
     * Every forwarder below keeps the same order: the internal handler first, then the extend
     * handler only when one is set, with identical arguments.
     */
    public void onDestroy() {
        mInternalHandler.onDestroy();
        if (mExtendHandler != null) {
            mExtendHandler.onDestroy();
        }
    }

    public void onPause() {
        mInternalHandler.onPause();
        if (mExtendHandler != null) {
            mExtendHandler.onPause();
        }
    }

    public void onResume() {
        mInternalHandler.onResume();
        if (mExtendHandler != null) {
            mExtendHandler.onResume();
        }
    }

    public void onRestart() {
        mInternalHandler.onRestart();
        if (mExtendHandler != null) {
            mExtendHandler.onRestart();
        }
    }

    public void onStop() {
        mInternalHandler.onStop();
        if (mExtendHandler != null) {
            mExtendHandler.onStop();
        }
    }

    public void onNewIntent(Intent intent) {
        mInternalHandler.onNewIntent(intent);
        if (mExtendHandler != null) {
            mExtendHandler.onNewIntent(intent);
        }
    }

    public void onBackPressed() {
        mInternalHandler.onBackPressed();
        if (mExtendHandler != null) {
            mExtendHandler.onBackPressed();
        }
    }

    public void onStart() {
        mInternalHandler.onStart();
        if (mExtendHandler != null) {
            mExtendHandler.onStart();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mInternalHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mExtendHandler != null) {
            mExtendHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mInternalHandler.onActivityResult(requestCode, resultCode, data);
        if (mExtendHandler != null) {
            mExtendHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        mInternalHandler.onConfigurationChanged(newConfig);
        if (mExtendHandler != null) {
            mExtendHandler.onConfigurationChanged(newConfig);
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        mInternalHandler.onRestoreInstanceState(savedInstanceState);
        if (mExtendHandler != null) {
            mExtendHandler.onRestoreInstanceState(savedInstanceState);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        mInternalHandler.onSaveInstanceState(outState);
        if (mExtendHandler != null) {
            mExtendHandler.onSaveInstanceState(outState);
        }
    }
}
