/*
 * Tests printHtml and the removal of leftover share and staging files. Printing goes through the
 * RenderingWebView shadow, whose static stallPageLoads flag holds page loads back, and through
 * PrintSpooler, whose static JOBS and OUTPUTS lists record each job and each written file. The
 * cleanup tests backdate files with setLastModified and advance the main looper's clock to reach
 * the six-hour run, then check which files remain.
 */
package com.jalvanor.learning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintJob;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Documents;
import host.PrintSpooler;
import host.RenderingWebView;

@RunWith(RobolectricTestRunner.class)
public class PrintAndCleanupTest {
    private static final String HTML = "<h1>期中练习</h1><p>1 + 1 = ?</p>";
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24L * 60L * 60L * 1000L;

    private static JSONObject print(Host host, String html, String title) throws Exception {
        // putOpt skips a null title, so the call then carries no title key.
        return host.call("StudyFiles", "printHtml", new JSONObject().put("html", html).putOpt("title", title));
    }

    private static String error(Host host, String callbackId) {
        // Waits for a reply to a call started earlier with post, then returns its error message.
        host.settle(() -> host.reply(callbackId) != null);
        return host.reply(callbackId).optJSONObject("error").optString("message");
    }

    @Test
    public void printsThePaperAsAnA4Job() throws Exception {
        Host host = Host.start();
        assertTrue(print(host, HTML, "期中练习").getJSONObject("data").getBoolean("opened"));
        // JOBS is static across tests, so the last entry is the job this print just made.
        PrintJob job = PrintSpooler.JOBS.get(PrintSpooler.JOBS.size() - 1);
        assertEquals("期中练习", job.getInfo().getLabel());
        assertEquals(PrintAttributes.MediaSize.ISO_A4, job.getInfo().getAttributes().getMediaSize());
        assertTrue(job.isCompleted());
        File written = PrintSpooler.OUTPUTS.get(PrintSpooler.OUTPUTS.size() - 1);
        assertEquals(HTML, new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8));

        assertTrue(print(host, HTML, null).getBoolean("success"));
        // Without a title, the job gets a fixed default label.
        assertEquals("好学练习试卷", PrintSpooler.JOBS.get(PrintSpooler.JOBS.size() - 1).getInfo().getLabel());
    }

    @Test
    public void rejectsAnEmptyPaperASecondPrintAndAPageThatNeverLoads() throws Exception {
        Host host = Host.start();
        assertEquals("请先选择需要组卷的题目。", print(host, "", "期中练习").getJSONObject("error").getString("message"));
        // With loads stalled, the next print never finishes loading and keeps the print slot busy.
        RenderingWebView.stallPageLoads = true;
        int jobs = PrintSpooler.JOBS.size();
        String stalled = host.post("StudyFiles", "printHtml", new JSONObject().put("html", HTML));
        assertEquals("请先关闭当前的打印窗口。", print(host, HTML, null).getJSONObject("error").getString("message"));
        // 29 seconds of looper time pass with no reply; one more second reaches the 30-second
        // limit, and the stalled call is rejected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertNull(host.reply(stalled));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("生成试卷超时，请减少题目或图片数量后重试。", error(host, stalled));
        // The timed-out print never reached the spooler.
        assertEquals(jobs, PrintSpooler.JOBS.size());

        RenderingWebView.stallPageLoads = false;
        // Succeeding now shows the timeout released the print slot.
        assertTrue(print(host, HTML, null).getBoolean("success"));
    }

    @Test
    public void removesLeftoversOlderThanADayOnLoadAndEverySixHours() throws Exception {
        File share = new File(RuntimeEnvironment.getApplication().getCacheDir(), "jalvanor-share");
        File staging = new File(RuntimeEnvironment.getApplication().getFilesDir(), "jalvanor-save");
        // The ages straddle one day by a minute: DAY + 60,000 ms must be removed, while DAY −
        // 60,000 ms must stay.
        File oldShare = leftover(share, "00000000-0000-4000-8000-000000000001/a.pdf", DAY + 60_000);
        File freshShare = leftover(share, "00000000-0000-4000-8000-000000000002/a.pdf", DAY - 60_000);
        File oldStaged = leftover(staging, "00000000-0000-4000-8000-000000000003.bin", DAY + 60_000);
        File freshStaged = leftover(staging, "00000000-0000-4000-8000-000000000004.bin", DAY - 60_000);
        Host host = Host.start();
        // Cleanup runs on load; the old share file's whole folder is expected to go, not just the
        // file.
        host.settle(() -> !oldShare.getParentFile().exists() && !oldStaged.exists());
        assertFalse(oldShare.getParentFile().exists() || oldStaged.exists());
        assertTrue(freshShare.exists() && freshStaged.exists());

        host.call("StudyFiles", "saveFile", new JSONObject().put("fileName", "a.pdf").put("mimeType", "application/pdf")
                .put("dataBase64", "JVBERi0xLjQK"));
        // The file saveFile just staged is the only one besides the fresh leftover.
        File pending = staging.listFiles((directory, name) -> !name.equals(freshStaged.getName()))[0];
        // Backdating both past a day makes them due at the next periodic run.
        assertTrue(pending.setLastModified(System.currentTimeMillis() - DAY - 60_000));
        assertTrue(freshShare.setLastModified(System.currentTimeMillis() - DAY - 60_000));
        // Six hours of looper time trigger the periodic cleanup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(6));
        host.settle(() -> !freshShare.exists());
        assertFalse(freshShare.exists());
        // The staged file is kept while its save still waits on the picker, and result(true) then
        // copies it into a non-empty document.
        assertTrue(pending.exists());
        assertTrue(Documents.file(host.result(true)).length() > 0);
    }

    private static File leftover(File directory, String path, long age) throws Exception {
        File file = new File(directory, path);
        file.getParentFile().mkdirs();
        // One byte is enough, since only the file's age matters.
        Files.write(file.toPath(), new byte[] {1});
        assertTrue(file.setLastModified(System.currentTimeMillis() - age));
        return file;
    }

    @Test
    public void closingThePageRejectsAPendingPrintAndStopsFileWork() throws Exception {
        Host host = Host.start();
        RenderingWebView.stallPageLoads = true;
        String pending = host.post("StudyFiles", "printHtml", new JSONObject().put("html", HTML));
        // Rejected because the stalled print still holds the slot.
        assertFalse(print(host, HTML, null).getBoolean("success"));
        host.destroy();
        // Destroying the page rejects the pending print with its own message.
        assertEquals("页面已关闭，请重新生成试卷。", error(host, pending));

        File old = leftover(new File(host.activity().getFilesDir(), "jalvanor-save"),
                "00000000-0000-4000-8000-000000000005.bin", DAY + 60_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(6));
        host.settle(() -> true);
        // With the activity destroyed, the six-hour run must no longer remove leftovers; the 200
        // ms sleep gives worker threads time before the check.
        Thread.sleep(200);
        assertTrue(old.exists());
    }
}
