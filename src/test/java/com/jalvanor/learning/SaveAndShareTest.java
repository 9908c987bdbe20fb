package com.jalvanor.learning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Documents;

@RunWith(RobolectricTestRunner.class)
public class SaveAndShareTest {
    private static final byte[] BYTES = new byte[5000];
    private Host host;
    private File staging;

    static {
        for (int i = 0; i < BYTES.length; i++) BYTES[i] = (byte) (i * 31);
    }

    @Before
    public void start() {
        host = Host.start();
        staging = new File(host.activity().getFilesDir(), "jalvanor-save");
    }

    private JSONObject file(String method, String fileName, String mimeType, String dataBase64) throws Exception {
        return host.call("StudyFiles", method, new JSONObject().put("fileName", fileName).put("mimeType", mimeType)
                .put("dataBase64", dataBase64));
    }

    private JSONObject save() throws Exception {
        return file("saveFile", "第1章 a/b:c.pdf", "application/pdf", Base64.encodeToString(BYTES, Base64.NO_WRAP));
    }

    private JSONObject share() throws Exception {
        return file("shareFile", "notes.txt", "text/plain", Base64.encodeToString(BYTES, Base64.NO_WRAP));
    }

    @Test
    public void savesThroughThePickerOrCancels() throws Exception {
        assertNull(save());
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, host.lastStarted().intent.getAction());
        assertEquals("application/pdf", host.lastStarted().intent.getType());
        assertEquals("第1章 a-b-c.pdf", host.lastStarted().intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri document = host.result(true);
        assertArrayEquals(BYTES, Files.readAllBytes(Documents.file(document).toPath()));
        assertFalse(host.replies.get(0).getJSONObject("data").getBoolean("cancelled"));
        assertEquals(0, staging.list().length);

        save();
        host.result(false);
        assertTrue(host.replies.get(1).getJSONObject("data").getBoolean("cancelled"));
        assertEquals(0, staging.list().length);
    }

    @Test
    public void finishesASaveAfterTheActivityIsRecreated() throws Exception {
        save();
        host.recreate();
        Uri document = host.result(true);
        assertArrayEquals(BYTES, Files.readAllBytes(Documents.file(document).toPath()));
        assertEquals(0, staging.list().length);
        assertTrue(share().getBoolean("success"));
    }

    @Test
    public void sharesThroughTheChooser() throws Exception {
        JSONObject shared = share();
        assertTrue(shared.toString(), shared.getJSONObject("data").getBoolean("opened"));
        Intent chooser = host.lastStarted().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.jalvanor.learning.sharefileprovider", stream.getAuthority());
        assertTrue((chooser.getFlags() & send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(BYTES, host.read(stream));
        File[] folders = new File(host.activity().getCacheDir(), "jalvanor-share").listFiles();
        assertTrue(folders[0].getName().matches("[a-f0-9-]{36}") && new File(folders[0], "notes.txt").isFile());

        assertEquals("FILE_IN_PROGRESS", share().getJSONObject("error").getString("code"));
        host.result(false);
        assertTrue(share().getBoolean("success"));
    }

    @Test
    public void holdsTheLockForOneFileAtATimeAndReleasesItOnEveryEnd() throws Exception {
        String data = Base64.encodeToString(BYTES, Base64.NO_WRAP);
        for (String[] invalid : new String[][] {{"a.pdf", "application/pdf", ""}, {"a.pdf", "application/pdf", "QUJ"},
            {"a.pdf", "pdf", data}, {"a.pdf", "application/pdf;x=1", data}}) {
            assertEquals("INVALID_FILE", file("saveFile", invalid[0], invalid[1], invalid[2]).getJSONObject("error").getString("code"));
        }
        save();
        assertEquals("FILE_IN_PROGRESS", save().getJSONObject("error").getString("code"));
        assertEquals("FILE_IN_PROGRESS", share().getJSONObject("error").getString("code"));
        host.result(true);

        for (Intent picked : new Intent[] {null, new Intent().setData(Uri.parse("content://" + Documents.AUTHORITY + "/gone"))}) {
            save();
            shadowOf(host.activity()).callOnActivityResult(host.lastStarted().requestCode,
                    Activity.RESULT_OK, picked);
            host.settle(() -> host.replies.size() == 8 + (picked == null ? 0 : 1));
            JSONObject error = host.replies.get(host.replies.size() - 1).getJSONObject("error");
            assertEquals(picked == null ? "INVALID_DESTINATION" : "SAVE_FAILED", error.getString("code"));
            assertEquals(0, staging.list().length);
        }
        assertNull(save());
    }

    @Test
    public void makesSafeFileNames() throws Exception {
        Method safeFileName = StudyFilesPlugin.class.getDeclaredMethod("safeFileName", String.class);
        safeFileName.setAccessible(true);
        StudyFilesPlugin plugin = new StudyFilesPlugin();
        String[][] cases = {{"a\\b/c:d*e?f\"g<h>i|j\u0001k\tl.pdf", "a-b-c-d-e-f-g-h-i-j-k-l.pdf"},
            {" ..report.. ", "report"}, {"...", "好学资料"}, {".pdf", "pdf"}, {"x.tar.gz", "x.tar.gz"},
            {"题".repeat(100) + ".pdf", "题".repeat(58) + ".pdf"}, {"😀".repeat(50) + ".docx", "😀".repeat(43) + ".docx"},
            {"a".repeat(200) + ".extension12", "a".repeat(180)}};
        for (String[] name : cases) assertEquals(name[1], safeFileName.invoke(plugin, name[0]));
    }

    @Test
    public void sizesBase64BeforeDecoding() throws Exception {
        Method encodedFileSize = StudyFilesPlugin.class.getDeclaredMethod("encodedFileSize", String.class);
        encodedFileSize.setAccessible(true);
        StudyFilesPlugin plugin = new StudyFilesPlugin();
        Object[][] cases = {{"QUJD", 3L}, {"QUI=", 2L}, {"QQ==", 1L}, {"QUJDRA==", 4L}, {"QUJ", -1L}, {"", -1L}, {null, -1L}};
        for (Object[] value : cases) assertEquals(value[1], encodedFileSize.invoke(plugin, value[0]));
    }

    @Test
    public void stagesOnlyWhatFitsAndCopiesOnlyWhatWasStaged() throws Exception {
        File files = host.activity().getFilesDir();
        StudyFileStaging staging = new StudyFileStaging(files, 20000);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        staging.copyTo(staging.stage(new ByteArrayInputStream(BYTES)), output);
        assertArrayEquals(BYTES, output.toByteArray());

        for (byte[] source : new byte[][] {new byte[40000], new byte[0]}) {
            try {
                staging.stage(new ByteArrayInputStream(source));
                fail(source.length + " bytes were staged");
            } catch (IOException expected) {
                assertEquals(1, this.staging.list().length);
            }
        }
        String empty = "00000000-0000-4000-8000-000000000000";
        Files.write(new File(this.staging, empty + ".bin").toPath(), new byte[0]);
        String oversize = "00000000-0000-4000-8000-000000000001";
        Files.write(new File(this.staging, oversize + ".bin").toPath(), new byte[20001]);
        for (String token : new String[] {empty, oversize, "00000000-0000-4000-8000-000000000002", "../x",
            "00000000-0000-4000-8000-00000000000A"}) {
            output.reset();
            try {
                staging.copyTo(token, output);
                fail(token + " was copied");
            } catch (IOException expected) {
                assertEquals(0, output.size());
            }
        }
        assertTrue(Arrays.asList(this.staging.list()).contains(empty + ".bin"));
    }
}
