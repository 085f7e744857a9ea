package com.telbevio.bx11;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * Test clips as the camera writes them: a fragmented MP4 with one H.264 track at timescale 90000,
 * whose fragments (ids from 0) hold 30 samples of 1/30 s, one second each. Every sample is one
 * NAL unit whose second and third bytes are its fragment id and sample number, which the decoder
 * sees after its start code. A clip of n fragments is the start of every longer one, so a clip
 * grows by appending. Run as: java -cp target/test-classes com.telbevio.bx11.CameraClip FILE N
 * to append to FILE what it lacks of a clip of N fragments.
 */
public class CameraClip {
    static final int SAMPLES = 30, SAMPLE = 100;

    public static void main(String[] args) throws Exception {
        File file = new File(args[0]);
        byte[] clip = clip(Integer.parseInt(args[1]));
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(clip, (int) file.length(), clip.length - (int) file.length());
        }
    }

    /** The fragment id and sample number of a sample given to the decoder, or null for another buffer. */
    static int[] mark(ByteBuffer sample) {
        return sample.remaining() >= 7 && sample.get(2) == 0 && sample.get(3) == 1
                ? new int[] {sample.get(5), sample.get(6)} : null;
    }

    static byte[] clip(int fragments) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(box("ftyp", "isom".getBytes(), new byte[4], "isomiso6".getBytes()));
        // A 16x16 baseline picture: the sequence and picture parameter sets.
        byte[] sps = {0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xDA, 0x79}, pps = {0x68, (byte) 0xCE, 0x38, (byte) 0x80};
        byte[] avcC = box("avcC", new byte[] {1, 0x42, (byte) 0xC0, 0x1E, (byte) 0xFF, (byte) 0xE1, 0, 6}, sps,
                new byte[] {1, 0, 4}, pps);
        byte[] avc1 = box("avc1", new byte[6], shorts(1), new byte[16], shorts(16, 16), ints(0x480000, 0x480000, 0),
                shorts(1), new byte[32], shorts(24, -1), avcC);
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), avc1), box("stts", ints(0, 0)), box("stsc", ints(0, 0)),
                box("stsz", ints(0, 0, 0)), box("stco", ints(0, 0)));
        byte[] minf = box("minf", box("vmhd", ints(1, 0, 0)),
                box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
        // A version-0 mdhd, as CameraMp4 reads its timescale.
        byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, 90000, 0, 0x55C40000)),
                box("hdlr", ints(0, 0), "vide".getBytes(), ints(0, 0, 0), new byte[] {'V', 0}), minf);
        byte[] tkhd = box("tkhd", ints(7, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000,
                16 << 16, 16 << 16));
        byte[] mvhd = box("mvhd", ints(0, 0, 0, 90000, 0, 0x10000, 0x01000000, 0, 0, 0x10000, 0, 0, 0, 0x10000, 0, 0,
                0, 0x40000000, 0, 0, 0, 0, 0, 0, 2));
        out.write(box("moov", mvhd, box("trak", tkhd, mdia), box("mvex", box("trex", ints(0, 1, 1, 0, 0, 0x01010000)))));
        for (int id = 0; id < fragments; id++) {
            // moof > mfhd, traf > tfhd (base data offset) and trun (durations, sizes, first sample
            // a key frame), then mdat, at the offsets CameraMp4.parse expects.
            ByteBuffer moof = ByteBuffer.allocate(76 + 8 * SAMPLES);
            moof.putInt(76 + 8 * SAMPLES).put("moof".getBytes()).putInt(16).put("mfhd".getBytes()).putInt(0).putInt(id)
                    .putInt(52 + 8 * SAMPLES).put("traf".getBytes()).putInt(24).put("tfhd".getBytes()).putInt(1).putInt(1)
                    .putLong(out.size() + 76 + 8 * SAMPLES + 8).putInt(20 + 8 * SAMPLES).put("trun".getBytes())
                    .putInt(0x0304).putInt(SAMPLES).putInt(0x02000000);
            ByteBuffer mdat = ByteBuffer.allocate(8 + SAMPLES * SAMPLE);
            mdat.putInt(8 + SAMPLES * SAMPLE).put("mdat".getBytes());
            for (int i = 0; i < SAMPLES; i++) {
                moof.putInt(3000).putInt(SAMPLE);
                mdat.putInt(SAMPLE - 4).put((byte) (i == 0 ? 0x65 : 0x41)).put((byte) id).put((byte) i)
                        .put(new byte[SAMPLE - 7]);
            }
            out.write(moof.array());
            out.write(mdat.array());
        }
        return out.toByteArray();
    }

    static byte[] box(String type, byte[]... parts) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) body.write(part);
        return ByteBuffer.allocate(8 + body.size()).putInt(8 + body.size()).put(type.getBytes()).put(body.toByteArray())
                .array();
    }

    static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length);
        for (int value : values) buffer.putInt(value);
        return buffer.array();
    }

    static byte[] shorts(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(2 * values.length);
        for (int value : values) buffer.putShort((short) value);
        return buffer.array();
    }
}
