package org.cocos2dx.javascript;

import android.content.Context;
import android.widget.ImageView;

/** The type of AppActivity's floating button. */
public class MyImageView extends ImageView {
    public MyImageView(Context context) {
        super(context);
    }
}
