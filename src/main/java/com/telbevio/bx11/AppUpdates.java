/*
 * Checks a remote folder for a newer release of this app, downloads it and hands it to the system
 * installer. check() runs its network work on a single background thread: it fetches a small JSON
 * descriptor, validates it, then on the UI thread either reports that the app is up to date or
 * shows a dialog whose Download button calls download(). download() streams the APK into the cache
 * while hashing it, then verifies the hash, length, package, version code and signing certificate
 * before storing it in pending for install(). The fields current, visible, busy and pending are
 * shared by the UI-thread callbacks and stop stale or overlapping work, while resume() and close()
 * track whether the activity is shown.
 */
package com.telbevio.bx11;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppUpdates {
    static final String FOLDER = "NightWatchUpdates/";
    /**
     * Expected lowercase hex SHA-256 of the release signing certificate, compared with hex()
     * output in validate().
     */
    static final String CERT = "540b02bdd9e79f88e97632bea07bf8f9ab7829aea8d02c405539b39d5cbe3610";
    /**
     * 32 << 20 is 33,554,432 bytes, the largest APK size the descriptor may announce.
     */
    static final int LIMIT = 32 << 20;
    final Activity activity;
    final SharedPreferences prefs;
    /**
     * With one worker thread, a check and a download never run at once; close() interrupts
     * whatever task is running, and resume() starts a new worker after it.
     */
    ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * The store whose session is active; background results that arrive for any other store are
     * dropped.
     */
    BoxStore current;
    /**
     * A verified APK waiting for install(); it is cleared when the store changes, after an install
     * attempt, or when install permission is refused.
     */
    File pending;
    int pendingCode;
    /**
     * visible follows resume() and close(); busy is set before a background task starts and
     * cleared on the UI thread when it ends, so only one task runs at a time.
     */
    boolean visible, busy;

    AppUpdates(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("updates", Activity.MODE_PRIVATE);
    }

    /**
     * Produces two lowercase digits per byte; masking with 255 turns a negative byte such as -1
     * into ff instead of a sign-extended value.
     */
    static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte value : data) out.append(String.format(Locale.US, "%02x", value & 255));
        return out.toString();
    }

    /**
     * Reads the archive's manifest and signers without installing it. It throws unless the package
     * name, the version code and a single signer all match, and the SHA-256 of that signer's
     * certificate must equal CERT.
     */
    static PackageInfo validate(Activity activity, File apk, int code) throws Exception {
        PackageInfo info = activity.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (info == null || !"com.telbevio.bx11".equals(info.packageName)
                || info.versionCode != code || info.signatures == null || info.signatures.length != 1
                || !CERT.equals(hex(MessageDigest.getInstance("SHA-256").digest(info.signatures[0].toByteArray()))))
            throw new SecurityException("Invalid release");
        return info;
    }

    static String fetch(BoxStore store, String path, OutputStream sink, int limit) throws Exception {
        URL url = new URL("https://" + store.host + (store.guest ? "/" : "/ExampleHome/") + FOLDER + path);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            // Redirects are refused, so only a direct 200 from this host counts; any other status,
            // including 3xx, throws.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Authorization", store.auth);
            connection.setConnectTimeout(9000);
            connection.setReadTimeout(25000);
            if (connection.getResponseCode() != 200)
                throw new IOException("HTTP " + connection.getResponseCode());
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[32768];
                for (int read; (read = input.read(chunk)) != -1; ) {
                    // limit counts down the bytes still allowed: with a limit of 4096, a 5000-byte
                    // body fails on the chunk that takes it below zero. The interrupt check lets
                    // close() stop a running transfer.
                    if (Thread.currentThread().isInterrupted() || (limit -= read) < 0)
                        throw new IOException();
                    digest.update(chunk, 0, read);
                    sink.write(chunk, 0, read);
                }
            }
            return hex(digest.digest());
        } finally {
            connection.disconnect();
        }
    }

    void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Switching to a different store drops any pending APK fetched through the old one. A null
     * store only clears state, and a non-null store starts an automatic check that is subject to
     * the daily limit.
     */
    void session(BoxStore store) {
        if (current != store) {
            pending = null;
            current = store;
        }
        if (store != null) check(false);
    }

    /**
     * manual means the user asked, so every early exit and every result is reported by toast;
     * automatic checks stay silent.
     */
    void check(boolean manual) {
        BoxStore store = current;
        if (!visible || store == null) {
            if (manual) toast("Connect to recordings to check for updates.");
            return;
        }
        if (busy) {
            if (manual) toast("An update check or download is already running.");
            return;
        }
        long now = System.currentTimeMillis();
        long elapsed = now - prefs.getLong("last", 0);
        // Automatic checks run at most once a day, or when the clock went backwards
        if (!manual && elapsed >= 0 && elapsed < 86400000) return;
        if (manual) toast("Checking for updates…");
        busy = true;
        // Until the check succeeds, retry an hour later
        prefs.edit().putLong("last", now - 82800000L).apply();
        io.execute(() -> {
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // The descriptor is capped at 4096 bytes, and its hash is not used.
                fetch(store, "latest.json", body, 4096);
                JSONObject metadata = new JSONObject(body.toString("UTF-8"));
                int code = metadata.getInt("code"), size = metadata.getInt("size");
                String sha = metadata.getString("sha256"), version = metadata.getString("version");
                // size must be 1 to LIMIT bytes, sha exactly 64 lowercase hex digits, and version
                // 1 to 40 letters, digits, dots or hyphens; sha later forms the download path and
                // version goes into the dialog title.
                if (code < 1 || size < 1 || size > LIMIT || !sha.matches("[0-9a-f]{64}")
                        || !version.matches("[a-zA-Z0-9.-]{1,40}")) throw new IOException();
                activity.runOnUiThread(() -> {
                    // busy is cleared even when the result is discarded, but the timestamp
                    // advances only if the same store is still shown.
                    busy = false;
                    if (!visible || current != store) return;
                    prefs.edit().putLong("last", now).apply();
                    // Any version code up to the installed one counts as not newer and is never offered.
                    if (code <= BuildConfig.VERSION_CODE) {
                        if (manual) toast("Night Watch 0.3.3-beta is up to date.");
                        return;
                    }
                    new AlertDialog.Builder(activity).setTitle("Night Watch " + version + " available")
                            .setMessage("Installed 0.3.3-beta. Download "
                                    + (size + 99999) / 100000 / 10.0 + " MB? Android will ask before installing.")
                            .setNegativeButton("Later", null)
                            .setPositiveButton("Download", (dialog, which) -> download(store, code, size, sha)).show();
                });
            } catch (Exception ignored) {
                // Any failure, such as malformed JSON, a rejected field or an interrupt from
                // close(), is reported only for manual checks; the last-check time keeps its
                // one-hour retry value.
                fail(store, manual, "Could not check for updates. Try again later.");
            }
        });
    }

    /**
     * Runs on the UI thread so that busy is cleared there, and skips the toast if the view or the
     * store changed in the meantime.
     */
    void fail(BoxStore store, boolean manual, String message) {
        activity.runOnUiThread(() -> {
            busy = false;
            if (manual && visible && store == current) toast(message);
        });
    }

    /**
     * State is checked again because the dialog button can be pressed after the store changed or
     * after another task started.
     */
    void download(BoxStore store, int code, int size, String expected) {
        if (store != current || busy || !visible || code <= BuildConfig.VERSION_CODE) return;
        busy = true;
        toast("Downloading Night Watch…");
        io.execute(() -> {
            // Every download uses the same cache path and overwrites any earlier file.
            File directory = new File(activity.getCacheDir(), "updates"), apk = new File(directory, "NightWatch.apk");
            try {
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
                try (FileOutputStream output = new FileOutputStream(apk)) {
                    // The server file is named by its expected hash. A fetch limit of size bytes
                    // rejects a larger body, the length check rejects a shorter one, and a hash
                    // mismatch throws.
                    if (!expected.equals(fetch(store, expected + ".apk", output, size)) || apk.length() != size)
                        throw new SecurityException();
                }
                // Runs after the output stream is closed, so the package manager reads the
                // complete file.
                validate(activity, apk, code);
                activity.runOnUiThread(() -> {
                    busy = false;
                    // The verified file is kept only if the store has not changed; if the activity
                    // is hidden, resume() installs it later.
                    if (current != store) return;
                    pending = apk;
                    pendingCode = code;
                    if (visible) install();
                });
            } catch (Exception ignored) {
                // Any failure deletes the partial or rejected file and is reported with manual
                // set, because the user started the download.
                apk.delete();
                fail(store, true, "Update download or verification failed. Your current app is unchanged.");
            }
        });
    }

    /**
     * Before API 26 there is no per-app install permission to check.
     */
    boolean allowed() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls();
    }

    void install() {
        try {
            if (!allowed()) {
                // Settings keeps pending so that resume() retries the install on return; Cancel or
                // dismissing the dialog drops it.
                new AlertDialog.Builder(activity).setTitle("Allow updates from Night Watch")
                        .setMessage("Android needs permission to install this update. You can turn it off again afterward.")
                        .setNegativeButton("Cancel", (dialog, which) -> pending = null)
                        .setOnCancelListener(dialog -> pending = null)
                        .setPositiveButton("Settings", (dialog, which) -> {
                            try {
                                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:" + activity.getPackageName())));
                            } catch (Exception denied) {
                                pending = null;
                                toast("Could not open install settings.");
                            }
                        }).show();
                return;
            }
            // pending is cleared before the installer is launched, so each verified file is
            // offered only once.
            File apk = pending;
            pending = null;
            if (pendingCode <= BuildConfig.VERSION_CODE || !apk.isFile()) throw new IOException();
            // The authority is the package name plus .updates; getUriForFile throws unless a
            // FileProvider with that authority covers the cache directory. The read grant lets the
            // installer open the content URI.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", apk);
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception ignored) {
            pending = null;
            toast("Android could not open the installer.");
        }
    }

    /**
     * On return, a pending file is installed if permission is now granted and dropped otherwise;
     * with nothing pending, an automatic check runs.
     */
    void resume() {
        visible = true;
        if (io.isShutdown()) io = Executors.newSingleThreadExecutor();
        if (pending != null) {
            if (allowed()) install();
            else {
                pending = null;
                toast("Installation paused. Check again when ready.");
            }
        } else check(false);
    }

    /**
     * Clearing current makes any callbacks still in flight discard their results. shutdownNow
     * interrupts the running task, and the executor accepts no new tasks until resume() replaces
     * it.
     */
    void close() {
        visible = false;
        current = null;
        io.shutdownNow();
    }
}
