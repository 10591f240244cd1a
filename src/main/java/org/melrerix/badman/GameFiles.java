/*
 * Maps the app's internal storage layout for the game and checks whether it is ready to launch.
 * Every path is built fresh from the app files directory; missing reports the first missing step,
 * in the order extract, font module, compile, then compares the build stamp with runtimeIdentity,
 * which writeStamp also writes, so a rebuild clears that last check. It also installs font assets,
 * creates the saves folder with an owner marker, and provides stream copying, SHA-256 hex hashing,
 * link-aware recursive deletion and log tailing.
 */
package org.melrerix.badman;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

final class GameFiles {
    /**
     * Written once into the owner marker file when createSaves creates the Saves folder.
     */
    static final String SAVES_OWNER =
        "MelreRix Badman player storage\nschema=1\n";
    private final Context context;
    private final File root;

    GameFiles(Context context) {
        this.context = context;
        root = context.getFilesDir();
    }

    /**
     * No accessor creates anything except logs.
     */
    File dataRoot() { return new File(root, "game"); }
    File executable() { return new File(dataRoot(), "PSP_GAME/SYSDIR/EBOOT_DECRYPTED.ELF"); }
    File fontModule() { return new File(dataRoot(), "prepared/libfont-fixed.elf"); }
    File saves() { return new File(dataRoot(), "Saves"); }
    File buildDirectory() { return new File(root, "build"); }
    File gameLibrary() { return new File(buildDirectory(), "libbadman_game.so"); }
    File stamp() { return new File(buildDirectory(), "build.json"); }
    File setup() { return new File(root, "setup"); }
    File fonts() { return new File(root, "fonts"); }
    File logs() {
        // The directory is created on every call, so gameLog always points into an existing
        // folder.
        File directory = new File(root, "logs");
        directory.mkdirs();
        return directory;
    }
    File gameLog() { return new File(logs(), "game.log"); }
    File art() { return new File(root, "art"); }

    JSONObject facts() throws IOException {
        try (InputStream input = context.getAssets().open("profile.json")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            copy(input, buffer);
            return new JSONObject(buffer.toString("UTF-8"));
        } catch (JSONException exception) {
            throw new IOException("The packaged profile facts are damaged", exception);
        }
    }

    boolean prepared() {
        // Checks only the extracted files; missing also checks the compiled library and its stamp.
        return executable().isFile() && fontModule().isFile();
    }

    String missing() {
        if (!executable().isFile())
            return "the game has not been prepared from your ISO yet";
        if (!fontModule().isFile())
            return "the prepared font module is missing";
        if (!gameLibrary().isFile())
            return "the game has not been compiled on this phone yet";
        String expected = runtimeIdentity();
        // trim removes the newline that writeStamp appends, so a fresh stamp compares equal.
        if (!expected.equals(Toolchain.read(stamp()).trim()))
            return "this version of the app needs the game compiled again";
        return null;
    }

    String runtimeIdentity() {
        try {
            return "game_interface=" + facts().getString("game_interface");
        } catch (Exception exception) {
            return "interface unavailable";
        }
    }

    void writeStamp() throws IOException {
        Toolchain.write(stamp(), runtimeIdentity() + "\n");
    }

    void installFonts() throws IOException {
        File target = fonts();
        target.mkdirs();
        for (String name : context.getAssets().list("fonts")) {
            File destination = new File(target, name);
            // Existing fonts are skipped; copying into a .partial file and renaming means an
            // interrupted copy never leaves a file under the final name that this check would
            // accept.
            if (destination.isFile()) continue;
            try (InputStream input = context.getAssets().open("fonts/" + name)) {
                File partial = new File(target, name + ".partial");
                try (OutputStream output = new FileOutputStream(partial)) {
                    copy(input, output);
                }
                if (!partial.renameTo(destination))
                    throw new IOException("Cannot install font " + name);
            }
        }
    }

    void createSaves() throws IOException {
        File directory = saves();
        // The marker is written only when the folder is newly created.
        if (directory.exists()) return;
        if (!directory.mkdirs()) throw new IOException("Cannot create the Saves folder");
        try (FileOutputStream output = new FileOutputStream(
                new File(directory, ".badman-saves-owner"))) {
            output.write(SAVES_OWNER.getBytes(StandardCharsets.UTF_8));
        }
    }

    static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[65536];
        // Copies in 64 KiB chunks until read returns no more bytes.
        for (int read; (read = input.read(buffer)) > 0; output.write(buffer, 0, read));
    }

    static String sha256(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) > 0; ) digest.update(buffer, 0, read);
            return hex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException(exception);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        // Masking with 0xff avoids sign extension, so the byte -1 becomes ff rather than ffffffff.
        for (byte value : bytes) result.append(String.format("%02x", value & 0xff));
        return result.toString();
    }

    // Symbolic links are removed without following them into their targets.
    static void deleteTree(File target) {
        // Children are deleted before their parent because a directory must be empty to be
        // removed; failed deletes are ignored.
        File[] children = isLink(target) ? null : target.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        target.delete();
    }

    private static boolean isLink(File file) {
        try {
            return Files.isSymbolicLink(file.toPath());
        } catch (Exception ignored) {
            return false;
        }
    }

    // Returns up to the last given number of lines from the final 8 KiB of the file.
    static String tail(File file, int lines) {
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            // For a 20000-byte file, start is 11808 and 8192 bytes are read, so the first row may
            // be a partial line; smaller files are read whole.
            long start = Math.max(0, input.length() - 8192);
            byte[] data = new byte[(int) (input.length() - start)];
            input.seek(start);
            input.readFully(data);
            String[] rows = new String(data, StandardCharsets.UTF_8).split("\n");
            StringBuilder result = new StringBuilder();
            for (int index = Math.max(0, rows.length - lines); index < rows.length; index++)
                result.append(rows[index]).append('\n');
            return result.toString().trim();
        } catch (IOException exception) {
            // Any read failure, including a missing log, returns a message instead of throwing.
            return "No log is available (" + exception.getMessage() + ").";
        }
    }
}
