/*
 * Answers GameActivity's natives from static fields that reset() restores and a test can read or
 * set. nativeStart logs its arguments and paired environment entries, and fails with exitCode 1
 * unless BADMAN_GAME_LIBRARY names an existing file. Otherwise exitCode stays -1 until
 * nativeRequestClose sets it to 0.
 */
package org.melrerix.badman;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for libbadman_android, the game's runtime and renderer, which belongs to the native
 * half and is not here. Under Robolectric no native library loads, so this shadow answers
 * GameActivity's natives: nativeStart writes what it was given to the log and runs "the game"
 * until nativeRequestClose; the rest is kept here for a test to read or set.
 */
@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowActivity {
    static volatile int exitCode;
    static Object surface;
    static boolean paused, sharp;
    static int keys, x, y;
    /** Set by a test; the runtime has none of its own. */
    static String utilityMessage;
    static String[] keyboardRequest;
    static String keyboardAnswer;

    static void reset() {
        exitCode = -1;
        surface = null;
        paused = sharp = false;
        keys = 0;
        x = y = 128;
        utilityMessage = "";
        keyboardRequest = null;
        keyboardAnswer = null;
    }

    static { reset(); }

    @Implementation
    protected static boolean nativeStart(String[] arguments, String[] environment, String log) {
        String library = null;
        try (PrintWriter output = new PrintWriter(new FileWriter(log))) {
            output.println(String.join(" ", arguments));
            for (int index = 0; index + 1 < environment.length; index += 2) {
                output.println(environment[index] + "=" + environment[index + 1]);
                if (environment[index].equals("BADMAN_GAME_LIBRARY")) library = environment[index + 1];
            }
            if (library == null || !new File(library).isFile()) {
                output.println("Cannot load the game library " + library + ": no such file");
                exitCode = 1;
                return false;
            }
        } catch (IOException error) {
            exitCode = 1;
            return false;
        }
        exitCode = -1;
        return true;
    }

    @Implementation protected static void nativeSetSurface(Object surface, int width, int height) {
        ShadowGameActivity.surface = surface;
    }
    @Implementation protected static void nativeSetPaused(boolean paused) { ShadowGameActivity.paused = paused; }
    @Implementation protected static void nativeSetInput(int keys, int x, int y) {
        ShadowGameActivity.keys = keys;
        ShadowGameActivity.x = x;
        ShadowGameActivity.y = y;
    }
    @Implementation protected static void nativeSetSharp(boolean sharp) { ShadowGameActivity.sharp = sharp; }
    @Implementation protected static void nativeRequestClose() { if (exitCode < 0) exitCode = 0; }
    @Implementation protected static int nativeExitCode() { return exitCode; }
    @Implementation protected static String nativeUtilityMessage() { return utilityMessage; }
    @Implementation protected static String[] nativeOskDialog() { return keyboardRequest; }
    @Implementation protected static void nativeOskRespond(long id, boolean accepted, String text) {
        keyboardAnswer = id + (accepted ? " OK " : " Cancel ") + text;
        keyboardRequest = null;
    }
}
