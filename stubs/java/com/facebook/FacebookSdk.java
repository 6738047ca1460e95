// Stand-in for the Facebook SDK (a sign-in service: not rebuilt), only what the app calls.
// Login and share are activities started for result; their answers come back through CallbackManager.
package com.facebook;

import android.content.Context;

import com.facebook.internal.CallbackManagerImpl;

import java.util.EnumSet;
import java.util.Set;

public final class FacebookSdk {
    private static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);
    private static String applicationId;
    private static Context applicationContext;

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static String getSdkVersion() {
        return "stand-in";
    }

    /** Loads the access token that an earlier login stored on this device. */
    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        AccessToken.loadCurrentAccessToken(applicationContext);
    }

    static Context getApplicationContext() {
        return applicationContext;
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        loggingBehaviors.add(behavior);
    }

    public static boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
        return loggingBehaviors.contains(behavior);
    }

    public static boolean isFacebookRequestCode(int requestCode) {
        return CallbackManagerImpl.isFacebookRequestCode(requestCode);
    }
}
