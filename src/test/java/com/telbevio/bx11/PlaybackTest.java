/*
 * Each test writes CameraClip bytes into a day folder that StorageServer serves; play() signs in
 * once, chooses the clip from the list and gives the player HostDecoder's surface. The decoder
 * callback records the fragment id and sample number of each marked sample in decoded, so the
 * assertions name the exact samples reached. run() advances Robolectric's main looper 20 ms per
 * step with a short real sleep. stop() calls activity.stop() on any activity a test built before
 * closing the server.
 */
package com.telbevio.bx11;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.media3.common.Player;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.HostDecoder;
import stubs.StorageServer;

/**
 * Plays CameraClip clips, chosen from BoxActivity's day list, against the storage stand-in. The
 * decoder records each sample it is given as {fragment id, sample number}.
 */
@RunWith(BoxTestRunner.class)
public class PlaybackTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Copy-on-write, so the test thread reads marks the decoder callback adds from whatever thread
     * it runs on.
     */
    final List<int[]> decoded = new CopyOnWriteArrayList<>();
    File day;
    StorageServer server;
    BoxActivity activity;

    @Before
    public void start() throws Exception {
        HostDecoder.install(sample -> {
            int[] mark = CameraClip.mark(sample);
            if (mark != null) decoded.add(mark);
        });
        // Account host, camera folder, then year, month and day.
        day = folder.newFolder("u100001.storagebox.example", "HomePorch", "2026", "12", "24");
        // Counted from the newest, a camera's third clip is finalized.
        new File(day, "Front_01_20261224090000.mp4").createNewFile();
        new File(day, "Front_01_20261224100000.mp4").createNewFile();
        server = new StorageServer(folder.getRoot(), Map.of("u100001", "secret"));
    }

    @After
    public void stop() throws Exception {
        if (activity != null) activity.stop();
        server.close();
    }

    @Test
    public void finalizedClipSeeksToTheFragmentOfALaterTimeAndErrorsShow() throws Exception {
        // Ten fragments of one second each make a ten-second clip.
        Files.write(new File(day, "Front_01_20261224080000.mp4").toPath(), CameraClip.clip(10));
        play("Front_01_20261224080000.mp4");
        // 5_500 ms falls in fragment 5 (5500 / 1000 = 5), and playback starts at its key frame,
        // sample 0, hence {5, 0} below.
        activity.player.seekTo(5_500);
        run(() -> !decoded.isEmpty() && activity.player.getPlaybackState() == Player.STATE_READY);
        assertArrayEquals(new int[] {5, 0}, decoded.get(0));
        // The position shows 0:05 after the seek to the fragment's start, and the duration 0:10.
        assertEquals("Playing Front_01_20261224080000.mp4 0:05 / 0:10", activity.playing.getText().toString());
        // The newest clip is empty, so the stand-in refuses its range.
        play("Front_01_20261224100000.mp4");
        // Waits only for an error; the text is checked below for the status code 416.
        run(() -> activity.player.getPlayerError() != null);
        String shown = activity.playing.getText().toString();
        assertTrue(shown, shown.startsWith("Could not play Front_01_20261224100000.mp4: ") && shown.contains("416"));
    }

    @Test
    public void growingClipKeepsReadingAppendedBytes() throws Exception {
        File file = new File(day, "Front_01_20261224100000.mp4");
        // Since a shorter clip is the start of a longer one, the first two fragments' byte length
        // cuts the six-fragment clip at a fragment boundary.
        byte[] whole = CameraClip.clip(6);
        int first = CameraClip.clip(2).length;
        Files.write(file.toPath(), Arrays.copyOf(whole, first));
        play("Front_01_20261224100000.mp4");
        // Waits until fragment 1, the last of the bytes written so far, reaches the decoder.
        run(() -> decoded.stream().anyMatch(sample -> sample[0] == 1));
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            // Appends the remaining four fragments to the file that is already playing.
            out.write(whole, first, whole.length - first);
        }
        // Fragment 5 sample 29 is the last sample of the whole clip.
        run(() -> decoded.stream().anyMatch(sample -> sample[0] == 5 && sample[1] == 29));
        assertTrue(decoded.stream().anyMatch(sample -> sample[0] == 5 && sample[1] == 29));
    }

    @Test
    public void cutOffClipPlaysToItsLastWholeSample() throws Exception {
        // Cut inside sample 12 of the last of four fragments.
        int cut = CameraClip.clip(3).length + 76 + 8 * 30 + 8 + 12 * 100 + 50;
        Files.write(new File(day, "Front_01_20261224080000.mp4").toPath(), Arrays.copyOf(CameraClip.clip(4), cut));
        play("Front_01_20261224080000.mp4");
        // 3_000 ms is the start of fragment 3, the cut one.
        activity.player.seekTo(3_000);
        run(() -> activity.player.getPlaybackState() == Player.STATE_ENDED || activity.player.getPlayerError() != null);
        assertEquals(Player.STATE_ENDED, activity.player.getPlaybackState());
        // The last sample decoded is 11, the last whole one before the cut.
        assertArrayEquals(new int[] {3, 11}, decoded.get(decoded.size() - 1));
        // Three whole fragments give 3000 ms, and twelve samples of 1/30 s add 400 ms.
        assertEquals(3_400, activity.player.getDuration());
    }

    /** Signs in, shows the day and chooses the clip from its list, with the host's surface. */
    void play(String name) throws Exception {
        // The activity is built once per test; a second play() reuses it and only chooses another
        // clip.
        if (activity == null) {
            activity = Robolectric.buildActivity(BoxActivity.class).setup().get();
            activity.account.setText("u100001");
            activity.password.setText("secret");
            activity.day.setText("2026-12-24");
            activity.signIn();
            // Draining the worker and then idling the looper lets the day list fill before a clip
            // is chosen.
            activity.invitations.io.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The clip list is browse's last child.
        android.widget.ListView list = (android.widget.ListView) activity.browse.getChildAt(activity.browse.getChildCount() - 1);
        // The position comes from the adapter by name; no view is passed for the click.
        list.performItemClick(null, activity.clips.getPosition(name), 0);
        // Set after the choice, on whichever player the choice leaves in activity.player.
        activity.player.setVideoSurface(HostDecoder.surface());
    }

    /** Lets the player run on Robolectric's clock, 20 ms a step, until done or 30 s have passed. */
    static void run(BooleanSupplier done) throws Exception {
        // 1500 steps of 20 ms make 30 s of looper time; the 2 ms real sleep gives other threads
        // time, so the looper clock runs well ahead of wall time.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
    }
}
