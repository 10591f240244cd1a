/*
 * Tests of the launcher screen as the page sees it: the page the WebView loads, the init answer to
 * ready, what its request interception serves, and how browse, set, verify and back are answered.
 * Messages go in through AppTest.post and come back as the scripts that received and last parse.
 */
package org.melrerix.badman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class LauncherTest extends AppTest {
    /**
     * Calls the WebViewClient's shouldInterceptRequest directly with a bare main-frame GET without
     * headers, as the WebView would for a page request.
     */
    WebResourceResponse fetch(String url) {
        WebView web = Phone.web(launcher);
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test
    public void opensThePageAndAnswersReadyWithInit() throws Exception {
        // The page loads from an https address whose host the client serves itself.
        assertEquals("https://launcher.local/index.html", shadowOf(Phone.web(launcher)).getLastLoadedUrl());
        JSONObject init = last("init");
        assertEquals("Badman Recompiled", init.getString("name"));
        assertEquals("Choose your ISO, then Prepare and build.", init.getString("status"));
        // Settings arrive as strings; StickDeadzone starts at "20", and DataDirectory holds a
        // description with the free space rather than a path.
        assertEquals("20", init.getJSONObject("settings").getString("StickDeadzone"));
        assertEquals("This phone, 2.0 GB free", init.getJSONObject("settings").getString("DataDirectory"));
    }

    @Test
    public void servesThePageAndArtOnly() throws Exception {
        WebResourceResponse page = fetch("https://launcher.local/index.html");
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8)
            .contains("BadmanAndroid.postMessage"));
        // A path climbing out of the page folder and any other host both get a 404 instead of a
        // file.
        assertEquals(404, fetch("https://launcher.local/../profile.json").getStatusCode());
        assertEquals(404, fetch("https://elsewhere.example/index.html").getStatusCode());
        File art = new GameFiles(launcher).art();
        art.mkdirs();
        // Two files sit in the art folder, but only cover.png is served; Cover2.png gets a 404
        // even though it exists.
        Files.write(new File(art, "cover.png").toPath(), new byte[] { 1 });
        Files.write(new File(art, "Cover2.png").toPath(), new byte[] { 1 });
        assertEquals("image/png", fetch("https://art.local/cover.png").getMimeType());
        assertEquals(404, fetch("https://art.local/Cover2.png").getStatusCode());
    }

    @Test
    public void browseStoresTheChosenIso() throws Exception {
        // The picker is an ACTION_OPEN_DOCUMENT request; the chosen URI is stored, and the page's
        // settings show only the file name.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, choose(ISO).getAction());
        assertEquals(Uri.fromFile(ISO.getAbsoluteFile()).toString(), new Settings(launcher).isoUri());
        assertEquals("game.iso", last("settings").getJSONObject("settings").getString("ISO"));
        assertEquals("ISO chosen. Press Prepare and build.", last("status").getString("text"));
    }

    @Test
    public void setStoresAcceptedValuesAndRefusesOthers() throws Exception {
        post("{\"type\":\"set\",\"key\":\"StickDeadzone\",\"value\":\"25\"}");
        assertEquals(25, new Settings(launcher).deadzone());
        assertEquals(null, last("toast"));
        // An unknown key and an unsupported deadzone value are both refused with the same toast,
        // and the settings sent back still show 25. Clearing sent first keeps last to the answers
        // to this post.
        for (String refused : new String[] { "{\"key\":\"Volume\",\"value\":\"1\"}",
                "{\"key\":\"StickDeadzone\",\"value\":\"22\"}" }) {
            Phone.sent.clear();
            post(refused.replace("{", "{\"type\":\"set\","));
            assertEquals("That option value is not supported.", last("toast").getString("text"));
            assertEquals("25", last("settings").getJSONObject("settings").getString("StickDeadzone"));
        }
        // While a job runs, every set is refused with its own toast and the stored value stays.
        BuildService.status.running = true;
        post("{\"type\":\"set\",\"key\":\"StickDeadzone\",\"value\":\"30\"}");
        assertEquals("Settings can be changed after the current job finishes.", last("toast").getString("text"));
        assertEquals(25, new Settings(launcher).deadzone());
    }

    @Test
    public void verifyReportsWhatIsMissing() throws Exception {
        // Verify before any build reports what is missing, with kind "bad".
        post("{\"type\":\"verify\"}");
        JSONObject status = last("status");
        assertEquals("Not ready: the game has not been prepared from your ISO yet.", status.getString("text"));
        assertEquals("bad", status.getString("kind"));
    }

    @Test
    public void backLeavesOnlyWhenThePageSaysSo() throws Exception {
        // Back asks the page through evaluateJavascript, and the callback's answer decides: "true"
        // keeps the launcher open, and "null" lets it finish.
        launcher.onBackPressed();
        shadowOf(Phone.web(launcher)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(launcher.isFinishing());
        launcher.onBackPressed();
        shadowOf(Phone.web(launcher)).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(launcher.isFinishing());
    }
}
