/*
 * Keeps one refresh token, with an optional request id, encrypted on disk for the web layer. Each
 * plugin method moves to the UI thread and then runs a synchronized handler, so reads, writes and
 * clears on this instance never interleave. Each handler first checks the WebView's current URL.
 * Records are sealed with AES-GCM under an Android Keystore key and fixed associated data, then
 * kept as JSON in an AtomicFile in the no-backup directory.
 */
package com.jalvanor.learning;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

@CapacitorPlugin(name = "SecureSession")
public class SecureSessionPlugin extends Plugin {
    /**
     * Changing this alias makes key() create a fresh key, so existing records fail to decrypt and
     * read() deletes them.
     */
    private static final String ALIAS = "jalvanor.account.refresh.v1";
    /**
     * Fed to the GCM tag on both encrypt and decrypt, so a record sealed with different bytes here
     * fails authentication.
     */
    private static final byte[] AAD = "jalvanor-native-account-session-v1".getBytes(StandardCharsets.UTF_8);

    private AtomicFile file() {
        return new AtomicFile(new File(getContext().getNoBackupFilesDir(), "account-session.bin"));
    }

    private boolean allowed(PluginCall call) {
        try {
            URI url = new URI(getBridge().getWebView().getUrl());
            if ("localhost".equals(url.getHost())
                    && ("https".equals(url.getScheme()) || "http".equals(url.getScheme()))
                    && url.getUserInfo() == null && url.getPort() == -1) return true;
        } catch (Exception ignored) {}
        call.reject("此页面不能访问登录凭据。");
        return false;
    }

    /**
     * Reuses the alias if present, otherwise generates a 256-bit AES-GCM key; randomized
     * encryption requires the keystore, not the caller, to choose each IV.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    @PluginMethod
    public void read(PluginCall call) {
        // WebView.getUrl() inside allowed() must run on the UI thread, hence the hop before any
        // handler work.
        getActivity().runOnUiThread(() -> readOnMain(call));
    }

    private synchronized void readOnMain(PluginCall call) {
        if (!allowed(call)) return;
        try {
            if (!file().getBaseFile().exists()) {
                call.resolve(new JSObject());
                return;
            }
            // The 16 KiB cap is checked before and after reading, since the file may change
            // between the two checks.
            if (file().getBaseFile().length() > 16 * 1024) throw new IllegalStateException("invalid record");
            byte[] data = file().readFully();
            if (data.length > 16 * 1024) throw new IllegalStateException("invalid record");
            JSONObject record = new JSONObject(new String(data, StandardCharsets.UTF_8));
            byte[] iv = Base64.decode(record.getString("iv"), Base64.NO_WRAP);
            if (iv.length != 12) throw new IllegalStateException("invalid IV");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            cipher.updateAAD(AAD);
            // doFinal fails if ciphertext, IV or associated data were altered or the key changed.
            byte[] plain = cipher.doFinal(Base64.decode(record.getString("ciphertext"), Base64.NO_WRAP));
            JSONObject session = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            JSObject result = new JSObject();
            result.put("refreshToken", session.getString("refreshToken"));
            if (session.has("requestId")) result.put("requestId", session.getString("requestId"));
            call.resolve(result);
        } catch (Exception failure) {
            // Any failure, from bad JSON to a failed tag check, deletes the record and resolves an
            // empty object, so the caller sees no saved session rather than an error.
            file().delete();
            call.resolve(new JSObject());
        }
    }

    @PluginMethod
    public void write(PluginCall call) {
        getActivity().runOnUiThread(() -> writeOnMain(call));
    }

    private synchronized void writeOnMain(PluginCall call) {
        if (!allowed(call)) return;
        String refreshToken = call.getString("refreshToken");
        String requestId = call.getString("requestId");
        // The token must be 32 to 4096 characters with no whitespace; (?s) lets the dot cross line
        // breaks, so a newline anywhere is caught.
        if (refreshToken == null || refreshToken.length() < 32 || refreshToken.length() > 4096
                || refreshToken.matches("(?s).*\\s.*")) {
            call.reject("登录凭据无效。");
            return;
        }
        // Optional, but if present it must be a version-4 UUID in either case, e.g.
        // 123e4567-e89b-42d3-a456-426614174000.
        if (requestId != null && !requestId.matches(
                "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-4[0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}")) {
            call.reject("登录请求编号无效。");
            return;
        }
        // Declared outside the try so the catch can roll back a write that startWrite already
        // opened.
        FileOutputStream output = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(AAD);
            JSONObject plain = new JSONObject();
            plain.put("refreshToken", refreshToken);
            if (requestId != null) plain.put("requestId", requestId);
            JSONObject record = new JSONObject();
            record.put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP));
            record.put("ciphertext", Base64.encodeToString(
                    cipher.doFinal(plain.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
            // The old record is replaced only when finishWrite completes; failWrite below drops
            // the partial new file and keeps the old one.
            output = file().startWrite();
            output.write(record.toString().getBytes(StandardCharsets.UTF_8));
            file().finishWrite(output);
            call.resolve();
        } catch (Exception failure) {
            if (output != null) file().failWrite(output);
            call.reject("无法安全保存登录状态，请检查手机存储空间。");
        }
    }

    @PluginMethod
    public void clear(PluginCall call) {
        getActivity().runOnUiThread(() -> clearOnMain(call));
    }

    private synchronized void clearOnMain(PluginCall call) {
        if (!allowed(call)) return;
        file().delete();
        // Success is judged by whether the base file still exists after delete().
        if (file().getBaseFile().exists()) call.reject("登录状态暂时无法清除，请重试。");
        else call.resolve();
    }
}
