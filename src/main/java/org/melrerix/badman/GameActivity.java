/*
 * Hosts the native game in a full-screen surface and feeds it input. On the first creation in a
 * process it builds an argument list and name/value environment pairs from Settings and GameFiles
 * and calls nativeStart once, guarded by the static started flag; later creations only reattach a
 * surface. Surface callbacks, lifecycle pause calls and a 100 ms main-thread poll (exit code,
 * status text, keyboard requests) connect the UI to the running game. Key, joystick and
 * touch-overlay events update shared mask and axis fields, which publish merges into a single
 * nativeSetInput call.
 */
package org.melrerix.badman;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class GameActivity extends Activity
    implements SurfaceHolder.Callback, InputManager.InputDeviceListener {
    /**
     * Each constant is a distinct single bit, so keys, hat, triggers and touchButtons can be ORed
     * in publish without colliding; for example UP|CROSS is 16|16384 = 16400.
     */
    static final int SELECT = 1, START = 1 << 3, UP = 1 << 4, DOWN = 1 << 6, LEFT = 1 << 7,
        RIGHT = 1 << 5, TRIANGLE = 1 << 12, CIRCLE = 1 << 13, CROSS = 1 << 14,
        SQUARE = 1 << 15, L = 1 << 8, R = 1 << 9;

    static {
        // Runs when the class is initialised, so the library is loaded before any native method
        // below can be called.
        System.loadLibrary("badman_android");
    }

    /**
     * Static, so it survives activity recreation within one process and nativeStart runs once;
     * onDestroy kills the process when finishing, so a fresh launch begins with it false again.
     */
    private static boolean started;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private File log;
    private boolean reported;
    /**
     * Set once the user confirms quitting; stopped then finishes silently for any exit code, and
     * poll finishes on its own if no exit code arrives within 3000 ms of quitAt.
     */
    private boolean quitting;
    private long quitAt;
    private TouchOverlay overlay;
    private InputManager inputManager;
    /**
     * keys, hat and triggers are button bit masks; analog axes use 0..255 with 128 as centre,
     * matching what axis returns.
     */
    private int keys, hat, triggers, analogX = 128, analogY = 128;
    /**
     * Written by the overlay callback; 128,128 means the touch stick is centred, which publish
     * treats as not touching.
     */
    private int touchButtons, touchX = 128, touchY = 128;
    private float deadzone = 0.2f, refreshRate;
    private boolean touchControls = true;
    /**
     * Id of the last keyboard request shown, -1 before any, so a pending request reported on every
     * poll opens only one dialog.
     */
    private long oskShown = -1;
    private TextView message;
    /**
     * Each run checks the exit code first and returns without re-posting once the game has stopped
     * or the quit timeout passes, which ends the loop; otherwise it re-posts itself 100 ms later.
     */
    private final Runnable poll = new Runnable() {
            @Override public void run() {
                int code = nativeExitCode();
                if (code >= 0) { stopped(code); return; }
                if (quitting && System.currentTimeMillis() - quitAt > 3000) {
                    finish(); return;
                }
                String active = nativeUtilityMessage();
                message.setText(active);
                message.setVisibility(active.isEmpty() ? View.GONE : View.VISIBLE);
                // Fields as read by showKeyboard: [0] request id, [1] title, [2] initial text, [3]
                // maximum length, [4] a count where values above 1 make the field multi-line.
                String[] dialog = nativeOskDialog();
                if (dialog != null && Long.parseLong(dialog[0]) != oskShown)
                    showKeyboard(dialog);
                handler.postDelayed(this, 100);
            }
        };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.getAttributes().layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        Settings settings = new Settings(this);
        // The setting is a percentage, so 20 becomes a 0.2 stick deadzone for axis.
        deadzone = settings.deadzone() / 100f;
        touchControls = settings.touchControls();
        // Only this path sets refreshRate; when it stays 0, surfaceChanged makes no frame-rate
        // request.
        if (settings.smoothMotion()) preferFastestRefresh(window);

        FrameLayout root = new AspectLayout(this);
        root.setBackgroundColor(Color.BLACK);
        SurfaceView surface = new SurfaceView(this);
        surface.getHolder().addCallback(this);
        root.addView(surface, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER));
        if (touchControls) {
            // Each overlay change is stored and sent straight away rather than waiting for another
            // event.
            overlay = new TouchOverlay(this, (buttons, x, y) -> {
                touchButtons = buttons; touchX = x; touchY = y; publish();
            });
            root.addView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
            // The device listener is registered only with touch controls, because device changes
            // only affect overlay visibility; onDestroy unregisters it only when inputManager was
            // set.
            inputManager = (InputManager) getSystemService(INPUT_SERVICE);
            inputManager.registerInputDeviceListener(this, handler);
            showOverlay(!controllerConnected());
        }
        message = new TextView(this);
        message.setTextColor(Color.WHITE);
        // ARGB colour: alpha 0xB0 (176 of 255, about 69 percent) over black, so the message stays
        // readable above the game.
        message.setBackgroundColor(0xB0000000);
        message.setPadding(24, 12, 24, 12);
        message.setVisibility(View.GONE);
        root.addView(message, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
        hideSystemBars();

        GameFiles files = new GameFiles(this);
        log = files.gameLog();
        // When the activity is recreated while the game already runs, sharp scaling and the
        // environment are not sent again; only the surface and input are reattached.
        if (!started) {
            started = true;
            nativeSetSharp(settings.sharpScaling());
            List<String> environment = new ArrayList<>();
            // The environment is flattened into alternating name and value entries, so each pair
            // adds two strings, for example TMPDIR followed by the cache directory path.
            for (String[] entry : new String[][] {
                {"BADMAN_GAME_LIBRARY", files.gameLibrary().getPath()},
                {"BADMAN_FFMPEG_DIRECTORY", getApplicationInfo().nativeLibraryDir},
                {"BADMAN_SAVES_DIRECTORY", files.saves().getPath()},
                {"BADMAN_SKIP_INTRO", settings.skipIntro() ? "1" : "0"},
                {"BADMAN_RENDERER", settings.renderer()},
                {"BADMAN_INTERPOLATION", settings.smoothMotion() ? "1" : "0"},
                {"BADMAN_MISMATCH_DIRECTORY", new File(files.logs(), "mismatch").getPath()},
                {"TMPDIR", getCacheDir().getPath()}}) {
                environment.add(entry[0]);
                environment.add(entry[1]);
            }
            if (settings.profile()) {
                environment.add("BADMAN_PROFILE");
                environment.add(new File(files.logs(), "profile.txt").getPath());
                environment.add("BADMAN_RASTER_STATS");
                environment.add("1");
            }
            if (!settings.performanceHint()) {
                environment.add("BADMAN_PERFORMANCE_HINT");
                environment.add("0");
            }
            if (settings.presentEveryVblank()) {
                environment.add("BADMAN_PRESENT_EVERY_VBLANK");
                environment.add("1");
            }
            // The first argument is the path of the loaded native library itself, followed by the
            // executable, data root and font paths; the log path is passed separately.
            nativeStart(new String[] {
                new File(getApplicationInfo().nativeLibraryDir,
                    "libbadman_android.so").getPath(),
                files.executable().getPath(),
                files.dataRoot().getPath(),
                "18446744073709551615",
                "/dev/null",
                files.fonts().getPath(),
                files.fontModule().getPath()
            }, environment.toArray(new String[0]), log.getPath());
        }
        // Polling starts on every creation, including a recreation that reattaches to an already
        // running game.
        handler.post(poll);
    }

    /**
     * reported keeps the exit handling to one pass. Exit code 0 or a user-requested quit finishes
     * quietly; any other code shows the last 30 log lines in a dialog that cannot be cancelled, so
     * only Close finishes the activity.
     */
    private void stopped(int code) {
        if (reported) return;
        reported = true;
        if (code == 0 || quitting) {
            finish();
            return;
        }
        new AlertDialog.Builder(this)
            .setTitle("The game stopped")
            .setMessage(GameFiles.tail(log, 30))
            .setCancelable(false)
            .setPositiveButton("Close", (d, w) -> finish())
            .show();
    }

    private void showKeyboard(String[] request) {
        // oskShown is updated before the dialog appears, so the polls that follow skip this
        // request even while the dialog is open.
        long id = Long.parseLong(request[0]);
        oskShown = id;
        EditText input = new EditText(this);
        input.setText(request[2]);
        input.setSelection(input.getText().length());
        // The filter caps typed text at the requested length; setText is not filtered, so initial
        // text longer than the cap is kept as given.
        input.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(Integer.parseInt(request[3]))});
        input.setInputType(InputType.TYPE_CLASS_TEXT
            | (Integer.parseInt(request[4]) > 1 ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        new AlertDialog.Builder(this)
            .setTitle(request[1])
            .setView(input)
            .setCancelable(false)
            .setPositiveButton("OK", (d, w) ->
                nativeOskRespond(id, true, input.getText().toString()))
            .setNegativeButton("Cancel", (d, w) ->
                nativeOskRespond(id, false, ""))
            .show();
    }

    private void preferFastestRefresh(Window window) {
        Display display = getWindowManager().getDefaultDisplay();
        // Keeps only modes with the current physical resolution so the screen size does not
        // change; with 1080x2400 modes at 60 and 120 Hz, the 120 Hz mode wins, and if none is
        // faster the current mode stays.
        Display.Mode current = display.getMode(), best = current;
        for (Display.Mode mode : display.getSupportedModes())
            if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                && mode.getPhysicalHeight() == current.getPhysicalHeight()
                && mode.getRefreshRate() > best.getRefreshRate()) best = mode;
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.preferredDisplayModeId = best.getModeId();
        window.setAttributes(attributes);
        refreshRate = best.getRefreshRate();
    }

    @Override public void surfaceCreated(SurfaceHolder holder) { }
    /**
     * On API 30 and later, the chosen refresh rate is also requested on the surface; the new
     * surface and size are passed to native code on every change.
     */
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (refreshRate > 0 && Build.VERSION.SDK_INT >= 30)
            holder.getSurface().setFrameRate(refreshRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
        nativeSetSurface(holder.getSurface(), width, height);
    }
    /**
     * Null and zero size tell the native side the surface is gone before Android releases it.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) { nativeSetSurface(null, 0, 0); }

    @Override protected void onResume() {
        super.onResume();
        nativeSetPaused(false);
        hideSystemBars();
    }

    @Override protected void onPause() {
        // Pausing before super.onPause stops game updates as the activity leaves the foreground.
        nativeSetPaused(true);
        super.onPause();
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        // Re-hides the bars, since dialogs and focus changes can bring them back.
        if (focused) hideSystemBars();
    }

    @Override protected void onDestroy() {
        handler.removeCallbacks(poll);
        if (inputManager != null) inputManager.unregisterInputDeviceListener(this);
        super.onDestroy();
        // Only when finishing, not on a configuration-change recreation, the whole process is
        // killed so native state and the static started flag do not carry into the next launch.
        if (isFinishing()) Process.killProcess(Process.myPid());
    }

    @Override public void onBackPressed() {
        // The game is paused while the dialog is open, and every outcome resumes it; quitting must
        // resume it too so the native side can act on the close request.
        nativeSetPaused(true);
        new AlertDialog.Builder(this)
            .setMessage("Quit Badman?")
            .setPositiveButton("Quit", (d, w) -> {
                quitting = true;
                quitAt = System.currentTimeMillis();
                nativeSetPaused(false);
                nativeRequestClose();
            })
            .setNegativeButton("Keep playing", (d, w) -> nativeSetPaused(false))
            .setOnCancelListener(d -> nativeSetPaused(false))
            .show();
    }

    private void hideSystemBars() {
        // API 30 and later use the insets controller; older versions use the immersive-sticky
        // system UI flags for the same effect.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(WindowInsetsController
                    .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // A key from a gamepad or joystick hides the touch overlay even if the device list has not
        // changed yet.
        if (fromController(event.getSource())) showOverlay(false);
        int bit = button(event.getKeyCode());
        // Unmapped keys such as Back go through normal dispatch, so onBackPressed still fires;
        // mapped keys are consumed.
        if (bit == 0) return super.dispatchKeyEvent(event);
        // Down sets the bit and up clears it; other actions leave the mask unchanged but still
        // publish and consume the event.
        if (event.getAction() == KeyEvent.ACTION_DOWN) keys |= bit;
        else if (event.getAction() == KeyEvent.ACTION_UP) keys &= ~bit;
        publish();
        return true;
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK)
            == InputDevice.SOURCE_JOYSTICK && event.getAction() == MotionEvent.ACTION_MOVE) {
            showOverlay(false);
            // The hat is rebuilt from scratch on every move, so releasing it clears its bits;
            // negative Y means up.
            float x = event.getAxisValue(MotionEvent.AXIS_HAT_X);
            float y = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
            hat = (x > .5f ? RIGHT : 0) | (x < -.5f ? LEFT : 0)
                | (y < -.5f ? UP : 0) | (y > .5f ? DOWN : 0);
            // Each trigger counts as pressed past half travel on either its trigger axis or its
            // brake/gas axis, whichever is larger.
            triggers = (Math.max(event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                    event.getAxisValue(MotionEvent.AXIS_BRAKE)) > .5f ? L : 0)
                | (Math.max(event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                    event.getAxisValue(MotionEvent.AXIS_GAS)) > .5f ? R : 0);
            analogX = axis(event.getAxisValue(MotionEvent.AXIS_X));
            analogY = axis(event.getAxisValue(MotionEvent.AXIS_Y));
            publish();
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    // Maps a stick axis in [-1, 1] past the deadzone to 0..255, centred on 128.
    private int axis(float value) {
        // With deadzone 0.2 and value -0.6: magnitude 0.6, scaled (0.6-0.2)/0.8 = 0.5, result
        // round(128-63.5) = 65; full deflection gives 255 or 1, and anything within the deadzone
        // gives 128.
        float magnitude = Math.abs(value);
        if (magnitude <= deadzone) return 128;
        float scaled = Math.min(1f, (magnitude - deadzone) / (1 - deadzone));
        return Math.max(0, Math.min(255,
            Math.round(128 + 127 * scaled * Math.signum(value))));
    }

    private static boolean controllerConnected() {
        // Virtual devices are skipped; any real device reporting a gamepad or joystick source
        // counts as a controller.
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null && !device.isVirtual() && fromController(device.getSources()))
                return true;
        }
        return false;
    }

    private void showOverlay(boolean visible) {
        // Acts only on a real visibility change, and calls reset only on the visible-to-hidden
        // transition.
        if (overlay != null && (overlay.getVisibility() == View.VISIBLE) != visible) {
            if (!visible) overlay.reset();
            overlay.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Any device change re-evaluates the overlay from the full device list, so unplugging the last
     * controller shows it again.
     */
    @Override public void onInputDeviceAdded(int id) { showOverlay(!controllerConnected()); }
    @Override public void onInputDeviceRemoved(int id) { showOverlay(!controllerConnected()); }
    @Override public void onInputDeviceChanged(int id) { showOverlay(!controllerConnected()); }

    // The touch stick takes precedence over the physical stick while it is off centre.
    private void publish() {
        // Buttons from every source are ORed together; for the stick, touch 200,128 is sent as
        // 200,128 even while the physical stick is held elsewhere.
        boolean touching = touchX != 128 || touchY != 128;
        nativeSetInput(keys | hat | triggers | touchButtons,
            touching ? touchX : analogX, touching ? touchY : analogY);
    }

    private static int button(int key) {
        // Gamepad buttons and keyboard keys map to the same bits, so either input works; 0 means
        // unmapped.
        switch (key) {
        case KeyEvent.KEYCODE_DPAD_UP: return UP;
        case KeyEvent.KEYCODE_DPAD_DOWN: return DOWN;
        case KeyEvent.KEYCODE_DPAD_LEFT: return LEFT;
        case KeyEvent.KEYCODE_DPAD_RIGHT: return RIGHT;
        case KeyEvent.KEYCODE_BUTTON_START: case KeyEvent.KEYCODE_ENTER: return START;
        case KeyEvent.KEYCODE_BUTTON_SELECT: case KeyEvent.KEYCODE_DEL: return SELECT;
        case KeyEvent.KEYCODE_BUTTON_Y: case KeyEvent.KEYCODE_S: return TRIANGLE;
        case KeyEvent.KEYCODE_BUTTON_B: case KeyEvent.KEYCODE_X: return CIRCLE;
        case KeyEvent.KEYCODE_BUTTON_A: case KeyEvent.KEYCODE_Z: return CROSS;
        case KeyEvent.KEYCODE_BUTTON_X: case KeyEvent.KEYCODE_A: return SQUARE;
        case KeyEvent.KEYCODE_BUTTON_L1: case KeyEvent.KEYCODE_BUTTON_L2:
        case KeyEvent.KEYCODE_Q: return L;
        case KeyEvent.KEYCODE_BUTTON_R1: case KeyEvent.KEYCODE_BUTTON_R2:
        case KeyEvent.KEYCODE_E: return R;
        default: return 0;
        }
    }

    private static boolean fromController(int sources) {
        // Comparing against the whole constant requires all of its bits, not just the shared
        // button-class bit that keyboards also report.
        return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
            || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /**
     * Implemented in the library loaded by the static initialiser above.
     */
    static native boolean nativeStart(String[] arguments, String[] environment, String log);
    static native void nativeSetSurface(Object surface, int width, int height);
    static native void nativeSetPaused(boolean paused);
    static native void nativeSetInput(int keys, int x, int y);
    static native void nativeSetSharp(boolean sharp);
    static native void nativeRequestClose();
    static native int nativeExitCode();
    static native String nativeUtilityMessage();
    static native String[] nativeOskDialog();
    static native void nativeOskRespond(long id, boolean accepted, String text);

    // Fits the first child into the largest 480x272 box that the layout allows.
    static final class AspectLayout extends FrameLayout {
        AspectLayout(Context context) { super(context); }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // super measures every child first; only the first child, the surface, is then
            // remeasured to the box, while the overlay and message keep their full-size
            // measurement.
            super.onMeasure(widthSpec, heightSpec);
            int available = getMeasuredWidth(), height = getMeasuredHeight();
            // Integer arithmetic: on a 2400x1080 layout, h = 2400*272/480 = 1360 is above 1080, so
            // h becomes 1080 and width 1080*480/272 = 1905; the surface's centre gravity then
            // centres that box.
            int width = available, h = available * 272 / 480;
            if (h > height) { h = height; width = h * 480 / 272; }
            getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }
}
