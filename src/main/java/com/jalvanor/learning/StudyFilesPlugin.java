/*
 * Exports study files from base64 payloads sent by the web layer, either through the system
 * "create document" picker or the system share sheet, prints HTML pages as A4 documents, and hands
 * a one-time connection configuration to the web layer on debuggable builds. Disk work runs in
 * order on one background executor, while intents, WebViews and the print service are driven from
 * the main-thread handler. A single `saving` flag lets only one save or share run at a time. A
 * save's staged file id is kept in `pendingSaveId` and in the saved instance state, so the picker
 * result can still find the staged bytes after the activity is recreated.
 */
package com.jalvanor.learning;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Base64;
import android.util.Base64InputStream;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

@CapacitorPlugin(name = "StudyFiles")
public class StudyFilesPlugin extends Plugin {
    /**
     * Upper bound on one decoded file: 100 × 1024 × 1024 = 104,857,600 bytes, checked both from
     * the encoded length and while decoding.
     */
    private static final long MAX_FILE_BYTES = 100L * 1024L * 1024L;
    /**
     * Total budget for kept temporary files (512 MiB). The bytes still held plus the new file's
     * size must not exceed it.
     */
    private static final long MAX_SHARE_CACHE_BYTES = 512L * 1024L * 1024L;
    /**
     * Age after which temporary share and staged files count as expired: 86,400,000 ms, or 24
     * hours.
     */
    private static final long SHARE_CACHE_TTL_MS = 24L * 60L * 60L * 1000L;

    /**
     * Set by saveFile or shareFile before any work starts and cleared by discardSave, shareClosed
     * or a failure path. While it is set, new save and share calls are rejected with
     * FILE_IN_PROGRESS.
     */
    private final AtomicBoolean saving = new AtomicBoolean(false);
    /**
     * One worker thread, so staging, copying, cleanup and provision reads run one after another
     * and never overlap.
     */
    private final ExecutorService fileWriter = Executors.newSingleThreadExecutor();
    /**
     * Used for everything that touches the activity, intents, WebView or print service, which must
     * run on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The print call still waiting for its page to load. It is nulled once the call has been
     * resolved or rejected, so it is never settled twice.
     */
    private PluginCall pendingPrint;
    private WebView printView;
    private Runnable printTimeout;
    private Runnable shareCleanup;
    /**
     * Volatile because the worker thread writes it and the main thread reads it when saving
     * instance state.
     */
    private volatile String pendingSaveId;

    @Override
    public void load() {
        // Self-rescheduling job. Each run queues one cleanup pass on the worker and posts itself
        // again six hours later, until handleOnDestroy removes it.
        shareCleanup = new Runnable() {
            @Override
            public void run() {
                // After shutdown, execute would throw, so the whole run is skipped.
                if (fileWriter.isShutdown()) return;
                fileWriter.execute(() -> {
                    try {
                        cleanShareCache(shareDirectory());
                    } catch (IOException ignored) {
                        // Ignored; retried on the next run.
                    }
                    try {
                        // The cutoff is now minus 24 hours. The current pending save id is passed
                        // along with it.
                        saveStaging().cleanExpired(
                            System.currentTimeMillis() - SHARE_CACHE_TTL_MS,
                            pendingSaveId
                        );
                    } catch (IOException ignored) {
                        // Ignored; retried on the next run.
                    }
                });
                // 6 × 60 × 60 × 1000 = 21,600,000 ms. The repost happens whether or not the
                // cleanup throws, because failures are swallowed inside the worker task.
                main.postDelayed(this, 6L * 60L * 60L * 1000L);
            }
        };
        // The first pass runs as soon as the main looper gets to it, not six hours after load.
        main.post(shareCleanup);
    }

    /**
     * A fresh helper on each call, rooted in the app's private files directory and given the same
     * per-file cap.
     */
    private StudyFileStaging saveStaging() throws IOException {
        return new StudyFileStaging(getContext().getFilesDir(), MAX_FILE_BYTES);
    }

    /**
     * Empties the call's data and keeps only the name, type and staged id. This keeps the large
     * base64 payload out of the call while the picker or share activity is open. Callers read
     * dataBase64 into a local variable first, so the worker still has the payload.
     */
    private void keepSmallActivityOptions(
        PluginCall call,
        String fileName,
        String mimeType,
        String stagedId
    ) {
        // Keys are removed through the iterator, since removing them from the object while
        // iterating would break the loop.
        JSObject options = call.getData();
        Iterator<String> keys = options.keys();
        while (keys.hasNext()) {
            keys.next();
            keys.remove();
        }
        // The name is sanitized here so documentCreated and any restored call see the same name
        // the picker was offered.
        options.put("fileName", safeFileName(fileName));
        options.put("mimeType", mimeType);
        if (stagedId != null) options.put("stagedFileId", stagedId);
    }

    /**
     * Saves only the staged id. After recreation that id is enough for documentCreated to copy or
     * discard the staged bytes.
     */
    @Override
    protected Bundle saveInstanceState() {
        Bundle state = new Bundle();
        if (pendingSaveId != null) state.putString("stagedFileId", pendingSaveId);
        return state;
    }

    /**
     * Accepts the restored id only in the lowercase 8-4-4-4-12 hex form. Anything else is dropped,
     * so a bad value never reaches the staging helper.
     */
    @Override
    protected void restoreState(Bundle state) {
        pendingSaveId = state.getString("stagedFileId");
        if (
            pendingSaveId != null &&
            !pendingSaveId.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
        ) {
            pendingSaveId = null;
        }
        // A restored pending save blocks new saves and shares until documentCreated or discardSave
        // clears the flag.
        if (pendingSaveId != null) saving.set(true);
    }

    /**
     * Removes a staged file, ignoring I/O failures, and always releases the saving flag.
     * pendingSaveId is cleared only when it matches the discarded id or no id is given, so an
     * unrelated newer pending id is kept.
     */
    private void discardSave(String stagedId) {
        if (stagedId != null) {
            try {
                saveStaging().discard(stagedId);
            } catch (IOException ignored) {
                // The next staging operation removes old entries by time.
            }
        }
        if (stagedId == null || stagedId.equals(pendingSaveId)) {
            pendingSaveId = null;
        }
        saving.set(false);
    }

    /**
     * Makes a name fit for a picker title or cache file. Path separators, reserved characters and
     * control characters become "-", and leading and trailing dots or whitespace are stripped, so
     * "a/b:c.pdf" becomes "a-b-c.pdf". A name that ends up empty is replaced by a fixed default.
     */
    private String safeFileName(String input) {
        String value = input.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "-")
            .replaceAll("^[.\\s]+|[.\\s]+$", "");
        if (value.isEmpty()) value = "好学资料";

        // A suffix counts as an extension only if the dot is not first and 1–10 ASCII letters or
        // digits follow it. "notes.PDF" keeps ".PDF", while "v1.2 draft" has no extension.
        int dot = value.lastIndexOf('.');
        String extension = dot > 0 && value.substring(dot).matches("\\.[A-Za-z0-9]{1,10}")
            ? value.substring(dot)
            : "";
        String name = extension.isEmpty() ? value : value.substring(0, dot);
        // Cuts the base name one code point at a time until name plus extension is at most 180
        // UTF-8 bytes, never splitting a surrogate pair. For example, 70 CJK characters (210
        // bytes) plus ".pdf" shrink to 58 characters: 174 + 4 = 178 bytes.
        while (
            (name + extension).getBytes(StandardCharsets.UTF_8).length > 180 &&
            !name.isEmpty()
        ) {
            name = name.substring(0, name.offsetByCodePoints(name.length(), -1));
        }
        return name + extension;
    }

    /**
     * Works out the decoded size from the length alone, without decoding. It returns -1 for null,
     * empty, or a length that is not a multiple of four, and validFile treats that as invalid.
     */
    private long encodedFileSize(String value) {
        if (value == null || value.isEmpty() || value.length() % 4 != 0) {
            return -1L;
        }

        // Each four characters give three bytes, minus one per padding "=". "QUJD" gives 3, "QUI="
        // gives 2 and "QQ==" gives 1.
        long bytes = (value.length() / 4L) * 3L;
        if (value.endsWith("==")) {
            bytes -= 2L;
        } else if (value.endsWith("=")) {
            bytes -= 1L;
        }
        return bytes;
    }

    /**
     * Rejects the call itself and returns false on failure, so callers only need to return. The
     * MIME type must be a single type/subtype of token characters with no parameters, and the
     * estimated size must be between 1 byte and 100 MiB.
     */
    private boolean validFile(
        PluginCall call,
        String fileName,
        String mimeType,
        String dataBase64
    ) {
        long bytes = encodedFileSize(dataBase64);
        if (
            fileName == null ||
            mimeType == null ||
            !mimeType.matches("[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+") ||
            bytes <= 0 ||
            bytes > MAX_FILE_BYTES
        ) {
            call.reject("文件内容无效或超过 100 MB，请分批导出。", "INVALID_FILE");
            return false;
        }
        return true;
    }

    /**
     * Streams the decoded bytes in 16 KiB chunks. It counts the real decoded size instead of
     * trusting the estimate, and throws once the total passes the cap or if nothing was decoded.
     */
    private void copyDecodedFile(String dataBase64, OutputStream output) throws IOException {
        try (InputStream input = new Base64InputStream(
            new ByteArrayInputStream(dataBase64.getBytes(StandardCharsets.US_ASCII)),
            Base64.DEFAULT
        )) {
            byte[] buffer = new byte[16 * 1024];
            long total = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                if (total > MAX_FILE_BYTES) {
                    throw new IOException("File exceeds size limit");
                }
                output.write(buffer, 0, read);
            }
            // Input that decodes to zero bytes still fails here, even though its encoded length
            // passed validFile.
            if (total == 0) {
                throw new IOException("Empty file");
            }
            output.flush();
        }
    }

    private File shareDirectory() throws IOException {
        // Both paths are canonical, so a "jalvanor-share" link that resolves outside the cache
        // directory is refused.
        File cache = getContext().getCacheDir().getCanonicalFile();
        File directory = new File(cache, "jalvanor-share").getCanonicalFile();
        if (
            !cache.equals(directory.getParentFile()) ||
            (!directory.isDirectory() && !directory.mkdir())
        ) {
            throw new IOException("Cannot open share cache");
        }
        return directory;
    }

    /**
     * Deletes expired share files and returns the total size of the files left, which shareFile
     * adds to the new file's size. It only enters subfolders whose names are 36 hex or dash
     * characters and whose canonical parent is this directory, and only touches regular files that
     * really sit inside them.
     */
    private long cleanShareCache(File directory) throws IOException {
        long remaining = 0L;
        File[] children = directory.listFiles();
        if (children == null) return 0L;

        long expiresBefore = System.currentTimeMillis() - SHARE_CACHE_TTL_MS;
        for (File child : children) {
            // Skips anything that does not look like a folder made by shareFile, or that resolves
            // somewhere else through a link.
            if (
                !child.getName().matches("[a-f0-9-]{36}") ||
                !directory.equals(child.getCanonicalFile().getParentFile()) ||
                !child.isDirectory()
            ) {
                continue;
            }

            File[] files = child.listFiles();
            if (files == null) continue;

            for (File file : files) {
                if (
                    !child.getCanonicalFile()
                        .equals(file.getCanonicalFile().getParentFile()) ||
                    !file.isFile()
                ) {
                    continue;
                }

                // A file that expired but could not be deleted still counts toward the remaining
                // total.
                if (file.lastModified() < expiresBefore && file.delete()) {
                    continue;
                }
                remaining += file.length();
            }

            // Only succeeds once the folder is empty.
            child.delete();
        }
        return remaining;
    }

    /**
     * Provisioning is offered only when the installed app is marked debuggable. Otherwise both
     * provision methods report nothing or reject.
     */
    private boolean canProvision() {
        return (getContext().getApplicationInfo().flags &
            ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Resolves the fixed configuration file inside the private files directory and refuses it if a
     * link makes it resolve outside that directory.
     */
    private File provisionFile() throws IOException {
        File directory = getContext().getFilesDir().getCanonicalFile();
        File file = new File(directory, "ai-connection.json").getCanonicalFile();
        if (!directory.equals(file.getParentFile())) {
            throw new IOException("Invalid configuration path");
        }
        return file;
    }

    /**
     * Reads the whole file but fails once it would grow past 16 KiB, so an oversized file is never
     * parsed.
     */
    private byte[] readProvision(File file) throws IOException {
        try (InputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked before writing each chunk. A file of exactly 16,384 bytes is accepted,
                // and one byte more fails.
                if (output.size() + read > 16 * 1024) {
                    throw new IOException("Configuration too large");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * SHA-256 of the raw file bytes, Base64 without line breaks: 32 bytes become 43 characters
     * plus one "=". This is the shape that finishAIConnectionProvision checks.
     */
    private String provisionRevision(byte[] bytes) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return Base64.encodeToString(digest.digest(bytes), Base64.NO_WRAP);
    }

    /**
     * Runs on the worker so it is ordered with finish. It resolves {available:false} on release
     * builds or when no file exists. Malformed JSON, wrong types, a bad URL or a bad token all end
     * in PROVISION_INVALID.
     */
    @PluginMethod
    public void readAIConnectionProvision(PluginCall call) {
        fileWriter.execute(() -> {
            try {
                JSObject response = new JSObject();
                response.put("available", false);
                if (!canProvision()) {
                    call.resolve(response);
                    return;
                }

                File file = provisionFile();
                if (!file.exists()) {
                    call.resolve(response);
                    return;
                }

                byte[] bytes = readProvision(file);
                JSONObject data = new JSONObject(
                    new String(bytes, StandardCharsets.UTF_8)
                );
                Object rawBaseUrl = data.opt("baseUrl");
                Object rawToken = data.opt("accessToken");
                // Both fields must be JSON strings. Numbers, nulls or missing keys are rejected
                // instead of being turned into text.
                if (!(rawBaseUrl instanceof String) || !(rawToken instanceof String)) {
                    throw new IllegalArgumentException();
                }

                String baseUrl = ((String) rawBaseUrl).trim();
                String accessToken = ((String) rawToken).trim();
                URI uri = new URI(baseUrl);
                // The base URL must be an absolute https URL with a host and no user info, query
                // or fragment. The token must be 24–2048 characters long with no whitespace at
                // all; the (?s) flag lets the pattern also catch line breaks.
                if (
                    !"https".equalsIgnoreCase(uri.getScheme()) ||
                    uri.getHost() == null ||
                    uri.getUserInfo() != null ||
                    uri.getQuery() != null ||
                    uri.getFragment() != null ||
                    accessToken.length() < 24 ||
                    accessToken.length() > 2048 ||
                    accessToken.matches("(?s).*\\s.*")
                ) {
                    throw new IllegalArgumentException();
                }

                response.put("available", true);
                response.put("baseUrl", baseUrl);
                response.put("accessToken", accessToken);
                // The revision ties a later finish call to the exact bytes returned here.
                response.put("revision", provisionRevision(bytes));
                call.resolve(response);
            } catch (Exception exception) {
                call.reject("连接配置未能读取，请在个人中心检查服务设置。", "PROVISION_INVALID");
            }
        });
    }

    /**
     * Deletes the configuration file only if it still hashes to the revision the web layer
     * received. If the file is already gone, the call just resolves, so repeating the call does no
     * harm.
     */
    @PluginMethod
    public void finishAIConnectionProvision(PluginCall call) {
        String revision = call.getString("revision");
        // Checked before any disk work, so a malformed revision never gets as far as reading the
        // file.
        if (
            !canProvision() ||
            revision == null ||
            !revision.matches("[A-Za-z0-9+/]{43}=")
        ) {
            call.reject("连接配置确认无效。", "PROVISION_INVALID");
            return;
        }

        fileWriter.execute(() -> {
            try {
                File file = provisionFile();
                if (file.exists()) {
                    byte[] bytes = readProvision(file);
                    String currentRevision = provisionRevision(bytes);
                    // Compares the two revisions in constant time. A mismatch means the file
                    // changed after it was read, so it is kept and the web layer is told to
                    // reload.
                    if (!MessageDigest.isEqual(
                        currentRevision.getBytes(StandardCharsets.US_ASCII),
                        revision.getBytes(StandardCharsets.US_ASCII)
                    )) {
                        call.reject("连接配置已更新，请重新打开好学。", "PROVISION_CHANGED");
                        return;
                    }

                    // If the delete fails, the outer catch turns it into PROVISION_CLEANUP_FAILED,
                    // not a success.
                    if (!file.delete()) {
                        throw new IOException("Cannot remove configuration");
                    }
                }
                call.resolve();
            } catch (Exception exception) {
                call.reject(
                    "连接设置已保存，临时配置尚未清理，请重新打开好学。",
                    "PROVISION_CLEANUP_FAILED"
                );
            }
        });
    }

    /**
     * Step one of a save: validate, claim the saving flag, stage the decoded bytes on the worker,
     * then open the system create-document picker on the main thread. The picker result is handled
     * in documentCreated.
     */
    @PluginMethod
    public void saveFile(PluginCall call) {
        String fileName = call.getString("fileName");
        String mimeType = call.getString("mimeType");
        String dataBase64 = call.getString("dataBase64");
        if (!validFile(call, fileName, mimeType, dataBase64)) return;

        // The compare-and-set happens only after validation, so an invalid request never holds the
        // flag.
        if (!saving.compareAndSet(false, true)) {
            call.reject("请先完成当前文件的保存或分享。", "FILE_IN_PROGRESS");
            return;
        }
        keepSmallActivityOptions(call, fileName, mimeType, null);

        fileWriter.execute(() -> {
            String stagedId = null;
            try {
                StudyFileStaging staging = saveStaging();
                // The value returned by cleanExpired plus the new file's size must fit in 512 MiB,
                // or the save fails before staging anything.
                if (staging.cleanExpired(
                    System.currentTimeMillis() - SHARE_CACHE_TTL_MS,
                    null
                ) + encodedFileSize(dataBase64) > MAX_SHARE_CACHE_BYTES) {
                    throw new IOException("Export staging full");
                }

                try (InputStream input = new Base64InputStream(
                    new ByteArrayInputStream(
                        dataBase64.getBytes(StandardCharsets.US_ASCII)
                    ),
                    Base64.DEFAULT
                )) {
                    stagedId = staging.stage(input);
                }

                // Set before the picker opens, so saveInstanceState can keep the id if the
                // activity is recreated while the picker is in front.
                pendingSaveId = stagedId;
                // The id is written into the call data that keepSmallActivityOptions just emptied.
                // This is the value documentCreated reads back.
                call.getData().put("stagedFileId", stagedId);
                String finalStagedId = stagedId;
                main.post(() -> {
                    try {
                        // The activity may be gone by the time this runs. Throwing sends it into
                        // the same discard-and-reject path as a failed launch.
                        if (fileWriter.isShutdown() ||
                            getActivity() == null ||
                            getActivity().isFinishing() ||
                            getActivity().isDestroyed()) {
                            throw new IllegalStateException("Activity closed");
                        }
                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType(mimeType);
                        intent.putExtra(Intent.EXTRA_TITLE, safeFileName(fileName));
                        startActivityForResult(call, intent, "documentCreated");
                    } catch (Exception exception) {
                        // After shutdown the staged file cannot be removed here, so only the flag
                        // is released.
                        if (!fileWriter.isShutdown()) {
                            fileWriter.execute(() -> discardSave(finalStagedId));
                        } else {
                            saving.set(false);
                        }
                        call.reject(
                            "无法打开系统文件保存窗口，请重试。",
                            "PICKER_UNAVAILABLE"
                        );
                    }
                });
            } catch (Exception exception) {
                discardSave(stagedId);
                call.reject(
                    "无法准备保存文件，请检查可用空间后重试。",
                    "SAVE_PREPARE_FAILED"
                );
            }
        });
    }

    /**
     * Finishes a save after the picker closes. Every path ends in discardSave on the worker, which
     * removes the staged copy and releases the saving flag.
     */
    @ActivityCallback
    private void documentCreated(PluginCall call, ActivityResult result) {
        // With no call (for example after the process was recreated), the only link to the staged
        // bytes is the restored pendingSaveId, and those bytes are just discarded.
        String stagedId = call == null ? pendingSaveId : call.getString("stagedFileId");
        if (call == null) {
            fileWriter.execute(() -> discardSave(stagedId));
            return;
        }

        // Setting the flag again keeps new saves blocked until the copy below has finished.
        saving.set(true);
        // Any result other than OK, including the user backing out, counts as a cancellation and
        // resolves {cancelled:true} instead of rejecting.
        if (result.getResultCode() != Activity.RESULT_OK) {
            fileWriter.execute(() -> {
                discardSave(stagedId);
                JSObject value = new JSObject();
                value.put("cancelled", true);
                call.resolve(value);
            });
            return;
        }

        Uri destination = result.getData() == null ? null : result.getData().getData();
        if (destination == null || stagedId == null) {
            fileWriter.execute(() -> {
                discardSave(stagedId);
                call.reject("未获取到文件保存位置，请重试。", "INVALID_DESTINATION");
            });
            return;
        }

        // The "w" mode opens the chosen document for writing. The staged bytes are copied on the
        // worker so the main thread is not blocked during a large write.
        fileWriter.execute(() -> {
            try (OutputStream output = getContext().getContentResolver()
                .openOutputStream(destination, "w")) {
                if (output == null) throw new IOException("无法打开所选位置");
                saveStaging().copyTo(stagedId, output);
            } catch (Exception exception) {
                discardSave(stagedId);
                call.reject(
                    "文件未能保存，请检查可用空间并重新选择保存位置。",
                    "SAVE_FAILED",
                    exception
                );
                return;
            }

            // Runs only after a successful copy, since the failure path returns early after its
            // own discard.
            discardSave(stagedId);
            JSObject value = new JSObject();
            value.put("cancelled", false);
            call.resolve(value);
        });
    }

    /**
     * Writes the decoded file into its own random folder under the share cache, exposes it through
     * a FileProvider URI, and opens the share sheet. The file is not deleted after sharing.
     * cleanShareCache removes it once it is older than 24 hours.
     */
    @PluginMethod
    public void shareFile(PluginCall call) {
        String fileName = call.getString("fileName");
        String mimeType = call.getString("mimeType");
        String dataBase64 = call.getString("dataBase64");
        if (!validFile(call, fileName, mimeType, dataBase64)) return;

        if (!saving.compareAndSet(false, true)) {
            call.reject("请先完成当前文件的保存或分享。", "FILE_IN_PROGRESS");
            return;
        }
        keepSmallActivityOptions(call, fileName, mimeType, null);

        fileWriter.execute(() -> {
            File activeFile = null;
            try {
                File cacheDir = shareDirectory();
                long needed = encodedFileSize(dataBase64);
                // cleanShareCache also removes expired shares before the size check.
                if (cleanShareCache(cacheDir) + needed > MAX_SHARE_CACHE_BYTES) {
                    saving.set(false);
                    call.reject(
                        "分享临时空间已满，请先保存文件后分享，或稍后重试。",
                        "SHARE_CACHE_FULL"
                    );
                    return;
                }

                // A random UUID folder lets two shares with the same file name coexist, and its
                // name matches the 36-character form that cleanShareCache looks for.
                File exportDir = new File(cacheDir, UUID.randomUUID().toString());
                if (!exportDir.mkdir()) {
                    throw new IOException("Cannot create share folder");
                }
                // activeFile is assigned before the write, so the outer catch can remove a
                // half-written file and its folder.
                activeFile = new File(exportDir, safeFileName(fileName))
                    .getCanonicalFile();
                // Makes sure the sanitized name did not resolve outside the new folder.
                if (!exportDir.getCanonicalFile()
                    .equals(activeFile.getParentFile())) {
                    throw new IOException("Invalid share path");
                }

                try (OutputStream output = new FileOutputStream(activeFile)) {
                    copyDecodedFile(dataBase64, output);
                }
                File shareFile = activeFile;

                // The authority is the package name plus ".sharefileprovider" and must match a
                // provider declared for the app. If it does not, this throws and the share fails.
                Uri shareUri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".sharefileprovider",
                    shareFile
                );

                main.post(() -> {
                    try {
                        if (fileWriter.isShutdown() ||
                            getActivity() == null ||
                            getActivity().isFinishing() ||
                            getActivity().isDestroyed()) {
                            throw new IllegalStateException("Activity closed");
                        }
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType(mimeType);
                        intent.putExtra(Intent.EXTRA_STREAM, shareUri);
                        intent.putExtra(Intent.EXTRA_TITLE, shareFile.getName());
                        intent.setClipData(ClipData.newUri(
                            getContext().getContentResolver(),
                            shareFile.getName(),
                            shareUri
                        ));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // The read grant and clip data are copied onto the chooser, so the grant
                        // reaches the app the user picks.
                        Intent chooser = Intent.createChooser(intent, "分享试卷");
                        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        chooser.setClipData(intent.getClipData());
                        // The call resolves right after launch with {opened:true}. The saving flag
                        // stays set until shareClosed runs.
                        startActivityForResult(call, chooser, "shareClosed");
                        JSObject value = new JSObject();
                        value.put("opened", true);
                        call.resolve(value);
                    } catch (Exception exception) {
                        // The file and then its now-empty folder are removed on the worker, which
                        // keeps file deletion on the same thread as the other disk work.
                        saving.set(false);
                        if (!fileWriter.isShutdown()) {
                            fileWriter.execute(() -> {
                                shareFile.delete();
                                shareFile.getParentFile().delete();
                            });
                        }
                        call.reject(
                            "无法打开系统分享面板，请先保存文件后分享。",
                            "SHARE_UNAVAILABLE"
                        );
                    }
                });
            } catch (Exception exception) {
                // Deletes the partial file first so the folder can then be removed while empty.
                if (activeFile != null) {
                    activeFile.delete();
                    activeFile.getParentFile().delete();
                }
                saving.set(false);
                call.reject(
                    "分享文件未能生成，请检查可用空间或先保存文件后分享。",
                    "SHARE_FAILED"
                );
            }
        });
    }

    /**
     * Runs however the share sheet closes, and only releases the flag. The shared file stays for
     * the TTL cleanup.
     */
    @ActivityCallback
    private void shareClosed(PluginCall call, ActivityResult result) {
        saving.set(false);
    }

    /**
     * Renders the HTML in an off-screen WebView and hands it to the system print service as A4.
     * The call resolves with {opened:true} once a print job exists. Load errors, the 30-second
     * timeout or a failure to create the job reject it through failPrint.
     */
    @PluginMethod
    public void printHtml(PluginCall call) {
        String html = call.getString("html");
        String title = call.getString("title", "好学练习试卷");
        if (html == null || html.isEmpty()) {
            call.reject("请先选择需要组卷的题目。");
            return;
        }

        // Everything below runs on the main thread. A non-null printView means another print is
        // still active, so this one is rejected.
        main.post(() -> {
            if (printView != null) {
                call.reject("请先关闭当前的打印窗口。");
                return;
            }

            pendingPrint = call;
            try {
                printView = new WebView(getActivity());
                // No scripts, no file or content URLs and no network loads, so the page renders
                // only from the HTML string and any inline data it holds.
                printView.getSettings().setJavaScriptEnabled(false);
                printView.getSettings().setAllowFileAccess(false);
                printView.getSettings().setAllowContentAccess(false);
                printView.getSettings().setBlockNetworkLoads(true);
                printView.setWebViewClient(new WebViewClient() {
                    private boolean started;

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // onPageFinished can fire more than once. The flag makes sure only one
                        // print job is created, and nothing is created after a timeout or error
                        // has already settled the call.
                        if (started || pendingPrint == null) return;
                        started = true;
                        try {
                            PrintManager manager = (PrintManager) getActivity()
                                .getSystemService(Context.PRINT_SERVICE);
                            if (manager == null) {
                                throw new IllegalStateException("系统打印服务不可用");
                            }

                            PrintDocumentAdapter delegate = view.createPrintDocumentAdapter(title);
                            // Passes every step through to the WebView's adapter unchanged. It
                            // wraps it only so onFinish can also tear down the WebView once the
                            // print dialog is finished with it.
                            PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
                                @Override
                                public void onStart() {
                                    delegate.onStart();
                                }

                                @Override
                                public void onLayout(
                                    PrintAttributes oldAttributes,
                                    PrintAttributes newAttributes,
                                    CancellationSignal cancellationSignal,
                                    LayoutResultCallback callback,
                                    Bundle metadata
                                ) {
                                    delegate.onLayout(
                                        oldAttributes,
                                        newAttributes,
                                        cancellationSignal,
                                        callback,
                                        metadata
                                    );
                                }

                                @Override
                                public void onWrite(
                                    PageRange[] pages,
                                    ParcelFileDescriptor destination,
                                    CancellationSignal cancellationSignal,
                                    WriteResultCallback callback
                                ) {
                                    delegate.onWrite(
                                        pages,
                                        destination,
                                        cancellationSignal,
                                        callback
                                    );
                                }

                                @Override
                                public void onFinish() {
                                    delegate.onFinish();
                                    // Posted, not called directly, so the WebView is destroyed
                                    // after the adapter callback has returned.
                                    main.post(StudyFilesPlugin.this::clearPrintView);
                                }
                            };

                            PrintJob job = manager.print(
                                title,
                                adapter,
                                new PrintAttributes.Builder()
                                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                                    .build()
                            );
                            if (job == null) {
                                throw new IllegalStateException("无法创建打印任务");
                            }

                            // The timeout is cancelled and pendingPrint cleared, so a late timeout
                            // or load error cannot reject a call that has already resolved.
                            // printView is kept until onFinish.
                            if (printTimeout != null) {
                                main.removeCallbacks(printTimeout);
                            }
                            pendingPrint = null;
                            JSObject value = new JSObject();
                            value.put("opened", true);
                            call.resolve(value);
                        } catch (Exception exception) {
                            failPrint("无法打开打印窗口，请重试。", exception);
                        }
                    }

                    @Override
                    public void onReceivedError(
                        WebView view,
                        WebResourceRequest request,
                        WebResourceError error
                    ) {
                        // Errors on subresources are ignored. Only a failed main document ends the
                        // print.
                        if (request.isForMainFrame()) {
                            failPrint("试卷加载失败，请重试。", null);
                        }
                    }
                });

                // 30,000 ms to load and start the job. If onPageFinished has not resolved the call
                // by then, failPrint rejects it.
                printTimeout = () -> failPrint("生成试卷超时，请减少题目或图片数量后重试。", null);
                main.postDelayed(printTimeout, 30_000L);
                printView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            } catch (Exception exception) {
                failPrint("无法生成打印试卷。", exception);
            }
        });
    }

    /**
     * Takes pendingPrint before clearing it, so a call is rejected at most once. It tears down the
     * view and timeout even when no call is waiting.
     */
    private void failPrint(String message, Exception cause) {
        PluginCall call = pendingPrint;
        pendingPrint = null;
        clearPrintView();
        if (call != null) {
            call.reject(message, "PRINT_FAILED", cause);
        }
    }

    /**
     * Idempotent: each piece is released only if present and then nulled, so the onFinish path and
     * failPrint can both call it.
     */
    private void clearPrintView() {
        if (printTimeout != null) {
            main.removeCallbacks(printTimeout);
            printTimeout = null;
        }
        if (printView != null) {
            printView.destroy();
            printView = null;
        }
    }

    /**
     * Stops the cleanup reposts, fails any pending print and shuts down the worker. Tasks already
     * queued still run, and main-thread steps check isShutdown before launching intents.
     */
    @Override
    protected void handleOnDestroy() {
        if (shareCleanup != null) main.removeCallbacks(shareCleanup);
        // Posted so it runs on the main thread, where the print fields are normally touched.
        main.post(() -> failPrint("页面已关闭，请重新生成试卷。", null));
        fileWriter.shutdown();
    }
}
