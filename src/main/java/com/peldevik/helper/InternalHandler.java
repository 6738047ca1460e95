/*
 * Handles the built-in native calls that JSBridge dispatches by method name through reflection,
 * plus the permission and lifecycle callbacks forwarded by AndroidHelper. Methods shaped (String
 * params, int keys) are the asynchronous kind, reached through JSBridge.asyncCall. Methods shaped
 * (String params) that return String are the synchronous kind, reached through JSBridge.call, and
 * those that build their result here return JSON text. Several calls delegate to AndroidTool,
 * while others use the current activity held by AndroidHelper. At init it checks the phone-state
 * permission and then the storage permission, and onRequestPermissionsResult continues that chain
 * as answers arrive.
 */
package com.peldevik.helper;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.peldevik.helper.misc.AndroidTool;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

public class InternalHandler extends JSCallHandler {
    /**
     * Public and not final, so other code can replace the value GetChannelID reports before it is
     * called.
     */
    public static String CHANNEL_ID = "700001";

    /**
     * 101 marks the phone-state request, whose answer onRequestPermissionsResult follows with the
     * storage check; 102 marks the storage requests made here and by saveImageToPhotos.
     */
    private static final int REQUEST_PERMISSION_CODE = 101;
    private static final int REQUEST_OPEN_ALBUM = 102;

    @Override
    public void onInit(Activity activity) {
        super.onInit(activity);
        // Phone state is checked before storage, and each check requests its permission only when
        // it is not yet granted.
        checkPermissions();
        checkStoragePermissions();
    }

    private void requestPermissions(){
        // Uses the activity from AndroidHelper rather than the one passed to onInit; during init
        // both are the same, because setCurrentActivity assigns it before init runs.
        ActivityCompat.requestPermissions(AndroidHelper.getInstance().getCurrentActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSION_CODE);
    }

    private void requestStoragePermissions(){
        ActivityCompat.requestPermissions(AndroidHelper.getInstance().getCurrentActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_OPEN_ALBUM);
    }

    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(AndroidHelper.getInstance().getCurrentActivity(), Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions();
        }
    }

    private void checkStoragePermissions() {
        if (ContextCompat.checkSelfPermission(AndroidHelper.getInstance().getCurrentActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermissions();
        }
    }

    /**
     * These asynchronous entry points pass params and the callback id through unchanged to
     * AndroidTool.
     */
    public void RegisterBatteryListener(final String params, final int cb) {
        AndroidTool.listenBatteryEvent(params, cb);
    }

    public void GetInstallParms(final String params, final int cb){
        AndroidTool.getInstallParms(params, cb);
    }

    public void ReportRegister(final String params, final int cb) {
        AndroidTool.reportRegister(params, cb);
    }

    public String GetChannelType(String params) {
        // The channel type is concatenated without quotes, so the text is valid JSON only when
        // getChannelType yields a number or already-quoted text; for example, 3 gives {"error": 0,
        // "channelType": 3}.
        return "{\"error\": 0, \"channelType\": " + AndroidTool.getChannelType() + "}";
    }

    public void addStringToPasteboard(String params, int keys) {
        try {
            JSONObject jsObj = new JSONObject(params);
            // Expects params like {"text": "abc"}. A missing key yields null and leaves the
            // clipboard unchanged, while malformed JSON is caught and only logged.
            String text = jsObj.optString("text", null);
            if (text != null) {
                ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("text",text));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String IsAppInstalled(String params) {
        return AndroidTool.isAppInstalled(params);
    }

    public void OpenAppOrJumpToDownload(String params, int keys) {
        AndroidTool.openAppOrJumpToDownload(params);
    }

    public String GetLaunchFromSchemeQueryData (String params) {
        try {
            JSONObject jsObj = new JSONObject();
            // Reads the Uri stored by AndroidHelper.setLaunchIntent; when none was found or
            // recorded, the result is {"error":1}.
            Uri uri = AndroidHelper.getInstance().getLaunchFromSchemeQueryData();
            if (uri == null) {
                jsObj.put("error", 1);
                return jsObj.toString();
            }

            JSONObject qJsObj = new JSONObject();
            Set<String> qKeys = uri.getQueryParameterNames();
            // For a Uri ending ?room=12&ref=ad this builds {"params":{"room":"12","ref":"ad"}},
            // and the success result carries no error key. getQueryParameter returns the first
            // decoded value, so a repeated key keeps only its first value.
            for (String k : qKeys) {
                qJsObj.put(k, uri.getQueryParameter(k));
            }
            jsObj.put("params", qJsObj);
            return jsObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when building the JSON throws JSONException.
        return "{\"error\": 1}";
    }

    public String GetDeviceInfo(String params) {
        return AndroidTool.getDeviceInfo();
    }

    public void saveImageToPhotos(String params, int keys) {
        // Requests storage permission when it is missing, then calls AndroidTool.saveImageToPhotos
        // straight away without waiting for the user's answer.
        if (ContextCompat.checkSelfPermission(AndroidHelper.getInstance().getCurrentActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermissions();
        }
        AndroidTool.saveImageToPhotos(params, keys);
    }

    public String GetChannelID(String params) {
        JSONObject jsObj = new JSONObject();
        try {
            // With the default value this yields {"ChannelID":"700001"}; if the put fails, an
            // empty object is returned instead.
            jsObj.put("ChannelID", CHANNEL_ID);
        } catch (Exception e) {
            return "{}";
        }
        return jsObj.toString();
    }

    public void SetOrientation(String params, int keys) {
        boolean landscape = false;
        try {
            JSONObject jsObj = new JSONObject(params);
            // Expects {"landscape": true}; a missing key or unparsable params both leave false,
            // which asks for portrait.
            landscape = jsObj.optBoolean("landscape", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Activity curActivity = AndroidHelper.getInstance().getCurrentActivity();
        // Compares against the activity's current resource configuration, not against any
        // orientation requested earlier.
        int curOrientation = curActivity.getResources().getConfiguration().orientation;

        // Nothing happens when the screen already matches, for example portrait with landscape
        // false. Any other value, such as an undefined orientation, falls through and sets the
        // requested orientation.
        if ((curOrientation == Configuration.ORIENTATION_LANDSCAPE && landscape)
                || (curOrientation == Configuration.ORIENTATION_PORTRAIT && !landscape)) return;

        if (landscape) {
            curActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            curActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * These lifecycle callbacks do no work here; AndroidHelper still calls each of them before the
     * extend handler's.
     */
    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Android takes one request at a time and answers a request made while another is
        // pending at once with empty arrays. So each real answer starts the next check: the
        // activity's storage request (1) is followed by the phone-state check, and that by ours.
        if (grantResults.length > 0 && requestCode == 1) {
            checkPermissions();
        } else if (grantResults.length > 0 && requestCode == REQUEST_PERMISSION_CODE) {
            checkStoragePermissions();
        }
    }
}
