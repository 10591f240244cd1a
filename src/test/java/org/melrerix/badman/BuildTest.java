/*
 * End-to-end tests of preparing and building the game from the launcher's messages. Each build
 * goes the way the page and the system would take it: choose stores the ISO, prepare makes the
 * launcher ask for BuildService, startService starts it, and awaitFinished runs the launcher's
 * polling until the finished message arrives. The tests then judge the result by the page
 * messages, the files GameFiles names and BuildService's static status.
 */
package org.melrerix.badman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;

public class BuildTest extends AppTest {
    @Test
    public void preparesAndBuildsFromTheLauncher() throws Exception {
        build(ISO);
        assertEquals(0, last("finished").getInt("code"));
        // A single busy message means the launcher reported the job as running once for the whole
        // build.
        assertEquals(1, received("busy").size());
        // The launcher samples the stages as it polls; compiling lasts long enough to be seen.
        List<String> stages = new ArrayList<>();
        for (JSONObject status : received("status")) stages.add(status.getString("text"));
        assertTrue(stages.toString(), stages.stream().anyMatch(text -> text.startsWith("Compiling the game: ")));
        // before starts below any value, so the first progress passes. Each later value must not
        // fall, and the last must be exactly 1.0, which also fails when no progress was sent.
        double before = -1;
        for (JSONObject progress : received("progress")) {
            assertTrue(progress.getDouble("value") >= before);
            before = progress.getDouble("value");
        }
        assertEquals(1.0, before, 0);
        GameFiles files = new GameFiles(launcher);
        assertTrue(files.gameLibrary().isFile());
        assertTrue(files.stamp().isFile());
        // A finished build leaves the library and stamp but no setup file, no notification and no
        // held wake lock.
        assertFalse(files.setup().exists());
        assertEquals(0, ((NotificationManager) launcher.getSystemService(Context.NOTIFICATION_SERVICE))
            .getActiveNotifications().length);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        post("{\"type\":\"verify\"}");
        assertEquals("Local build verified. Press Play to launch.", last("status").getString("text"));
        // With the stamp in place, Prepare does not start another build and only points to Play.
        post("{\"type\":\"prepare\"}");
        assertEquals("Your game is already prepared and compiled. Press Play to launch.",
            last("status").getString("text"));
        post("{\"type\":\"play\"}");
        assertEquals(GameActivity.class.getName(),
            shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    /** Builds from the given image and returns the page's last status text. */
    String build(File iso) throws Exception {
        choose(iso);
        post("{\"type\":\"prepare\"}");
        startService();
        awaitFinished();
        return last("status").getString("text");
    }

    /**
     * Copies into the launcher's cache, replacing any earlier copy, so a test can change or delete
     * its image without touching ISO.
     */
    File copyOfIso() throws Exception {
        File copy = new File(launcher.getCacheDir(), "copy.iso");
        Files.copy(ISO.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    @Test
    public void refusesAnyOtherImage() throws Exception {
        byte[] image = Files.readAllBytes(ISO.toPath());
        // Flipping one bit keeps the size but changes the content, which gets the general refusal;
        // the one extra byte further down gets the size refusal instead.
        image[40000] ^= 1;
        File changed = copyOfIso();
        Files.write(changed.toPath(), image);
        assertTrue(build(changed).startsWith("This is not the supported ISO. Badman Recompiled needs"));
        // Clearing the status and the sent scripts matters because awaitFinished stops at the last
        // finished message; without this, the second build would be judged by the first one's
        // result.
        BuildService.status = new BuildService.Status();
        Phone.sent.clear();
        File larger = copyOfIso();
        Files.write(larger.toPath(), new byte[1], StandardOpenOption.APPEND);
        assertEquals("This is not the supported ISO (it is larger than ULUS10456 1.01).", build(larger));
        assertFalse(new GameFiles(launcher).setup().exists());
    }

    @Test
    public void reportsAFailingStepWithItsLog() throws Exception {
        // Preparing the toolchain first unpacks its source, so the game entry file can be
        // overwritten with text that cannot compile. The build must then name the step, its exit
        // code and its log, and finish with code 1.
        Toolchain.prepare(launcher);
        Files.writeString(new File(launcher.getFilesDir(), "toolchain/source/game_entry.cpp").toPath(),
            "this is not C++\n");
        String status = build(ISO);
        assertTrue(status, status.startsWith("The compile-game_entry step failed (exit 1):\n"));
        assertTrue(status, status.contains("error"));
        assertEquals(1, last("finished").getInt("code"));
    }

    @Test
    public void cancelStopsTheCompile() throws Exception {
        choose(ISO);
        post("{\"type\":\"prepare\"}");
        ServiceController<BuildService> service = startService();
        // Waits up to 2000 x 5 ms, about ten seconds, for the compile to start, so the cancel
        // lands in the middle of it.
        for (int wait = 0; wait < 2000 && !BuildService.status.stage.startsWith("Compiling"); wait++)
            Thread.sleep(5);
        post("{\"type\":\"cancel\"}");
        // The cancel message makes the launcher start the service again; that intent is delivered
        // to the same running service as start id 2.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
            .startCommand(0, 2);
        awaitFinished();
        assertEquals("Preparation was cancelled.", last("status").getString("text"));
        assertFalse(new GameFiles(launcher).gameLibrary().exists());
    }

    @Test
    public void rebuildsFromPreparedFilesAndReprepares() throws Exception {
        File iso = copyOfIso();
        build(iso);
        GameFiles files = new GameFiles(launcher);
        // Without the library but with prepared files, Prepare rebuilds without the ISO.
        files.gameLibrary().delete();
        // The image is deleted too, so the rebuild must start the service without EXTRA_ISO and
        // report fromIso false.
        iso.delete();
        Phone.sent.clear();
        post("{\"type\":\"prepare\"}");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertFalse(intent.hasExtra(BuildService.EXTRA_ISO));
        startService();
        assertEquals(0, awaitFinished().getInt("code"));
        assertTrue(files.gameLibrary().isFile());
        assertFalse(BuildService.status.fromIso);
        // Prepare again always reads the ISO, which is gone now.
        Files.copy(ISO.toPath(), iso.toPath());
        // The copy went back to the path chosen earlier, which reprepare reads. Clearing sent
        // again keeps awaitFinished from returning at once on the previous job's finished message.
        Phone.sent.clear();
        post("{\"type\":\"reprepare\"}");
        startService();
        assertEquals(0, awaitFinished().getInt("code"));
        assertTrue(BuildService.status.fromIso);
    }

    @Test
    public void refusesToStartWithoutFreeSpace() throws Exception {
        choose(ISO);
        // ShadowStatFs counts blocks of 4096 bytes, so 1 << 16 available blocks are 256 MB, below
        // the 1200 MB the launcher asks for; the launcher must refuse without starting a service.
        ShadowStatFs.registerStats(launcher.getFilesDir(), 1 << 20, 1 << 16, 1 << 16);
        post("{\"type\":\"prepare\"}");
        assertEquals("Preparing the game needs about 1200 MB free; 256 MB are free.",
            last("status").getString("text"));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void toolchainRefusesAnAliasOutsideItsFolder() throws Exception {
        Toolchain.prepare(launcher);
        File manifest = new File(launcher.getFilesDir(), "toolchain/toolchain.json");
        // Adds an alias whose name climbs out of the toolchain folder. The second prepare must
        // reject it with an IOException naming it, and fail() catches the case where it is
        // accepted.
        Files.writeString(manifest.toPath(), Files.readString(manifest.toPath())
            .replace("\"aliases\": {}", "\"aliases\": {\"../libc.so\": \"libc.so\"}"));
        try {
            Toolchain.prepare(launcher);
            fail();
        } catch (IOException expected) {
            assertEquals("Invalid library name ../libc.so", expected.getMessage());
        }
    }
}
