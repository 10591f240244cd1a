/*
 * Hosts the launcher page in a WebView and relays messages between that page and the build service
 * that prepares the game from a user-chosen ISO. Every page request goes through serve, which
 * answers two local host names: launcher files come from the APK assets and art comes from the
 * game files folder. The page sends requests through a JavaScript bridge whose messages are posted
 * to the main thread and dispatched by type. Replies go out as JSON events passed to
 * window.badmanReceive, but only once the page has reported "ready". While a job runs, refresh
 * polls the service's shared static status every 250 ms and forwards stage, progress and finish
 * events.
 */
package org.melrerix.badman;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.OpenableColumns;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class LauncherActivity extends Activity {
	static final String NAME = "Badman Recompiled";
	/**
	 * 1200 shifted left by 20 is 1200 MiB (1,258,291,200 bytes). startBuild compares free space
	 * with it and reports it back as 1200 MB by shifting right by 20.
	 */
	private static final long NEEDED_SPACE = 1200L << 20;

	/**
	 * Neither host is fetched from the network, because serve answers every intercepted request
	 * with a response, using a 404 for anything it does not recognise.
	 */
	private static final String PAGE = "launcher.local";
	private static final String ART = "art.local";
	private static final int PICK_ISO = 1;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * A single Runnable instance lets removeCallbacks(poll) cancel every pending refresh before a
	 * new one is scheduled.
	 */
	private final Runnable poll = this::refresh;
	private WebView web;
	private Settings settings;
	/**
	 * pageReady gates send. busyShown, lastProgress and lastFraction stop refresh from resending
	 * unchanged busy, status and progress events during a job, and -1 marks that no progress has
	 * been sent yet.
	 */
	private boolean pageReady;
	private boolean busyShown;
	private String lastProgress = "";
	private float lastFraction = -1;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		settings = new Settings(this);
		getWindow().setStatusBarColor(Color.rgb(4, 46, 71));
		getWindow().setNavigationBarColor(Color.rgb(61, 150, 202));

		web = new WebView(this);
		web.setBackgroundColor(Color.rgb(15, 65, 98));
		WebSettings webSettings = web.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// With file and content access off, local data reaches the page only through serve.
		webSettings.setAllowFileAccess(false);
		webSettings.setAllowContentAccess(false);
		webSettings.setTextZoom(100);
		web.addJavascriptInterface(new Bridge(), "BadmanAndroid");
		web.setWebViewClient(new WebViewClient() {
			@Override public WebResourceResponse shouldInterceptRequest(WebView view,
					WebResourceRequest request) {
				return serve(request.getUrl());
			}
			// Returning true cancels every navigation the page starts, so the view stays on the
			// launcher. The loadUrl call below does not pass through this method.
			@Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return true;
			}
		});
		setContentView(web);
		web.loadUrl("https://" + PAGE + "/index.html");
		// The "play" extra launches the game straight away, but only when nothing is missing; the
		// launcher page still loads underneath.
		if (getIntent().getBooleanExtra("play", false)
				&& new GameFiles(this).missing() == null) play();
	}

	@Override protected void onResume() {
		super.onResume();
		// Restarts the polling that onPause stopped and picks up a job that finished while the
		// activity was paused.
		refresh();
	}

	@Override protected void onPause() {
		handler.removeCallbacks(poll);
		super.onPause();
	}

	@Override protected void onDestroy() {
		web.destroy();
		super.onDestroy();
	}

	@Override public void onBackPressed() {
		// evaluateJavascript delivers the JSON form of the result, so only a literal true keeps
		// the activity open. False, null or an absent handler finishes it.
		web.evaluateJavascript("window.badmanBack ? window.badmanBack() : false", result -> {
			if (!"true".equals(result)) finish();
		});
	}

	private WebResourceResponse serve(Uri uri) {
		String path = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/", "");
		try {
			if (PAGE.equals(uri.getHost()) && !path.contains("..")) {
				return file(path, getAssets().open("launcher/" + path));
			}
			if (ART.equals(uri.getHost()) && path.matches("[a-z]+\\.png")) {
				var art = new File(new GameFiles(this).art(), path);
				if (art.isFile()) return file(path, new FileInputStream(art));
			}
		} catch (IOException ignored) {}
		return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
				Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
	}

	/**
	 * The MIME type is chosen by extension, and a charset is given only for text types. For
	 * example, "index.html" gives text/html with utf-8, and "logo.png" gives image/png with a null
	 * encoding.
	 */
	private static WebResourceResponse file(String path, InputStream data) {
		String mime = path.endsWith(".html") ? "text/html"
				: path.endsWith(".css") ? "text/css"
				: path.endsWith(".js") ? "text/javascript"
				: path.endsWith(".svg") ? "image/svg+xml"
				: path.endsWith(".ttf") ? "font/ttf"
				: path.endsWith(".png") ? "image/png"
				: "application/octet-stream";
		return new WebResourceResponse(mime, mime.startsWith("text/") ? "utf-8" : null, data);
	}

	/**
	 * JavascriptInterface methods run on a WebView thread, so postMessage hands parsing and
	 * dispatch to the main-thread handler. Malformed JSON is dropped.
	 */
	private final class Bridge {
		@JavascriptInterface public void postMessage(String encoded) {
			handler.post(() -> {
				try { receive(new JSONObject(encoded)); } catch (JSONException ignored) {}
			});
		}
	}

	/**
	 * Unknown types are ignored. For "set", a running job or a rejected value triggers
	 * sendSettings, which resends the stored values so the page's control returns to them.
	 */
	private void receive(JSONObject request) {
		switch (request.optString("type")) {
			case "ready" -> {
				pageReady = true;
				busyShown = false;
				sendInit();
				refresh();
			}
			case "browse" -> {
				if (BuildService.status.running) {
					toast("Please wait for the current job to finish.");
				} else if ("iso".equals(request.optString("target"))) chooseIso();
			}
			case "prepare" -> prepare(false);
			case "reprepare" -> prepare(true);
			case "cancel" -> {
				if (BuildService.status.running) {
					startService(new Intent(this, BuildService.class).setAction("cancel"));
				} else toast("Nothing is being prepared.");
			}
			case "verify" -> verify();
			case "play" -> play();
			case "set" -> {
				if (BuildService.status.running) {
					toast("Settings can be changed after the current job finishes.");
					sendSettings();
				} else if (!settings.setFromLauncher(request.optString("key"), request.optString("value"))) {
					toast("That option value is not supported.");
					sendSettings();
				}
			}
			default -> {}
		}
	}

	/**
	 * values alternate key and value, and a trailing unpaired value is ignored. For example,
	 * send("toast", "text", "Hi") evaluates window.badmanReceive({"type":"toast","text":"Hi"}).
	 * Events sent before "ready" are dropped; sendInit then supplies the full state.
	 */
	private void send(String type, Object... values) {
		if (!pageReady) return;
		var event = new JSONObject();
		try {
			event.put("type", type);
			for (int i = 0; i + 1 < values.length; i += 2) event.put((String) values[i], values[i + 1]);
		} catch (JSONException unexpected) {
			throw new IllegalStateException(unexpected);
		}
		web.evaluateJavascript("window.badmanReceive(" + event + ")", null);
	}

	private void toast(String message) { send("toast", "text", message); }
	private void status(String message, String kind) {
		send("status", "text", message, "kind", kind);
	}

	private JSONObject launcherSettings() {
		var values = settings.launcherSettings();
		try {
			values.put("ISO", settings.isoName());
			// Free bytes shifted right by 20 give whole MB. For example, 3500 MB shows as "3.4 GB"
			// and 800 MB as "800 MB". Locale.ROOT keeps the decimal point a dot.
			long freeMB = new StatFs(getFilesDir().getPath()).getAvailableBytes() >> 20;
			values.put("DataDirectory", "This phone, " + (freeMB >= 1024
					? String.format(Locale.ROOT, "%.1f GB", freeMB / 1024.0) : freeMB + " MB") + " free");
		} catch (JSONException unexpected) {
			throw new IllegalStateException(unexpected);
		}
		return values;
	}
	private void sendSettings() { send("settings", "settings", launcherSettings()); }

	/**
	 * There are three cases. Nothing missing reports ready with progress 1. Prepared files with
	 * something missing name that item. Otherwise the user is asked for an ISO.
	 */
	private void sendInit() {
		var files = new GameFiles(this);
		var missing = files.missing();
		var message = missing == null ? "Your game is prepared. Press Play to launch."
				: files.prepared() ? "Not ready: " + missing + ". Press Prepare and build."
				: "Choose your ISO, then Prepare and build.";
		send("init", "platform", "android", "name", NAME, "art", "https://" + ART + "/",
				"settings", launcherSettings(), "status", message,
				"statusKind", missing == null ? "ok" : "", "progress", missing == null ? 1.0 : 0.0);
	}

	private void refresh() {
		handler.removeCallbacks(poll);
		// Returning here before the finished flag is read keeps a job's result until the page is
		// ready to receive it.
		if (!pageReady) return;
		var state = BuildService.status;
		if (state.running) {
			// The first poll of a job shows the busy state and resets the duplicate checks, so
			// that job's first stage and progress are sent.
			if (!busyShown) {
				busyShown = true;
				lastProgress = "";
				lastFraction = -1;
				send("busy", "busy", true, "play", false, "clear", true);
			}
			// Stage "Extracting" with detail "3/10" becomes "Extracting: 3/10"; an empty detail
			// leaves just the stage.
			var text = state.detail.isEmpty() ? state.stage : state.stage + ": " + state.detail;
			if (!text.isEmpty() && !text.equals(lastProgress)) {
				lastProgress = text;
				status(text, "");
			}
			if (state.progress != lastFraction) {
				lastFraction = state.progress;
				send("progress", "value", (double) state.progress, "active", true);
			}
			handler.postDelayed(poll, 250);
			return;
		}
		if (state.finished) {
			// Clearing the shared flag consumes the result, so later refreshes from resume or
			// "ready" do not report it again. A successful ISO build marks the stored ISO
			// prepared, and a failure keeps its last progress value.
			state.finished = false;
			if (!state.failed && state.fromIso) settings.setIsoPrepared();
			send("progress", "value", state.failed ? state.progress : 1.0, "active", false);
			send("finished", "code", state.failed ? 1 : 0, "play", false);
			if (state.failed) status(state.error, "bad");
			sendSettings();
		}
		// Resetting busyShown lets the next job send its busy event again.
		busyShown = false;
	}

	private void chooseIso() {
		startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
				.addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_ISO);
	}

	@Override protected void onActivityResult(int request, int result, Intent picked) {
		super.onActivityResult(request, result, picked);
		// Other request codes, a cancelled picker or a result without a URI are ignored.
		if (request != PICK_ISO || result != RESULT_OK || picked == null || picked.getData() == null) return;
		var uri = picked.getData();
		try {
			// A persistable grant keeps the URI readable in later sessions. Providers that do not
			// offer one throw SecurityException, and the choice is still stored.
			getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} catch (SecurityException ignored) {}
		// setIso also clears the prepared flag, so the next Prepare builds from this ISO.
		settings.setIso(uri.toString(), displayName(uri));
		sendSettings();
		status("ISO chosen. Press Prepare and build.", "");
	}

	private String displayName(Uri uri) {
		try (Cursor cursor = getContentResolver().query(uri, new String[] {
				OpenableColumns.DISPLAY_NAME }, null, null, null)) {
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
				return cursor.getString(0);
			}
		} catch (RuntimeException ignored) {}
		String segment = uri.getLastPathSegment();
		// The fallback order is the provider's display name, then the URI's last path segment,
		// then a fixed label.
		return segment == null ? "Your ISO" : segment;
	}

	/**
	 * force comes from "reprepare". Without it, prepared files and no new ISO mean either a
	 * rebuild without an ISO (startBuild(null)) if something is missing, or just a report.
	 * Example: force false, files prepared, an ISO chosen but not yet prepared, so newIso is true
	 * and startBuild(iso) runs.
	 */
	private void prepare(boolean force) {
		if (BuildService.status.running) {
			toast("Please wait for the current job to finish.");
			return;
		}
		var files = new GameFiles(this);
		var iso = settings.isoUri().isEmpty() ? null : Uri.parse(settings.isoUri());
		boolean newIso = iso != null && !settings.isoPrepared();
		if (!force && files.prepared() && !newIso) {
			if (files.missing() != null) startBuild(null);
			else status("Your game is already prepared and compiled. Press Play to launch.", "ok");
			return;
		}
		if (iso == null) {
			toast("Choose your game ISO first.");
			status("Choose your ISO, then Prepare and build.", "bad");
			return;
		}
		startBuild(iso);
	}

	private void startBuild(Uri iso) {
		long available = new StatFs(getFilesDir().getPath()).getAvailableBytes();
		if (available < NEEDED_SPACE) {
			status("Preparing the game needs about " + (NEEDED_SPACE >> 20) + " MB free; "
					+ (available >> 20) + " MB are free.", "bad");
			return;
		}
		// Notification permission is requested at runtime on API 33 and above. The request is
		// asynchronous, so the service starts without waiting for the answer.
		if (Build.VERSION.SDK_INT >= 33) {
			requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 0);
		}
		var work = new Intent(this, BuildService.class);
		if (iso != null) work.putExtra(BuildService.EXTRA_ISO, iso.toString())
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startForegroundService(work);
		// Polling starts 250 ms later so the launcher shows the job's progress.
		handler.postDelayed(poll, 250);
	}

	private void verify() {
		var missing = new GameFiles(this).missing();
		send("progress", "value", missing == null ? 1.0 : 0.0, "active", false);
		if (missing == null) status("Local build verified. Press Play to launch.", "ok");
		else status("Not ready: " + missing + ".", "bad");
	}

	private void play() {
		if (BuildService.status.running) {
			toast("Please wait for the current job to finish.");
			return;
		}
		var files = new GameFiles(this);
		var missing = files.missing();
		if (missing != null) {
			status("Not ready: " + missing + ". Press Prepare and build.", "bad");
			return;
		}
		try {
			// Fonts and saves are set up before the game starts, and an IOException there is shown
			// as the status instead.
			files.installFonts();
			files.createSaves();
		} catch (IOException unexpected) {
			status("Cannot start: " + unexpected.getMessage(), "bad");
			return;
		}
		startActivity(new Intent(this, GameActivity.class));
	}
}
