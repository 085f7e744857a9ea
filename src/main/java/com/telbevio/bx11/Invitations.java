/*
 * Runs a guest account's sign-in and its invitation inbox. signIn saves a random handoff id with a
 * timestamp and opens a browser page. receive accepts the app's callback link only if it echoes
 * that id within fifteen minutes, and then stores the returned token. check posts an action to the
 * inbox endpoint on a single background thread and applies the reply on the main thread: it saves
 * the handle, shows invitation or status dialogs, and stores an approved sealed value before
 * recreating the activity. Silent polling goes through schedule and only runs between resume and
 * pause.
 */
package com.telbevio.bx11;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class Invitations {
    final BoxActivity activity;
    final SharedPreferences prefs;
    /**
     * Fields such as busy, asked and dialog are only touched inside callbacks posted to this
     * main-thread handler.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * This single worker thread runs network and GuestKey calls one at a time, in the order they
     * were submitted.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Polling is one Runnable instance, so removeCallbacks(poll) can cancel any pending tick.
     */
    final Runnable poll = () -> check("status", false);
    /**
     * busy allows one inbox request at a time. asked stops the invitation dialog from reappearing
     * on every poll until the state changes or the user checks manually. closed makes each later
     * check, signIn and posted reply return early.
     */
    boolean active, busy, asked, closed;
    AlertDialog dialog;

    Invitations(BoxActivity activity) {
        this.activity = activity;
        // The private "guest" store holds pendingLogin, loginStarted, inboxToken, handle, sealed
        // and mode.
        prefs = activity.getSharedPreferences("guest", Context.MODE_PRIVATE);
    }

    void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }


    void signIn() {
        if (closed) return;
        io.execute(() -> {
            try {
                // A random UUID with its dashes removed gives a 32-character hex handoff id.
                String handoff = UUID.randomUUID().toString().replace("-", "");
                Uri page = Uri.parse("https://watch.vendor.example/?app=" + handoff
                        + "." + GuestKey.link().getFragment());
                // commit writes synchronously, so the handoff and its start time are saved before
                // the browser opens, and receive can find them even after a restart.
                prefs.edit().putString("pendingLogin", handoff)
                    .putLong("loginStarted", System.currentTimeMillis()).commit();
                // closed is checked again because close may have run while the background work was
                // in progress.
                ui.post(() -> { if (!closed) try {
                    Intent tab = new Intent(Intent.ACTION_VIEW, page);
                    Bundle extras = new Bundle();
                    // Under the Custom Tabs session key, even a null binder asks a supporting
                    // browser to open the page as a custom tab.
                    extras.putBinder("android.support.customtabs.extra.SESSION", null);
                    tab.putExtras(extras);
                    activity.startActivity(tab);
                } catch (Exception browserError) { toast("Open a browser to sign in."); } });
            } catch (Exception ignored) {
                ui.post(() -> toast("Could not start sign-in."));
            }
        });
    }

    void receive(Intent intent) {
        Uri result = intent.getData();
        if (result == null || !"nightwatchbx11".equals(result.getScheme())
                || !"signin".equals(result.getHost())) return;
        // The data is cleared so the same intent is not processed a second time if it is delivered
        // again.
        intent.setData(null);
        String sealed = result.getLastPathSegment();
        String handoff = prefs.getString("pendingLogin", "");
        long elapsed = System.currentTimeMillis()
                - prefs.getLong("loginStarted", 0L);
        // The link is rejected if there is no pending login, if the clock went backwards, or if
        // more than 900000 ms have passed. For example, a callback 16 minutes later gives 960000
        // and is ignored. It is also rejected unless the last segment is exactly 342 characters.
        if (handoff.isEmpty() || elapsed < 0 || elapsed > 15L * 60 * 1000
                || sealed == null || sealed.length() != 342) return;
        io.execute(() -> {
            try {
                // The decrypted array must be ["session", handoff, 64 lowercase hex chars]. Any
                // mismatch or decrypt error ends in the sign-in-again toast.
                JSONArray packet = GuestKey.decrypt(sealed);
                if (!"session".equals(packet.getString(0))
                        || !handoff.equals(packet.getString(1))
                        || !packet.getString(2).matches("[a-f0-9]{64}"))
                    throw new IOException();
                String token = packet.getString(2);
                ui.post(() -> {
                    // pendingLogin is re-read on the main thread, so a newer signIn or a logout
                    // during decryption makes this callback stale.
                    if (closed || !handoff.equals(prefs.getString(
                            "pendingLogin", ""))) return;
                    // The previous handle and sealed value are dropped for the new token. asked is
                    // reset and a manual check reports the outcome.
                    prefs.edit().remove("pendingLogin").remove("handle")
                        .remove("sealed").putString("inboxToken", token).apply();
                    asked = false; check("status", true);
                });
            } catch (Exception ignored) {
                ui.post(() -> toast("Please sign in again on this phone."));
            }
        });
    }

    /**
     * Posts {"action": action} with the bearer token. Redirects are not followed, so a 3xx fails
     * as IOException. A 403 becomes SecurityException, which check treats as a revoked token.
     */
    static JSONObject query(String token, String action) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://get.vendor.example/inbox").openConnection();
        try {
            connection.setRequestMethod("POST"); connection.setDoOutput(true);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(9_000); connection.setReadTimeout(12_000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            byte[] body = new JSONObject().put("action", action)
                .toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            int status = connection.getResponseCode();
            if (status == 403) throw new SecurityException();
            if (status != 200) throw new IOException();
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream capture = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024]; int length;
                while ((length = input.read(buffer)) != -1) {
                    // The reply is capped at 4096 bytes. With 4000 already captured, a 200-byte
                    // read gives 4200 and the request fails.
                    if (capture.size() + length > 4096) throw new IOException();
                    capture.write(buffer, 0, length);
                }
                return new JSONObject(capture.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }

    void pause() { active = false; ui.removeCallbacks(poll); }

    /**
     * The first poll after resume waits 800 ms.
     */
    void resume() { active = true; schedule(800); }

    /**
     * Any pending tick is removed first, so at most one poll is queued. Polling stops once a
     * sealed value is stored or the token is gone.
     */
    void schedule(long delay) {
        ui.removeCallbacks(poll);
        if (active && !closed && prefs.contains("inboxToken")
                && !prefs.contains("sealed"))
            ui.postDelayed(poll, delay);
    }

    /**
     * An in-flight reply is later discarded because its token no longer matches the stored one.
     */
    void logout() {
        ui.removeCallbacks(poll); asked = false;
        prefs.edit().remove("inboxToken").remove("pendingLogin")
            .remove("handle").remove("sealed").apply();
    }

    void close() {
        closed = true; pause();
        if (dialog != null) dialog.dismiss();
        // shutdownNow interrupts the worker. Replies posted afterwards return early because closed
        // is set.
        io.shutdownNow();
    }

    /**
     * With manual true this is a user action: a missing token starts signIn, a busy state retries
     * every 500 ms, and results are shown. Otherwise it runs silently.
     */
    void check(String action, boolean manual) {
        if (closed) return;
        String token = prefs.getString("inboxToken", "");
        if (token.isEmpty()) {
            if (manual) signIn();
            return;
        }
        if (busy) {
            if (manual) ui.postDelayed(() -> check(action, true), 500);
            return;
        }
        // The pending poll is cancelled because each finished request schedules the next one
        // itself.
        busy = true; ui.removeCallbacks(poll);
        io.execute(() -> {
            try {
                JSONObject result = query(token, action);
                String handle = result.getString("handle");
                String state = result.getString("state");
                String sealed = result.optString("sealed", "");
                // GuestKey.open runs on the worker before anything is stored. If it throws, the
                // failure branch runs and sealed is not saved.
                if ("approved".equals(state)) GuestKey.open(sealed);
                ui.post(() -> {
                    busy = false;
                    // The reply is dropped if the player is closed or the token changed, through
                    // logout or a new sign-in, while the request ran.
                    if (closed || !token.equals(prefs.getString("inboxToken", "")))
                        return;
                    prefs.edit().putString("handle", handle).apply();
                    // The handle is saved and the activity notified even while paused. Dialogs and
                    // scheduling only happen while active.
                    activity.accountChanged();
                    if (!active) return;
                    if ("approved".equals(state)) {
                        // A new sealed value is stored with mode true and the activity is
                        // recreated. This returns without scheduling, and with sealed stored,
                        // schedule would not poll anyway.
                        if (!sealed.equals(prefs.getString("sealed", ""))) {
                            prefs.edit().putString("sealed", sealed)
                                .putBoolean("mode", true).apply();
                            activity.recreate(); return;
                        }
                        if (manual) toast("Your porch access is up to date.");
                        return;
                    } else if ("invited".equals(state) && (!asked || manual)) {
                        asked = true;
                        if (dialog != null) dialog.dismiss();
                        dialog = new AlertDialog.Builder(activity)
                            .setTitle("Porch camera invitation")
                            .setMessage("@" + handle
                                + ", accept to request access to the porch recordings on this phone?")
                            .setPositiveButton("Accept", (dialog, which) ->
                                check("accept", true))
                            .setNeutralButton("Later", null)
                            .setNegativeButton("Decline", (dialog, which) ->
                                check("decline", true))
                            .show();
                    } else if (!"invited".equals(state)) {
                        // Resetting asked lets a later invitation prompt again. An invited state
                        // already asked falls through to the next poll.
                        asked = false;
                        if (manual) {
                            // Any state other than pending or other, for example "none", shows the
                            // no-invitations text.
                            String status = "pending".equals(state)
                                ? "Waiting for the camera owner to approve access."
                                : "other".equals(state)
                                ? "Access is linked to another phone. Ask the owner for a new invite."
                                : "No invitations yet. Share your username with the camera owner. Leave this screen open to receive invitations.";
                            if (dialog != null) dialog.dismiss();
                            dialog = new AlertDialog.Builder(activity)
                                .setTitle("@" + handle).setMessage(status)
                                .setPositiveButton("Done", null).show();
                        }
                    }
                    // The next silent poll runs in 20 seconds.
                    schedule(20_000);
                });
            } catch (Exception failure) {
                ui.post(() -> {
                    busy = false;
                    if (closed || !token.equals(prefs.getString("inboxToken", "")))
                        return;
                    // A 403 clears the token and handle without rescheduling, so polling waits for
                    // a new sign-in.
                    if (failure instanceof SecurityException) {
                        prefs.edit().remove("inboxToken").remove("handle").apply();
                        activity.accountChanged();
                        toast("Sign in again to check invitations.");
                    } else {
                        if (manual) toast("Could not check invitations. Try again.");
                        // Other failures, such as a timeout, a non-200 status or an oversized or
                        // malformed reply, retry after 60 seconds.
                        schedule(60_000);
                    }
                });
            }
        });
    }
}
