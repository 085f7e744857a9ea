/*
 * Checks the owner sign-in and the day listing in BoxActivity. One test needs no server, because
 * signIn only builds a BoxStore. The other serves a temporary folder through StorageServer and
 * calls showDay three times: a good day, a malformed date and a wrong password. Before each
 * assertion it drains the worker and the main looper once.
 */
package com.telbevio.bx11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.File;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.StorageServer;

@RunWith(BoxTestRunner.class)
public class BoxActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startsAndRefusesWrongOwnerAccount() {
        BoxActivity activity = Robolectric.buildActivity(BoxActivity.class).setup().get();
        activity.account.setText("u100002");
        activity.password.setText("secret");
        activity.signIn();
        assertNull(activity.store);
        // The message shown is the IllegalArgumentException's own, and store stays null.
        assertEquals("Expected owner account", activity.status.getText().toString());
        activity.account.setText("u100001");
        activity.signIn();
        assertEquals("u100001", activity.store.account);
    }

    @Test
    public void listsDayClipsNewestFirstAndWebhookEvents() throws Exception {
        File clips = folder.newFolder("u100001.storagebox.example", "HomePorch", "2026", "12", "24");
        // Only the two names stamped on the 24th count as clips: the clip stamped the 23rd and
        // notes.txt are left out. The motion clip is stamped later, so it is listed first.
        for (String name : new String[] {"Front_01_20261224080000.mp4", "Front_01_20261224093000_motion.mp4",
                "Front_01_20261223235959.mp4", "notes.txt"})
            new File(clips, name).createNewFile();
        File hooks = folder.newFolder("u100001.storagebox.example", "NightWatch", "Events", "webhook-v1", "2026-12-24");
        // The event's time is taken from the millisecond prefix of its name; the test expects
        // DOORBELL and no TEST.
        new File(hooks, "1766566800000-DOORBELL.json").createNewFile();
        new File(hooks, "1766566900000-TEST.json").createNewFile();
        try (StorageServer server = new StorageServer(folder.getRoot(), Map.of("u100001", "secret"))) {
            BoxActivity activity = Robolectric.buildActivity(BoxActivity.class).setup().get();
            activity.account.setText("u100001");
            activity.password.setText("secret");
            activity.signIn();
            activity.day.setText("2026-12-24");
            activity.showDay();
            finish(activity);
            assertEquals(2, activity.clips.getCount());
            assertEquals("Front_01_20261224093000_motion.mp4", activity.clips.getItem(0));
            assertEquals("Front_01_20261224080000.mp4", activity.clips.getItem(1));
            String events = activity.events.getText().toString();
            assertTrue(events, events.startsWith("2 clips on 2026-12-24. Events:") && events.endsWith(" DOORBELL"));
            assertFalse(events, events.contains("TEST"));

            activity.day.setText("2026-12-4");
            activity.showDay();
            finish(activity);
            assertEquals(0, activity.clips.getCount());
            // The text ends in a bare period, so this failure carries no message.
            assertEquals("Could not load 2026-12-4.", activity.events.getText().toString());

            // signIn accepts a wrong password, because the store is only refused once the server
            // answers showDay with 401.
            activity.password.setText("wrong");
            activity.signIn();
            activity.day.setText("2026-12-24");
            activity.showDay();
            finish(activity);
            assertEquals("Could not load 2026-12-24: HTTP 401", activity.events.getText().toString());
        }
    }

    /**
     * One round is enough here, since showDay hands off only once from the worker to the main
     * thread.
     */
    private static void finish(BoxActivity activity) throws Exception {
        activity.invitations.io.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
