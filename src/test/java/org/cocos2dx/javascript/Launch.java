/*
 * Runs the app as a launcher or a deep link would start it: it builds a MAIN/LAUNCHER intent, or a
 * VIEW intent for the launch.link property, and resolves it against the app's own manifest. It
 * starts the resolved activity to resumed. It then prints the activity's class, lifecycle stage
 * and intent, walks the content view tree, and takes the activity down.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the Android host's part under Robolectric. Starts the manifest's launcher activity
 * (or the activity for the launch link in -Dlaunch.link=...), runs it to resumed, prints what the
 * screen holds and the log, then stops it.  mvn -q test -Dtest=Launch [-Dlaunch.link=tg700048://open?a=1]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        // Sends every log line to standard output as it is written, so the printout includes the
        // app's log.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        String link = System.getProperty("launch.link");
        Intent intent = link == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Limits resolution to this app's package, so another app's handler is never picked.
        intent.setPackage(context.getPackageName());
        ResolveInfo target = context.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity in the manifest for " + intent, target);
        // Makes the intent explicit for the resolved class, as the system would deliver it.
        intent.setClassName(context, target.activityInfo.name);

        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = controller.get();
        System.out.println("== " + activity.getClass().getName() + " " + ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity)
                + ", from " + intent);
        print((ViewGroup) activity.findViewById(android.R.id.content), "  ");
        controller.pause().stop().destroy();
    }

    /**
     * Walks depth first, adding two spaces of indent per level; for example, a FrameLayout holding
     * a WebView prints the WebView one step further in.
     */
    private static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName()
                + (view.getVisibility() == View.VISIBLE ? " visible" : view.getVisibility() == View.GONE ? " gone" : " invisible");
        if (view instanceof ImageView) {
            // Gives 0 when the drawable was not created from a resource, which is printed as no
            // image.
            int id = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            line += " " + (id == 0 ? "no image" : view.getResources().getResourceName(id));
        }
        if (view instanceof WebView) {
            line += " url " + shadowOf((WebView) view).getLastLoadedUrl();
        }
        System.out.println(line);
        // A WebView's own child views are not walked; its loaded url stands for its content.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
