/*
 * Drives JSBridge from JS-style calls through to the Android side under Robolectric. Sync calls
 * return JSON text directly, while async calls are answered after idle() through numbered
 * callbacks read with callback(id, once). RecordingHandler acts as a game-supplied extend handler:
 * it checks that names the internal handler lacks are routed to it and that AppActivity's
 * lifecycle reaches it.
 */
package com.peldevik.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppTestBase;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class JSBridgeTest extends AppTestBase {

    @Test
    public void channelIdAndTypeAnswer() throws Exception {
        start();
        // ChannelID is read from GetChannelID; GetChannelType must answer error 0 with channelType
        // 1.
        assertEquals(InternalHandler.CHANNEL_ID, new JSONObject(JSBridge.call("GetChannelID", "")).getString("ChannelID"));
        JSONObject type = new JSONObject(JSBridge.call("GetChannelType", ""));
        assertEquals(0, type.getInt("error"));
        assertEquals(1, type.getInt("channelType"));
    }

    @Test
    public void isAppInstalledChecksThePackage() throws Exception {
        Activity activity = start();
        // The test app's own package is installed and an unknown one is not. Text that is not JSON
        // gives error 1 instead of an installed key.
        assertTrue(new JSONObject(JSBridge.call("IsAppInstalled", "{\"packageName\": \"" + activity.getPackageName() + "\"}")).getBoolean("installed"));
        assertFalse(new JSONObject(JSBridge.call("IsAppInstalled", "{\"packageName\": \"com.example.absent\"}")).getBoolean("installed"));
        assertEquals(1, new JSONObject(JSBridge.call("IsAppInstalled", "not json")).getInt("error"));
    }

    @Test
    public void deviceInfoDescribesThisDevice() throws Exception {
        start();
        JSONObject info = new JSONObject(JSBridge.call("GetDeviceInfo", ""));
        assertEquals(0, info.getInt("error"));
        // Compared with Robolectric's Build values, so the check holds on any configured SDK.
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals(Build.VERSION.SDK_INT, info.getInt("sdkInt"));
    }

    @Test
    public void launchLinkQueryIsReported() throws Exception {
        start();
        // A plain launch has no VIEW intent, so the query answers error 1.
        assertEquals(1, new JSONObject(JSBridge.call("GetLaunchFromSchemeQueryData", "")).getInt("error"));

        resetProcess();
        // Restarted with a VIEW link as the launch intent; each query parameter comes back as a
        // string, so room=5 arrives as "5".
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("tg700048://open?room=5&from=share")));
        JSONObject params = new JSONObject(JSBridge.call("GetLaunchFromSchemeQueryData", "")).getJSONObject("params");
        assertEquals("5", params.getString("room"));
        assertEquals("share", params.getString("from"));
    }

    @Test
    public void unknownNamesFail() throws Exception {
        start();
        // Unknown names fail the same way sync and async; the async call still answers its
        // callback id.
        assertEquals(1, new JSONObject(JSBridge.call("NoSuchMethod", "")).getInt("error"));
        JSBridge.asyncCall("NoSuchMethod", "", 16);
        idle();
        assertEquals(1, callback(16, true).getInt("error"));
    }

    @Test
    public void batteryChangesAreCalledBackRepeatedly() throws Exception {
        Activity activity = start();
        JSBridge.asyncCall("RegisterBatteryListener", "", 9);
        idle();
        // Level 40 of scale 80 must arrive as 50 percent, and BATTERY_STATUS_CHARGING as charging
        // true.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 80).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        idle();
        // Read with once false, matching the repeating listener.
        JSONObject battery = callback(9, false);
        assertEquals(50, battery.getInt("level"));
        assertTrue(battery.getBoolean("charging"));
    }

    @Test
    public void installParamsAreCalledBack() throws Exception {
        start();
        JSBridge.asyncCall("GetInstallParms", "", 10);
        idle();
        JSONObject install = callback(10, true);
        // Expects the test build's version name 1.0 and code 1.
        assertEquals("1.0", install.getString("versionName"));
        assertEquals(1, install.getInt("versionCode"));
    }

    @Test
    public void registrationIsReportedThenCalledBack() throws Exception {
        start();
        // Both calls are queued before a single idle(); the one with bad JSON must still answer
        // its callback with error 1.
        JSBridge.asyncCall("ReportRegister", "{\"method\": \"email\"}", 11);
        JSBridge.asyncCall("ReportRegister", "not json", 12);
        idle();
        // The logger records the event name followed by key=value for each parameter.
        assertEquals("fb_mobile_complete_registration method=email", log("AppEventsLogger").get(0).msg);
        assertEquals(0, callback(11, true).getInt("error"));
        assertEquals(1, callback(12, true).getInt("error"));
    }

    @Test
    public void textLandsOnTheClipboard() {
        Activity activity = start();
        // Callback id 12 is reused here; only the clipboard is checked, not an answer.
        JSBridge.asyncCall("addStringToPasteboard", "{\"text\": \"room 42\"}", 12);
        idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("room 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void openAppStartsItOrItsDownloadPage() {
        Activity activity = start();
        // The app's own package has a launch intent resolving to AppActivity, while the absent
        // package falls back to a VIEW intent on downloadUrl.
        JSBridge.asyncCall("OpenAppOrJumpToDownload", "{\"packageName\": \"" + activity.getPackageName() + "\", \"downloadUrl\": \"http://dl.test/app\"}", 13);
        idle();
        assertEquals(AppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        JSBridge.asyncCall("OpenAppOrJumpToDownload", "{\"packageName\": \"com.example.absent\", \"downloadUrl\": \"http://dl.test/app\"}", 13);
        idle();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Uri.parse("http://dl.test/app"), download.getData());
    }

    @Test
    public void imageIsSavedToThePhotoGallery() throws Exception {
        Activity activity = start();
        File image = new File(activity.getCacheDir(), "shot.png");
        // Three bytes are enough to check the copy's length; the file is never read as an image.
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        JSBridge.asyncCall("saveImageToPhotos", "{\"path\": \"" + image.getPath() + "\"}", 14);
        // A missing source makes the copy fail, so callback 15 answers error 1.
        JSBridge.asyncCall("saveImageToPhotos", "{\"path\": \"" + image.getPath() + ".missing\"}", 15);
        idle();
        String saved = callback(14, true).getString("path");
        // The copy keeps the source's name inside the public Pictures folder and is handed to the
        // media scanner.
        assertTrue(saved.endsWith("/Pictures/shot.png"));
        assertEquals(3, new File(saved).length());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved));
        assertEquals(1, callback(15, true).getInt("error"));
    }

    @Test
    public void orientationFollowsParams() {
        Activity activity = start();
        // landscape true must request SCREEN_ORIENTATION_LANDSCAPE.
        JSBridge.asyncCall("SetOrientation", "{\"landscape\": true}", 15);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    /** An extend handler as the game's own code would add it: it answers what the internal one lacks. */
    public static class RecordingHandler extends JSCallHandler {
        /**
         * Names of every call received, in order, for the assertions below.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * The activity handed over by onInit, compared with the running one.
         */
        Activity initActivity;

        @Override
        public void onInit(Activity activity) {
            super.onInit(activity);
            initActivity = activity;
        }

        /**
         * Matches the sync signature JSBridge looks up, (String) returning String. params goes
         * into the JSON unescaped, so the test passes plain text.
         */
        public String Extra(String params) {
            return "{\"error\": 0, \"echo\": \"" + params + "\"}";
        }

        /**
         * Matches the async signature (String, int); it records the call and sends no answer.
         */
        public void ExtraAsync(String params, int cb) {
            calls.add("ExtraAsync " + params);
        }

        @Override public void onDestroy() { calls.add("onDestroy"); }
        @Override public void onPause() { calls.add("onPause"); }
        @Override public void onResume() { calls.add("onResume"); }
        @Override public void onRestart() { calls.add("onRestart"); }
        @Override public void onStop() { calls.add("onStop"); }
        @Override public void onStart() { calls.add("onStart"); }
        @Override public void onNewIntent(Intent intent) { calls.add("onNewIntent"); }
        @Override public void onBackPressed() { calls.add("onBackPressed"); }
        @Override public void onConfigurationChanged(Configuration newConfig) { calls.add("onConfigurationChanged"); }
        @Override public void onSaveInstanceState(Bundle outState) { calls.add("onSaveInstanceState"); }
        @Override public void onRestoreInstanceState(Bundle savedInstanceState) { calls.add("onRestoreInstanceState"); }
        /**
         * The request code is recorded so the test can tell which result arrived.
         */
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.add("onActivityResult " + requestCode); }
        @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            calls.add("onRequestPermissionsResult " + requestCode);
        }
    }

    @Test
    public void extendHandlerAnswersWhatTheInternalOneLacks() throws Exception {
        Activity activity = start();
        RecordingHandler handler = new RecordingHandler();
        // Setting the handler passes it the current activity through onInit.
        AndroidHelper.getInstance().setExtendHandler(handler);
        assertSame(activity, handler.initActivity);
        // Extra is not an internal name, so the call reaches this handler and its echo comes back.
        assertEquals("x", new JSONObject(JSBridge.call("Extra", "x")).getString("echo"));
        JSBridge.asyncCall("ExtraAsync", "y", 17);
        idle();
        assertEquals("ExtraAsync y", handler.calls.get(0));
    }

    @Test
    public void lifecycleReachesTheHandlers() {
        Activity activity = start();
        RecordingHandler handler = new RecordingHandler();
        AndroidHelper.getInstance().setExtendHandler(handler);
        // Walks the lifecycle out and back in, with the handler recording each step.
        controller.pause().stop().restart().start().resume();
        controller.newIntent(new Intent());
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        // Permission and activity results are delivered by hand with codes 101 and 1234, so the
        // recorded text shows which one arrived.
        activity.onRequestPermissionsResult(101, new String[0], new int[0]);
        shadowOf(activity).callOnActivityResult(1234, Activity.RESULT_OK, new Intent());
        activity.onBackPressed();
        // Destroy comes last because the activity takes no further calls after it.
        controller.destroy();
        // Calls are joined and checked by substring, so their order and any extra calls do not
        // matter.
        String calls = String.join(",", handler.calls);
        for (String call : new String[]{"onPause", "onStop", "onRestart", "onStart", "onResume", "onNewIntent",
                "onConfigurationChanged", "onRequestPermissionsResult 101", "onActivityResult 1234", "onBackPressed", "onDestroy"}) {
            assertTrue(call + " missing from " + calls, calls.contains(call));
        }
    }
}
