/*
 * Caches the bytes of one recording for media3 playback in two buffers: a head holding the first
 * 32 KiB and a movable sample window of up to 2,304 KiB starting at base. Factory hands out
 * Sources that answer reads from these buffers while they can and otherwise open a
 * BoxStore.Source, feeding each byte read back into the window. Windows are shared per URI through
 * session.windows and reused within 120 seconds of creation when the URI is in session.finalized.
 * Before a window exists, the first open must start at position 0 with unbounded length so the
 * total length can be learned.
 */
package com.telbevio.bx11;

import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.EOFException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

final class SeekWindow {
    static final int HEAD = 32 * 1024;
    static final int LIMIT = 2_304 * 1024;
    final long total;
    final byte[] head = new byte[HEAD];
    final byte[] sample = new byte[LIMIT];
    int prefix;
    long base = -1;
    int filled;
    final long created;

    SeekWindow(long total) {
        this.total = total;
        created = SystemClock.elapsedRealtime();
    }

    /**
     * Tries the head first, then the sample window, and may return fewer than len bytes where a
     * buffered range ends; 0 means nothing is buffered at p, which read treats as a miss.
     */
    synchronized int copy(long p, byte[] out, int at, int len) {
        if (p >= 0 && p < prefix) {
            int n = (int) Math.min(len, prefix - p);
            System.arraycopy(head, (int) p, out, at, n);
            return n;
        }
        long rel = p - base;
        if (base >= 0 && rel >= 0 && rel < filled) {
            int n = (int) Math.min(len, filled - rel);
            System.arraycopy(sample, (int) rel, out, at, n);
            return n;
        }
        return 0;
    }

    synchronized void remember(long p, byte[] data, int at, int len) {
        // The head only grows contiguously: a write starting past prefix would leave a gap, so it
        // is skipped. Example: prefix 1,000, p 1,000, len 4,096 copies 4,096 bytes and sets prefix
        // to 5,096.
        if (p <= prefix && p < HEAD) {
            int n = (int) Math.min(len, HEAD - p);
            System.arraycopy(data, at, head, (int) p, n);
            prefix = Math.max(prefix, (int) p + n);
        }
        // As with the head, only writes inside or directly after the filled range are kept, so the
        // sample never has holes.
        if (base < 0 || p > base + filled || p < base) {
            return;
        }
        int off = (int) (p - base);
        // Clipped to LIMIT; once off reaches LIMIT, n is 0 or less and nothing more is stored.
        int n = Math.min(len, LIMIT - off);
        if (n > 0) {
            System.arraycopy(data, at, sample, off, n);
            filled = Math.max(filled, off + n);
        }
    }

    synchronized void focus(long p) {
        // A p inside the filled range keeps the buffered data; any other p discards it and
        // restarts the window at p.
        if (base < 0 || p < base || p >= base + filled) {
            base = p;
            filled = 0;
        }
    }

    static final class Factory implements DataSource.Factory {
        final BoxStore session;
        final Uri uri;
        final AtomicLong counter;
        final long offset;
        volatile SeekWindow window;

        Factory(BoxStore session, Uri uri, AtomicLong counter, long offset) {
            this.session = session;
            this.uri = uri;
            this.counter = counter;
            this.offset = offset;
            // Adopting a recent window here lets the first open skip the network entirely.
            SeekWindow old = session.windows.get(uri);
            if (old != null && session.finalized.contains(uri) &&
                    SystemClock.elapsedRealtime() - old.created < 120_000) { this.window = old; }
        }

        @Override public Source createDataSource() { return new Source(); }

        final class Source extends BaseDataSource {
            private BoxStore.Source net;
            private DataSpec request;
            private long pos;
            private long remaining;

            Source() { super(true); }

            @Override public Uri getUri() { return request == null ? null : request.uri; }

            @Override public long open(DataSpec spec) throws IOException {
                transferInitializing(spec);
                if (!uri.equals(spec.uri)) throw new IOException("Unexpected recording");
                pos = spec.position;
                if (window == null) {
                    net = session.new Source(counter);
                    long length = net.open(spec);
                    // The window's total length comes from this open, so it must cover the whole
                    // recording from 0.
                    if (pos != 0 || spec.length != C.LENGTH_UNSET || length <= 0) throw new IOException("Missing initial length");
                    SeekWindow old = session.windows.get(uri);
                    SeekWindow current = old != null && old.total == length && session.finalized.contains(uri) &&
                            SystemClock.elapsedRealtime() - old.created < 120_000 ? old : new SeekWindow(length);
                    if (current != old) {
                        // With offset below 2,000 the new window starts at 0, so the opening bytes
                        // go into the sample as well as the head.
                        if (offset < 2_000) current.focus(0);
                        session.windows.put(uri, current);
                    }
                    window = current;
                }
                // Example: total 10,000, pos 4,000, length -1 gives remaining 6,000.
                remaining = spec.length == C.LENGTH_UNSET ? window.total - pos : spec.length;
                if (remaining < 0 || remaining > window.total - pos) throw new EOFException();
                request = spec;
                transferStarted(spec);
                return remaining;
            }

            @Override public int read(byte[] target, int at, int length) throws IOException {
                if (length == 0) return 0;
                if (remaining == 0) return C.RESULT_END_OF_INPUT;
                int n = (int) Math.min(length, remaining), got = 0;
                // Once net is opened on a miss it stays open, so later reads of this open bypass
                // the cache.
                if (net == null) {
                    got = window.copy(pos, target, at, n);
                    if (got == 0) {
                        net = session.new Source(counter);
                        DataSpec sub = request.subrange(pos - request.position);
                        // The subrange starts at pos and must report exactly the bytes still
                        // expected; any other length means the recording's size differs from the
                        // window's total.
                        if (net.open(sub) != remaining) throw new IOException("Recording changed");
                        // Move the sample window here when reading past its buffered range.
                        if (pos >= HEAD && request.length == C.LENGTH_UNSET && (window.base < 0 || pos > window.base + window.filled)) {
                            window.focus(pos);
                        }
                    }
                }
                if (got == 0) {
                    got = net.read(target, at, n);
                    if (got <= 0) throw new EOFException();
                    window.remember(pos, target, at, got);
                }
                pos += got;
                remaining -= got;
                bytesTransferred(got);
                return got;
            }

            @Override public void close() throws IOException {
                // Clearing net lets the next open start on the cache path; transferEnded runs only
                // when open got far enough to set request.
                try { if (net != null) net.close(); }
                finally {
                    net = null;
                    if (request != null) { request = null; transferEnded(); }
                }
            }
        }
    }
}
