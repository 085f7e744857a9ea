/*
 * Runs as a foreground service that relays state events from another package's content provider
 * into an EventStore tied to a BoxStore. A start intent takes the BoxStore left in the static
 * requested field, checks that the other package's signature matches, binds to its service and
 * watches its content Uri. Each observer callback or connection change raises a change counter.
 * About every 60 seconds, on one background thread, flush retries any staged batch, queries events
 * newer than the last uploaded id, stages and uploads them, and shows the result in the ongoing
 * notification.
 */
package com.telbevio.bx11;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public final class EventRelay extends Service implements ServiceConnection {
    static final String CHANNEL = "camera-alerts";
    static final Uri URI = Uri.parse("content://com.telbevio.watchprobe.events/states");
    /**
     * Set by whoever starts the service, read once at start, and cleared in onDestroy.
     */
    static volatile BoxStore requested;
    static volatile String status = "Off";
    BoxStore box;
    EventStore archive;
    final ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    volatile boolean bound, stopped;
    /**
     * changes starts at 1 while processed starts at 0, so the first flush always runs.
     */
    volatile long changes = 1;
    /**
     * through is the highest event id already uploaded. Ids are compared against it, so starting
     * it at the start time minus 1 ms skips rows whose ids are below that.
     */
    long processed, through;
    int sent, bytes;
    String listener = "Connecting";
    final ContentObserver observer = new ContentObserver(main) {
        // Runs on the main thread and only raises the counter; the actual work waits for the next
        // flush.
        @Override public void onChange(boolean self) { changes++; }
    };
    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // A null intent, the stop action or a missing BoxStore stops the service, and a second
        // start while already running is ignored.
        if (intent == null || "stop".equals(intent.getAction()) || requested == null) { stopSelf(); return START_NOT_STICKY; }
        if (box != null) return START_NOT_STICKY;
        box = requested; archive = new EventStore(this, box); through = System.currentTimeMillis() - 1; status = "Connecting";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel(CHANNEL, "Camera alerts", NotificationManager.IMPORTANCE_LOW));
        startForeground(61, notification());
        Intent alert = new Intent().setClassName("com.telbevio.watchprobe", "com.telbevio.watchprobe.AlertConnection");
        try {
            // Only talk to the companion app when it is signed with the same key
            if (getPackageManager().checkSignatures(getPackageName(), "com.telbevio.watchprobe") != PackageManager.SIGNATURE_MATCH)
                throw new SecurityException();
            bound = bindService(alert, this, Context.BIND_AUTO_CREATE);
            if (!bound) throw new IllegalStateException();
            getContentResolver().registerContentObserver(URI, false, observer);
            // The first flush comes after 6 s, and each later one 60 s after the previous one
            // finishes.
            io.scheduleWithFixedDelay(this::flush, 6, 60, TimeUnit.SECONDS);
        } catch (Exception e) { status = "Update Night Watch Alerts"; stopSelf(); }
        return START_NOT_STICKY;
    }
    void flush() {
        long version = changes;
        // processed advances only after a pass succeeds and leaves no rows behind, so a failed or
        // full pass runs again at the next tick even if nothing new arrived.
        if (stopped || processed == version) return;
        try {
            // Retry a batch that was staged but not yet uploaded
            byte[] staged = archive.pending();
            if (staged != null) {
                JSONArray states = archive.upload(staged);
                sent += states.length(); bytes += staged.length;
                for (int i = 0; i < states.length(); i++)
                    through = Math.max(through, states.getJSONArray(i).getLong(0));
            }
            Bundle response = getContentResolver().call(URI, "status", null, null);
            if (response != null) listener = response.getString("state", "Connecting");
            JSONArray events = new JSONArray(); long newest = through;
            try (Cursor cursor = getContentResolver().query(URI, null, null,
                    new String[] { String.valueOf(through) }, null)) {
                if (cursor == null) throw new IOException();
                // One batch holds at most 5000 states, the most a batch may carry; the rows come
                // oldest first, and the rest wait for the next pass.
                while (events.length() < 5000 && cursor.moveToNext()) {
                    // Rows at or below through are filtered again here, on top of the selection
                    // argument.
                    long id = cursor.getLong(0); if (id <= through) continue;
                    events.put(new JSONArray().put(id).put(cursor.getInt(1)).put(cursor.getString(2)));
                    newest = Math.max(newest, id);
                }
            }
            if (events.length() > 0) {
                byte[] payload = archive.stage(events);
                // If the service stopped after staging, the upload is skipped and the staged batch
                // stays for pending to return later.
                if (stopped) return;
                archive.upload(payload); sent += events.length(); bytes += payload.length; through = newest;
            }
            if (events.length() < 5000) processed = version;
            report(listener + " / " + sent + (sent == 1 ? " state / " : " states / ") + bytes + " bytes saved");
        } catch (Exception e) { Log.w("BX11Relay", "Retry " + e.getClass().getSimpleName());
            report("Sync pending. Retrying in one minute"); }
    }
    /**
     * Any connection change raises changes so that the next tick runs a full pass.
     */
    @Override public void onServiceConnected(ComponentName name, IBinder binder) { changes++; }
    @Override public void onServiceDisconnected(ComponentName name) { report("Reconnecting"); changes++; }
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onDestroy() {
        stopped = true; requested = null; io.shutdownNow();
        if (bound) { getContentResolver().unregisterContentObserver(observer); unbindService(this); }
        // An update status survives shutdown; every other status is reset to Off.
        if (!status.startsWith("Update")) status = "Off"; super.onDestroy();
    }
    private Notification notification() {
        // The Stop action restarts this service with the stop action, which onStartCommand turns
        // into stopSelf.
        PendingIntent stopPending = PendingIntent.getService(this, 1,
                new Intent(this, EventRelay.class).setAction("stop"),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent open = PendingIntent.getActivity(this, 2,
                new Intent(this, BoxActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        return builder.setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentTitle("Night Watch alerts").setContentText(status).setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(open)
                .addAction(android.R.drawable.ic_media_pause, "Stop", stopPending).build();
    }
    private void report(String message) {
        // Runs on the main thread, drops messages once stopped, and rebuilds notification 61 so
        // that it shows the new status.
        main.post(() -> { if (stopped) return; status = message; getSystemService(NotificationManager.class)
                .notify(61, notification()); Log.i("BX11Relay", message); });
    }
}
