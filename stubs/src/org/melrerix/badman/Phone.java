/*
 * A Robolectric test that sets up the app's native-library folder and free space, launches the
 * activity named by the launcher intent, and posts "ready" through the page's JavaScript bridge.
 * It then prints every script the activity sent back, which the WebView shadow has collected.
 */
package org.melrerix.badman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

/**
 * The phone's part, with Robolectric as the host: it installs the native files where a phone
 * would (stubs/lib), gives the data folder free space, starts the app's launcher entry, and
 * stands in for the page, which posts "ready" and records what the launcher sends it.
 * Run it with: mvn -B -q test -Dtest=Phone
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    /** Everything the launcher sent to the page, as window.badmanReceive(...) scripts. */
    static final List<String> sent = new ArrayList<>();

    /** The page's end of the WebView: a phone would run the script, this keeps it. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Robolectric runs no JavaScript, so this shadow only appends the script to sent before
         * passing it on; the page never reacts to it.
         */
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            sent.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Starts the activity that the launcher entry names, as a phone's home screen does. */
    static Activity start(Intent extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/lib").getAbsolutePath();
        // 2 GiB free of 4 GiB, in 4096-byte blocks.
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
        sent.clear();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch.putExtras(extras);
        Class<? extends Activity> entry = Class.forName(launch.getComponent().getClassName())
            .asSubclass(Activity.class);
        return Robolectric.buildActivity(entry, launch).setup().get();
    }

    static WebView web(Activity launcher) {
        return (WebView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Posts a message through the bridge as the page's script does, and lets the launcher act. */
    static void post(Activity launcher, String message) throws Exception {
        Object bridge = shadowOf(web(launcher)).getJavascriptInterface("BadmanAndroid");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        post(start(new Intent()), "{\"type\":\"ready\"}");
        for (String script : sent) System.out.println(script);
    }
}
