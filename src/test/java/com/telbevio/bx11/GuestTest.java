/*
 * Each test installs DeviceKeyStore, serves the folder with two sub-accounts through
 * StorageServer, builds BoxActivity and keeps the invitation preferences it reads. signIn() taps
 * button 5, reads the address the activity opened in the browser, and has Vendor.browse sign the
 * user in and return a callback link, which deliver() hands back to the activity as a new VIEW
 * intent. Invitations are properties files that invite() writes where Vendor reads them, and a
 * test can rewrite one to change what the next check sees. settle() alternates between draining
 * the invitations worker and idling the main looper; button() counts the children of browse's
 * parent.
 */
package com.telbevio.bx11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.DeviceKeyStore;
import stubs.StorageServer;
import stubs.Vendor;

/** Guest sign-in, the invitation inbox and porch access from BoxActivity, through the vendor stand-in. */
@RunWith(BoxTestRunner.class)
public class GuestTest {
    /**
     * The root holds both the storage hosts' folders and the get.vendor.example invitation folder.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    StorageServer server;
    ActivityController<BoxActivity> controller;
    SharedPreferences prefs;
    /** The sign-in page that the app last opened in the browser. */
    String page;

    @Before
    public void start() throws Exception {
        DeviceKeyStore.install();
        // The sub1 password and the sub2 secret match the account/password and reader/secret pairs
        // in the invitations written below.
        server = new StorageServer(folder.getRoot(), Map.of("u100001-sub1", "porch", "u100001-sub2", "events"));
        controller = Robolectric.buildActivity(BoxActivity.class).setup();
        // Assertions on sign-in state read these preferences directly instead of the screen.
        prefs = controller.get().invitations.prefs;
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    @Test
    public void guestSignsInAcceptsAndListsThePorchDay() throws Exception {
        // An approved invitation naming both sub-accounts, so the guest gets the porch clips and
        // the event hooks.
        invite("account=u100001-sub1\npassword=porch\nreader=u100001-sub2\nsecret=events\napproved=true\n");
        // Clips sit under year, month and day folders on the sub1 host; two clips are created
        // here.
        File day = folder.newFolder("u100001-sub1.storagebox.example", "2026", "12", "24");
        new File(day, "Front_01_20261224080000.mp4").createNewFile();
        new File(day, "Front_01_20261224093000.mp4").createNewFile();
        // Hooks sit under one dated folder on the sub2 host; the file name ends in the kind of
        // event that the events text shows.
        File hooks = folder.newFolder("u100001-sub2.storagebox.example", "2026-12-24");
        new File(hooks, "1766566800000-DOORBELL.json").createNewFile();
        deliver(signIn("porchguest"));
        assertEquals("Guest @porchguest", controller.get().guest.getText().toString());
        // answer() checks the dialog's message first, then taps the accept button.
        answer(AlertDialog.BUTTON_POSITIVE, "@porchguest, accept to request access to the porch recordings on this phone?");

        // Read after accepting, so the checks below go to whatever activity the controller now
        // holds.
        BoxActivity guest = controller.get();
        assertTrue(prefs.getBoolean("mode", false));
        assertEquals("Signed in as u100001-sub1", guest.status.getText().toString());
        guest.day.setText("2026-12-24");
        guest.showDay();
        settle();
        // The newest clip, 09:30, is listed before 08:00.
        assertEquals("Front_01_20261224093000.mp4", guest.clips.getItem(0));
        assertEquals(2, guest.clips.getCount());
        // The hook file's " DOORBELL" suffix is what ends the events text.
        assertTrue(guest.events.getText().toString(), guest.events.getText().toString().endsWith(" DOORBELL"));

        button(6).performClick();
        settle();
        // The started activity is a chooser; the shared text lives in the intent it wraps under
        // EXTRA_INTENT.
        Intent shared = shadowOf(guest).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The key is everything after the first '.' following "app=" in the sign-in address: for
        // ?app=abc.def it is def.
        String key = page.substring(page.indexOf('.', page.indexOf("app=")) + 1);
        String print = guest.guest.getText().toString().replace("Guest @porchguest, key ", "");
        // The fingerprint is four groups of four lowercase hex digits separated by single spaces.
        assertTrue(print, print.matches("[0-9a-f]{4}( [0-9a-f]{4}){3}"));
        assertEquals("https://watch.example/#" + key + "\nFingerprint: " + print, shared.getStringExtra(Intent.EXTRA_TEXT));

        // Button 7 signs the guest out: the store goes, the browse view hides and both the token
        // and the sealed value leave the preferences.
        button(7).performClick();
        assertNull(guest.store);
        assertEquals(View.GONE, guest.browse.getVisibility());
        assertFalse(prefs.contains("inboxToken") || prefs.contains("sealed"));
    }

    @Test
    public void wrongOrStaleCallbackIsIgnored() throws Exception {
        // The matching callback is kept for the two deliveries further down.
        String callback = signIn("porchguest");
        // The same page with its 32-digit app value replaced, so this callback belongs to no
        // sign-in started on this phone.
        String other = Vendor.browse(page.replaceFirst("app=[0-9a-f]{32}", "app=" + "0".repeat(32)), "porchguest");
        deliver(other);
        assertEquals("Please sign in again on this phone.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("inboxToken"));

        // Backdating the sign-in start by sixteen minutes makes the genuine callback stale, and it
        // is refused too.
        prefs.edit().putLong("loginStarted", System.currentTimeMillis() - 16 * 60 * 1000).commit();
        deliver(callback);
        assertFalse(prefs.contains("inboxToken"));

        // Resetting the start time lets the same callback through, so refusing it earlier did not
        // use up the sign-in.
        prefs.edit().putLong("loginStarted", System.currentTimeMillis()).commit();
        deliver(callback);
        // The accepted token is stored as 64 hex digits.
        assertTrue(prefs.getString("inboxToken", "").matches("[0-9a-f]{64}"));
        assertEquals("Guest @porchguest", controller.get().guest.getText().toString());
        // No invitation file exists in this test, so the inbox shows its empty message.
        assertEquals("No invitations yet. Share your username with the camera owner. Leave this screen open to receive invitations.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void pendingOtherPhoneAndRevokedToken() throws Exception {
        // Without approved=true the invitation stays pending after accepting.
        invite("account=u100001-sub1\npassword=porch\n");
        deliver(signIn("porchguest"));
        answer(AlertDialog.BUTTON_POSITIVE, "@porchguest, accept to request access to the porch recordings on this phone?");
        check("Waiting for the camera owner to approve access.");
        // Nothing is sealed while access is pending.
        assertFalse(prefs.contains("sealed"));

        // Rewriting the file models the owner approving access for a different phone.
        invite("account=u100001-sub1\npassword=porch\napproved=true\nphone=another\n");
        check("Access is linked to another phone. Ask the owner for a new invite.");

        // A well-formed token that Vendor never issued; the check must sign the guest out and
        // clear the token and handle.
        prefs.edit().putString("inboxToken", "ab".repeat(32)).commit();
        button(5).performClick();
        settle();
        assertEquals("Sign in again to check invitations.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("inboxToken") || prefs.contains("handle"));
        assertEquals("Guest: not signed in", controller.get().guest.getText().toString());
    }

    /** The camera owner's invitation for porchguest, in the vendor stand-in's folder. */
    private void invite(String properties) throws Exception {
        // mkdirs tolerates an existing folder, and writeString replaces the file, so invite() can
        // be called again.
        File inbox = new File(folder.getRoot(), "get.vendor.example");
        inbox.mkdirs();
        Files.writeString(new File(inbox, "porchguest.properties").toPath(), properties);
    }

    /** Taps "Guest access" and signs in as user on the page that it opens; returns the callback link. */
    private String signIn(String user) throws Exception {
        button(5).performClick();
        settle();
        // getNextStartedActivity removes the intent it returns, so each call sees only the newest
        // launch.
        page = shadowOf(controller.get()).getNextStartedActivity().getDataString();
        assertTrue(page, page.startsWith("https://watch.vendor.example/?app="));
        return Vendor.browse(page, user);
    }

    private void deliver(String link) throws Exception {
        // newIntent hands the link to the current activity as a new intent, as the browser's
        // redirect would.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        settle();
    }

    /** Taps "Guest access" and checks the status dialog's message. */
    private void check(String message) throws Exception {
        button(5).performClick();
        settle();
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private void answer(int choice, String message) throws Exception {
        // The latest dialog is the one the previous step opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(choice).performClick();
        settle();
    }

    private View button(int index) {
        // The buttons are siblings of browse inside its parent, counted from 0.
        return ((ViewGroup) controller.get().browse.getParent()).getChildAt(index);
    }

    /** Runs the current activity's worker and the main looper until both are idle. */
    private void settle() throws Exception {
        // Four rounds cover work that hops between the worker and the main thread;
        // controller.get() is read each round so a replaced activity's worker is drained.
        for (int i = 0; i < 4; i++) {
            // get() blocks until the empty task has run on the worker.
            controller.get().invitations.io.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
