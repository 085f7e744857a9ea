/*
 * The start command: BoxActivity under Robolectric as its host. Prints the screen's views and texts
 * and saves a screenshot to target/screen.png. Run with: mvn -B test -Dtest=Start
 * With -Daccount=u100001 -Dpassword=P it serves the folder -Dstorage (target/storage by default)
 * through the storage stand-in with that account, signs in and shows the day -Dday (today by default).
 * -Dplay=NAME[,NAME] then chooses each listed clip in turn, seeks to -Dseek milliseconds if given,
 * and lets it play in real time, up to a minute, through the host decoder stand-in, printing its
 * position and the last sample decoded each second until it ends or fails.
 * -Dbookmark=NAME bookmarks the listed clip's moment at -Dseek milliseconds (0 by default) and
 * waits for its backup, in real time while the footage is not yet due; -Dtags=TAG,TAG then saves
 * tags on the first listed bookmark. Either one prints the bookmark list.
 * -Drelay=STATE:NAME[,STATE:NAME] installs the companion app stand-in, starts camera alerts, adds
 * those camera states, waits for the relay's first pass, stops it and prints the batches saved.
 * -Dlive=clear|fluent opens the live view of the companion's stream, at the player's default size
 * for it, prints what it shows for two seconds and how many frames were decoded, and closes it.
 * -Dguest=USER (with or without the owner's account) taps "Guest access", signs USER in on the
 * vendor stand-in's page in place of the browser, accepts the invitation that the folder's
 * get.vendor.example/USER.properties holds, and shows the day in the porch guest's store once
 * approved; the storage stand-in takes that file's sub-accounts.
 * -Dupdate=CODE (with the owner's account) first publishes the build's stand-in release,
 * target/release/NightWatch.apk, in the folder's u100001.storagebox.example/ExampleHome/
 * NightWatchUpdates, with a latest.json that announces it at version code CODE, then taps "Check
 * for updates", takes the download that is offered, and prints the toasts, the dialogs, and the
 * served release's package, version code and signer beside the one that AppUpdates accepts.
 */
package com.telbevio.bx11;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.media3.common.Player;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import stubs.Companion;
import stubs.DeviceKeyStore;
import stubs.HostDecoder;
import stubs.ServiceHost;
import stubs.StorageServer;
import stubs.Vendor;

@RunWith(BoxTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        ActivityController<BoxActivity> controller = Robolectric.buildActivity(BoxActivity.class).setup().visible();
        BoxActivity activity = controller.get();
        String account = System.getProperty("account"), user = System.getProperty("guest");
        if (account == null && user == null) {
            show(activity);
            return;
        }
        File storage = new File(System.getProperty("storage", "target/storage"));
        Map<String, String> accounts = new HashMap<>();
        if (account != null) accounts.put(account, System.getProperty("password", ""));
        Properties invitation = new Properties();
        File invited = new File(storage, "get.vendor.example/" + user + ".properties");
        if (user != null && invited.isFile()) try (FileInputStream in = new FileInputStream(invited)) { invitation.load(in); }
        for (String[] pair : new String[][] {{"account", "password"}, {"reader", "secret"}})
            if (invitation.getProperty(pair[0]) != null) accounts.put(invitation.getProperty(pair[0]), invitation.getProperty(pair[1], ""));
        if (account != null && System.getProperty("update") != null)
            UpdateTest.publish(storage, Integer.parseInt(System.getProperty("update")),
                    UpdateTest.release(), UpdateTest.release());
        try (StorageServer server = new StorageServer(storage, accounts)) {
            if (account != null) {
                activity.account.setText(account);
                activity.password.setText(System.getProperty("password", ""));
                activity.signIn();
            }
            if (user != null) activity = guest(controller, user);
            if (System.getProperty("day") != null) activity.day.setText(System.getProperty("day"));
            if (activity.store != null) activity.showDay();
            activity.invitations.io.submit(() -> { }).get();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < activity.clips.getCount(); i++) System.out.println("Clip " + activity.clips.getItem(i));
            if (System.getProperty("play") != null) play(activity, System.getProperty("play").split(","));
            if (System.getProperty("bookmark") != null || System.getProperty("tags") != null) bookmark(activity);
            if (System.getProperty("relay") != null) relay(activity);
            if (System.getProperty("live") != null) live(activity);
            if (System.getProperty("update") != null) update(activity, storage);
            show(activity);
        }
    }

    private static void play(BoxActivity activity, String[] names) throws Exception {
        int[][] last = {null};
        HostDecoder.install(sample -> {
            int[] mark = CameraClip.mark(sample);
            if (mark != null) last[0] = mark;
        });
        ListView list = (ListView) activity.browse.getChildAt(activity.browse.getChildCount() - 1);
        for (String name : names) {
            last[0] = null;
            list.performItemClick(null, activity.clips.getPosition(name), 0);
            if (activity.player == null) { System.out.println("No clip " + name); continue; }
            activity.player.setVideoSurface(HostDecoder.surface());
            if (System.getProperty("seek") != null) activity.player.seekTo(Long.parseLong(System.getProperty("seek")));
            for (int step = 0; step < 3000; step++) {
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
                boolean over = activity.player.getPlaybackState() == Player.STATE_ENDED
                        || activity.player.getPlayerError() != null;
                if (step % 50 == 49 || over)
                    System.out.println(activity.playing.getText() + (last[0] == null ? ""
                            : ", decoded fragment " + last[0][0] + " sample " + last[0][1]));
                if (over) break;
            }
        }
    }

    private static void bookmark(BoxActivity activity) throws Exception {
        String name = System.getProperty("bookmark"), shown = "";
        if (name != null) {
            ListView list = (ListView) activity.browse.getChildAt(activity.browse.getChildCount() - 1);
            list.performItemClick(null, activity.clips.getPosition(name), 0);
            if (activity.player != null) activity.player.seekTo(Long.parseLong(System.getProperty("seek", "0")));
            activity.bookmark();
            for (int step = 0; step < 3000 && !shown.matches("Bookmarked .* clips|(?s)Could not.*|Play a clip.*"); step++) {
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
                if (!shown.equals(activity.marked.getText().toString()))
                    System.out.println(shown = activity.marked.getText().toString());
            }
            activity.stop();
        }
        activity.showBookmarks();
        settle(activity);
        if (System.getProperty("tags") != null && !activity.marks.isEmpty()) {
            ListView marks = (ListView) activity.browse.getChildAt(activity.browse.getChildCount() - 4);
            marks.performItemClick(null, 0, 0);
            activity.tags.setText(System.getProperty("tags"));
            activity.saveTags();
            settle(activity);
            System.out.println(activity.marked.getText());
        }
        System.out.println("Bookmarks:");
        for (int i = 0; i < activity.marks.getCount(); i++)
            System.out.println("  " + activity.markIds.get(i) + " " + activity.marks.getItem(i));
    }

    private static void relay(BoxActivity activity) throws Exception {
        Companion.install(activity.getApplication());
        activity.alerts.performClick();
        ServiceHost.run(activity.getApplication());
        for (String state : System.getProperty("relay").split(","))
            Companion.state(activity, Integer.parseInt(state.split(":", 2)[0]), state.split(":", 2)[1]);
        String shown = "";
        for (int step = 0; step < 150 && !shown.matches(".*(saved|minute|Update.*)"); step++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            if (!shown.equals(activity.relay.getText().toString()))
                System.out.println(shown = activity.relay.getText().toString());
        }
        activity.alerts.performClick();
        ServiceHost.run(activity.getApplication());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println(activity.relay.getText());
        Path events = Path.of(System.getProperty("storage", "target/storage"), "storage.example/NightWatch/Events/v1");
        if (Files.isDirectory(events)) try (Stream<Path> files = Files.walk(events)) {
            for (Path batch : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
                System.out.println("Saved " + batch + ": " + Files.readString(batch));
        }
    }

    private static void live(BoxActivity activity) throws Exception {
        boolean clear = !"fluent".equals(System.getProperty("live"));
        AtomicInteger decoded = new AtomicInteger();
        HostDecoder.install(sample -> decoded.incrementAndGet());
        Companion.install(activity.getApplication());
        Companion.stream(activity, clear, clear ? 4096 : 1536, clear ? 1536 : 576,
                List.of(new byte[] {0, 0, 0, 1, 0x65, 1}, new byte[] {0, 0, 0, 1, 0x41, 2}));
        activity.fluent.setChecked(!clear);
        activity.browse.getChildAt(8).performClick();
        for (SurfaceHolder.Callback callback : Shadows.shadowOf(activity.live).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(HostDecoder.holder());
        String shown = "";
        for (int step = 0; step < 20; step++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            if (!shown.equals(activity.liveStatus.getText().toString()))
                System.out.println(shown = activity.liveStatus.getText().toString());
        }
        activity.browse.getChildAt(8).performClick();
        for (SurfaceHolder.Callback callback : Shadows.shadowOf(activity.live).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceDestroyed(HostDecoder.holder());
        System.out.println("Live view closed after " + decoded.get() + " frames decoded");
    }

    private static void update(BoxActivity activity, File storage) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        AlertDialog automatic = ShadowAlertDialog.getLatestAlertDialog();
        ((ViewGroup) activity.browse.getParent()).getChildAt(8).performClick();
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 3; j++) {
                activity.updates.io.submit(() -> { }).get();
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            }
            java.lang.reflect.Field text = ShadowToast.class.getDeclaredField("text");
            text.setAccessible(true);
            for (; toasts < ShadowToast.shownToastCount(); toasts++)
                System.out.println("Toast: " + text.get(Shadow.extract(Shadows.shadowOf(activity.getApplication()).getShownToasts().get(toasts))));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog == null || dialog == automatic || !dialog.isShowing()) break;
            System.out.println(Shadows.shadowOf(dialog).getTitle() + ": " + Shadows.shadowOf(dialog).getMessage());
            if (!"Download".contentEquals(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText())) break;
            System.out.println("Download");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            automatic = dialog;
        }
        File[] served = UpdateTest.updates(storage).toFile().listFiles();
        for (File apk : served != null ? served : new File[0]) {
            if (!apk.getName().endsWith(".apk")) continue;
            android.content.pm.PackageInfo info = activity.getPackageManager().getPackageArchiveInfo(apk.getPath(),
                    android.content.pm.PackageManager.GET_SIGNATURES);
            System.out.println("Served " + apk.getName() + ": " + (info == null ? "not a signed APK" : info.packageName
                    + " version code " + info.versionCode + ", signer " + UpdateTest.sha(info.signatures[0].toByteArray())));
        }
        System.out.println("AppUpdates accepts the signer " + AppUpdates.CERT);
    }

    /** Signs the guest in through the vendor stand-in's page and accepts an invitation that is shown. */
    private static BoxActivity guest(ActivityController<BoxActivity> controller, String user) throws Exception {
        DeviceKeyStore.install();
        ((ViewGroup) controller.get().browse.getParent()).getChildAt(5).performClick();
        settle(controller.get());
        String page = Shadows.shadowOf(controller.get()).getNextStartedActivity().getDataString();
        System.out.println("Browser opens " + page);
        String callback = Vendor.browse(page, user);
        System.out.println("Signed in as " + user + ", the page redirects to " + callback);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
        settle(controller.get());
        System.out.println(controller.get().guest.getText());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println(Shadows.shadowOf(dialog).getTitle() + ": " + Shadows.shadowOf(dialog).getMessage());
            if (dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals("Accept")) {
                System.out.println("Accept");
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                // Approval restarts the activity, whose worker then opens the porch store.
                for (int i = 0; i < 4; i++) {
                    controller.get().invitations.io.submit(() -> { }).get();
                    Shadows.shadowOf(Looper.getMainLooper()).idle();
                }
            }
        }
        AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
        if (after != dialog && after.isShowing())
            System.out.println(Shadows.shadowOf(after).getTitle() + ": " + Shadows.shadowOf(after).getMessage());
        System.out.println(controller.get().status.getText());
        return controller.get();
    }

    /** Runs the worker and the main looper until both are idle, through up to three hand-offs. */
    private static void settle(BoxActivity activity) throws Exception {
        for (int i = 0; i < 3; i++) {
            activity.invitations.io.submit(() -> { }).get();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void show(BoxActivity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        print(decor, "");
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                + (((TextView) view).getHint() != null ? " hint \"" + ((TextView) view).getHint() + "\"" : "") : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
