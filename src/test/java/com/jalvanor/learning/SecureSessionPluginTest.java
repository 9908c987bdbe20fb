/*
 * Robolectric tests that drive the SecureSession plugin through Host.call, passing a method name
 * and JSON options and reading back a JSON reply that holds success, error.message or data. A
 * fresh Host is started before each test. The tests also open the plugin's record file directly to
 * check what is stored, what is rejected and what is deleted.
 */
package com.jalvanor.learning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureSessionPluginTest {
    /**
     * The token is 40 characters long, and the cases below cut or extend it: 31 characters is
     * rejected, 32 is accepted and 4,097 is rejected.
     */
    private static final String TOKEN = "abcdefghijklmnopqrstuvwxyz0123456789ABCD";
    private static final String REQUEST_ID = "3f2b8c1e-5d4a-4b7e-9c21-0a1b2c3d4e5f";
    private Host host;
    private File record;

    @Before
    public void start() {
        host = Host.start();
        record = new File(host.activity().getNoBackupFilesDir(), "account-session.bin");
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return host.call("SecureSession", method, options);
    }

    private JSONObject write(String token, String requestId) throws Exception {
        // putOpt skips a null value, so passing null sends no requestId key at all.
        return call("write", new JSONObject().put("refreshToken", token).putOpt("requestId", requestId));
    }

    private JSONObject readData() throws Exception {
        return call("read", new JSONObject()).getJSONObject("data");
    }

    @Test
    public void writesReadsAndClearsTheSession() throws Exception {
        assertTrue(write(TOKEN, REQUEST_ID).getBoolean("success"));
        // The record on disk must not hold the token as plain UTF-8 text.
        assertFalse(new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8).contains(TOKEN));
        assertEquals(TOKEN, readData().getString("refreshToken"));
        assertEquals(REQUEST_ID, readData().getString("requestId"));

        // A write without requestId removes the earlier requestId instead of keeping it.
        assertTrue(write(TOKEN + "2", null).getBoolean("success"));
        assertEquals(TOKEN + "2", readData().getString("refreshToken"));
        assertFalse(readData().has("requestId"));

        assertTrue(call("clear", new JSONObject()).getBoolean("success"));
        assertFalse(record.exists());
        // After clear, read still succeeds, but it returns an empty data object.
        assertEquals(0, readData().length());
    }

    @Test
    public void rejectsBadTokensAndRequestIdsAndKeepsTheSession() throws Exception {
        write(TOKEN, REQUEST_ID);
        // Each of these is rejected: 10 characters, 31 characters, 4,097 characters, an inner
        // space, an inner CR LF, and surrounding newlines.
        String[] tokens = {"0123456789", TOKEN.substring(0, 31), TOKEN + "x".repeat(4057), TOKEN + " x",
            TOKEN.substring(0, 20) + "\r\n" + TOKEN.substring(20), "\n" + TOKEN + "\n"};
        for (String token : tokens) {
            assertEquals(token, "登录凭据无效。", write(token, null).getJSONObject("error").getString("message"));
        }
        assertTrue(write(TOKEN.substring(0, 32), null).getBoolean("success"));
        // The first is a UUID with version digit 1 instead of 4, the second is the same UUID
        // without hyphens, and the third has variant digit 7, outside 8 to b.
        for (String requestId : new String[] {"3f2b8c1e-5d4a-1b7e-9c21-0a1b2c3d4e5f", "3f2b8c1e5d4a4b7e9c210a1b2c3d4e5f",
            "3f2b8c1e-5d4a-4b7e-7c21-0a1b2c3d4e5f"}) {
            assertEquals("登录请求编号无效。", write(TOKEN, requestId).getJSONObject("error").getString("message"));
        }
        // Failed writes leave the last good session in place.
        assertEquals(TOKEN.substring(0, 32), readData().getString("refreshToken"));
    }

    @Test
    public void rejectsEveryCallFromAPageNotOnLocalhost() throws Exception {
        write(TOKEN, null);
        // A different host, localhost on another port, and localhost with user info are all
        // refused, for read and clear as well as for write.
        for (String url : new String[] {"https://example.org/", "https://localhost:8443/", "https://user@localhost/"}) {
            host.navigate(url);
            for (JSONObject reply : new JSONObject[] {call("read", new JSONObject()), write(TOKEN, null),
                call("clear", new JSONObject())}) {
                assertEquals(url, "此页面不能访问登录凭据。", reply.getJSONObject("error").getString("message"));
            }
        }
        host.navigate("http://localhost/");
        // The clear attempts made from refused pages did not remove the session.
        assertEquals(TOKEN, readData().getString("refreshToken"));
    }

    @Test
    public void deletesATamperedOrOversizeRecordAndReadsNoSession() throws Exception {
        write(TOKEN, null);
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8));
        String ciphertext = stored.getString("ciphertext");
        // Swapping the first character between A and B always changes it, and the damaged record
        // is deleted when it is read.
        stored.put("ciphertext", (ciphertext.charAt(0) == 'A' ? "B" : "A") + ciphertext.substring(1));
        Files.write(record.toPath(), stored.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(0, readData().length());
        assertFalse(record.exists());

        write(TOKEN, null);
        stored = new JSONObject(new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8));
        // The ciphertext stays intact and only a 16 KiB padding field is added, so size alone gets
        // the record deleted.
        Files.write(record.toPath(), stored.put("padding", "x".repeat(16 * 1024)).toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(0, readData().length());
        assertFalse(record.exists());
    }
}
