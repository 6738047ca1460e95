// Stand-in for the unserved emulator-check library com.lahm.library: looks for the markers that
// emulator images carry in android.os.Build, hands the ones found to the callback and returns the verdict.
package com.lahm.library;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

public class EasyProtectorLib {
    public static boolean checkIsRunningInEmulator(Context context, EmulatorCheckCallback callback) {
        String[][] checks = {
                {"fingerprint", Build.FINGERPRINT, "generic", "emulator", "vbox"},
                {"model", Build.MODEL, "google_sdk", "emulator", "android sdk built for"},
                {"manufacturer", Build.MANUFACTURER, "genymotion"},
                {"hardware", Build.HARDWARE, "goldfish", "ranchu", "vbox86"},
                {"product", Build.PRODUCT, "sdk", "emulator", "vbox86p"},
        };
        StringBuilder found = new StringBuilder();
        for (String[] check : checks) {
            String value = String.valueOf(check[1]).toLowerCase(Locale.ROOT);
            for (int i = 2; i < check.length; i++) {
                if (value.contains(check[i])) {
                    found.append(check[0]).append('=').append(check[1]).append(';');
                    break;
                }
            }
        }
        if (found.length() == 0) return false;
        if (callback != null) callback.findEmulator(found.toString());
        return true;
    }
}
