/*
 * Drives BoxActivity's bookmark flow against a StorageServer rooted in a temporary folder: each
 * test signs in as the owner, shows a day, plays a clip and bookmarks it, then reads the outcome
 * from the marked text and the bookmark list. Work started on the activity's invitations worker
 * only finishes when finish() drains it and the main looper, so every UI step is followed by
 * finish(). The retry test also advances the looper's clock and real time together.
 */
package com.telbevio.bx11;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.StorageServer;

/** Bookmarks moments of CameraClip clips chosen from BoxActivity's day list, against the storage stand-in. */
@RunWith(BoxTestRunner.class)
public class BookmarkTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    StorageServer server;
    BoxActivity activity;

    @Before
    public void start() throws Exception {
        // The server accepts only this account and password, so signIn below yields the owner
        // store that every test uses.
        server = new StorageServer(folder.getRoot(), Map.of("u100001", "secret"));
        activity = Robolectric.buildActivity(BoxActivity.class).setup().get();
        activity.account.setText("u100001");
        activity.password.setText("secret");
        activity.signIn();
    }

    @After
    public void stop() throws Exception {
        // Releases any player left by a test before the server goes away.
        activity.stop();
        server.close();
    }

    @Test
    public void backupWithEverySegmentIsSavedAndOneWithAGapPartial() throws Exception {
        File day = folder.newFolder("u100001.storagebox.example", "HomePorch", "2026", "01", "15");
        byte[] minute = CameraClip.clip(60);
        // Front_01 has the minutes 11:59 and 12:00, and Back_01 has 12:00 and 12:01; the Side_01
        // name is not among the two clips the Front bookmark expects.
        for (String name : new String[] {"Front_01_20260115115900.mp4", "Front_01_20260115120000.mp4",
                "Back_01_20260115120000.mp4", "Back_01_20260115120100.mp4", "Front_01_Side_01_20260115120000.mp4"})
            Files.write(new File(day, name).toPath(), minute);
        bookmark("2026-01-15", "Front_01_20260115120000.mp4");
        assertEquals("Bookmarked Front_01 2026-01-15T12:00:00: Saved, 2 clips", activity.marked.getText().toString());
        // The minute before 12:00 is missing for this camera, and 12:01 starts at the window's end.
        bookmark("2026-01-15", "Back_01_20260115120000.mp4");
        assertEquals("Bookmarked Back_01 2026-01-15T12:00:00: Partial, 1 clips", activity.marked.getText().toString());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < activity.marks.getCount(); i++) shown.add(activity.marks.getItem(i));
        assertTrue(shown.toString(), shown.contains("Front_01 2026-01-15T12:00:00: Saved")
                && shown.contains("Back_01 2026-01-15T12:00:00: Partial") && shown.size() == 2);
        // The saved bookmark keeps its own copy of a clip under its id, which must hold the same
        // bytes written above.
        File copy = new File(folder.getRoot(), "storage.example/NightWatch/Bookmarks/v1/"
                + activity.markIds.get(shown.indexOf("Front_01 2026-01-15T12:00:00: Saved")) + "/1768478340000.mp4");
        assertArrayEquals(minute, Files.readAllBytes(copy.toPath()));
        // Backed up again with its missing minute, the Partial playlist stored cannot be replaced.
        Files.write(new File(day, "Back_01_20260115115900.mp4").toPath(), minute);
        BookmarkStore saver = new BookmarkStore(activity.store);
        // The mark is read back from its stored mark.json, so this backup repeats the first one
        // with the same id.
        activity.backup(saver, saver.read(activity.markIds.get(shown.indexOf("Back_01 2026-01-15T12:00:00: Partial")), "mark.json"));
        finish();
        // This failure is not "Waiting for footage", so backup shows it and schedules no retry.
        assertEquals("Could not bookmark Back_01 2026-01-15T12:00:00: Unconfirmed write", activity.marked.getText().toString());
    }

    @Test
    public void momentNotYetDueIsTriedAgainUntilItsFootageIsDue() throws Exception {
        // The clip started 70 s ago on the camera's clock; footage is due 75 s after the moment.
        SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US), date = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Both formats use the same zone, so the clip's name and its day folder agree.
        stamp.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        date.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        Date started = new Date(System.currentTimeMillis() - 70_000);
        String name = "Front_01_" + stamp.format(started) + ".mp4", path = date.format(started);
        File day = folder.newFolder("u100001.storagebox.example", "HomePorch", path.substring(0, 4), path.substring(5, 7), path.substring(8));
        Files.write(new File(day, name).toPath(), CameraClip.clip(60));
        bookmark(path, name);
        String first = activity.marked.getText().toString();
        assertTrue(first, first.endsWith(": waiting for footage, trying again in 15 s"));
        // Each pass moves the looper's clock by one second, so the 15 s retry posted by backup
        // fires. The sleep lets real time pass the five seconds still missing before the footage
        // is due. The 300 passes bound the wait at about 30 s of sleep.
        for (int i = 0; i < 300 && !activity.marked.getText().toString().endsWith("clips"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
            finish();
        }
        assertEquals(first.replace("waiting for footage, trying again in 15 s", "Partial, 1 clips"),
                activity.marked.getText().toString());
    }

    @Test
    public void savedTagsAreReadBackAsTheNewestRevisionAndAGuestIsRefused() throws Exception {
        String id = "0123456789abcdef0123456789abcdef";
        // The mark is written straight into the bookmark folder with no playlist, so the list
        // shows it as having no footage yet.
        File mark = new File(folder.newFolder("storage.example", "NightWatch", "Bookmarks", "v1", id), "mark.json");
        Files.write(mark.toPath(), ("{\"schema\":1,\"id\":\"" + id + "\",\"camera\":\"Front_01\",\"position\":\"2026-01-15T12:00:00\"}").getBytes());
        activity.showBookmarks();
        finish();
        assertEquals("Front_01 2026-01-15T12:00:00: no footage yet", activity.marks.getItem(0));
        // Two saves make two tag revisions; the list and the tag field must show only the newer
        // one.
        for (String tags : new String[] {"porch, night", "porch"}) {
            choose(0);
            activity.tags.setText(tags);
            activity.saveTags();
            finish();
        }
        assertEquals("Front_01 2026-01-15T12:00:00: no footage yet [porch]", activity.marks.getItem(0));
        choose(0);
        assertEquals("porch", activity.tags.getText().toString());

        // A guest store, made with its third argument true, may not list bookmarks, and the
        // failure reaches the marked text.
        activity.store = new BoxStore("u100001-sub1", "secret", true);
        activity.showBookmarks();
        finish();
        assertEquals("Could not list bookmarks: Archive-only guest", activity.marked.getText().toString());
    }

    /** Shows the day, plays the clip from its list and bookmarks its first moment. */
    void bookmark(String date, String name) throws Exception {
        activity.day.setText(date);
        activity.showDay();
        finish();
        // The clip list is the last view added to browse in onCreate, so it is found by position.
        ListView clips = (ListView) activity.browse.getChildAt(activity.browse.getChildCount() - 1);
        clips.performItemClick(null, activity.clips.getPosition(name), 0);
        activity.bookmark();
        finish();
    }

    void choose(int position) {
        // The bookmark list is fourth from the end of browse, before the tags field, the save
        // button and the clip list.
        ListView marks = (ListView) activity.browse.getChildAt(activity.browse.getChildCount() - 4);
        marks.performItemClick(null, position, 0);
    }

    /** Runs the worker and the main looper until both are idle, through up to three hand-offs. */
    void finish() throws Exception {
        // Three rounds cover the longest chain here: backup's worker task, its post that calls
        // showBookmarks, that worker task, and its post.
        for (int i = 0; i < 3; i++) {
            // get returns once the empty task queued behind earlier work has run.
            activity.invitations.io.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
