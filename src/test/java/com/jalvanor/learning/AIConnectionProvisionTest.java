/*
 * Tests the StudyFiles plugin's AI connection provision. readAIConnectionProvision reads a JSON
 * file from the files folder and returns the trimmed baseUrl and accessToken with a revision.
 * finishAIConnectionProvision, given that revision, deletes the file. Each test starts a fresh
 * Host, pushes the file as adb would, and asserts on the replies and on whether the file still
 * exists.
 */
package com.jalvanor.learning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AIConnectionProvisionTest {
    /**
     * 30 characters; the invalid cases use a shorter token and two copies joined by a space.
     */
    private static final String TOKEN = "abcdefghijklmnopqrstuvwxyz0123";
    private Host host;
    private File file;

    @Before
    public void start() {
        host = Host.start();
        // The same file that push writes through the data-folder path files/ai-connection.json.
        file = new File(host.activity().getFilesDir(), "ai-connection.json");
    }

    private void push(String baseUrl, String accessToken) throws Exception {
        host.push("files/ai-connection.json", new JSONObject().put("baseUrl", baseUrl).put("accessToken", accessToken).toString());
    }

    private JSONObject read() throws Exception {
        return host.call("StudyFiles", "readAIConnectionProvision", new JSONObject());
    }

    private JSONObject finish(String revision) throws Exception {
        return host.call("StudyFiles", "finishAIConnectionProvision", new JSONObject().put("revision", revision));
    }

    @Test
    public void readsThenFinishesTheProvision() throws Exception {
        // Spaces around both values must be trimmed away in the reply.
        push(" https://ai.example.test/v1 ", " " + TOKEN + " ");
        JSONObject provision = read().getJSONObject("data");
        assertTrue(provision.getBoolean("available"));
        assertEquals("https://ai.example.test/v1", provision.getString("baseUrl"));
        assertEquals(TOKEN, provision.getString("accessToken"));
        assertEquals(44, provision.getString("revision").length());

        assertTrue(finish(provision.getString("revision")).getBoolean("success"));
        assertFalse(file.exists());
        // Once finished, a second read reports the provision as unavailable rather than failing.
        assertFalse(read().getJSONObject("data").getBoolean("available"));
    }

    @Test
    public void keepsAFileThatChangedAfterItWasRead() throws Exception {
        push("https://ai.example.test/v1", TOKEN);
        String revision = read().getJSONObject("data").getString("revision");
        // Rewriting the file after the read makes the earlier revision stale, so finish refuses
        // and leaves the file in place.
        push("https://ai.example.test/v2", TOKEN);
        assertEquals("PROVISION_CHANGED", finish(revision).getJSONObject("error").getString("code"));
        assertTrue(file.exists());
    }

    @Test
    public void rejectsAnInvalidFileOrRevision() throws Exception {
        // The URL is plain http, the token too short, the URL has a query, the token holds a
        // space, and the URL is over 16 KiB.
        String[][] invalid = {{"http://ai.example.test/v1", TOKEN}, {"https://ai.example.test/v1", "short-token"},
            {"https://ai.example.test/v1?key=1", TOKEN}, {"https://ai.example.test/v1", TOKEN + " " + TOKEN},
            {"https://ai.example.test/" + "v".repeat(16 * 1024), TOKEN}};
        for (String[] provision : invalid) {
            push(provision[0], provision[1]);
            // The token is the assertion message, to tell the failing case apart.
            assertEquals(provision[1], "PROVISION_INVALID", read().getJSONObject("error").getString("code"));
        }
        // Content that is not JSON at all is also rejected as invalid.
        host.push("files/ai-connection.json", "baseUrl=https://ai.example.test/v1");
        assertEquals("PROVISION_INVALID", read().getJSONObject("error").getString("code"));
        // A short revision and two 44-character revisions are each refused without touching the
        // file.
        for (String revision : new String[] {"abc=", "A".repeat(44), "A".repeat(42) + "=="}) {
            assertEquals("PROVISION_INVALID", finish(revision).getJSONObject("error").getString("code"));
        }
        assertTrue(file.exists());
    }

    @Test
    public void offersNothingInABuildThatIsNotDebuggable() throws Exception {
        push("https://ai.example.test/v1", TOKEN);
        String revision = read().getJSONObject("data").getString("revision");
        // Clearing FLAG_DEBUGGABLE on the live ApplicationInfo makes the same running activity
        // answer as a release build, so the plugin must read the flag at call time.
        host.activity().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertFalse(read().getJSONObject("data").getBoolean("available"));
        assertEquals("PROVISION_INVALID", finish(revision).getJSONObject("error").getString("code"));
        assertTrue(file.exists());
    }
}
