/*
 * Base for Robolectric tests of AppActivity: each test starts the activity from an intent and
 * drains the main looper. It then inspects the JavaScript that the bridge logged under its tag.
 * Scripts are read back from ShadowLog, so callback and hasCallback only see what was logged
 * before they are called. The activity-result and navigation helpers need start to have run first,
 * since they use the activity field and its webView.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import com.peldevik.helper.AndroidHelper;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.List;

/** Starts AppActivity as Android does and reads what the game's JS would receive. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void resetProcess() {
        // a new process for each test: the helper singleton keeps the first activity's application
        ReflectionHelpers.setStaticField(AndroidHelper.class, "sInstance", null);
        // This flag is static, so resetting it stops a test that sets it from changing later
        // tests.
        AppActivity.isEmulator = false;
    }

    protected AppActivity start(Intent intent) {
        // setup takes the activity through create, start and resume before the looper is drained.
        controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected AppActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static List<ShadowLog.LogItem> log(String tag) {
        return ShadowLog.getLogsForTag(tag);
    }

    protected static String lastScript() {
        List<ShadowLog.LogItem> scripts = log(Cocos2dxJavascriptJavaBridge.TAG);
        // Null when nothing was logged under the bridge tag; otherwise the newest script.
        return scripts.isEmpty() ? null : scripts.get(scripts.size() - 1).msg;
    }

    /** The result of the JS callback for keys with that once flag; fails when there is none. */
    protected static JSONObject callback(int keys, boolean once) throws JSONException {
        // For keys 3 and once true, this matches "var result = {...};AF.JSBridge.doCallback(3,
        // result,true);" and parses the text between prefix and suffix; the earliest matching
        // script wins.
        String prefix = "var result = ";
        String suffix = ";AF.JSBridge.doCallback(" + keys + ", result," + once + ");";
        for (ShadowLog.LogItem item : log(Cocos2dxJavascriptJavaBridge.TAG)) {
            if (item.msg.startsWith(prefix) && item.msg.endsWith(suffix)) {
                return new JSONObject(item.msg.substring(prefix.length(), item.msg.length() - suffix.length()));
            }
        }
        // fail throws, so the return below is never reached.
        fail("no callback " + keys + " once=" + once);
        return null;
    }

    protected static boolean hasCallback(int keys) {
        for (ShadowLog.LogItem item : log(Cocos2dxJavascriptJavaBridge.TAG)) {
            // Any once flag matches; the comma keeps keys 3 from matching a callback for 31.
            if (item.msg.contains("AF.JSBridge.doCallback(" + keys + ",")) return true;
        }
        return false;
    }

    /** The activity that AppActivity started for result last answers; returns the request. */
    protected Intent answer(int resultCode, Intent data) {
        // Takes the oldest start-for-result not yet taken, so repeated calls answer requests in
        // the order they were made.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, resultCode, data);
        return request;
    }

    /** The chat page navigates to url; true when the app handled it. */
    protected boolean navigate(String url) {
        // Every method of the proxied request returns the parsed Uri, so only its getUrl gives a
        // usable value.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        return shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, request);
    }
}
