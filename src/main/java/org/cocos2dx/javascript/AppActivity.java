package org.cocos2dx.javascript;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.LoginStatusCallback;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.peldevik.helper.AndroidHelper;
import com.peldevik.helper.JSBridge;
import com.lahm.library.EasyProtectorLib;
import com.lahm.library.EmulatorCheckCallback;
import com.totalfishing.tg700048.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.cocos2dx.javascript.zxing.android.CaptureActivity;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

import q.rorbin.badgeview.QBadgeView;

public class AppActivity extends Cocos2dxActivity {

    private static AppActivity THIS;
    private static Cocos2dxActivity sCocos2dxActivity;
    private static final String DECODED_CONTENT_KEY = "codedContent";
    private static final int REQUEST_CODE_SCAN = 5220;
    public static final int FILECHOOSER_RESULTCODE = 5173;
    public static final int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 5174;

    private final int SCREEN_LANDSCAPE = 1; // 横屏
    private final int SCREEN_PORTRAIT = 2; // 竖屏
    private static ArrayList<String> ProductKeys = new ArrayList<>();
    private static ImageView sSplashBgImageView = null;
    private static ImageView sSplashLogoImageView = null;
    private static TextView sSplashText = null;
    WebView webView = null;
    public static Boolean isEmulator = false;
    public int unReadMsgCount = 0;
    public QBadgeView badgeView;
    public String lastImgUrl = "";
    private boolean isLogin = false;
    private static AppActivity app;
    private MyImageView mFloatingButton;
    private FrameLayout mFloatingView;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mParams;
    private ValueCallback<Uri> mUploadMessage;
    public boolean isReload = false;
    public boolean needClearWebStorage = false;
    public boolean needCheckUpdate = false;
    private ValueCallback<Uri[]> mUploadMessage5;
    public int screenType = SCREEN_PORTRAIT;
    public boolean showFloat = false;
    public String chatUrl = "http://203.0.113.10";
    public String serviceUrl = "http://203.0.113.10:8011";
    public int notificationId = 0;
    private boolean isInBackground = false;
    public static String myversion = "";
    private ImageView mImageView = null;
    private static Activity mActivity;

    private static void showSplash() {
        sSplashBgImageView = new ImageView(sCocos2dxActivity);
        sSplashBgImageView.setImageResource(R.drawable.loadbg);
        sSplashBgImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        sCocos2dxActivity.addContentView(sSplashBgImageView, new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
    }

    private void showSplashImage() {
    }

    public void initFloatManage() {
    }

    // hide splash
    public static void hideSplash(int delayMillis) {
        Log.d("hideSplash", "hide");
        sCocos2dxActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sSplashBgImageView != null) {
                    sSplashBgImageView.setVisibility(View.GONE);
                }
                if (sSplashLogoImageView != null) {
                    sSplashLogoImageView.setVisibility(View.GONE);
                }
                if (sSplashText != null) {
                    sSplashText.setVisibility(View.GONE);
                }
            }
        });
        getContext().getTheme();
    }

    static {
        FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
        Log.d("imhear Facebook sdk ==", FacebookSdk.getSdkVersion());
        FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
    }

    public static boolean isOpenFaceBookShare() {
        Log.d("isOpenFaceBookShare", "isOpenFaceBookShare");


        return true;
    }

    public static boolean getIsEmulator() {
        return isEmulator;
    }

    public static void onJSFaceBookShare(final int handlerId, String json) {
        Log.e("FaceBookShar", json);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("FaceBookShar", jsonObject.toString());
        String url = "";
        try {
            url = jsonObject.getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).build();

        ShareDialog shareDialog = new ShareDialog(mActivity);
        shareDialog.registerCallback(callbackManagerShare, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.e("FaceBookShar", "onSuccess");
                com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
                object.put("info", "onSuccess");
                JSBridge.doCallback(handlerId, object.toString(), true);
            }

            @Override
            public void onCancel() {
                Log.e("FaceBookShar", "onCancel");
                com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
                object.put("info", "onCancel");
                JSBridge.doCallback(handlerId, object.toString(), true);
            }

            @Override
            public void onError(FacebookException error) {
                Log.e("FaceBookShar", "onError" + error.getMessage());
                com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
                object.put("err", error.getMessage());
                object.put("info", "onError");
                JSBridge.doCallback(handlerId, object.toString(), true);
            }
        });
        shareDialog.show(content);
    }

    private CallbackManager fbCallback;
    private static boolean facebookIsLogin;
    private static CallbackManager callbackManagerShare;

    public static void onJsFaceBookClick(int handlerId) {
        Log.d("platFormLogin_handleId", "" + handlerId);
        FACEBOOK_HANDLER_ID = handlerId;
        if (facebookIsLogin) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoginManager.getInstance().retrieveLoginStatus(mActivity, new LoginStatusCallback() {
                        @Override
                        public void onCompleted(AccessToken accessToken) {
                            String id = accessToken.getUserId();
                            com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
                            object.put("id", id);
                            object.put("token", accessToken.getToken());
                            Log.d("platFormLogin_hd_req", "" + FACEBOOK_HANDLER_ID);
                            JSBridge.doCallback(FACEBOOK_HANDLER_ID, object.toString(), true);
                        }

                        @Override
                        public void onFailure() {
                            Log.d("platFormLogin", "onFailure");
                            LoginManager.getInstance().logOut();
                            LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("public_profile"));
                        }

                        @Override
                        public void onError(Exception exception) {
                            Log.d("platFormLogin", "onError" + exception.toString());
                            LoginManager.getInstance().logOut();
                            LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("public_profile"));
                        }
                    });
                }
            });
            Log.d("platFormLogin", "facebookIsLogin：1");
        } else {
            Log.d("platFormLogin", "facebookIsLogin：2");
            LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("public_profile"));
        }
    }

    private static int FACEBOOK_HANDLER_ID = 0;
    private static int GOOGLE_HANDLER_ID = 0;

    private static GoogleSignInClient mGoogleSignInClient;

    public static void signIn(int handlerId) {
        GOOGLE_HANDLER_ID = handlerId;
        // 此处直接跳转到google登录界面
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        THIS.startActivityForResult(signInIntent, 90091);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FacebookSdk.sdkInitialize(getApplicationContext());
        super.onCreate(savedInstanceState);
        checkPermission();
        sCocos2dxActivity = this;
        mActivity = this;
        showSplash();
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportZoom(true);//支持放大缩小
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);//设置适应Html5 的一些方法
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        app = this;
        WebStorage.getInstance().deleteAllData();
        if (app.webView.getUrl() == null) {
            app.webView.loadUrl(chatUrl);
        }
        webView.setVisibility(View.INVISIBLE);
        setupWebView(webView);
        addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (!isTaskRoot()) {
            return;
        }
        SDKWrapper.getInstance().init(this);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                .build();
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        THIS = this;
        AndroidHelper.getInstance().setCurrentActivity(this);
        AndroidHelper.getInstance().setLaunchIntent(getIntent());
        KeyBoardListener.getInstance(this, webView).init();
        initFloatManage();
        boolean isEmu = EasyProtectorLib.checkIsRunningInEmulator(this, new EmulatorCheckCallback() {
            @Override
            public void findEmulator(String emulatorInfo) {
                System.out.println(emulatorInfo);
            }
        });
        if (isEmu) {
            Toast.makeText(this, "监测到正在使用模拟器", Toast.LENGTH_LONG).show();
            isEmulator = true;
        }
        //facebook sdk
        fbCallback = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(fbCallback,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d("platFormLogin", "faceBookLoginOnSuccess,request:" + loginResult.toString());
                        AccessToken accessToken = loginResult.getAccessToken();
                        if (accessToken == null) {
                            Log.d("platFormLogin", "faceBookLogin success no token");
                            return;
                        }
                        Log.d("platFormLogin", "faceBookLoginOnSuccess,callJS");
                        String aToken = accessToken.getToken();
                        String id = accessToken.getUserId();

                        com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
                        object.put("id", id);
                        object.put("token", aToken);
                        Log.d("platFormLogin_hd_req", "" + FACEBOOK_HANDLER_ID);
                        JSBridge.doCallback(FACEBOOK_HANDLER_ID, object.toString(), true);
                    }

                    @Override
                    public void onCancel() {
                        Log.d("platFormLogin", "faceBookLoginOnCancel");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.d("platFormLogin", "faceBookLoginOnErr" + error.getMessage());
                    }
                });

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        facebookIsLogin = ! (accessToken == null || accessToken.isExpired());
        Log.d("platFormLogin", "facebookIsLogin：0");

        //分享
        callbackManagerShare = CallbackManager.Factory.create();
        //facebook sdk
        FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        AppEventsLogger.newLogger(this);

    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 8);
        glSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);

        SDKWrapper.getInstance().setGLSurfaceView(glSurfaceView, this);

        return glSurfaceView;
    }

    private void requestWindowPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(getApplicationContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 100);
            }
        }
    }

    private void setXiaomiBadgeNumber() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = "badge";
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
            // 设置桌面图标显示角标
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }
        Intent intent = new Intent(this, AppActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        Notification notification = new NotificationCompat.Builder(this, "badge")
                .setContentTitle("密聊")
                .setContentText("您有" + unReadMsgCount + "条未读消息")
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setChannelId("badge")
                .setNumber(unReadMsgCount)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .build();
        try {
            Field field = notification.getClass().getDeclaredField("extraNotification");
            Object extraNotification = field.get(notification);
            Method method = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
            method.invoke(extraNotification, unReadMsgCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        notificationManager.notify(notificationId, notification);
    }

    public void setBadgeNumber() {
    }

    public void webViewSizeChange() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);
    }


    public static void toWeChat() {
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app.getWechatApi();
            }
        });
    }

    public void getWechatApi() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            ComponentName cn = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(cn);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(app, "您的手机上还没有安装微信哦", Toast.LENGTH_SHORT).show();
        }
    }


    private void goScan() {
        Intent intent = new Intent(AppActivity.this, CaptureActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SCAN);
    }

    public static void logout() {
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebStorage.getInstance().deleteAllData();
                app.screenType = app.SCREEN_LANDSCAPE;
                app.isLogin = false;
                app.isReload = false;
                app.webView.reload();
                app.isReload = false;
            }
        });
    }

    public void setupWebView(WebView webView) {
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (AppActivity.this.isLogin) {
                    if (app.screenType == SCREEN_PORTRAIT) {
                        app.showFloat = false;
                    }
                    if (url.contains("pages/wchat")) {
                        app.showFloat = true;
                    }
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.contains("receivemsg://")) {
                    if (webView.getVisibility() == View.INVISIBLE) {
                        String imgUrl = url.substring(13);
                        if (!AppActivity.this.lastImgUrl.equals(imgUrl) || AppActivity.this.unReadMsgCount == 0) {
                            AppActivity.this.lastImgUrl = imgUrl;
                        }
                        if (!AppActivity.this.isReload) {
                            AppActivity.this.screenType = SCREEN_LANDSCAPE;
                        }

                        if (app.unReadMsgCount < 100) {
                            app.unReadMsgCount++;
                        }
                    }
                    if (app.isInBackground) {
                        if (app.unReadMsgCount < 100 && app.webView.getVisibility() == View.VISIBLE) {
                            app.unReadMsgCount++;
                        }
                        if (app.unReadMsgCount > 0) {
                            app.setBadgeNumber();
                        }
                    }
                    return true;
                }
                if (url.equals("testkey://a=1&b=2")) {
                    app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    app.webView.setVisibility(View.INVISIBLE);
                    app.screenType = SCREEN_LANDSCAPE;
                    app.showFloat = false;
                    return true;
                }
                if (url.equals("scan://qrcode")) {
                    if (ContextCompat.checkSelfPermission(AppActivity.this, Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(AppActivity.this, new String[]{Manifest.permission.CAMERA}, 2);
                    } else {
                        AppActivity.this.goScan();
                    }
                    return true;
                }
                if(url.equals("showfloat://true")) {
                    app.showFloat = true;
                    return true;
                }
                if(url.equals("showfloat://false")) {
                    app.showFloat = false;
                    return true;
                }
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                openFileChooser(valueCallback, "*/*");
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
                openFileChooser(valueCallback, acceptType, null);
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                mUploadMessage = valueCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                AppActivity.this.startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
                if (mUploadMessage5 != null) {
                    mUploadMessage5.onReceiveValue(null);
                    mUploadMessage5 = null;
                }
                mUploadMessage5 = valueCallback;
                Intent intent = fileChooserParams.createIntent();
                try {
                    AppActivity.this.startActivityForResult(intent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
                    return true;
                } catch (ActivityNotFoundException e) {
                    mUploadMessage5 = null;
                    return false;
                }
            }
        });
    }

    public static void cocosChangeOrientation(int SCREEN_ORIENTATION) {
        app.runOnUiThread(new Runnable() {
            @SuppressLint("SourceLockedOrientationActivity")
            @Override
            public void run() {
                if (SCREEN_ORIENTATION == app.SCREEN_PORTRAIT) {
                    app.webView.setVisibility(View.VISIBLE);
                    app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    if (!app.isReload) {
                        app.webView.reload();
                    }
                } else {
                    app.webView.setVisibility(View.INVISIBLE);
                    app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        });
    }

    public static void setHostUrl(String chatUrl, String serviceUrl) {
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app.chatUrl = chatUrl;
                app.serviceUrl = serviceUrl;
                app.webView.loadUrl(chatUrl);
            }
        });
    }

    public static void loginById(String id, String vip) {
        int userId = Integer.parseInt(id);
        final com.alibaba.fastjson.JSONObject userObject = new com.alibaba.fastjson.JSONObject();
        userObject.put("user_name", userId);
        userObject.put("vip", vip);
        final com.alibaba.fastjson.JSONObject data = new com.alibaba.fastjson.JSONObject();
        data.put("Data", userObject);
        new Thread(new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                    RequestBody requestBody = RequestBody.create(mediaType, data.toJSONString());
                    Request request = new Request.Builder()
                            .url(app.serviceUrl + "/api/lottery/PostRegistIMUserId")
                            .post(requestBody)
                            .build();
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String responseData = response.body().string();
                        com.alibaba.fastjson.JSONObject responseObject = com.alibaba.fastjson.JSONObject.parseObject(responseData);
                        String user_id = responseObject.getJSONObject("Data").getString("user_id");
                        String key = responseObject.getJSONObject("Data").getString("key");
                        String time = String.valueOf(System.currentTimeMillis());
                        String sign = user_id + key + time;
                        ArrayList<Character> list = new ArrayList<>(sign.length());
                        // the code is the MD5 of the sign's characters in sorted order
                        for (int i = 0; i < sign.length(); i++) {
                            list.add(sign.charAt(i));
                        }
                        Collections.sort(list);
                        Iterator<Character> it = list.iterator();
                        String result = "";
                        while (it.hasNext()) {
                            result += it.next();
                        }
                        final String code = MD5Utils.digest(result);
                        com.alibaba.fastjson.JSONObject loginObject = new com.alibaba.fastjson.JSONObject();
                        loginObject.put("user_id", user_id);
                        loginObject.put("code", code);
                        loginObject.put("timestamp", time);
                        com.alibaba.fastjson.JSONObject signObject = new com.alibaba.fastjson.JSONObject();
                        signObject.put("Data", loginObject);
                        RequestBody body = RequestBody.create(mediaType, signObject.toJSONString());
                        Request loginRequest = new Request.Builder()
                                .url(app.serviceUrl + "/api/lottery/PostIMLoginCode")
                                .post(body)
                                .build();
                        Response loginResponse = client.newCall(loginRequest).execute();
                        String loginData = loginResponse.body().string();
                        com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(loginData);
                        String mine = jsonObject.getJSONObject("Data").getJSONObject("mine").toJSONString();
                        final String js = "window.localStorage.setItem('USERS_KEY'," + JSONObject.quote(mine) + ");";
                        app.runOnUiThread(new Runnable() {
                            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                            @Override
                            public void run() {
                                app.webView.evaluateJavascript(js, new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String value) {
                                        app.webView.reload();
                                        app.isLogin = true;
                                    }
                                });
                            }
                        });
                    } else {
                        response.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static int IsChatNewVersion() {
        return 1;
    }

    public static String autoOpenMiliao() {
        return "success";
    }

    public static String checkUpdate() {
        return "success";
    }

    private void checkPermission() {
        int permission = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "请开通相关权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    public void onAsyncCall(String url) {
        if (mImageView != null) {
            mImageView.setVisibility(View.GONE);
            mImageView = null;
        }
    }

    @Override
    protected void onResume() {
        AndroidHelper.getInstance().onResume();
        SDKWrapper.getInstance().onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        app.isInBackground = false;
        if (app.webView.getVisibility() == View.VISIBLE) {
            app.unReadMsgCount = 0;
            app.setBadgeNumber();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AndroidHelper.getInstance().onPause();
        SDKWrapper.getInstance().onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        app.isInBackground = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AndroidHelper.getInstance().onDestroy();
        SDKWrapper.getInstance().onDestroy();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        Log.d("onbackApp", "requestCode:" + requestCode + "resultCode:" + resultCode);
        super.onActivityResult(requestCode, resultCode, intent);
        AndroidHelper.getInstance().onActivityResult(requestCode, resultCode, intent);
        SDKWrapper.getInstance().onActivityResult(requestCode, resultCode, intent);
        // 谷歌登录

        if (requestCode == 90091) {
            Log.d("platFormLogin", "googleLoginResult,requestCode:" + requestCode + "resultCode:" + resultCode);
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Log.w("platFormLoginActivity", intent.toString());
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            Log.w("platFormLoginActivity", task.toString());
            handleSignInResult(task);
        }
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage)
                return;
            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;

        } else if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
            if (null == mUploadMessage5)
                return;
            mUploadMessage5.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            mUploadMessage5 = null;

        } else if (requestCode == REQUEST_CODE_SCAN) {
            if (resultCode == RESULT_OK) {
                if (intent != null) {
                    String content = intent.getStringExtra(DECODED_CONTENT_KEY);
                    if (content.contains("M")) {
                        webView.loadUrl(chatUrl + "/#/pages/wchat/wchat-detail?name=" + content);
                    } else {
                        webView.loadUrl(chatUrl + "/#/pages/wchat/wchat-qunmore?name=" + content);
                    }
                }
            }

        }

        if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            Log.d("platFormLogin", "faceBookResult,requestCode");
            if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
                Log.d("platFormLogin", "faceBookLoginResult,requestCode:" + requestCode + "resultCode:" + resultCode);
                fbCallback.onActivityResult(requestCode, resultCode, intent);
            }else if (requestCode == CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode()) {
                Log.d("FaceBookShar", "requestCode:" + requestCode + "resultCode:" + resultCode);
                callbackManagerShare.onActivityResult(requestCode, resultCode, intent);
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        AndroidHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    goScan();
                } else {
                    Toast.makeText(this, "你拒绝了权限申请，无法打开相机扫码哟！", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AndroidHelper.getInstance().onNewIntent(intent);
        SDKWrapper.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AndroidHelper.getInstance().onRestart();
        SDKWrapper.getInstance().onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AndroidHelper.getInstance().onStop();
        SDKWrapper.getInstance().onStop();
    }

    @Override
    public void onBackPressed() {
        if (webView.getVisibility() == View.VISIBLE) {
            return;
        }
        AndroidHelper.getInstance().onBackPressed();
        SDKWrapper.getInstance().onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AndroidHelper.getInstance().onConfigurationChanged(newConfig);
        SDKWrapper.getInstance().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        AndroidHelper.getInstance().onRestoreInstanceState(savedInstanceState);
        SDKWrapper.getInstance().onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        AndroidHelper.getInstance().onSaveInstanceState(outState);
        SDKWrapper.getInstance().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        AndroidHelper.getInstance().onStart();
        SDKWrapper.getInstance().onStart();
        super.onStart();

        GoogleSignIn.getLastSignedInAccount(this);
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Log.e("platFormLogin", "googleHavaAccount:" + (account==null));
            if(account == null) {
                Log.d("platFormLogin", "google account null");
            }else {
                String idToken = account.getIdToken();
                String id = account.getId();
                com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
                object.put("id", id);
                object.put("token", idToken);
                JSBridge.doCallback(GOOGLE_HANDLER_ID, object.toString(), true);
            }
        } catch (ApiException e) {
            Log.d("platFormLogin", "googleLoginOnErr" + e.getMessage());
        }
    }

}
