// Stand-in for the Facebook SDK (a sign-in service: not rebuilt), only what the app calls.
// Routes an activity result to the callback registered for its request code. A result intent answers
// with extras: "error" (a message) for an error, else RESULT_OK for success and any other code for cancel.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager {
    private static final int REQUEST_CODE_BASE = 0x4600;

    public enum RequestCodeOffset {
        Login,
        Share;

        public int toRequestCode() {
            return REQUEST_CODE_BASE + ordinal();
        }
    }

    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    public interface ResultParser<RESULT> {
        RESULT parse(Intent data);
    }

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    public static boolean isFacebookRequestCode(int requestCode) {
        return requestCode >= REQUEST_CODE_BASE && requestCode < REQUEST_CODE_BASE + RequestCodeOffset.values().length;
    }

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        return callback != null && callback.onActivityResult(resultCode, data);
    }

    public static <RESULT> boolean deliver(int resultCode, Intent data, FacebookCallback<RESULT> callback,
                                           ResultParser<RESULT> parser) {
        String error = data == null ? null : data.getStringExtra("error");
        if (error != null) {
            callback.onError(new FacebookException(error));
        } else if (resultCode == Activity.RESULT_OK) {
            callback.onSuccess(parser.parse(data));
        } else {
            callback.onCancel();
        }
        return true;
    }
}
