package org.cocos2dx.javascript;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

/**
 * Keeps the chat page's input visible in the full-screen game activity: while the soft keyboard covers
 * part of the window, the chat web view is resized to the visible area, and back to full size after.
 */
public class KeyBoardListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private static KeyBoardListener sInstance = null;

    private final Activity mActivity;
    private final WebView mWebView;
    private View mContent;
    private int mVisibleHeightPrevious = 0;

    public static KeyBoardListener getInstance(Activity activity, WebView webView) {
        if (sInstance == null || sInstance.mActivity != activity || sInstance.mWebView != webView) {
            sInstance = new KeyBoardListener(activity, webView);
        }
        return sInstance;
    }

    private KeyBoardListener(Activity activity, WebView webView) {
        mActivity = activity;
        mWebView = webView;
    }

    public void init() {
        mContent = mActivity.findViewById(android.R.id.content);
        mContent.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        mContent.getWindowVisibleDisplayFrame(visible);
        int visibleHeight = visible.height();
        if (visibleHeight == mVisibleHeightPrevious) return;
        mVisibleHeightPrevious = visibleHeight;

        int fullHeight = mContent.getRootView().getHeight();
        if (fullHeight - visibleHeight > fullHeight / 4) {
            // the keyboard is up
            ViewGroup.LayoutParams params = mWebView.getLayoutParams();
            params.height = visibleHeight;
            mWebView.setLayoutParams(params);
        } else {
            ((AppActivity) mActivity).webViewSizeChange();
        }
    }
}
