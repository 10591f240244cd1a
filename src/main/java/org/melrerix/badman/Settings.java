/*
 * Keeps launcher and game options in the private "settings" SharedPreferences, with each getter
 * supplying its default. launcherSettings turns the page-visible options into strings under the
 * page's keys. setFromLauncher validates a page key and value and writes the matching preference,
 * returning false for unknown keys or bad values. The chosen ISO's URI and name are stored as
 * well, together with whether a build from that ISO has completed.
 */
package org.melrerix.badman;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

final class Settings {
	/**
	 * These are the only renderer names setFromLauncher accepts.
	 */
	private static final String[] RENDERERS = { "cpu", "vulkan", "software" };
	private final SharedPreferences preferences;

	Settings(Context context) {
		preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	boolean skipIntro() { return preferences.getBoolean("skip_intro", false); }
	boolean sharpScaling() { return preferences.getBoolean("sharp_scaling", true); }
	boolean smoothMotion() { return preferences.getBoolean("smooth_motion", false); }
	boolean touchControls() { return preferences.getBoolean("touch_controls", true); }
	int deadzone() { return preferences.getInt("stick_deadzone", 20); }
	String renderer() { return preferences.getString("renderer", "cpu"); }
	boolean profile() { return preferences.getBoolean("profile", false); }
	boolean presentEveryVblank() { return preferences.getBoolean("present_every_vblank", false); }
	boolean performanceHint() { return preferences.getBoolean("performance_hint", true); }
	/**
	 * apply writes to disk asynchronously, but the getters see the new value at once.
	 */
	void set(String key, boolean value) { preferences.edit().putBoolean(key, value).apply(); }
	String isoUri() { return preferences.getString("iso_uri", ""); }
	String isoName() { return preferences.getString("iso_name", ""); }
	boolean isoPrepared() { return preferences.getBoolean("iso_prepared", false); }
	/**
	 * Choosing any ISO resets iso_prepared to false in the same edit as the URI and name.
	 */
	void setIso(String uri, String name) {
		preferences.edit().putString("iso_uri", uri).putString("iso_name", name)
				.putBoolean("iso_prepared", false).apply();
	}
	void setIsoPrepared() { set("iso_prepared", true); }

	/**
	 * Booleans become "1" or "0", the scaling flag becomes "nearest" or "smooth", and the deadzone
	 * becomes a decimal string, so the default 20 gives "20".
	 */
	JSONObject launcherSettings() {
		var result = new JSONObject();
		try {
			result.put("SkipIntro", skipIntro() ? "1" : "0");
			result.put("Filter", sharpScaling() ? "nearest" : "smooth");
			result.put("Interpolation", smoothMotion() ? "1" : "0");
			result.put("AndroidRenderer", renderer());
			result.put("AndroidTouch", touchControls() ? "1" : "0");
			result.put("StickDeadzone", String.valueOf(deadzone()));
		} catch (JSONException unexpected) {
			throw new IllegalStateException(unexpected);
		}
		return result;
	}

	boolean setFromLauncher(String key, String value) {
		// Worked once for all on/off keys: "1" gives flag true and valid, "0" gives flag false and
		// valid, and anything else is invalid.
		boolean flag = "1".equals(value);
		boolean valid = flag || "0".equals(value);
		switch (key) {
			case "SkipIntro" -> { if (!valid) return false; set("skip_intro", flag); }
			case "Filter" -> {
				if (!"nearest".equals(value) && !"smooth".equals(value)) return false;
				set("sharp_scaling", "nearest".equals(value));
			}
			case "Interpolation" -> { if (!valid) return false; set("smooth_motion", flag); }
			case "AndroidTouch" -> { if (!valid) return false; set("touch_controls", flag); }
			case "AndroidRenderer" -> {
				if (!Arrays.asList(RENDERERS).contains(value)) return false;
				preferences.edit().putString("renderer", value).apply();
			}
			case "StickDeadzone" -> {
				try {
					int percent = Integer.parseInt(value);
					// The deadzone accepts 0 to 50 in steps of 5. "25" is accepted, while "23",
					// "55" and non-numeric text return false.
					if (percent < 0 || percent > 50 || percent % 5 != 0) return false;
					preferences.edit().putInt("stick_deadzone", percent).apply();
				} catch (NumberFormatException ignored) { return false; }
			}
			default -> { return false; }
		}
		return true;
	}
}
