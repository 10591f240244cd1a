/*
 * Tests of the game screen after a build: the runtime's start, the quit and failure dialogs,
 * controller, keyboard and touch input, the screen's aspect, keyboard requests, and the pause and
 * message paths. built writes the files a build would leave, and play presses Play through the
 * launcher and opens GameActivity with the intent it started. The tests then read what reached the
 * runtime from ShadowGameActivity's static fields, which AppTest resets before each test.
 */
package org.melrerix.badman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class GameTest extends AppTest {
    /**
     * Set by play, so every test calls play before using them.
     */
    ActivityController<GameActivity> controller;
    GameActivity game;

    /** Leaves the files a build leaves, with or without the game library. */
    void built(boolean library) throws Exception {
        GameFiles files = new GameFiles(launcher);
        // One-byte files are enough for these tests; the parent folders are made first because a
        // fresh test has none.
        for (File file : new File[] { files.executable(), files.fontModule(), files.gameLibrary() }) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[] { 1 });
        }
        // The stamp is written while the library still exists, and the library is then removed
        // when asked, leaving a stamped build without it.
        files.writeStamp();
        if (!library) files.gameLibrary().delete();
    }

    /** After a build, presses Play and opens the screen it starts. */
    void play(boolean library) throws Exception {
        built(library);
        post("{\"type\":\"play\"}");
        Intent started = shadowOf(launcher).getNextStartedActivity();
        // Without the library the launcher refuses, so the screen is opened as it would be.
        if (started == null) started = new Intent(launcher, GameActivity.class);
        // setup takes the activity through create, start, resume and visible, so the tests meet a
        // running screen.
        controller = Robolectric.buildActivity(GameActivity.class, started).setup();
        game = controller.get();
    }

    /**
     * The tests treat the content view's first child as a stack of layers: child 0 is the game
     * surface, 1 the touch overlay and 2 the message line.
     */
    ViewGroup root() { return (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0); }

    static void idle(int milliseconds) {
        // Advances the main looper's clock, running whatever the screen has posted or scheduled
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // idle(0) runs the work the click posted before the test looks at the result.
        idle(0);
    }

    @Test
    public void playStartsTheRuntimeOnceWithTheSettings() throws Exception {
        post("{\"type\":\"set\",\"key\":\"AndroidRenderer\",\"value\":\"vulkan\"}");
        post("{\"type\":\"set\",\"key\":\"SkipIntro\",\"value\":\"1\"}");
        post("{\"type\":\"set\",\"key\":\"Filter\",\"value\":\"smooth\"}");
        play(true);
        GameFiles files = new GameFiles(game);
        String log = Files.readString(files.gameLog().toPath());
        // The log's first line is the runtime's command line: the stub library's absolute path,
        // the executable and the data root, separated by single spaces.
        assertTrue(log, log.startsWith(new File("stubs/lib/libbadman_android.so").getAbsolutePath()
            + " " + files.executable() + " " + files.dataRoot() + " "));
        // Each variable is wrapped in newlines, so it must fill a whole line after the first.
        for (String line : new String[] { "BADMAN_GAME_LIBRARY=" + files.gameLibrary(),
                "BADMAN_RENDERER=vulkan", "BADMAN_SKIP_INTRO=1", "BADMAN_INTERPOLATION=0" })
            assertTrue(log, log.contains("\n" + line + "\n"));
        assertFalse(ShadowGameActivity.sharp);
        assertTrue(files.saves().isDirectory());
        // The log stays absent after recreate, which shows that the runtime was launched only once
        // and that the recreated screen stays open.
        files.gameLog().delete();
        controller.recreate();
        assertFalse(files.gameLog().exists());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void launcherStartedWithPlayOpensTheGame() throws Exception {
        built(true);
        // The play extra makes the launcher open the game screen at once when a build is present.
        launcher = Phone.start(new Intent().putExtra("play", true));
        assertEquals(GameActivity.class.getName(),
            shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksBeforeQuitting() throws Exception {
        play(true);
        // The question pauses the game; the negative button resumes it and the screen stays open,
        // while the positive one finishes it.
        game.onBackPressed();
        assertTrue(ShadowGameActivity.paused);
        assertEquals("Quit Badman?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ShadowGameActivity.paused);
        idle(200);
        assertFalse(game.isFinishing());
        game.onBackPressed();
        click(AlertDialog.BUTTON_POSITIVE);
        idle(200);
        assertTrue(game.isFinishing());
    }

    @Test
    public void aFailedRuntimeShowsTheLogTail() throws Exception {
        // Without the library the runtime stops, and after 200 ms the dialog shows the end of its
        // log, here ending in ": no such file"; OK finishes the screen.
        play(false);
        idle(200);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The game stopped", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith(": no such file"));
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(game.isFinishing());
    }

    /**
     * Builds an event whose pointer ids equal their indices, so a test picks a pointer by its
     * position in the array. Each pointer array holds pairs of axis and value, with axis 0 being
     * AXIS_X and 1 AXIS_Y, and a trailing lone value is ignored.
     */
    static MotionEvent event(int action, int source, float[][] pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
        for (int index = 0; index < pointers.length; index++) {
            properties[index] = new MotionEvent.PointerProperties();
            properties[index].id = index;
            coords[index] = new MotionEvent.PointerCoords();
            // Pairs of axis and value; a touch gives x and y.
            for (int axis = 0; axis + 1 < pointers[index].length; axis += 2)
                coords[index].setAxisValue((int) pointers[index][axis], pointers[index][axis + 1]);
        }
        // obtain takes the down and event times, action, pointer count, properties, coordinates,
        // meta and button state, x and y precision, device id, edge flags, source and flags.
        return MotionEvent.obtain(0, 0, action, pointers.length, properties, coords, 0, 0, 1, 1, 0, 0,
            source, 0);
    }

    static MotionEvent stick(float... axes) {
        // With no axes, every axis reads zero, which centres the stick and releases the hats and
        // triggers.
        return event(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, new float[][] { axes });
    }

    static KeyEvent key(int action, int code, int source) {
        // The arguments are the down and event times, action, key code, repeat count, meta state,
        // device id, scan code, flags and source.
        return new KeyEvent(0, 0, action, code, 0, 0, 0, 0, 0, source);
    }

    @Test
    public void controllerInputReachesTheGameAndHidesTouch() throws Exception {
        play(true);
        View overlay = root().getChildAt(1);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD));
        assertEquals(GameActivity.CROSS, ShadowGameActivity.keys);
        assertEquals(View.GONE, overlay.getVisibility());
        // Gamepad A alone gives CROSS and hides the overlay; then the hat adds RIGHT and UP and
        // the brake adds L, on top of the held CROSS.
        game.dispatchGenericMotionEvent(stick(MotionEvent.AXIS_HAT_X, 1, MotionEvent.AXIS_HAT_Y, -1,
            MotionEvent.AXIS_BRAKE, 1, MotionEvent.AXIS_X, 0.6f, MotionEvent.AXIS_Y, -0.1f));
        assertEquals(GameActivity.CROSS | GameActivity.RIGHT | GameActivity.UP | GameActivity.L,
            ShadowGameActivity.keys);
        // With the default deadzone of 20 that LauncherTest reads, 0.6 is (0.6 - 0.2) / 0.8 = 0.5
        // of the way out, and 128 + 127 x 0.5 rounds to 192; -0.1 falls inside the deadzone and
        // stays 128.
        assertEquals(192, ShadowGameActivity.x);
        assertEquals(128, ShadowGameActivity.y);
        game.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD));
        // Releasing A and centring every axis clears all held bits, including those from the hat
        // and the brake.
        game.dispatchGenericMotionEvent(stick());
        assertEquals(0, ShadowGameActivity.keys);
    }

    @Test
    public void deadzoneSettingAndScalingOfTheStick() throws Exception {
        // At 50 the expected values follow the same rescale: 0.5 is at the deadzone's edge and
        // gives 128, 0.75 is (0.75 - 0.5) / 0.5 = 0.5 out and gives 192, and full -1 and 1 give 1
        // and 255.
        post("{\"type\":\"set\",\"key\":\"StickDeadzone\",\"value\":\"50\"}");
        play(true);
        game.dispatchGenericMotionEvent(stick(MotionEvent.AXIS_X, 0.5f, MotionEvent.AXIS_Y, 0.75f));
        assertEquals(128, ShadowGameActivity.x);
        assertEquals(192, ShadowGameActivity.y);
        game.dispatchGenericMotionEvent(stick(MotionEvent.AXIS_X, -1, MotionEvent.AXIS_Y, 1));
        assertEquals(1, ShadowGameActivity.x);
        assertEquals(255, ShadowGameActivity.y);
    }

    @Test
    public void keyboardKeysMapToButtons() throws Exception {
        play(true);
        int[][] map = { { KeyEvent.KEYCODE_ENTER, GameActivity.START }, { KeyEvent.KEYCODE_DEL, GameActivity.SELECT },
            { KeyEvent.KEYCODE_S, GameActivity.TRIANGLE }, { KeyEvent.KEYCODE_X, GameActivity.CIRCLE },
            { KeyEvent.KEYCODE_Z, GameActivity.CROSS }, { KeyEvent.KEYCODE_A, GameActivity.SQUARE },
            { KeyEvent.KEYCODE_BUTTON_L2, GameActivity.L }, { KeyEvent.KEYCODE_E, GameActivity.R },
            { KeyEvent.KEYCODE_DPAD_DOWN, GameActivity.DOWN }, { KeyEvent.KEYCODE_DPAD_LEFT, GameActivity.LEFT } };
        for (int[] entry : map) {
            // dispatchKeyEvent returns true for mapped keys, and the key up between entries leaves
            // exactly one bit held at each check.
            assertTrue(game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, entry[0], InputDevice.SOURCE_KEYBOARD)));
            assertEquals(entry[1], ShadowGameActivity.keys);
            game.dispatchKeyEvent(key(KeyEvent.ACTION_UP, entry[0], InputDevice.SOURCE_KEYBOARD));
        }
        // An unmapped key is not consumed and presses nothing.
        assertFalse(game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_M, InputDevice.SOURCE_KEYBOARD)));
        assertEquals(0, ShadowGameActivity.keys);
    }

    @Test
    public void screenKeepsThePspAspect() throws Exception {
        play(true);
        View surface = root().getChildAt(0);
        // These sizes fit the handheld's 480 x 272 picture: 1080 x 480 / 272 = 1905.9 and 1000 x
        // 272 / 480 = 566.7, both rounded down, while the overlay still fills the whole height.
        root().measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        assertEquals(1905, surface.getMeasuredWidth());
        assertEquals(1080, surface.getMeasuredHeight());
        root().measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        assertEquals(1000, surface.getMeasuredWidth());
        assertEquals(566, surface.getMeasuredHeight());
        assertEquals(1000, root().getChildAt(1).getMeasuredHeight());
    }

    @Test
    public void keyboardRequestIsAnsweredOnce() throws Exception {
        play(true);
        // The first field comes back as the answer's id, the second is the dialog title, the third
        // the starting text, and the fourth caps the length, so "Batmobile" becomes "Batm".
        ShadowGameActivity.keyboardRequest = new String[] { "7", "Name", "Bat", "4", "1" };
        idle(300);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Although the request stays set through 300 ms of polling, only one dialog is shown for
        // it.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Name", shadowOf(dialog).getTitle());
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals("Bat", input.getText().toString());
        input.setText("Batmobile");
        assertEquals("Batm", input.getText().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        // The answer joins the id, the button and the text with spaces, so a cancelled empty text
        // leaves a trailing space.
        assertEquals("7 OK Batm", ShadowGameActivity.keyboardAnswer);
        ShadowGameActivity.keyboardRequest = new String[] { "8", "Note", "", "40", "3" };
        idle(300);
        // A new request opens a new dialog rather than reusing the first.
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("8 Cancel ", ShadowGameActivity.keyboardAnswer);
    }

    @Test
    public void pauseResumeAndUtilityMessageReachTheScreen() throws Exception {
        play(true);
        // Pausing and resuming the activity reaches the runtime as the paused flag.
        controller.pause();
        assertTrue(ShadowGameActivity.paused);
        controller.resume();
        assertFalse(ShadowGameActivity.paused);
        TextView message = (TextView) root().getChildAt(2);
        // Within 100 ms the message line follows the runtime's utility message: it is shown while
        // the message has text and hidden when it is empty.
        ShadowGameActivity.utilityMessage = "Saving. Do not turn off the power.";
        idle(100);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("Saving. Do not turn off the power.", message.getText().toString());
        ShadowGameActivity.utilityMessage = "";
        idle(100);
        assertEquals(View.GONE, message.getVisibility());
    }

    @Test
    public void touchControlsReachTheGame() throws Exception {
        play(true);
        View overlay = root().getChildAt(1);
        // 100-pixel units: CROSS at (1320, 500), CIRCLE at (1440, 380), L at (180, 80), the stick's
        // ring centred on (420, 720) with radius 140.
        overlay.layout(0, 0, 1600, 900);
        int source = InputDevice.SOURCE_TOUCHSCREEN;
        float[] cross = { 0, 1320, 1, 500 }, circle = { 0, 1440, 1, 380 }, l = { 0, 180, 1, 80 };
        float[] stick = { 0, 490, 1, 790 };
        // The first pointer down, on CROSS, presses it alone.
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, source, new float[][] { cross }));
        assertEquals(GameActivity.CROSS, ShadowGameActivity.keys);
        // ACTION_POINTER_DOWN with index 1 shifted by 8 puts the second pointer down. The third
        // pointer, at (490, 790), is 70 pixels right of and below the ring's centre and gives 192
        // on both axes.
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, source,
            new float[][] { cross, circle, stick }));
        assertEquals(GameActivity.CROSS | GameActivity.CIRCLE, ShadowGameActivity.keys);
        assertEquals(192, ShadowGameActivity.x);
        assertEquals(192, ShadowGameActivity.y);
        // Pointer 0 slides from CROSS onto L. The stick's pointer moves to (420, 400), 320 pixels
        // above the centre, and is clamped to full deflection, y = 1.
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, source, new float[][] { l, circle,
            { 0, 420, 1, 400 } }));
        assertEquals(GameActivity.L | GameActivity.CIRCLE, ShadowGameActivity.keys);
        assertEquals(128, ShadowGameActivity.x);
        assertEquals(1, ShadowGameActivity.y);
        // Lifting index 1 releases CIRCLE, while the stick's pointer keeps the stick.
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | 1 << 8, source,
            new float[][] { l, circle, stick }));
        assertEquals(GameActivity.L, ShadowGameActivity.keys);
        // Cancel lifts every finger, so the buttons clear and the stick returns to 128.
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, source, new float[][] { l, stick }));
        assertEquals(0, ShadowGameActivity.keys);
        assertEquals(128, ShadowGameActivity.x);
        // Holding the stick and CROSS again gives the gamepad key below something to release.
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, source, new float[][] { stick, cross }));
        // A controller's key hides the overlay, which lets go of everything.
        game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_MODE, InputDevice.SOURCE_GAMEPAD));
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(0, ShadowGameActivity.keys);
        assertEquals(128, ShadowGameActivity.x);
        assertEquals(128, ShadowGameActivity.y);
    }

    @Test
    public void touchControlsOffLeaveTheOverlayOut() throws Exception {
        // With touch turned off, no TouchOverlay is among the root's children at all, rather than
        // one being added and hidden.
        post("{\"type\":\"set\",\"key\":\"AndroidTouch\",\"value\":\"0\"}");
        play(true);
        for (int index = 0; index < root().getChildCount(); index++)
            assertFalse(root().getChildAt(index) instanceof TouchOverlay);
    }
}
