// Stand-in for the Facebook SDK (a sign-in service: not rebuilt), only what the app calls.
// The current token is kept in shared preferences, so a later start of the app is still logged in.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public final class AccessToken {
    private static final String PREFERENCES = "com.facebook.AccessTokenManager";
    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final long expiresAt;

    public AccessToken(String token, String userId, long expiresAt) {
        this.token = token;
        this.userId = userId;
        this.expiresAt = expiresAt;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
        Context context = FacebookSdk.getApplicationContext();
        // Before sdkInitialize, this stub keeps the token only in memory and saves nothing; the
        // real SDK throws when used before initialization.
        if (context == null) return;
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear();
        if (accessToken != null) {
            editor.putString("token", accessToken.token).putString("userId", accessToken.userId)
                    .putLong("expiresAt", accessToken.expiresAt);
        }
        editor.apply();
    }

    static void loadCurrentAccessToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        currentAccessToken = token == null ? null
                : new AccessToken(token, preferences.getString("userId", null), preferences.getLong("expiresAt", 0));
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
