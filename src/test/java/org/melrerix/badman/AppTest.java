/*
 * Shared base for the Robolectric tests: before each test it clears the static state that survives
 * between tests, starts the launcher through Phone and sends the page's ready message. The helpers
 * then play the page's side: post sends a message as the page would, choose answers the ISO
 * picker, and received and last read back the scripts the launcher ran. startService and
 * awaitFinished drive a build that the launcher asked for.
 */
package org.melrerix.badman;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** What the tests share: the app started as Phone starts it, and the page's view of it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * A relative path, resolved against the directory the tests run in; choose passes its absolute
     * form.
     */
    static final File ISO = new File("stubs/game.iso");
    Activity launcher;

    @Before
    public void startLauncher() throws Exception {
        // Static state outlives a test in Robolectric's sandbox.
        BuildService.status = new BuildService.Status();
        // started is a static field of GameActivity, which is why set takes null as the instance;
        // setAccessible lets the test write it whatever its access.
        Field started = GameActivity.class.getDeclaredField("started");
        started.setAccessible(true);
        started.set(null, false);
        ShadowGameActivity.reset();
        launcher = Phone.start(new Intent());
        // The ready message makes the launcher answer with init, which LauncherTest checks.
        post("{\"type\":\"ready\"}");
    }

    void post(String message) throws Exception { Phone.post(launcher, message); }

    /** Browses for the ISO as the page does and picks the given file; returns the picker's intent. */
    Intent choose(File iso) throws Exception {
        post("{\"type\":\"browse\",\"target\":\"iso\"}");
        // The browse message makes the launcher start a picker for a result; that request is taken
        // here and answered with RESULT_OK and a file URI.
        Intent picker = shadowOf(launcher).getNextStartedActivityForResult().intent;
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK,
            new Intent().setData(Uri.fromFile(iso.getAbsoluteFile())));
        return picker;
    }

    /** The messages of one type that the launcher sent to the page, oldest first. */
    static List<JSONObject> received(String type) throws Exception {
        String call = "window.badmanReceive(";
        List<JSONObject> result = new ArrayList<>();
        for (String script : Phone.sent) {
            if (!script.startsWith(call)) continue;
            // Drops the call prefix and the last character, the closing parenthesis, so a script
            // such as window.badmanReceive({...}) yields the JSON object; other scripts are
            // skipped.
            JSONObject message = new JSONObject(script.substring(call.length(), script.length() - 1));
            if (message.getString("type").equals(type)) result.add(message);
        }
        return result;
    }

    static JSONObject last(String type) throws Exception {
        List<JSONObject> messages = received(type);
        // Returns null when the launcher sent no message of that type.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** Starts the service that the launcher asked for, as the system would. */
    static ServiceController<BuildService> startService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Delivers the intent with start id 1; a later startCommand with another id reaches the
        // same service, as the cancel test does.
        return Robolectric.buildService(BuildService.class, intent).create().startCommand(0, 1);
    }

    /** Lets the launcher poll until the page is told the job finished, and returns that message. */
    static JSONObject awaitFinished() throws Exception {
        // Up to 1200 rounds, each sleeping 50 ms of real time and advancing the main looper by 250
        // ms. That is about a minute of wall clock and five minutes of looper time before the
        // assertion fails.
        for (int wait = 0; wait < 1200 && last("finished") == null; wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        JSONObject finished = last("finished");
        assertTrue("the build did not finish", finished != null);
        return finished;
    }
}
