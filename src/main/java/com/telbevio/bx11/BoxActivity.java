/*
 * The app's start. The owner signs in with account and password into a BoxStore; with the "guest"
 * preferences holding mode=true and a sealed value, the guest store is opened through
 * GuestKey.open instead. Invitations and AppUpdates are created here. The UI is built in code.
 * Once signed in, a day (YYYY-MM-DD, today by default) lists its clips from BoxStore.list, newest
 * first, and its webhook events from BoxStore.webhooks, on the invitations worker thread.
 * Choosing a clip plays it in an ExoPlayer on a SurfaceView, with a seek bar and its position: a
 * finalized clip through SeekWindow.Factory with CameraMp4 as its extractor, a clip still being
 * uploaded through GrowingSource. The moment playing can be bookmarked through BookmarkStore, whose
 * backup is tried again while its footage is not yet due; the bookmark list shows each bookmark's
 * state and newest tags, and a chosen bookmark's tags can be saved. "Start camera alerts" runs the
 * EventRelay service for the signed-in store, and stops it again; its status shows once a second
 * while the activity is in front. The live view runs a PreviewPlayer of the companion app's clear
 * or fluent stream on a worker while its surface exists. "Guest access" checks the guest's
 * invitation inbox through Invitations, signing in on the vendor page first; an approved invitation
 * restarts the activity into the porch guest's store. The guest's handle shows under the sign-in,
 * "Share guest key" shares GuestKey.link() with its fingerprint, and "Log out guest" ends it.
 * AppUpdates follows the signed-in store, checking it once a day and when "Check for updates" is
 * pressed, and installs a verified newer release.
 */
package com.telbevio.bx11;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.net.Uri;
import android.text.InputType;
import android.util.LruCache;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.mp4.FragmentedMp4Extractor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoxActivity extends Activity {
    Invitations invitations;
    AppUpdates updates;
    BoxStore store;
    EditText account, password, day, tags;
    TextView status, events, playing, marked, relay, liveStatus, guest;
    Button alerts;
    CheckBox fluent;
    LinearLayout browse;
    ArrayAdapter<String> clips, marks;
    /** The listed bookmarks' ids, in list order, and the tags of each as shown. */
    final List<String> markIds = new ArrayList<>();
    final Map<String, String> markTags = new HashMap<>();
    /** The bookmark whose tags are being edited, and the clip last chosen to play. */
    String chosen, clip;
    /** The fingerprint of the guest key last shared, shown beside the guest's handle. */
    String keyPrint = "";
    /** The listed clips' Uris by name. */
    final Map<String, Uri> recordings = new HashMap<>();
    /** One fragment index cache shared by every CameraMp4, so a clip played again is not rescanned. */
    final LruCache<Uri, CameraMp4.Index> indexes = new LruCache<>(16);
    final AtomicLong received = new AtomicLong();
    ExoPlayer player;
    SurfaceView video, live;
    PreviewPlayer preview;
    SeekBar seek;
    /** What the player shows: the clip playing, or why it stopped. */
    String label = "";
    final Runnable tick = this::showPosition, relayTick = this::showRelay;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        invitations = new Invitations(this);
        updates = new AppUpdates(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        account = new EditText(this);
        account.setHint("Account");
        password = new EditText(this);
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> signIn());
        root.addView(status); root.addView(account); root.addView(password); root.addView(signIn);
        guest = new TextView(this);
        Button guestAccess = new Button(this);
        guestAccess.setText("Guest access");
        guestAccess.setOnClickListener(v -> invitations.check("status", true));
        Button share = new Button(this);
        share.setText("Share guest key");
        share.setOnClickListener(v -> share());
        Button logout = new Button(this);
        logout.setText("Log out guest");
        logout.setOnClickListener(v -> logout());
        root.addView(guest); root.addView(guestAccess); root.addView(share); root.addView(logout);
        Button checkUpdates = new Button(this);
        checkUpdates.setText("Check for updates");
        checkUpdates.setOnClickListener(v -> updates.check(true));
        root.addView(checkUpdates);
        browse = new LinearLayout(this);
        browse.setOrientation(LinearLayout.VERTICAL);
        day = new EditText(this);
        day.setHint("YYYY-MM-DD");
        day.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        Button show = new Button(this);
        show.setText("Show day");
        show.setOnClickListener(v -> showDay());
        events = new TextView(this);
        clips = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView clipList = new ListView(this);
        clipList.setAdapter(clips);
        clipList.setOnItemClickListener((list, item, position, id) -> play(clips.getItem(position)));
        playing = new TextView(this);
        video = new SurfaceView(this);
        seek = new SeekBar(this);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                if (user && player != null) player.seekTo(progress);
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { }
        });
        browse.addView(day); browse.addView(show); browse.addView(events); browse.addView(playing);
        browse.addView(video, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 270));
        browse.addView(seek);
        alerts = new Button(this);
        alerts.setOnClickListener(v -> cameraAlerts());
        relay = new TextView(this);
        Button liveView = new Button(this);
        liveView.setText("Live view");
        liveView.setOnClickListener(v -> live.setVisibility(live.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        fluent = new CheckBox(this);
        fluent.setText("Fluent");
        liveStatus = new TextView(this);
        live = new SurfaceView(this);
        live.setVisibility(View.GONE);
        live.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) { watch(holder); }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                if (preview != null) preview.close();
                preview = null;
            }
        });
        browse.addView(alerts); browse.addView(relay); browse.addView(liveView); browse.addView(fluent);
        browse.addView(liveStatus);
        browse.addView(live, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 270));
        Button bookmark = new Button(this);
        bookmark.setText("Bookmark this moment");
        bookmark.setOnClickListener(v -> bookmark());
        Button list = new Button(this);
        list.setText("Show bookmarks");
        list.setOnClickListener(v -> showBookmarks());
        marked = new TextView(this);
        marks = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView markList = new ListView(this);
        markList.setAdapter(marks);
        markList.setOnItemClickListener((parent, item, position, id) -> {
            chosen = markIds.get(position);
            tags.setText(markTags.get(chosen));
            marked.setText("Tags of " + marks.getItem(position));
        });
        tags = new EditText(this);
        tags.setHint("Tags, comma separated");
        Button saveTags = new Button(this);
        saveTags.setText("Save tags");
        saveTags.setOnClickListener(v -> saveTags());
        browse.addView(bookmark); browse.addView(list); browse.addView(marked);
        browse.addView(markList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        browse.addView(tags); browse.addView(saveTags);
        browse.addView(clipList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(browse, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        SharedPreferences guest = getSharedPreferences("guest", MODE_PRIVATE);
        if (guest.getBoolean("mode", false) && guest.contains("sealed")) {
            String sealed = guest.getString("sealed", "");
            invitations.io.execute(() -> {
                try {
                    BoxStore opened = GuestKey.open(sealed);
                    invitations.ui.post(() -> { store = opened; accountChanged(); });
                } catch (Exception failure) {
                    invitations.ui.post(() -> status.setText("Could not open porch access."));
                }
            });
        }
        invitations.receive(getIntent());
        accountChanged();
    }

    void signIn() {
        String name = account.getText().toString().trim(), secret = password.getText().toString();
        if (name.isEmpty() || secret.isEmpty()) { status.setText("Enter account and password."); return; }
        try {
            store = new BoxStore(name, secret, false);
            accountChanged();
        } catch (IllegalArgumentException wrong) {
            status.setText(wrong.getMessage());
        }
    }

    void accountChanged() {
        if (store != null) status.setText("Signed in as " + store.account);
        else status.setText("Sign in to your storage box.");
        showGuest();
        updates.session(store);
        browse.setVisibility(store != null ? View.VISIBLE : View.GONE);
        if (store != null) showDay();
    }

    void showGuest() {
        String handle = invitations.prefs.getString("handle", "");
        guest.setText((handle.isEmpty() ? "Guest: not signed in" : "Guest @" + handle)
                + (keyPrint.isEmpty() ? "" : ", key " + keyPrint));
    }

    /** Lists the day's clips and webhook events off the main thread; a failure shows a message. */
    void showDay() {
        BoxStore session = store;
        String date = day.getText().toString().trim();
        events.setText("Loading " + date + "…");
        invitations.io.execute(() -> {
            try {
                Map<String, Uri> found = session.list(date);
                // A guest invited without the events sub-account sees the clips alone.
                JSONArray hooks = session.guest && session.eventReader == null ? new JSONArray() : session.webhooks(date);
                List<String> lines = new ArrayList<>();
                SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss", Locale.US);
                for (int i = 0; i < hooks.length(); i++)
                    lines.add(time.format(new Date(hooks.getJSONArray(i).getLong(0))) + " "
                            + hooks.getJSONArray(i).getString(1));
                // list orders names ascending, so a camera's newest clip comes first once reversed.
                List<String> names = new ArrayList<>(found.keySet());
                Collections.reverse(names);
                invitations.ui.post(() -> {
                    if (session != store) return;
                    clips.clear();
                    clips.addAll(names);
                    recordings.clear();
                    recordings.putAll(found);
                    events.setText(names.size() + " clips on " + date + (lines.isEmpty() ? ", no events."
                            : ". Events:\n" + String.join("\n", lines)));
                });
            } catch (Exception failure) {
                invitations.ui.post(() -> {
                    clips.clear();
                    events.setText("Could not load " + date
                            + (failure.getMessage() != null ? ": " + failure.getMessage() : "."));
                });
            }
        });
    }

    /**
     * Plays a listed clip from its start. A finalized clip is read through a SeekWindow and indexed
     * by CameraMp4, whose tail read runs on the invitations worker; any other clip may still grow,
     * so GrowingSource keeps reading what is appended. Errors show under the events.
     */
    void play(String name) {
        BoxStore session = store;
        Uri uri = recordings.get(name);
        if (session == null || uri == null) return;
        stop();
        clip = name;
        ProgressiveMediaSource.Factory media;
        if (session.finalized.contains(uri)) {
            SeekWindow.Factory window = new SeekWindow.Factory(session, uri, received, 0);
            media = new ProgressiveMediaSource.Factory(window, () -> {
                CameraMp4 extractor = new CameraMp4(window, uri, indexes);
                extractor.tailRead = invitations.io.submit(() -> session.tail(uri, received));
                return new Extractor[] {extractor};
            });
        } else {
            media = new ProgressiveMediaSource.Factory(() -> new GrowingSource(session),
                    () -> new Extractor[] {new FragmentedMp4Extractor()});
        }
        player = new ExoPlayer.Builder(this).build();
        player.setVideoSurfaceView(video);
        player.addListener(new Player.Listener() {
            @Override public void onEvents(Player changed, Player.Events what) { showPosition(); }
            @Override public void onPlayerError(PlaybackException error) {
                label = "Could not play " + name + ": " + error.getMessage()
                        + (error.getCause() != null ? " (" + error.getCause().getMessage() + ")" : "");
                showPosition();
            }
        });
        player.setMediaSource(media.createMediaSource(MediaItem.fromUri(uri)));
        player.prepare();
        player.play();
        label = "Playing " + name;
        showPosition();
    }

    /** Shows the playing clip's position on the seek bar and, while it plays, again in half a second. */
    void showPosition() {
        invitations.ui.removeCallbacks(tick);
        if (player == null) return;
        long duration = player.getDuration(), position = player.getCurrentPosition();
        seek.setMax(duration > 0 ? (int) duration : 0);
        seek.setProgress((int) position);
        playing.setText(label + " " + clock(position) + (duration > 0 ? " / " + clock(duration) : ""));
        if (player.isPlaying()) invitations.ui.postDelayed(tick, 500);
    }

    static String clock(long ms) {
        return String.format(Locale.US, "%d:%02d", ms / 60000, ms / 1000 % 60);
    }

    /**
     * Bookmarks the moment playing under a new 32-hex id: the camera is the clip name up to its
     * stamp, and the position is the stamp's wall-clock time plus the player's position.
     */
    void bookmark() {
        Matcher name = clip == null ? null : BoxStore.CLIP.matcher(clip);
        if (player == null || name == null || !name.matches()) {
            marked.setText("Play a clip to bookmark its moment.");
            return;
        }
        BookmarkStore saver = new BookmarkStore(store);
        try {
            long at = saver.stamp.parse(name.group(3)).getTime() + player.getCurrentPosition();
            backup(saver, new JSONObject().put("schema", 1).put("id", UUID.randomUUID().toString().replace("-", ""))
                    .put("camera", name.group(1) + "_" + name.group(2)).put("position", saver.clock.format(new Date(at))));
        } catch (Exception failure) {
            marked.setText("Could not bookmark " + clip + ": " + failure.getMessage());
        }
    }

    /** Backs the mark up on the worker; while its footage is not yet due, tries again in 15 s. */
    void backup(BookmarkStore saver, JSONObject mark) {
        String moment = mark.optString("camera") + " " + mark.optString("position");
        marked.setText("Bookmarking " + moment + "…");
        invitations.io.execute(() -> {
            try {
                JSONObject playlist = saver.backup(mark);
                invitations.ui.post(() -> {
                    marked.setText("Bookmarked " + moment + ": " + playlist.optString("status") + ", "
                            + playlist.optJSONArray("parts").length() + " clips");
                    showBookmarks();
                });
            } catch (Exception failure) {
                invitations.ui.post(() -> {
                    if (!"Waiting for footage".equals(failure.getMessage())) {
                        marked.setText("Could not bookmark " + moment + ": " + failure.getMessage());
                        return;
                    }
                    marked.setText("Bookmarked " + moment + ": waiting for footage, trying again in 15 s");
                    invitations.ui.postDelayed(() -> { if (!isDestroyed()) backup(saver, mark); }, 15000);
                });
            }
        });
    }

    /** Lists the bookmarks with each one's state (its playlist's status) and newest tags. */
    void showBookmarks() {
        BoxStore session = store;
        invitations.io.execute(() -> {
            try {
                BookmarkStore reader = new BookmarkStore(session);
                List<String> found = reader.ids(), lines = new ArrayList<>();
                Map<String, String> tagged = new HashMap<>();
                for (String id : found) {
                    JSONObject mark = reader.read(id, "mark.json"), playlist = reader.read(id, "playlist.json");
                    String revision = reader.revisions.get(id), words = "";
                    if (revision != null) {
                        JSONArray list = reader.readTags(id, revision);
                        for (int i = 0; i < list.length(); i++) words += (i > 0 ? ", " : "") + list.getString(i);
                    }
                    tagged.put(id, words);
                    lines.add((mark == null ? id : mark.optString("camera") + " " + mark.optString("position"))
                            + ": " + (playlist == null ? "no footage yet" : playlist.optString("status"))
                            + (words.isEmpty() ? "" : " [" + words + "]"));
                }
                invitations.ui.post(() -> {
                    if (session != store) return;
                    markIds.clear(); markIds.addAll(found);
                    markTags.clear(); markTags.putAll(tagged);
                    marks.clear(); marks.addAll(lines);
                });
            } catch (Exception failure) {
                invitations.ui.post(() -> marked.setText("Could not list bookmarks: " + failure.getMessage()));
            }
        });
    }

    /** Saves the tags typed for the chosen bookmark as its new tag revision, then lists again. */
    void saveTags() {
        BoxStore session = store;
        String id = chosen;
        if (id == null) { marked.setText("Choose a bookmark first."); return; }
        JSONArray list = new JSONArray();
        for (String word : tags.getText().toString().split(","))
            if (!word.trim().isEmpty()) list.put(word.trim());
        invitations.io.execute(() -> {
            try {
                String revision = new BookmarkStore(session).saveTags(id, list);
                invitations.ui.post(() -> { marked.setText("Saved tags " + revision); showBookmarks(); });
            } catch (Exception failure) {
                invitations.ui.post(() -> marked.setText("Could not save tags: " + failure.getMessage()));
            }
        });
    }

    /** Starts EventRelay with the signed-in store, or sends it the stop action while it runs. */
    void cameraAlerts() {
        Intent service = new Intent(this, EventRelay.class);
        if (relayRunning()) startService(service.setAction("stop"));
        else {
            EventRelay.requested = store;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service); else startService(service);
        }
        showRelay();
    }

    /** The relay is off before its first start, after it stops, and after it refused to start. */
    static boolean relayRunning() {
        return !"Off".equals(EventRelay.status) && !EventRelay.status.startsWith("Update");
    }

    void showRelay() {
        invitations.ui.removeCallbacks(relayTick);
        alerts.setText(relayRunning() ? "Stop camera alerts" : "Start camera alerts");
        relay.setText("Camera alerts: " + EventRelay.status);
        invitations.ui.postDelayed(relayTick, 1000);
    }

    /** Plays the chosen live stream on the new surface, on a worker of its own, until it goes away. */
    void watch(SurfaceHolder holder) {
        liveStatus.setText("Connecting to the live view…");
        preview = new PreviewPlayer(getContentResolver(), holder.getSurface(), !fluent.isChecked(),
                (width, height, message) -> invitations.ui.post(() -> liveStatus.setText(
                        message.isEmpty() ? "Live " + width + "x" + height : message)));
        new Thread(preview, "BX11Live").start();
    }

    /** Shares the guest key's link with its fingerprint, for the owner to compare by eye. */
    void share() {
        invitations.io.execute(() -> {
            try {
                Uri link = GuestKey.link();
                String print = GuestKey.fingerprint(link);
                invitations.ui.post(() -> {
                    keyPrint = print;
                    showGuest();
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, link + "\nFingerprint: " + print), "Share guest key"));
                });
            } catch (Exception failure) {
                invitations.ui.post(() -> guest.setText("Could not make the guest key: " + failure.getMessage()));
            }
        });
    }

    /** Forgets the guest's sign-in and porch access, and leaves the guest store. */
    void logout() {
        invitations.logout();
        if (store != null && store.guest) { stop(); store = null; }
        accountChanged();
    }

    void stop() {
        invitations.ui.removeCallbacks(tick);
        if (player != null) player.release();
        player = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        invitations.receive(intent);
    }

    @Override
    protected void onResume() { super.onResume(); invitations.resume(); updates.resume(); showRelay(); }

    @Override
    protected void onPause() { invitations.ui.removeCallbacks(relayTick); invitations.pause(); super.onPause(); }

    @Override
    protected void onDestroy() { stop(); invitations.close(); updates.close(); super.onDestroy(); }
}
