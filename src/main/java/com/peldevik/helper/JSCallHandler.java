package com.peldevik.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Base of the internal handler and of any extend handler. JSBridge calls its public methods by name:
 * async ones take (String, int), sync ones take (String) and return String. AndroidHelper forwards
 * each activity lifecycle callback to it.
 */
public abstract class JSCallHandler {
    protected Context mContext = null;

    public void onInit(Activity activity) {
        mContext = activity;
    }

    public void setCurrentActivity(Activity activity) {
        mContext = activity;
    }

    public abstract void onDestroy();

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onRestart();

    public abstract void onStop();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    public void onNewIntent(Intent intent) {
    }

    public void onBackPressed() {
    }

    public void onStart() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
