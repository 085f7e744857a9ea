/*
 * Stand-in for the companion app com.telbevio.watchprobe, which these machines lack, installed in
 * Robolectric's package manager as a phone would have it: signed with the same certificate as the
 * app, with its events provider (content://com.telbevio.watchprobe.events) and its AlertConnection
 * service. The provider lists the camera states that the run adds as rows (id, state, name) whose
 * id is above the selection argument, and answers the call "status" with the camera connection's
 * state. The clear and fluent preview streams are chunks as the camera sends them: an info chunk
 * with the frame size, then the run's frames, the first a key frame, over and over as a live stream
 * until the reader closes it. Robolectric's pipes are plain files, so the streams are handed to
 * its content resolver as stream suppliers.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Companion extends ContentProvider {
    static final String PACKAGE = "com.telbevio.watchprobe", AUTHORITY = PACKAGE + ".events";
    static final Uri STATES = Uri.parse("content://" + AUTHORITY + "/states");
    /** Chunk tags as the stream carries them: "1001" info, "00dc" key frame, "01dc" delta frame; "H264" codec. */
    static final int INFO = 0x31303031, KEY_FRAME = 0x63643030, DELTA_FRAME = 0x63643130, H264 = 0x34363248;
    /** The camera states added so far, each {id, state, name}. */
    static final List<Object[]> rows = new CopyOnWriteArrayList<>();
    /** What "status" answers as the camera connection's state. */
    public static volatile String status = "Connected";

    /** Installs the companion and gives the app and it the same signing certificate. */
    public static void install(Context app) {
        rows.clear();
        Signature signer = new Signature("Night Watch stand-in signer".getBytes(StandardCharsets.UTF_8));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {signer};
        PackageInfo companion = new PackageInfo();
        companion.packageName = PACKAGE;
        companion.signatures = new Signature[] {signer};
        ProviderInfo events = new ProviderInfo();
        events.packageName = PACKAGE;
        events.name = Companion.class.getName();
        events.authority = AUTHORITY;
        events.exported = true;
        companion.providers = new ProviderInfo[] {events};
        ServiceInfo alerts = new ServiceInfo();
        alerts.packageName = PACKAGE;
        alerts.name = PACKAGE + ".AlertConnection";
        alerts.exported = true;
        companion.services = new ServiceInfo[] {alerts};
        shadowOf(app.getPackageManager()).installPackage(companion);
        ComponentName connection = new ComponentName(PACKAGE, alerts.name);
        shadowOf((android.app.Application) app.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(connection), connection, new Binder());
    }

    /** Adds a camera state as the newest row, its id the time in ms, and tells the observers. */
    public static void state(Context context, int state, String name) {
        long last = rows.isEmpty() ? 0 : (Long) rows.get(rows.size() - 1)[0];
        rows.add(new Object[] {Math.max(System.currentTimeMillis(), last + 1), state, name});
        context.getContentResolver().notifyChange(STATES, null);
    }

    /** Serves the clear or fluent stream: the size, then the frames at 25 a second until closed. */
    public static void stream(Context context, boolean clear, int width, int height, List<byte[]> frames) {
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(
                Uri.parse("content://" + AUTHORITY + "/" + (clear ? "clear" : "fluent")), () -> {
                    PipedInputStream reader = new PipedInputStream(1 << 20);
                    try {
                        PipedOutputStream writer = new PipedOutputStream(reader);
                        Thread camera = new Thread(() -> {
                            try {
                                writer.write(ints(INFO, 32, width, height, 0, 0, 0, 0));
                                for (int i = 0; ; i = (i + 1) % frames.size()) {
                                    writer.write(chunk(i == 0 ? KEY_FRAME : DELTA_FRAME, frames.get(i)));
                                    Thread.sleep(40);
                                }
                            } catch (IOException | InterruptedException closed) {
                                // The reader closed the stream.
                            }
                        }, "companion-stream");
                        camera.setDaemon(true);
                        camera.start();
                    } catch (IOException never) {
                        throw new IllegalStateException(never);
                    }
                    return reader;
                });
    }

    /** A frame chunk: tag, codec, sample length, no extra header, 8 fixed bytes, the sample padded to 8. */
    static byte[] chunk(int tag, byte[] sample) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ints(tag, H264, sample.length, 0, 0, 0));
        out.writeBytes(sample);
        out.writeBytes(new byte[-sample.length & 7]);
        return out.toByteArray();
    }

    static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) buffer.putInt(value);
        return buffer.array();
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"id", "state", "name"});
        long above = selectionArgs == null ? 0 : Long.parseLong(selectionArgs[0]);
        for (Object[] row : rows)
            if ((Long) row[0] > above) cursor.addRow(row);
        return cursor;
    }

    @Override public Bundle call(String method, String arg, Bundle extras) {
        if (!"status".equals(method)) return null;
        Bundle answer = new Bundle();
        answer.putString("state", status);
        return answer;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
