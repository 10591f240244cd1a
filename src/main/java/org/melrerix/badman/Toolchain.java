/*
 * Unpacks the compiler toolchain from the APK's toolchain.zip asset into files/toolchain and
 * describes its layout. prepare re-extracts only when the marker file's signature of update time
 * and version code differs from the installed package. It then reads toolchain.json for the
 * target, triple, API level and builtins and unwind paths, and rebuilds the aliases folder of
 * symbolic links to libraries in the app's native library directory. Callers use the resulting
 * paths, such as the per-API sysroot library folder and a colon-joined library search path.
 */
package org.melrerix.badman;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.system.ErrnoException;
import android.system.Os;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

final class Toolchain {
	final File root;
	final File aliases;
	final File sysroot;
	final File resource;
	final File include;
	final File builtins;
	final File unwind;
	final File entry;
	final String target;
	final String triple;
	final int api;
	final String libraries;

	/**
	 * A missing or mistyped manifest key throws JSONException, which prepare turns into an
	 * IOException.
	 */
	private Toolchain(Context context, File root, JSONObject manifest) throws JSONException {
		this.root = root;
		aliases = new File(root, "aliases");
		sysroot = new File(root, "sysroot");
		resource = new File(root, "resource");
		include = new File(root, "include");
		builtins = new File(root, manifest.getString("builtins"));
		unwind = new File(root, manifest.getString("unwind"));
		entry = new File(root, "source/game_entry.cpp");
		target = manifest.getString("target");
		triple = manifest.getString("triple");
		api = manifest.getInt("api");
		libraries = context.getApplicationInfo().nativeLibraryDir;
	}

	File library(String name) { return new File(libraries, name); }
	File apiLibraries() { return new File(sysroot, "usr/lib/" + triple + "/" + api); }
	/**
	 * The aliases folder comes first in the colon-separated path, so its link names are found
	 * before the native library directory is searched.
	 */
	String compilerLibraryPath() { return aliases.getPath() + ":" + libraries; }

	static Toolchain prepare(Context context) throws IOException {
		var root = new File(context.getFilesDir(), "toolchain");
		var marker = new File(root, ".unpacked");
		String signature;
		try {
			PackageInfo info = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			signature = info.lastUpdateTime + "/" + info.getLongVersionCode();
		} catch (Exception unexpected) {
			throw new IOException("Cannot read the app version", unexpected);
		}
		// read returns "" when the marker is absent, so the first run unpacks. The marker is
		// written last, so an interrupted unpack leaves no matching marker and is redone on the
		// next call.
		if (!signature.equals(read(marker))) {
			GameFiles.deleteTree(root);
			unpack(context, root);
			write(marker, signature);
		}
		try {
			var manifest = new JSONObject(read(new File(root, "toolchain.json")));
			var toolchain = new Toolchain(context, root, manifest);
			// The links are recreated on every call, whether or not the archive was unpacked.
			toolchain.link(manifest.getJSONObject("aliases"));
			return toolchain;
		} catch (JSONException unexpected) {
			throw new IOException("The packaged compiler description is damaged", unexpected);
		}
	}

	/**
	 * Names containing "/" or starting with "." are refused, so each link is a plain entry
	 * directly inside aliases. Each link points to the native library named by the name's value.
	 */
	private void link(JSONObject aliases) throws IOException, JSONException {
		GameFiles.deleteTree(this.aliases);
		if (!this.aliases.mkdirs()) throw new IOException("Cannot create the compiler library folder");
		for (Iterator<String> names = aliases.keys(); names.hasNext();) {
			var name = names.next();
			if (name.contains("/") || name.startsWith(".")) {
				throw new IOException("Invalid library name " + name);
			}
			try {
				Os.symlink(library(aliases.getString(name)).getPath(), new File(this.aliases, name).getPath());
			} catch (ErrnoException unexpected) {
				throw new IOException("Cannot link " + name, unexpected);
			}
		}
	}

	/**
	 * Each entry's canonical path must start with the destination plus a separator, so "../x" is
	 * refused. The trailing separator also stops a sibling folder such as "toolchain-old" from
	 * matching.
	 */
	private static void unpack(Context context, File destination) throws IOException {
		if (!destination.mkdirs()) throw new IOException("Cannot create the compiler folder");
		String prefix = destination.getCanonicalPath() + File.separator;
		try (var input = new ZipInputStream(context.getAssets().open("toolchain.zip"))) {
			byte[] buffer = new byte[1 << 16];
			for (ZipEntry entry; (entry = input.getNextEntry()) != null;) {
				var output = new File(destination, entry.getName());
				if (!output.getCanonicalPath().startsWith(prefix)) {
					throw new IOException("Invalid compiler file " + entry.getName());
				}
				if (entry.isDirectory()) { output.mkdirs(); continue; }
				output.getParentFile().mkdirs();
				try (OutputStream stream = new FileOutputStream(output)) {
					// ZipInputStream reads stop at the end of the current entry, so this loop
					// copies exactly one file.
					for (int count; (count = input.read(buffer)) > 0;) stream.write(buffer, 0, count);
				}
			}
		}
	}

	/**
	 * A missing or unreadable file yields "", which callers can compare or parse directly.
	 */
	static String read(File file) {
		if (!file.isFile()) return "";
		try (InputStream input = new FileInputStream(file)) {
			var bytes = new ByteArrayOutputStream();
			GameFiles.copy(input, bytes);
			return bytes.toString("UTF-8");
		} catch (IOException unexpected) {
			return "";
		}
	}

	/**
	 * Writing to a .partial file and then renaming it means the target never holds half-written
	 * text.
	 */
	static void write(File file, String text) throws IOException {
		var temporary = new File(file.getPath() + ".partial");
		try (OutputStream output = new FileOutputStream(temporary)) {
			output.write(text.getBytes(StandardCharsets.UTF_8));
		}
		if (!temporary.renameTo(file)) throw new IOException("Cannot write " + file);
	}
}
