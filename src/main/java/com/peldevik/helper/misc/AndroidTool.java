/*
 * Carries out device requests for the JS layer: package and install queries, device and channel
 * info, battery updates, registration events, opening another app and copying an image into the
 * public Pictures folder. Sync methods return JSON text, and async ones pass it with the caller's
 * callback id to JSBridge.doCallback. Success answers other than getChannelType's bare number are
 * built by ok(), which puts error 0 first and then the given pairs. Failures answer with the fixed
 * error-1 text. The application context comes from AndroidHelper on each call, except in
 * openAppOrJumpToDownload, which starts from the current activity.
 */
package com.peldevik.helper.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import com.facebook.appevents.AppEventsLogger;
import com.peldevik.helper.AndroidHelper;
import com.peldevik.helper.JSBridge;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * The device work behind InternalHandler's JS methods. Results use the handlers' style:
 * {"error": 0, ...} on success, {"error": 1} on failure; async ones answer through JSBridge.doCallback.
 */
public class AndroidTool {
    /**
     * Failure answer shared by every method that reports errors; it is returned as is, so it
     * carries no detail of the cause.
     */
    private static final String ERR_CALL_FAILED = "{\"error\": 1}";
    /**
     * Meta-data key read by getChannelType; Bundle.getInt gives 0 when the key is absent.
     */
    private static final String META_CHANNEL_TYPE = "CHANNEL_TYPE";
    /**
     * Event name passed to the Facebook AppEventsLogger by reportRegister.
     */
    private static final String EVENT_COMPLETED_REGISTRATION = "fb_mobile_complete_registration";

    /**
     * Fetched on every call rather than kept, so it follows whatever AndroidHelper holds at that
     * moment.
     */
    private static Context appContext() {
        return AndroidHelper.getInstance().getAppContext();
    }

    /** {"error": 0} followed by the given key, value pairs. */
    private static String ok(Object... pairs) {
        // Pairs alternate key and value: each even index must be a String with a value after it.
        // For example, ok("level", 50, "charging", true) gives
        // {"error":0,"level":50,"charging":true}. With org.json a null value removes the key
        // instead of writing null, so a missing installer or Android ID is simply left out.
        try {
            JSONObject jsObj = new JSONObject();
            jsObj.put("error", 0);
            for (int i = 0; i < pairs.length; i += 2) {
                jsObj.put((String) pairs[i], pairs[i + 1]);
            }
            return jsObj.toString();
        } catch (JSONException e) {
            // put throws for values such as a NaN double, and then the whole answer becomes the
            // failure text.
            return ERR_CALL_FAILED;
        }
    }

    /** The data Uri when the app was opened by a VIEW launch link (the manifest's scheme), else null. */
    public static Uri checkIsLaunchFromScheme(Intent intent) {
        // An intent with another action, or with none, counts as a normal launch. A VIEW intent
        // without data still returns null from getData.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return null;
        return intent.getData();
    }

    /** Calls back on every battery change; once=false since the JS keeps this callback. */
    public static void listenBatteryEvent(String params, final int cb) {
        // Registered on the application context, so updates do not depend on the activity.
        // ACTION_BATTERY_CHANGED is sticky, so the current state arrives right after registering.
        appContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Defaults apply when an extra is missing: level 0, scale 100, status unknown.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                // A full battery that is still plugged in counts as charging.
                boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;
                // Level is scaled to a percent with integer division: level 40 of scale 80 gives
                // 40*100/80 = 50. The false flag keeps the callback id for the next change.
                JSBridge.doCallback(cb, ok("level", level * 100 / scale, "charging", charging), false);
            }
        }, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public static void getInstallParms(String params, int cb) {
        Context context = appContext();
        PackageManager pm = context.getPackageManager();
        try {
            // Flag 0 asks for no extra package details; only the fields read below are needed.
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            // getInstallerPackageName returns null when no installer is recorded, and ok() then
            // leaves the installer key out.
            JSBridge.doCallback(cb, ok("installer", pm.getInstallerPackageName(context.getPackageName()),
                    "firstInstallTime", info.firstInstallTime, "versionName", info.versionName,
                    "versionCode", info.versionCode), true);
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only if the app's own package is not found; the callback still fires, so JS
            // is not left waiting.
            JSBridge.doCallback(cb, ERR_CALL_FAILED, true);
        }
    }

    /** Reports a completed registration, with params' fields as the event's parameters. */
    public static void reportRegister(String params, int cb) {
        try {
            // Invalid JSON, or any failure inside the logger, lands in the catch below and answers
            // error 1.
            JSONObject jsObj = new JSONObject(params);
            Bundle parameters = new Bundle();
            for (Iterator<String> keys = jsObj.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString turns every value into text, so numbers and booleans reach the event
                // as strings; {"method": "email"} becomes method=email.
                parameters.putString(key, jsObj.optString(key));
            }
            AppEventsLogger.newLogger(appContext()).logEvent(EVENT_COMPLETED_REGISTRATION, parameters);
            JSBridge.doCallback(cb, ok(), true);
        } catch (Exception e) {
            e.printStackTrace();
            JSBridge.doCallback(cb, ERR_CALL_FAILED, true);
        }
    }

    /** The channel type from the application's meta-data, as JSON text (a number). */
    public static String getChannelType() {
        Context context = appContext();
        Bundle metaData = null;
        try {
            metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Gives 0 when the meta-data could not be read or has no CHANNEL_TYPE. The number is
        // returned bare, not wrapped in an error object.
        return String.valueOf(metaData == null ? 0 : metaData.getInt(META_CHANNEL_TYPE));
    }

    public static String isAppInstalled(String params) {
        String packageName;
        try {
            // Both invalid JSON and a missing packageName key fail here with error 1, before any
            // lookup.
            packageName = new JSONObject(params).getString("packageName");
        } catch (Exception e) {
            return ERR_CALL_FAILED;
        }
        boolean installed = true;
        try {
            // Only the exception signals absence; the returned info is not used.
            appContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return ok("installed", installed);
    }

    /** Starts the installed app, else opens its download page. */
    public static void openAppOrJumpToDownload(String params) {
        try {
            JSONObject jsObj = new JSONObject(params);
            // Starting from the current activity keeps the new screen in its task. A null
            // activity, bad JSON or a failed start is only printed, and no answer goes back.
            Context context = AndroidHelper.getInstance().getCurrentActivity();
            // getLaunchIntentForPackage gives null when the package is absent or has no launcher
            // activity, which selects the download link.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(jsObj.getString("packageName"));
            if (intent == null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(jsObj.getString("downloadUrl")));
            }
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getDeviceInfo() {
        // Settings.Secure.ANDROID_ID may be null, and ok() then leaves androidId out.
        return ok("brand", Build.BRAND, "model", Build.MODEL, "osVersion", Build.VERSION.RELEASE,
                "sdkInt", Build.VERSION.SDK_INT,
                "androidId", Settings.Secure.getString(appContext().getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /** Copies the image file named by params' "path" into the public Pictures folder and has it indexed. */
    public static void saveImageToPhotos(String params, int keys) {
        try {
            // The copy keeps the source's name in Pictures, so saving a second file with the same
            // name overwrites the first.
            File source = new File(new JSONObject(params).getString("path"));
            File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // If the folder cannot be made, opening the target below throws and the error answer
            // is sent.
            pictures.mkdirs();
            File target = new File(pictures, source.getName());
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of file; until then the loop copies in 8 KB chunks.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Indexing lets gallery apps see the copy. It runs asynchronously, and no completion
            // listener is used.
            MediaScannerConnection.scanFile(appContext(), new String[]{target.getPath()}, null, null);
            // The answer carries the copy's path, not the source's.
            JSBridge.doCallback(keys, ok("path", target.getPath()), true);
        } catch (Exception e) {
            e.printStackTrace();
            JSBridge.doCallback(keys, ERR_CALL_FAILED, true);
        }
    }
}
