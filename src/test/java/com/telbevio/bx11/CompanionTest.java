/*
 * Each test builds BoxActivity under Robolectric, installs Companion on its application and signs
 * in as u100001 before acting. The relay tests start camera alerts through alerts(), which hands
 * the tap to ServiceHost and advances the main looper, then feed camera states with
 * Companion.state. They poll the relay status in real time through wait(), which also returns the
 * first day folder under the events path that StorageServer writes. The live view test swaps in a
 * HostDecoder callback that copies every sample and drives the surface callbacks through live().
 * stop() taps alerts once more if a relay is still running and closes the server only when a test
 * started one.
 */
package com.telbevio.bx11;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.Companion;
import stubs.HostDecoder;
import stubs.ServiceHost;
import stubs.StorageServer;

/** Camera alerts and the live view from BoxActivity, through the companion app stand-in. */
@RunWith(BoxTestRunner.class)
public class CompanionTest {
    /**
     * The root is the folder StorageServer serves and writes batches into, fresh for each test, so
     * no day or batch carries over between tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Stays null until a test creates it; the staged-batch test starts alerts before creating it,
     * so that first upload has nothing to reach.
     */
    StorageServer server;
    BoxActivity activity;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(BoxActivity.class).setup().get();
        Companion.install(activity.getApplication());
        activity.account.setText("u100001");
        activity.password.setText("secret");
        activity.signIn();
    }

    @After
    public void stop() throws Exception {
        // relayRunning() is static, so a relay a test leaves on would outlive its activity; one
        // more tap stops it.
        if (BoxActivity.relayRunning()) alerts();
        if (server != null) server.close();
    }

    @Test
    public void relayUploadsTheNewStatesAsOneBatch() throws Exception {
        // The map pairs each account with its password, matching what start() signs in with.
        server = new StorageServer(folder.getRoot(), Map.of("u100001", "secret"));
        alerts();
        Companion.state(activity, 1, "Person");
        Companion.state(activity, 0, "Clear");
        // Only the prefix is matched; whatever follows the last " / " in the status is not
        // checked.
        File day = wait("Camera alerts: Connected / 2 states / ");
        File[] batches = day.listFiles();
        // Each entry of states is an array whose index 1 holds the state number and index 2 the
        // name, as the assertions below read them.
        JSONArray states = new JSONObject(new String(Files.readAllBytes(batches[0].toPath()))).getJSONArray("states");
        assertEquals(1, batches.length);
        assertEquals("Person", states.getJSONArray(0).getString(2));
        assertEquals(0, states.getJSONArray(1).getInt(1));
        // The second tap stops the relay, and the status is read a second later once alerts() has
        // idled.
        alerts();
        assertEquals("Camera alerts: Off", activity.relay.getText().toString());
    }

    @Test
    public void statesPastTheBatchLimitAreRelayedInFullBatches() throws Exception {
        server = new StorageServer(folder.getRoot(), Map.of("u100001", "secret"));
        alerts();
        // The loop runs 5001 times, for i from 0 to 5000, one state past the limit, yet the status
        // shows 5000: only the full batch is counted.
        for (int i = 0; i <= 5000; i++) Companion.state(activity, 1, "Person");
        wait("Camera alerts: Connected / 5000 states / ");
    }

    @Test
    public void batchStagedWhenTheUploadFailsIsUploadedOnTheNextStart() throws Exception {
        // With no server yet the upload fails, so the batch is staged and the status promises a
        // retry.
        alerts();
        Companion.state(activity, 1, "Vehicle");
        wait("Camera alerts: Sync pending. Retrying in one minute");
        // Stop, start the server, then start again: the staged batch has to go up on the next
        // start, not on a retry.
        alerts();
        server = new StorageServer(folder.getRoot(), Map.of("u100001", "secret"));
        alerts();
        File day = wait("Camera alerts: Connected / 1 state / ");
        String batch = new String(Files.readAllBytes(day.listFiles()[0].toPath()));
        assertTrue(batch, batch.contains("\"Vehicle\""));
    }

    @Test
    public void liveViewShowsTheInfoChunksFrameSizeAndAnErrorForABrokenStream() throws Exception {
        // A copy-on-write list, so the test thread can read what the decoder callback adds,
        // whatever thread that callback runs on.
        List<byte[]> decoded = new CopyOnWriteArrayList<>();
        HostDecoder.install(sample -> {
            // Copying the remaining bytes consumes the buffer; the copy is what the assertions
            // compare.
            byte[] bytes = new byte[sample.remaining()];
            sample.get(bytes);
            decoded.add(bytes);
        });
        // The third frame is larger than 1 MiB and than twice the key frame.
        List<byte[]> frames = List.of(new byte[] {0, 0, 0, 1, 0x65, 1, 2, 3, 4}, new byte[] {0, 0, 0, 1, 0x41, 5}, new byte[(1 << 20) + 8]);
        // The clear stream, whose info chunk carries the 640x360 frame size that the status shows.
        Companion.stream(activity, true, 640, 360, frames);
        live(true);
        // Waits until all three frames have reached the decoder.
        run(() -> decoded.size() > 2);
        assertEquals("Live 640x360", activity.liveStatus.getText().toString());
        assertArrayEquals(frames.get(0), decoded.get(0));
        // The oversized third frame must arrive whole, byte for byte.
        assertArrayEquals(frames.get(2), decoded.get(2));
        live(false);

        // The fluent stream's info chunk gives no frame size.
        Companion.stream(activity, false, 0, 0, frames);
        // Checking fluent before showing the view makes the activity ask for the fluent stream
        // queued above.
        activity.fluent.setChecked(true);
        live(true);
        // Polls for the prefix only; the assertion below then checks the whole message.
        run(() -> activity.liveStatus.getText().toString().startsWith("Live video unavailable"));
        assertEquals("Live video unavailable. Check Camera alerts or try Fluent and refresh.", activity.liveStatus.getText().toString());
        live(false);
    }

    /** Taps the camera alerts button, lets the host deliver the start or stop, and shows the status a second later. */
    void alerts() throws Exception {
        // The same button starts the relay when it is off and stops it when it is on.
        activity.alerts.performClick();
        ServiceHost.run(activity.getApplication());
        // Advances the main looper's clock by one second, running every task due in that time, so
        // the status has settled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Waits, in real time, until the relay's status starts with status; returns today's event folder. */
    File wait(String status) throws Exception {
        // run() gives up after 15 s without failing, so the assertion below reports the last
        // status text.
        run(() -> activity.relay.getText().toString().startsWith(status));
        assertTrue(activity.relay.getText().toString(), activity.relay.getText().toString().startsWith(status));
        // listFiles returns null while the folder does not exist, as when nothing was uploaded,
        // hence the null result.
        File[] days = new File(folder.getRoot(), "storage.example/NightWatch/Events/v1/HousePorch").listFiles();
        // Takes the first entry, which is the only one when all batches fall on one day.
        return days == null ? null : days[0];
    }

    /** Shows or hides the live view, as its host creates or destroys the surface. */
    void live(boolean shown) {
        // Child 8 of browse is the live view toggle; it is tapped both to show and to hide.
        activity.browse.getChildAt(8).performClick();
        // Every callback registered on the fake holder is told, as the real host would do when the
        // surface changes.
        for (SurfaceHolder.Callback callback : shadowOf(activity.live).getFakeSurfaceHolder().getCallbacks())
            if (shown) callback.surfaceCreated(HostDecoder.holder());
            else callback.surfaceDestroyed(HostDecoder.holder());
    }

    /** Runs the main looper in real time, 100 ms a step, until done or 15 s have passed. */
    static void run(BooleanSupplier done) throws Exception {
        // 150 steps of 100 ms make 15 s; the condition is checked before each step, so a condition
        // already met costs no wait.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            // Sleeping in real time gives other threads time to work; the looper clock is then
            // advanced by the same 100 ms.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
