/*
 * Plays a live preview from a content-provider stream onto a Surface. run, meant for a worker
 * thread, opens the "clear" or "fluent" stream and reads tagged chunks. Info chunks set the frame
 * size, some chunks are skipped, and frame chunks carry a compressed sample that is fed to a
 * MediaCodec rendering to the surface. The decoder is built at the first key frame. close may be
 * called from another thread: it sets stopped and closes the input so a blocked read throws. The
 * listener hears once on the first frame or once on failure.
 */
package com.telbevio.bx11;

import android.content.ContentResolver;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

final class PreviewPlayer implements Runnable, Closeable {
    /**
     * status gets the frame size with an empty message on the first rendered frame. On failure it
     * gets 0, 0 and a message.
     */
    interface Listener { void status(int width, int height, String message); }

    // Chunk tags, read as little-endian ints
    static final int STREAM_INFO = 825241649;
    static final int STREAM_INFO_ALT = 842018865;
    static final int SKIPPED_CHUNK = 1651979568;
    static final int SKIPPED_CHUNK_ALT = 1651978544;
    static final int KEY_FRAME_CHUNK = 1667510320;
    static final int DELTA_FRAME_CHUNK = 1667510576;
    static final int CODEC_HEVC = 892744264;

    final ContentResolver resolver;
    final Surface surface;
    /**
     * clear picks the stream path and the default size, 4096x1536 or 1536x576, used until an info
     * chunk overrides it.
     */
    final boolean clear;
    final Listener listener;
    volatile boolean stopped;
    /**
     * These two fields are volatile because close and run use them from different threads.
     */
    volatile InputStream source;

    PreviewPlayer(ContentResolver resolver, Surface surface, boolean clear, Listener listener) {
        this.resolver = resolver;
        this.surface = surface;
        this.clear = clear;
        this.listener = listener;
    }

    @Override
    public void close() {
        stopped = true;
        InputStream input = source;
        if (input != null) try {
            input.close();
        } catch (IOException ignored) {
        }
    }

    static int readLeInt(DataInputStream input) throws IOException {
        // DataInputStream reads big-endian. Reversing the bytes gives the little-endian value:
        // bytes 20 00 00 00 read as 0x20000000 and become 32.
        return Integer.reverseBytes(input.readInt());
    }

    static void skip(DataInputStream input, int length) throws IOException {
        while (length > 0) {
            int skipped = input.skipBytes(length);
            // skipBytes can return 0 even before the end. Reading one byte always makes progress,
            // or throws EOFException at the end of the stream.
            if (skipped == 0) {
                input.readByte();
                skipped = 1;
            }
            length -= skipped;
        }
    }

    /**
     * Tries each decoder, never an encoder, that lists the mime and accepts the size. The first
     * one that configures and starts wins. A failed candidate is released and the search moves on;
     * if none succeeds, IOException is thrown.
     */
    private MediaCodec decoderFor(String mime, MediaFormat format, int width, int height) throws IOException {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder() || !Arrays.asList(info.getSupportedTypes()).contains(mime)) continue;
            MediaCodec candidate = null;
            try {
                boolean supported = info.getCapabilitiesForType(mime)
                    .getVideoCapabilities().isSizeSupported(width, height);
                Log.i("BX11Live", info.getName() + " " + width + "x" + height
                    + " supported=" + supported);
                if (!supported) continue;
                candidate = MediaCodec.createByCodecName(info.getName());
                candidate.configure(format, surface, null, 0);
                candidate.start();
                return candidate;
            } catch (IOException | RuntimeException ignored) {
                if (candidate != null) candidate.release();
            }
        }
        throw new IOException("No compatible decoder");
    }

    @Override
    public void run() {
        MediaCodec codec = null;
        int width = clear ? 4096 : 1536;
        int height = clear ? 1536 : 576;
        boolean ready = false;
        try {
            if (stopped) return;
            source = resolver.openInputStream(Uri.parse(
                "content://com.telbevio.watchprobe.events/" + (clear ? "clear" : "fluent")));
            if (source == null) throw new IOException();
            DataInputStream input = new DataInputStream(new BufferedInputStream(source, 65536));
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long playbackStart = System.nanoTime();
            while (!stopped) {
                int magic = readLeInt(input);
                if (magic == STREAM_INFO || magic == STREAM_INFO_ALT) {
                    // The declared length must be 32. Width and height are read and 16 more bytes
                    // are skipped.
                    if (readLeInt(input) != 32) throw new IOException();
                    width = readLeInt(input);
                    height = readLeInt(input);
                    skip(input, 16);
                    if (width < 1 || height < 1 || width > 8192 || height > 8192)
                        throw new IOException();
                } else if (magic == SKIPPED_CHUNK || magic == SKIPPED_CHUNK_ALT) {
                    // The skipped length is the low 16 bits, rounded up to a multiple of 8. For
                    // example, 0x0001000D gives 13, which becomes 16.
                    skip(input, (readLeInt(input) & 0xffff) + 7 & ~7);
                } else {
                    // The low 4 bits of the tag are ignored, so 16 tag values match each frame
                    // kind.
                    int kind = magic & ~0x0f;
                    boolean keyFrame = kind == KEY_FRAME_CHUNK;
                    if (!keyFrame && kind != DELTA_FRAME_CHUNK) throw new IOException("header");
                    int codecId = readLeInt(input);
                    int bytes = readLeInt(input);
                    int flags = readLeInt(input);
                    // A sample must be 1 byte to 4 MiB. flags counts extra header bytes, 0 to
                    // 4096, which are skipped together with 8 fixed bytes.
                    if (bytes <= 0 || bytes > 4 * 1024 * 1024
                            || flags < 0 || flags > 4096) throw new IOException();
                    skip(input, 8 + flags);
                    byte[] sample = new byte[bytes];
                    input.readFully(sample);
                    // samples are padded to a multiple of 8 bytes
                    skip(input, -bytes & 7);
                    if (stopped) break;
                    int bufferFlags = keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    if (codec == null) {
                        // Delta frames that arrive before any decoder exists are dropped, because
                        // decoding must start at a key frame.
                        if (bufferFlags == 0) continue;
                        // Any codec id other than CODEC_HEVC is decoded as AVC.
                        String mime = codecId == CODEC_HEVC ? "video/hevc" : "video/avc";
                        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
                        // The input buffer holds the largest sample accepted, 4 MiB, since a later
                        // frame may be larger than the first.
                        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4 * 1024 * 1024);
                        codec = decoderFor(mime, format, width, height);
                        Log.i("BX11Live", "Decoder " + mime + " " + width + "x" + height);
                    }
                    // If no input buffer frees up within 30 ms, this sample is dropped.
                    int inputIndex = codec.dequeueInputBuffer(TimeUnit.MILLISECONDS.toMicros(30));
                    if (inputIndex >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(inputIndex);
                        buffer.clear();
                        buffer.put(sample);
                        codec.queueInputBuffer(inputIndex, 0, bytes,
                            (System.nanoTime() - playbackStart) / 1000, bufferFlags);
                    }
                    // Decoded frames are drained until none is ready within 1 ms. A format change
                    // updates the size reported to the listener.
                    while (true) {
                        int outputIndex = codec.dequeueOutputBuffer(info,
                            TimeUnit.MILLISECONDS.toMicros(1));
                        if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) break;
                        if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            MediaFormat output = codec.getOutputFormat();
                            width = output.getInteger(MediaFormat.KEY_WIDTH);
                            height = output.getInteger(MediaFormat.KEY_HEIGHT);
                        } else if (outputIndex >= 0) {
                            // Frames are rendered to the surface only while not stopped.
                            codec.releaseOutputBuffer(outputIndex, !stopped);
                            if (!ready && !stopped) {
                                ready = true;
                                Log.i("BX11Live", "First live frame " + width + "x" + height);
                                listener.status(width, height, "");
                            }
                        }
                    }
                }
            }
        } catch (Exception failure) {
            // Errors after stopping usually come from close shutting the stream and are not
            // reported.
            if (!stopped) {
                Log.w("BX11Live", "Stream stopped " + failure.getClass().getSimpleName());
                listener.status(0, 0, "Live video unavailable. Check Camera alerts or try Fluent and refresh.");
            }
        } finally {
            // The player releases the surface it was given, so callers must not reuse it after run
            // returns.
            close();
            if (codec != null) codec.release();
            surface.release();
        }
    }
}
