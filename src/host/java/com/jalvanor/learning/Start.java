/*
 * Feeds a file of JSON lines to a Host one step at a time and prints what each step produced. main
 * stores the file's path in a system property and runs the run method through JUnitCore, so it
 * executes under the Robolectric runner. run dispatches each line on its host field, then show
 * prints only the replies, started activities and print jobs that are new since the previous step,
 * tracked by three counters. After the last line the activity is destroyed and show runs once
 * more, so replies that arrive only on destroy are printed too.
 */
package com.jalvanor.learning;

import android.content.Intent;
import android.net.Uri;
import android.print.PrintJob;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import host.Documents;
import host.PrintSpooler;

/**
 * The start: runs MainActivity under Robolectric and plays the page's and the system's part, one
 * JSON line of the calls file at a time (see README.md), printing what comes back.
 * Run it with: mvn -q test-compile exec:exec@start -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private Host host;
    /**
     * These three counters hold how much of each list is already printed; show resumes from them.
     */
    private int repliesShown;
    private int intentsShown;
    private int jobsShown;

    public static void main(String[] args) {
        // The path travels by system property because JUnitCore creates the Start instance itself
        // and passes it no arguments.
        System.setProperty("start.calls", args[0]);
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // Exits with status 1 when the run failed, after printing each failure's stack trace.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        host = Host.start();
        // PrintSpooler.JOBS is static and may already hold jobs, so only jobs added from now on
        // are shown.
        jobsShown = PrintSpooler.JOBS.size();
        System.out.println("MainActivity started; bridge at " + host.webView().getUrl() + " with StudyFiles "
                + (host.activity().getBridge().getPlugin("StudyFiles") != null) + ", SecureSession "
                + (host.activity().getBridge().getPlugin("SecureSession") != null));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("start.calls")))) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            JSONObject step = new JSONObject(line);
            switch (step.optString("host")) {
                // A line without a host key is a plugin call; options becomes an empty object when
                // it is missing or not a JSON object.
                case "":
                    host.call(step.getString("pluginId"), step.getString("methodName"),
                            step.optJSONObject("options") == null ? new JSONObject() : step.getJSONObject("options"));
                    break;
                case "result":
                    // A chooser wraps its send intent in EXTRA_INTENT; the shared stream is read
                    // and hashed before result closes the chooser.
                    Intent shared = host.lastStarted().intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (shared != null) {
                        System.out.println("  shared stream: " + describe(host.read(shared.getParcelableExtra(Intent.EXTRA_STREAM))));
                    }
                    Uri document = host.result(step.getBoolean("ok"));
                    if (document != null) {
                        System.out.println("  document: " + describe(Files.readAllBytes(Documents.file(document).toPath())));
                    }
                    break;
                case "recreate":
                    host.recreate();
                    System.out.println("  activity recreated; bridge at " + host.webView().getUrl());
                    break;
                case "push":
                    host.push(step.getString("path"), step.getString("text"));
                    System.out.println("  pushed " + step.getString("path"));
                    break;
                case "navigate":
                    host.navigate(step.getString("url"));
                    System.out.println("  WebView at " + host.webView().getUrl());
                    break;
                default:
                    // Any other host value stops the whole run.
                    throw new IllegalArgumentException("Unknown host step: " + line);
            }
            show();
        }
        host.destroy();
        System.out.println("> (activity destroyed)");
        show();
    }

    private void show() {
        List<JSONObject> replies = host.replies;
        for (; repliesShown < replies.size(); repliesShown++) {
            JSONObject reply = replies.get(repliesShown);
            System.out.println("  " + reply.optString("pluginId") + "." + reply.optString("methodName") + " "
                    + (reply.optBoolean("success") ? ("resolved " + reply.optString("data")).trim() : "rejected " + reply.opt("error")));
        }
        for (; intentsShown < host.started.size(); intentsShown++) {
            System.out.println("  started " + describe(host.started.get(intentsShown).intent));
        }
        for (; jobsShown < PrintSpooler.JOBS.size(); jobsShown++) {
            PrintJob job = PrintSpooler.JOBS.get(jobsShown);
            System.out.println("  print job: " + job.getInfo().getLabel() + ", "
                    + job.getInfo().getAttributes().getMediaSize().getId());
        }
    }

    private static String describe(Intent intent) {
        // Recurses into a wrapped intent, so a chooser prints its own fields followed by
        // "wrapping" and the send intent's fields.
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return intent.getAction() + " type=" + intent.getType() + " title=" + intent.getStringExtra(Intent.EXTRA_TITLE)
                + " stream=" + intent.getParcelableExtra(Intent.EXTRA_STREAM)
                + (inner == null ? "" : " wrapping " + describe(inner));
    }

    private static String describe(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits, so the 32-byte SHA-256 digest prints as 64
        // characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return bytes.length + " bytes, sha256 " + hex;
    }
}
