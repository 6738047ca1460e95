/*
 * Checks AppActivity end to end under Robolectric. It covers the splash and chat web view at
 * start, the static methods the game's JS calls for login, sharing, orientation and links, and the
 * chat page's custom URL schemes. It also covers QR scanning through CaptureActivity, the file
 * chooser, the keyboard resize and Back handling. Login tests run a local GameServer over HTTP and
 * poll for the script the activity evaluates. Results of launched screens are fed back with
 * answer(), and async answers are read with callback(id, once).
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.peldevik.helper.AndroidHelper;
import com.peldevik.helper.InternalHandler;
import com.sun.net.httpserver.HttpServer;
import com.totalfishing.tg700048.R;

import org.cocos2dx.javascript.zxing.android.CaptureActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import gameserver.GameServer;

import java.lang.reflect.Proxy;

public class AppActivityTest extends AppTestBase {

    /**
     * Finds the splash among the content view's children by its drawable's resource, loadbg, and
     * returns null if none matches.
     */
    private ImageView splash() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof ImageView && shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId() == R.drawable.loadbg) {
                return (ImageView) child;
            }
        }
        return null;
    }

    @Test
    public void startShowsSplashAndHidesChatUntilHideSplash() {
        start();
        // At start the splash covers the screen and the chat view is loaded but INVISIBLE.
        assertEquals(View.VISIBLE, splash().getVisibility());
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());
        assertEquals(activity.chatUrl, shadowOf(activity.webView).getLastLoadedUrl());
        assertSame(activity, AndroidHelper.getInstance().getCurrentActivity());
        assertTrue(AndroidHelper.getInstance().getInternalHandler() instanceof InternalHandler);

        // The splash is GONE only after idle() has run the queued work.
        AppActivity.hideSplash(0);
        idle();
        assertEquals(View.GONE, splash().getVisibility());
    }

    @Test
    public void emulatorIsReported() {
        // A generic fingerprint with ranchu hardware must be taken as an emulator and reported in
        // a toast.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/test-keys");
        ShadowBuild.setHardware("ranchu");
        start();
        assertTrue(AppActivity.getIsEmulator());
        assertEquals("监测到正在使用模拟器", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookLoginCallsBackTokenAndALaterStartAnswersFromTheStoredToken() throws Exception {
        start();
        // The login screen's result carries access_token and user_id, which are called back as
        // token and id.
        AppActivity.onJsFaceBookClick(7);
        answer(Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token").putExtra("user_id", "u1"));
        JSONObject result = callback(7, true);
        assertEquals("u1", result.getString("id"));
        assertEquals("fb-token", result.getString("token"));

        // After a full teardown, a fresh start answers callback 8 from the stored token once idle,
        // with no login screen to answer.
        controller.pause().stop().destroy();
        start();
        AppActivity.onJsFaceBookClick(8);
        idle();
        assertEquals("fb-token", callback(8, true).getString("token"));
    }

    @Test
    public void facebookShareCallsBackEachOutcome() throws Exception {
        start();
        // Index i pairs a result code and an intent with the expected info: OK gives onSuccess,
        // CANCELED gives onCancel, and CANCELED with an error extra gives onError.
        int[] codes = {Activity.RESULT_OK, Activity.RESULT_CANCELED, Activity.RESULT_CANCELED};
        Intent[] answers = {new Intent(), new Intent(), new Intent().putExtra("error", "offline")};
        String[] infos = {"onSuccess", "onCancel", "onError"};
        for (int i = 0; i < infos.length; i++) {
            AppActivity.onJSFaceBookShare(20 + i, "{\"url\": \"http://share.test/room\"}");
            // answer() also returns the request intent, whose url must be the shared one.
            assertEquals("http://share.test/room", answer(codes[i], answers[i]).getStringExtra("url"));
            assertEquals(infos[i], callback(20 + i, true).getString("info"));
        }
        // The third outcome's error text comes back under err.
        assertEquals("offline", callback(22, true).getString("err"));
    }

    @Test
    public void googleSignInCallsBackIdTokenAndAFailureOnlyLogs() throws Exception {
        start();
        AppActivity.signIn(30);
        // A successful sign-in passes id and idToken through as id and token.
        answer(Activity.RESULT_OK, new Intent().putExtra("id", "g1").putExtra("idToken", "google-token"));
        JSONObject result = callback(30, true);
        assertEquals("g1", result.getString("id"));
        assertEquals("google-token", result.getString("token"));

        AppActivity.signIn(31);
        // A cancelled sign-in leaves callback 31 unanswered and logs a googleLoginOnErr entry
        // under platFormLogin.
        answer(Activity.RESULT_CANCELED, new Intent());
        assertFalse(hasCallback(31));
        assertTrue(log("platFormLogin").stream().anyMatch(item -> item.msg.startsWith("googleLoginOnErr")));
    }

    @Test
    public void googleTokenReachesLoginMgrEscaped() {
        start();
        com.peldevik.helper.JSBridge.CallGoogletoken("to'k\\en", "com.example.game");
        idle();
        // The token sits in a single-quoted JS string, where ' becomes \' and \ becomes \\, so
        // to'k\en arrives as to\'k\\en.
        assertEquals("window.AF.LoginMgr.onPlatFormLoginOver('to\\'k\\\\en', 'com.example.game')", lastScript());
    }

    private String awaitEvaluatedJavascript() throws InterruptedException {
        // Polls up to 500 times, 20 ms apart, for about 10 seconds in all, idling the main looper
        // each time because the login reply arrives asynchronously; returns null if nothing was
        // evaluated.
        for (int i = 0; i < 500 && shadowOf(activity.webView).getLastEvaluatedJavascript() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void loginByIdStoresTheUserInThePageAndLogoutClearsIt() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from the server's address.
        HttpServer server = GameServer.start(0);
        try {
            start();
            String service = "http://127.0.0.1:" + server.getAddress().getPort();
            // The chat URL points at port 1, where nothing listens, and only the loaded URL is
            // checked; the service base is the local server.
            AppActivity.setHostUrl("http://127.0.0.1:1/chat", service);
            idle();
            assertEquals("http://127.0.0.1:1/chat", shadowOf(activity.webView).getLastLoadedUrl());

            AppActivity.loginById("42", "3");
            String js = awaitEvaluatedJavascript();
            String prefix = "window.localStorage.setItem('USERS_KEY',";
            assertTrue(js, js.startsWith(prefix) && js.endsWith(");"));
            // The stored value is a JS string literal between the prefix and the trailing );.
            // Wrapping it in [] lets JSONArray unquote it, and the text inside is then parsed as
            // the user object.
            JSONObject mine = new JSONObject(new JSONArray("[" + js.substring(prefix.length(), js.length() - 2) + "]").getString(0));
            assertEquals("42", mine.getString("user_name"));
            assertEquals("3", mine.getString("vip"));

            int reloads = shadowOf(activity.webView).getReloadInvocations();
            // Completing the evaluation reloads the chat once and marks the activity logged in.
            shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
            assertEquals(reloads + 1, shadowOf(activity.webView).getReloadInvocations());
            assertTrue(ReflectionHelpers.<Boolean>getField(activity, "isLogin"));

            // Logout reloads once more and clears isLogin.
            AppActivity.logout();
            idle();
            assertEquals(reloads + 2, shadowOf(activity.webView).getReloadInvocations());
            assertFalse(ReflectionHelpers.<Boolean>getField(activity, "isLogin"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void loginByIdStoresNothingWhenTheServerRefuses() throws Exception {
        HttpServer server = GameServer.start(0);
        try {
            start();
            // The service path /closed is one the server refuses.
            AppActivity.setHostUrl("http://127.0.0.1:1/chat", "http://127.0.0.1:" + server.getAddress().getPort() + "/closed");
            idle();
            AppActivity.loginById("43", "1");
            // A fixed wait, since there is no script to poll for.
            Thread.sleep(1000);
            idle();
            assertNull(shadowOf(activity.webView).getLastEvaluatedJavascript());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void chatShowsInPortraitAndHidesInLandscape() {
        start();
        // Mode 2 shows the chat in portrait and reloads it once; mode 1 hides it in landscape.
        AppActivity.cocosChangeOrientation(2);
        idle();
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());

        AppActivity.cocosChangeOrientation(1);
        idle();
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // With isReload set, returning to portrait must not reload again, so the count stays 1.
        activity.isReload = true;
        AppActivity.cocosChangeOrientation(2);
        idle();
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void chatPageUrlsAreHandled() {
        start();
        // receivemsg counts an unread message and keeps the image URL that follows the scheme.
        assertTrue(navigate("receivemsg://http://img.test/a.png"));
        assertEquals(1, activity.unReadMsgCount);
        assertEquals("http://img.test/a.png", activity.lastImgUrl);

        // showfloat sets the floating-button flag from the text after the scheme.
        assertTrue(navigate("showfloat://true"));
        assertTrue(activity.showFloat);
        assertTrue(navigate("showfloat://false"));
        assertFalse(activity.showFloat);

        AppActivity.cocosChangeOrientation(2);
        idle();
        // testkey, sent while in portrait, hides the chat and turns to landscape.
        assertTrue(navigate("testkey://a=1&b=2"));
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // A plain http URL returns false, leaving the web view to load it itself.
        assertFalse(navigate("http://chat.test/page"));
    }

    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        // Builds an NV21 frame: width*height luminance bytes plus half as many chroma bytes, so
        // 4x2 gives 8 + 4 = 12. The chroma bytes are filled with the neutral 128.
        byte[] nv21 = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Dark modules become 0 and light ones 255 in the luminance plane.
                nv21[y * width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return nv21;
    }

    @Test
    public void scanAsksForTheCameraThenOpensTheScannedChat() throws Exception {
        start();
        assertTrue(navigate("scan://qrcode"));
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("你拒绝了权限申请，无法打开相机扫码哟！", ShadowToast.getTextOfLatestToast());

        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Once the permission is granted, CaptureActivity is started for a result.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        // Gives Robolectric a camera so that Camera.open() in onResume succeeds.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup();
        Camera camera = ReflectionHelpers.getField(capture.get(), "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An all-zero frame holds no code, so the scanner keeps running.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertFalse(capture.get().isFinishing());
        shadowOf(camera).invokePreviewCallback(qrFrame("M1001", size.width, size.height));
        assertTrue(capture.get().isFinishing());
        // Pausing must release the camera.
        capture.pause();
        assertTrue(shadowOf(camera).isReleased());

        // The scanner's own result, M1001, opens wchat-detail, while the hand-made G7 result opens
        // wchat-qunmore.
        shadowOf(activity).receiveResult(scan, shadowOf(capture.get()).getResultCode(), shadowOf(capture.get()).getResultIntent());
        assertEquals(activity.chatUrl + "/#/pages/wchat/wchat-detail?name=M1001", shadowOf(activity.webView).getLastLoadedUrl());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("codedContent", "G7"));
        assertEquals(activity.chatUrl + "/#/pages/wchat/wchat-qunmore?name=G7", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void fileChooserResultReachesThePage() throws Exception {
        start();
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> pageCallback = uris -> received[0] = uris;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        Uri picked = Uri.parse("content://media/external/images/1");
        // Robolectric has no WebView engine: this one parses a chooser result as the platform's does
        ClassLoader loader = getClass().getClassLoader();
        // The proxied Statics turns RESULT_OK into the intent's single data Uri and anything else
        // into null.
        Object statics = Proxy.newProxyInstance(loader, new Class<?>[]{Class.forName("android.webkit.WebViewFactoryProvider$Statics")},
                (proxy, method, args) -> (int) args[0] == Activity.RESULT_OK ? new Uri[]{((Intent) args[1]).getData()} : null);
        Object engine = Proxy.newProxyInstance(loader, new Class<?>[]{Class.forName("android.webkit.WebViewFactoryProvider")},
                (proxy, method, args) -> statics);
        // Installed as WebViewFactory's provider so the chooser result can be parsed, and cleared
        // in finally so later tests run without it.
        ReflectionHelpers.setStaticField(Class.forName("android.webkit.WebViewFactory"), "sProviderInstance", engine);
        try {
            // true means the activity takes over the chooser, so the answered pick must then reach
            // pageCallback.
            assertTrue(shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, pageCallback, params));
            answer(Activity.RESULT_OK, new Intent().setData(picked));
        } finally {
            ReflectionHelpers.setStaticField(Class.forName("android.webkit.WebViewFactory"), "sProviderInstance", null);
        }
        assertNotNull(received[0]);
        assertEquals(picked, received[0][0]);
    }

    @Test
    public void keyboardResizesTheChat() {
        start();
        View content = activity.findViewById(android.R.id.content);
        int fullHeight = content.getRootView().getHeight();
        // Robolectric's visible window frame is the display: the keyboard takes its lower half
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // Half the height stays visible. The hidden half is more than a quarter of the root
        // height, so the chat is resized to that half.
        display.setHeight(fullHeight / 2);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(fullHeight / 2, activity.webView.getLayoutParams().height);

        // At full height the hidden part is 0, so the chat goes back to MATCH_PARENT.
        display.setHeight(fullHeight);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.webView.getLayoutParams().height);
    }

    @Test
    public void weChatOpensOrToastsWhenMissing() {
        start();
        // With activity checks on, a start with no resolvable launcher fails and the not-installed
        // toast is shown.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AppActivity.toWeChat();
        idle();
        assertEquals("您的手机上还没有安装微信哦", ShadowToast.getTextOfLatestToast());

        ComponentName weChat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        // Registering a launcher activity for that package lets the next call start it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(weChat);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(weChat, launcher);
        AppActivity.toWeChat();
        idle();
        assertEquals(weChat, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void backIsIgnoredWhileTheChatIsVisible() {
        start();
        AppActivity.cocosChangeOrientation(2);
        idle();
        // With the chat visible in portrait, Back is swallowed; in landscape it finishes the
        // activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        AppActivity.cocosChangeOrientation(1);
        idle();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void jsQueriesAnswerAsWritten() {
        start();
        // Fixed answers: share on, no emulator, chat version 1, and success for the two automatic
        // actions.
        assertTrue(AppActivity.isOpenFaceBookShare());
        assertFalse(AppActivity.getIsEmulator());
        assertEquals(1, AppActivity.IsChatNewVersion());
        assertEquals("success", AppActivity.autoOpenMiliao());
        assertEquals("success", AppActivity.checkUpdate());
    }
}
