/*
 * Builds a time-to-byte index for a fragmented MP4 whose fragments share one sample count and
 * sample length, so that a wrapped FragmentedMp4Extractor can seek. On the first read, index peeks
 * at the file head to find the first fragment and the track timescale. It then finds the last
 * fragment from a background tail read, or by scanning ever larger windows at the end of the file,
 * and caches the result per Uri and length. A seek only records a target fragment id; the next
 * read finds that id's byte offset, restarts the wrapped extractor there and shifts the sample
 * times. When the file ends in a cut-off fragment, a FragmentRepair plan limits and patches every
 * read.
 */
package com.telbevio.bx11;

import android.net.Uri;
import android.util.Log;
import android.util.LruCache;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ForwardingExtractor;
import androidx.media3.extractor.ForwardingExtractorOutput;
import androidx.media3.extractor.ForwardingTrackOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.SeekPoint;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.mp4.FragmentedMp4Extractor;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class CameraMp4 extends ForwardingExtractor {
    final DataSource.Factory factory;
    final Uri uri;
    final LruCache<Uri, Index> cache;
    /**
     * Maps fragment ids to the byte offsets of their headers. index, scanBuffer and locate all add
     * to it, and the cached Index holds this same map, so later instances for the same Uri keep
     * adding to it.
     */
    ConcurrentSkipListMap<Integer, Long> points = new ConcurrentSkipListMap<>();
    /**
     * target is the fragment id recorded by seek and consumed by the next read; -1 means no seek
     * is pending.
     */
    int firstId, lastId, target = -1;
    /**
     * firstUs is the duration of the first fragment, which is also the start time of the second;
     * stepUs is the duration of every later fragment. shiftUs is added to each sample time,
     * because after a seek the wrapped extractor is restarted at time zero.
     */
    long length, firstUs, stepUs, shiftUs;
    long durationUs;
    boolean indexed;
    FragmentRepair repair;
    Future<BoxStore.Tail> tailRead;
    long requestedUs;
    ExtractorInput underlying;
    DefaultExtractorInput corrected;
    CameraMp4(DataSource.Factory factory, Uri uri, LruCache<Uri, Index> cache) {
        super(new FragmentedMp4Extractor());
        this.factory = factory;
        this.uri = uri;
        this.cache = cache;
    }
    /**
     * Parses a fragment at pos. If its payload runs past the end of the file, it asks
     * FragmentRepair for a plan, keeps that plan in repair even when returning null, and reparses
     * the planned header with repair.end as the limit. It returns null when there is no plan or
     * the plan ends exactly where this fragment begins.
     */
    Fragment inspect(ByteBuffer buffer, int pos, long base) {
        Fragment fragment = parse(buffer, pos, base, Long.MAX_VALUE);
        if (fragment != null && fragment.next > length) {
            FragmentRepair repair = FragmentRepair.plan(buffer, pos, base, length);
            if (repair == null) return null;
            this.repair = repair;
            if (repair.end == fragment.offset) return null;
            fragment = parse(ByteBuffer.wrap(repair.header), 0, fragment.offset, repair.end);
        }
        return fragment;
    }
    boolean lastFragment(Fragment fragment) {
        // A fragment is the last one when it ends at the file length, or at repair.end once a
        // repair has shortened the file.
        return fragment != null && fragment.next == (repair == null ? length : repair.end);
    }
    // Wraps the input so reads stop at the repaired end and patched bytes are applied
    private ExtractorInput repairedInput(ExtractorInput source) {
        // The wrapper is reused while the same source is read in sequence. A new source, or a
        // position mismatch after a seek, rebuilds it from the source's current position with
        // repair.end as its length.
        if (underlying != source || corrected.getPosition() != source.getPosition()) {
            underlying = source;
            corrected = new DefaultExtractorInput((target, offset, length) -> {
                long position = source.getPosition();
                if (position >= repair.end) return C.RESULT_END_OF_INPUT;
                // Each read is capped at repair.end, and every chunk goes to repair.apply with its
                // file position so that patched bytes replace the original ones.
                int read = source.read(target, offset, (int) Math.min(length, repair.end - position));
                if (read > 0) repair.apply(position, target, offset, read);
                return read;
            }, source.getPosition(), repair.end);
        }
        return corrected;
    }
    // Expects moof > mfhd, traf > tfhd, trun laid out as the camera writes them, followed by mdat
    static Fragment parse(ByteBuffer buffer, int pos, long base, long end) {
        // Requires at least 84 bytes from pos, the box types at fixed offsets, a track id of 1 at
        // pos+44 and one fixed trun flags word, so a chance match inside sample data is unlikely.
        if (pos < 0 || pos + 84 > buffer.limit()
                || buffer.getInt(pos+4) != 0x6D6F6F66 || buffer.getInt(pos+12) != 0x6D666864
                || buffer.getInt(pos+28) != 0x74726166 || buffer.getInt(pos+36) != 0x74666864
                || buffer.getInt(pos+44) != 1 || buffer.getInt(pos+60) != 0x7472756E
                || buffer.getInt(pos+64) != 0x0304) return null;
        int size = buffer.getInt(pos), count = buffer.getInt(pos+68), payload = pos + size;
        // Limits: 1 to 2048 samples, a header big enough for count 8-byte entries after offset 76
        // and no larger than 64 KiB, and the mdat header inside the buffer. The data offset at
        // pos+48 must point just past the mdat header: with base 0, pos 100 and size 200 it must
        // be 308.
        if (count <= 0 || count > 2048 || size < 76 + count * 8 || size > 65536
                || payload + 8 > buffer.limit() || buffer.getInt(payload+4) != 0x6D646174
                || buffer.getLong(pos+48) != base + pos + size + 8) return null;
        int data = buffer.getInt(payload);
        // The mdat size must cover at least its own 8-byte header, and the fragment must end at or
        // before end.
        if (data < 8 || base + pos + size + data > end) return null;
        Fragment fragment = new Fragment();
        fragment.id = buffer.getInt(pos+20);
        fragment.offset = base + pos;
        // next is the absolute offset where the following fragment's header should start.
        fragment.next = fragment.offset + size + data;
        fragment.count = count;
        if (fragment.id < 0 || fragment.id > 1000000) return null;
        // Adds the first word of each 8-byte entry to total and keeps the second entry's value as
        // normal; any entry of zero or less rejects the fragment. With a single sample, normal
        // stays 0, and index skips such a fragment.
        for (int i = 0; i < count; i++) {
            int sample = buffer.getInt(pos + 76 + i * 8);
            if (sample <= 0) return null;
            fragment.total += sample;
            if (i == 1) fragment.normal = sample;
        }
        return fragment;
    }
    /**
     * Reads up to size bytes, clamped at the end of the file, through a fresh DataSource. It
     * returns fewer bytes if the source ends early and throws InterruptedIOException when the
     * thread is interrupted.
     */
    ByteBuffer range(long offset, int size) throws IOException {
        DataSource source = factory.createDataSource();
        byte[] data = new byte[(int) Math.min(length - offset, size)];
        try {
            source.open(new DataSpec.Builder().setUri(uri).setPosition(offset).setLength(data.length).build());
            int read = 0;
            while (read < data.length) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                int count = source.read(data, read, data.length - read);
                if (count <= 0) break;
                read += count;
            }
            return ByteBuffer.wrap(data, 0, read);
        } finally {
            source.close();
        }
    }
    Fragment scan(long base, int size) throws IOException {
        return scanBuffer(base, range(base, size));
    }
    /**
     * Records each fragment's offset, and the offset of the next id whenever the fragment does not
     * end the file. It returns the last fragment found and ignores ids below firstId. Before
     * indexing it uses inspect, so a cut-off fragment at the end still gets a repair plan.
     */
    Fragment scanBuffer(long base, ByteBuffer buffer) {
        Fragment newest = null;
        for (int pos = 0; pos + 84 <= buffer.limit(); pos++) {
            // A cheap test on the first byte of the box type runs before the full parse.
            if (buffer.array()[pos+4] != 'm') continue;
            Fragment fragment = indexed ? parse(buffer, pos, base, length) : inspect(buffer, pos, base);
            if (fragment == null || fragment.id < firstId) continue;
            points.put(fragment.id, fragment.offset);
            if (fragment.next < length) points.put(fragment.id + 1, fragment.next);
            newest = fragment;
            // Jumps to one byte before the fragment's end, clamped to the buffer, so the loop's
            // pos++ lands on the next header and the payload is never scanned.
            pos = (int) Math.min(buffer.limit(), fragment.next - base) - 1;
        }
        return newest;
    }
    long time(int id) {
        // For example, with firstUs at 2 s and stepUs at 4 s, fragment firstId+3 starts at 2 + 2*4
        // = 10 s.
        return id == firstId ? 0 : firstUs + (id - firstId - 1L) * stepUs;
    }
    int at(long us) {
        // This is the inverse of time, clamped to lastId. With the same numbers, 9 s gives firstId
        // + 1 + 7/4 = firstId+2, which starts at 6 s.
        return us < firstUs ? firstId : (int) Math.min(lastId, firstId + 1L + (us - firstUs) / stepUs);
    }
    void index(ExtractorInput input) throws IOException {
        length = input.getLength();
        // Files under 1200 bytes stay unindexed. A cached index is used only when its length
        // matches, so a file that has grown is indexed again.
        if (length < 1200) return;
        Index cached = cache.get(uri);
        if (cached != null && cached.length == length) {
            repair = cached.repair;
            firstId = cached.firstId; lastId = cached.lastId; stepUs = cached.stepUs;
            firstUs = cached.firstUs; durationUs = cached.durationUs; points = cached.points;
            indexed = true;
            Log.i("BX11Player", "Reused fragment index");
            return;
        }
        // Peeks at most 16 KiB and resets the peek position before and after, so the extractor's
        // read position is left unchanged.
        int peek = (int) Math.min(length, 16 * 1024);
        byte[] head = new byte[peek];
        input.resetPeekPosition();
        try {
            input.peekFully(head, 0, head.length);
        } finally {
            input.resetPeekPosition();
        }
        ByteBuffer buffer = ByteBuffer.wrap(head);
        int scale = 0;
        for (int pos = 0; pos + 84 < head.length; pos++) {
            // The first matching header supplies the timescale read at pos+16. Any fragment seen
            // before it is skipped, because scale is still 0.
            if (buffer.getInt(pos) == 0x6D646864 && scale == 0) {
                scale = buffer.getInt(pos+16);
            }
            Fragment fragment = inspect(buffer, pos, 0);
            if (fragment == null || scale <= 0 || fragment.normal == 0) continue;
            firstId = fragment.id;
            points.put(firstId, fragment.offset);
            firstUs = fragment.total * 1000000L / scale;
            // For example, a timescale of 90000 with 30 samples of 3000 gives stepUs = 1 s.
            // Outside 0.1 to 30 s the file is left unindexed.
            stepUs = fragment.count * fragment.normal * 1_000_000L / scale;
            if (stepUs < 100_000 || stepUs > 30_000_000) return;
            if (!lastFragment(fragment)) {
                points.put(firstId + 1, fragment.next);
                // Keep the input busy while the tail of the file is fetched in the background
                if (tailRead != null && !tailRead.isDone() && requestedUs < firstUs) {
                    input.resetPeekPosition();
                    try {
                        // Peeks ahead in 64 KiB steps, up to 1 MiB or the file length, only until
                        // the tail read finishes, then resets the peek position.
                        for (int peeked = 0; !tailRead.isDone() && peeked < Math.min(length, 1024 * 1024); ) {
                            int count = (int) Math.min(64 * 1024, length - peeked);
                            input.advancePeekPosition(count);
                            peeked += count;
                        }
                    } finally {
                        input.resetPeekPosition();
                    }
                }
                // Without tail bytes, the backward scan starts with a 512 KiB window. A tail that
                // matches the file length already covers the end, so scanning resumes at 2 MiB.
                int window = 512 * 1024;
                if (tailRead != null) try {
                    // Waits at most 5 seconds. A failed or timed-out tail read falls back to
                    // scanning, and an interruption is rethrown as InterruptedIOException.
                    BoxStore.Tail tail = tailRead.get(5, TimeUnit.SECONDS);
                    if (tail != null && tail.total == length) {
                        fragment = scanBuffer(length - tail.data.length, ByteBuffer.wrap(tail.data));
                        window = 2 * 1024 * 1024;
                    }
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                } catch (ExecutionException | TimeoutException ignored) {
                }
                // Each pass scans the last window bytes and doubles the window up to 8 MiB. It
                // gives up once a window covers the whole file without finding the last fragment.
                while (!lastFragment(fragment) && window <= 8 * 1024 * 1024) {
                    fragment = scan(Math.max(0, length - window), window);
                    if (lastFragment(fragment)) break;
                    // Trailing bytes after the newest fragment are a cut-off header: drop them
                    if (fragment != null && fragment.next < length && length - fragment.next < 65544) {
                        ByteBuffer tail = range(fragment.next, (int) (length - fragment.next));
                        // Trims at fragment.next when fewer than 8 bytes remain, or when the
                        // remainder starts with a fragment header whose declared size plus 8
                        // exceeds what is there. After the trim, lastFragment accepts this
                        // fragment.
                        if (tail.limit() < 8 || tail.getInt(4) == 0x6D6F6F66
                                && tail.getInt(0) > 0 && tail.getInt(0) <= 65536 && tail.getInt(0) + 8 > tail.limit()) {
                            repair = FragmentRepair.trim(fragment.next);
                            break;
                        }
                    }
                    if (window >= length) return;
                    window *= 2;
                }
            }
            if (!lastFragment(fragment)) return;
            lastId = fragment.id;
            // The duration is the start of the last fragment plus that fragment's own summed
            // length.
            durationUs = time(lastId) + fragment.total * 1000000L / scale;
            indexed = true;
            // If a start time was requested, its fragment is located now, and a SeekWindow from
            // the factory, if any, is pointed at that offset.
            if (requestedUs > 0 && requestedUs < durationUs) {
                long seek = locate(at(requestedUs));
                if (factory instanceof SeekWindow.Factory) {
                    SeekWindow seekWindow = ((SeekWindow.Factory) factory).window;
                    if (seekWindow != null) seekWindow.focus(seek);
                }
            }
            if (repair != null) Log.i("BX11Player", "Recovered bytes=" + repair.end + " original=" + length);
            cache.put(uri, new Index(this));
            Log.i("BX11Player", "Fragment index " + (lastId - firstId + 1) + " durationUs=" + durationUs);
            return;
        }
    }
    // Interpolates between known fragment offsets and scans around the guess until the id is found
    long locate(int id) throws IOException {
        // Runs up to 10 rounds. Each round interpolates between the nearest known ids, backs off
        // 192 KiB, and scans up to 512 KiB without passing the next known offset. It stops when a
        // round adds no points and rescanning from the earlier fragment also finds nothing. For
        // example, id 10 at 1,000,000 and id 20 at 3,000,000 put id 15 at 2,000,000, and the scan
        // starts at 1,803,392.
        for (int attempts = 0; !points.containsKey(id) && attempts < 10; attempts++) {
            Map.Entry<Integer, Long> before = points.floorEntry(id), after = points.ceilingEntry(id);
            long guess = before.getValue() + (after.getValue() - before.getValue())
                    * (id - before.getKey()) / (after.getKey() - before.getKey());
            guess = Math.max(before.getValue(), guess - 192 * 1024);
            int count = points.size();
            if (factory instanceof SeekWindow.Factory) {
                SeekWindow window = ((SeekWindow.Factory) factory).window;
                if (window != null && guess > 32 * 1024) window.focus(guess);
            }
            scan(guess, (int) Math.min(512 * 1024, after.getValue() - guess));
            if (points.size() == count && scan(before.getValue(), 65544) == null) break;
        }
        // If the id was never found, the offset of the nearest earlier known fragment is returned.
        return points.floorEntry(id).getValue();
    }
    @Override public void init(ExtractorOutput output) {
        super.init(new ForwardingExtractorOutput(output) {
            @Override public TrackOutput track(int id, int type) {
                return new ForwardingTrackOutput(super.track(id, type)) {
                    @Override public void sampleMetadata(long us, int flags, int size, int offset, CryptoData data) {
                        // Every sample time is moved by shiftUs so that positions after a seek
                        // stay absolute.
                        super.sampleMetadata(us + shiftUs, flags, size, offset, data);
                    }
                };
            }
            @Override public void seekMap(SeekMap map) {
                // The extractor's own map is replaced only when indexing succeeded and that map is
                // not seekable. Each seek point is the start time and offset of the fragment that
                // holds the requested time.
                if (!indexed || map.isSeekable()) super.seekMap(map);
                else super.seekMap(new SeekMap() {
                    @Override public boolean isSeekable() { return true; }
                    @Override public long getDurationUs() { return durationUs; }
                    @Override public SeekPoints getSeekPoints(long us) {
                        int id = at(us);
                        return new SeekPoints(new SeekPoint(time(id), points.floorEntry(id).getValue()));
                    }
                });
            }
        });
    }
    @Override public void seek(long position, long timeUs) {
        // When indexed, this only records the target id, and the offset lookup waits for the next
        // read; negative times and unindexed files go to the wrapped extractor.
        if (indexed && timeUs >= 0) target = at(timeUs);
        else super.seek(position, timeUs);
    }
    @Override public int read(ExtractorInput input, PositionHolder holder) throws IOException {
        // Indexing runs once, on the first read from position 0, before the wrapped extractor
        // consumes any bytes.
        if (length == 0 && input.getPosition() == 0) index(input);
        if (target >= 0) {
            long offset = locate(target);
            // The shift uses the fragment actually located, which may be earlier than the target.
            shiftUs = time(points.floorKey(target));
            target = -1;
            // Resets the wrapped extractor with time zero. If the input is somewhere else, the
            // player is asked to reopen at the offset.
            super.seek(offset, 0);
            if (input.getPosition() != offset) {
                holder.position = offset;
                return Extractor.RESULT_SEEK;
            }
        }
        return super.read(indexed && repair != null ? repairedInput(input) : input, holder);
    }
    /**
     * offset and next are the absolute start and end of a fragment; total and normal are the
     * summed per-sample values and the second sample's value.
     */
    static final class Fragment {
        int id, count, scale;
        long next, offset, normal, total;
    }
    /**
     * A snapshot of the index, keyed by Uri in the cache; it shares the live points map rather
     * than copying it.
     */
    static final class Index {
        final FragmentRepair repair;
        final long length, firstUs, stepUs, durationUs;
        final int firstId, lastId;
        final ConcurrentSkipListMap<Integer, Long> points;
        Index(CameraMp4 source) {
            repair = source.repair;
            length = source.length;
            firstUs = source.firstUs;
            stepUs = source.stepUs;
            durationUs = source.durationUs;
            firstId = source.firstId;
            lastId = source.lastId;
            points = source.points;
        }
    }
}
