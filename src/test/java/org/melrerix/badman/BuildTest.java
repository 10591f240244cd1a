package org.melrerix.badman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

public class BuildTest extends AppTest {
    static final File ISO = new File("stubs/game.iso");

    void choose(File iso) throws Exception {
        post("{\"type\":\"browse\",\"target\":\"iso\"}");
        Intent picker = shadowOf(launcher).getNextStartedActivityForResult().intent;
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK,
            new Intent().setData(Uri.fromFile(iso.getAbsoluteFile())));
    }

    @Test
    public void preparesAndBuildsFromTheLauncher() throws Exception {
        choose(ISO);
        post("{\"type\":\"prepare\"}");
        startService();
        assertEquals(0, awaitFinished().getInt("code"));

        assertEquals(1, received("busy").size());
        List<String> stages = new ArrayList<>();
        for (JSONObject status : received("status")) stages.add(status.getString("text"));
        assertTrue(stages.toString(), stages.contains("Checking your ISO"));
        assertTrue(stages.toString(), stages.contains("Linking the game library"));
        double before = -1;
        for (JSONObject progress : received("progress")) {
            assertTrue(progress.getDouble("value") >= before);
            before = progress.getDouble("value");
        }
        assertEquals(1.0, before, 0);
        GameFiles files = new GameFiles(launcher);
        assertTrue(files.gameLibrary().isFile());
        assertTrue(files.stamp().isFile());
        assertFalse(files.setup().exists());
        assertEquals(0, ((NotificationManager) launcher.getSystemService(Context.NOTIFICATION_SERVICE))
            .getActiveNotifications().length);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        post("{\"type\":\"verify\"}");
        assertEquals("Local build verified. Press Play to launch.", last("status").getString("text"));
        post("{\"type\":\"prepare\"}");
        assertEquals("Your game is already prepared and compiled. Press Play to launch.",
            last("status").getString("text"));
        post("{\"type\":\"play\"}");
        assertEquals(GameActivity.class.getName(),
            shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
