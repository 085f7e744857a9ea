/*
 * Drives BoxActivity's update check and update download against a StorageServer rooted in a
 * temporary folder, which serves latest.json and release files from the account's updates folder.
 * Each test publishes an announcement with publish, signs in (which runs an automatic check), then
 * clicks the check button or takes the offered download. It then asserts on the latest toast, the
 * latest dialog, the cached apk and any started activity. Update work runs on activity.updates.io
 * and reports back through the main looper, so every action is followed by settle before anything
 * is asserted.
 */
package com.telbevio.bx11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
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
import stubs.StorageServer;

/** "Check for updates" and the download of a newer release from BoxActivity, through the storage stand-in. */
@RunWith(BoxTestRunner.class)
public class UpdateTest {
    /**
     * Both refusal tests expect this toast, whether the signer is wrong or the hash does not
     * match.
     */
    static final String FAILED = "Update download or verification failed. Your current app is unchanged.";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    StorageServer server;
    ActivityController<BoxActivity> controller;
    BoxActivity activity;

    @Before
    public void start() throws Exception {
        // The server knows one account, u100001 with password "secret", which are the credentials
        // signIn types.
        server = new StorageServer(folder.getRoot(), Map.of("u100001", "secret"));
        controller = Robolectric.buildActivity(BoxActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    @Test
    public void checksOnceADayAndWhenAsked() throws Exception {
        // Before sign-in there is no connection, so the check only shows a hint toast.
        check();
        assertEquals("Connect to recordings to check for updates.", ShadowToast.getTextOfLatestToast());
        publish(folder.getRoot(), 6, release(), release());
        signIn();
        // Only the earlier hint toast has been shown, so the automatic check at sign-in stays
        // silent when code 6 is announced and the app is up to date.
        assertEquals(1, ShadowToast.shownToastCount());
        check();
        assertEquals("Night Watch 0.3.3-beta is up to date.", ShadowToast.getTextOfLatestToast());

        publish(folder.getRoot(), 7, release(), release());
        // Resuming right after sign-in does not check again, so the newer code 7 stays unannounced
        // until the button asks for it.
        controller.pause().resume();
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        check();
        assertEquals("Night Watch 0.3.4-beta available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // With this announcement the check reports a failure instead of an offer, even though code
        // 7 is newer.
        Files.writeString(updates(folder.getRoot()).resolve("latest.json"), "{\"code\":7,\"size\":9,\"sha256\":\"AB\",\"version\":\"0.3.4\"}");
        check();
        assertEquals("Could not check for updates. Try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void foreignSignedReleaseIsDownloadedAndRefused() throws Exception {
        publish(folder.getRoot(), 7, release(), release());
        signIn();
        download();
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        // A refused download leaves no apk in the cache and starts no installer activity.
        assertFalse(new File(activity.getCacheDir(), "updates/NightWatch.apk").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // What was refused is the announced release of this package, whose one signer is not CERT.
        PackageInfo served = activity.getPackageManager().getPackageArchiveInfo(
                updates(folder.getRoot()).resolve(sha(release()) + ".apk").toString(), PackageManager.GET_SIGNATURES);
        assertEquals("com.telbevio.bx11", served.packageName);
        assertEquals(7, served.versionCode);
        assertEquals(1, served.signatures.length);
        KeyStore stubs = KeyStore.getInstance("PKCS12");
        // The expected signer is the certificate under alias "stubs" in stubs/trust.p12, which is
        // opened with its store password.
        try (FileInputStream in = new FileInputStream("stubs/trust.p12")) { stubs.load(in, "stubs1".toCharArray()); }
        assertEquals(sha(stubs.getCertificate("stubs").getEncoded()), sha(served.signatures[0].toByteArray()));
        // CERT is the digest the app accepts, so this shows the refusal comes from the signer and
        // not from a damaged file.
        assertNotEquals(AppUpdates.CERT, sha(served.signatures[0].toByteArray()));
    }

    @Test
    public void hashMismatchIsRefused() throws Exception {
        byte[] other = release();
        // latest.json still announces the true release's hash and size, but one bit of the served
        // bytes is flipped, so the downloaded file hashes differently.
        other[other.length / 2] ^= 1;
        publish(folder.getRoot(), 7, release(), other);
        signIn();
        download();
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        assertFalse(new File(activity.getCacheDir(), "updates/NightWatch.apk").exists());
    }

    /** The stand-in newer release that the build signs with the storage stand-in's key. */
    static byte[] release() throws Exception {
        // The path is relative to the working directory, so the build must have produced this apk
        // before the tests run.
        return Files.readAllBytes(Path.of("target/release/NightWatch.apk"));
    }

    static Path updates(File root) {
        return root.toPath().resolve("u100001.storagebox.example/ExampleHome/" + AppUpdates.FOLDER);
    }

    /** Announces the release at code in latest.json and serves the bytes served under its hash. */
    static void publish(File root, int code, byte[] release, byte[] served) throws Exception {
        Files.createDirectories(updates(root));
        // The file is named by the announced release's hash but holds the served bytes; the two
        // differ only in hashMismatchIsRefused.
        Files.write(updates(root).resolve(sha(release) + ".apk"), served);
        // Size and sha256 describe the release, never the served bytes.
        Files.writeString(updates(root).resolve("latest.json"), "{\"code\":" + code + ",\"size\":" + release.length
                + ",\"sha256\":\"" + sha(release) + "\",\"version\":\"0.3.4-beta\"}");
    }

    static String sha(byte[] data) throws Exception {
        // Uses the app's own hex encoding so the digests compare directly with AppUpdates.CERT and
        // with the file names the app looks for.
        return AppUpdates.hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private void signIn() throws Exception {
        activity.account.setText("u100001");
        activity.password.setText("secret");
        activity.signIn();
        settle();
    }

    private void check() throws Exception {
        // The check button is found by position, as child index 8 of the layout holding browse, so
        // reordering that layout breaks this lookup.
        View button = ((ViewGroup) activity.browse.getParent()).getChildAt(8);
        button.performClick();
        settle();
    }

    /** Takes the download that the automatic check at sign-in offers. */
    private void download() throws Exception {
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Night Watch 0.3.4-beta available", shadowOf(offer).getTitle());
        // The positive button starts the download; the toast checked below confirms that it began.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(ShadowToast.showedToast("Downloading Night Watch…"));
    }

    /** Runs the update worker and the main looper until both are idle. */
    private void settle() throws Exception {
        // Each round waits for an empty task on io and then drains the main looper, so a few
        // hand-offs back and forth between the two can finish.
        for (int i = 0; i < 3; i++) {
            activity.updates.io.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
