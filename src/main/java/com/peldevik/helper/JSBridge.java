/*
 * Connects the Cocos2d-x JavaScript side to the Java handlers by method name. call looks up a
 * public (String) method that returns String and runs it on the caller's thread. asyncCall posts
 * the name, params and callback id to a static Handler, whose thread then looks up a (String, int)
 * method. Both try AndroidHelper's internal handler first, fall back to the extend handler, and
 * answer {"error": 1} when neither works. Results and events return to JavaScript as script text
 * evaluated on the GL thread of the current activity, which must be a Cocos2dxActivity.
 */
package com.peldevik.helper;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class JSBridge {
    private static final String ERR_CALL_FAILED = "{\"error\": 1}";
    private static final String TAG = "JSBridge";

    /**
     * Calling it forces class initialization, which creates sMessageHandler on the calling thread.
     */
    public static void init(){
    }

    private static void invoke(String methodName, String params, int handleId) {
        JSCallHandler obj = AndroidHelper.getInstance().getInternalHandler();
        try {
            // getMethod finds only public methods, inherited ones included, and needs the exact
            // (String, int) parameter types.
            java.lang.reflect.Method m = obj.getClass().getMethod(methodName, String.class, int.class);
            m.invoke(obj, params, handleId);
        } catch (Exception e) {
            obj = AndroidHelper.getInstance().getExtendHandler();
            if (obj == null) {
                Log.e(TAG, "not found handler for method1: [" + methodName + "]");
                // The callback id still receives an error result with once set to true, so the JS
                // side's callback does fire.
                doCallback(handleId, ERR_CALL_FAILED, true);
                return;
            }
            try {
                java.lang.reflect.Method m = obj.getClass().getMethod(methodName, String.class, int.class);
                m.invoke(obj, params, handleId);
            } catch (Exception e2) {
                Log.e(TAG, "not found handler for method2: [" + methodName + "]");
                doCallback(handleId, ERR_CALL_FAILED, true);
            }
        }
    }

    public static String call(String methodName, String params) {
        JSCallHandler obj = AndroidHelper.getInstance().getInternalHandler();

        try {
            java.lang.reflect.Method m = obj.getClass().getMethod(methodName, String.class);
            // The result is cast to String, so a matching method that returns another type throws
            // ClassCastException; that is caught, and the lookup moves to the extend handler.
            return (String) m.invoke(obj, params);
        } catch (Exception e) {
            // not handled internally, try the extend handler
        }

        obj = AndroidHelper.getInstance().getExtendHandler();
        if (obj == null) {
            Log.e(TAG, "not found handler for method: [" + methodName + "]");
            return ERR_CALL_FAILED;
        }

        try {
            java.lang.reflect.Method m = obj.getClass().getMethod(methodName, String.class);
            return (String) m.invoke(obj, params);
        } catch (Exception e) {
            Log.e(TAG, "not found handler for method: [" + methodName + "]");
        }

        return ERR_CALL_FAILED;
    }

    private static final int JAVASCRIPT_CALL = 1;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that initializes
     * JSBridge, so invoke runs on that thread; if that thread has no Looper, initialization fails.
     */
    private static Handler sMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == JAVASCRIPT_CALL) {
                Bundle data = msg.getData();
                String methodName = data.getString("methodName");
                // onAsyncCall on the current activity runs after invoke returns, whether or not a
                // handler was found.
                invoke(methodName, data.getString("params"), data.getInt("handleId"));
                ((Cocos2dxActivity)AndroidHelper.getInstance().getCurrentActivity()).onAsyncCall(methodName);
            }
        }
    };

    public static void asyncCall(String methodName, String params, int handleId) {
        Message msg = new Message();
        msg.what = JAVASCRIPT_CALL;
        Bundle data = new Bundle();
        data.putString("methodName", methodName);
        data.putString("params", params);
        data.putInt("handleId", handleId);
        msg.setData(data);
        // Returns at once; the call is executed later, when the Handler takes the message from its
        // queue.
        sMessageHandler.sendMessage(msg);
    }

    public static void doCallback(final int keys, final String result, final boolean once) {
        ((Cocos2dxActivity)AndroidHelper.getInstance().getCurrentActivity()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // For keys 7, result {"error": 1} and once true, this evaluates var result =
                // {"error": 1};AF.JSBridge.doCallback(7, result,true); — result is inserted
                // unescaped, so it must be a valid JS expression.
                Cocos2dxJavascriptJavaBridge.evalString("var result = " + result + ";AF.JSBridge.doCallback(" + keys + ", result," + (once?"true":"false")+");");
            }
        });
    }

    public static void CallGoogletoken(final String token, final String packageName) {
        ((Cocos2dxActivity)AndroidHelper.getInstance().getCurrentActivity()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // Both values pass through escapeJs because they sit inside single-quoted JS
                // literals.
                Cocos2dxJavascriptJavaBridge.evalString("window.AF.LoginMgr.onPlatFormLoginOver('"+escapeJs(token)+"', '"+escapeJs(packageName)+"')");
            }
        });
    }

    // Escapes a value for use inside a single-quoted JS string literal
    private static String escapeJs(String value) {
        // Backslashes are doubled first, so the backslashes added for quotes and newlines are not
        // doubled again; for example, a'b becomes a\'b. String.valueOf turns null into the text
        // null.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }
}
