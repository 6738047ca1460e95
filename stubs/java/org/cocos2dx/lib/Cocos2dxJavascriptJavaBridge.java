// Stand-in for the Cocos2d-x JS engine bridge: instead of evaluating the script it writes it to the
// log under the tag below, which is where the start, tries and tests read what the game would receive.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "Cocos2dxJS";

    public static void evalString(String script) {
        Log.i(TAG, script);
    }
}
