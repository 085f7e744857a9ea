/*
 * Builds a patch that cuts one media fragment so its header describes only bytes already stored in
 * a file whose tail may be incomplete. plan checks a fixed header layout with one or two tracks
 * and counts the samples whose data ends by durableEnd. It then rewrites a copy of the header and
 * returns it with the new end, or returns null when the layout does not match or no cut is needed.
 * apply overlays that copy on any range read from the file at the matching absolute position.
 */
package com.telbevio.bx11;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

final class FragmentRepair {
	/**
	 * Absolute file position where the patched header starts.
	 */
	final long start;
	/**
	 * Absolute position where the kept fragment data ends.
	 */
	final long end;
	final byte[] header;

	FragmentRepair(long start, long end, byte[] header) {
		this.start = start;
		this.end = end;
		this.header = header;
	}
	static FragmentRepair trim(long fragment) {
		return new FragmentRepair(fragment, fragment, new byte[0]);
	}
	/**
	 * Copies only the part of the header that overlaps [position, position + length). A read that
	 * misses it is unchanged, and a trim patch, whose header is empty, never changes anything.
	 */
	void apply(long position, byte[] bytes, int offset, int length) {
		long overlapStart = Math.max(position, start);
		long overlapEnd = Math.min(position + length, start + header.length);
		if (overlapEnd > overlapStart)
			System.arraycopy(header, (int)(overlapStart - start), bytes, offset + (int)(overlapStart - position), (int)(overlapEnd - overlapStart));
	}

	// Rewrites a copy of the fragment header so it only describes samples that end at or before durableEnd.
	static FragmentRepair plan(ByteBuffer file, int offset, long fragment, long durableEnd) {
		int size = file.getInt(offset);
		int sampleCount = file.getInt(offset + 68);
		if (size < 76 || size > 65536 || size + 8 > file.limit() - offset || sampleCount < 1 || sampleCount > 2048)
			return null;
		// The copy holds the header plus the following 8-byte box header, whose size field is
		// rewritten at the end.
		byte[] copy = new byte[size + 8];
		ByteBuffer readable = file.duplicate();
		((Buffer)readable).position(offset);
		readable.get(copy);
		ByteBuffer moof = ByteBuffer.wrap(copy);
		if (moof.getInt(24) != 52 + 8 * sampleCount || moof.getInt(32) != 24 || moof.getInt(40) != 1 || moof.getInt(56) != 20 + 8 * sampleCount)
			return null;
		int runTableEnd = 76 + 8 * sampleCount;
		if (runTableEnd > size)
			return null;
		long position = fragment + offset;
		long dataStart = position + size + 8;
		long mediaEnd = position + size + moof.getInt(size);
		// No patch is made when the data already ends by durableEnd, or when not even the data box
		// header is stored.
		if (mediaEnd <= durableEnd || dataStart > durableEnd)
			return null;
		long cursor = dataStart;
		int retainedSamples = 0;
		// Each entry is added to cursor as a byte length. Example: with data starting at 1108,
		// entries 50, 50 and 50, and durableEnd 1210, cursor reaches 1158 and then 1208. The third
		// entry would end at 1258, so two samples are kept.
		for (int sample = 0; sample < sampleCount; sample++) {
			int sampleSize = moof.getInt(80 + 8 * sample);
			if (sampleSize <= 0)
				return null;
			long next = cursor + sampleSize;
			if (next > mediaEnd)
				return null;
			if (next > durableEnd)
				break;
			retainedSamples++;
			cursor = next;
		}
		if (retainedSamples == 0)
			return trim(position);
		if (retainedSamples < sampleCount) {
			moof.putInt(68, retainedSamples);
			moof.putInt(56, 20 + 8 * retainedSamples);
			// The dropped entries become a free box, so the header keeps its size and later
			// offsets stay valid.
			free(moof, 76 + 8 * retainedSamples, 8 * (sampleCount - retainedSamples));
		}
		if (runTableEnd < size) {
			int free = size - runTableEnd;
			// Expect a second track: "traf" holding "tfhd" and "trun".
			if (free < 60 || moof.getInt(runTableEnd) != free || moof.getInt(80 + 8 * sampleCount) != 0x74726166 || moof.getInt(84 + 8 * sampleCount) != 28
					|| moof.getInt(88 + 8 * sampleCount) != 0x74666864 || moof.getInt(92 + 8 * sampleCount) != 0x00000021
					|| moof.getInt(96 + 8 * sampleCount) != 2 || moof.getLong(100 + 8 * sampleCount) != dataStart
					|| moof.getInt(116 + 8 * sampleCount) != 0x7472756E || moof.getInt(120 + 8 * sampleCount) != 0x00000201)
				return null;
			int secondCount = moof.getInt(124 + 8 * sampleCount);
			if (secondCount < 1 || secondCount > 4096 || free != 56 + 4 * secondCount)
				return null;
			if (moof.getInt(112 + 8 * sampleCount) != 20 + 4 * secondCount)
				return null;
			int secondRetained = 0;
			// Second-track samples are kept only if every first-track sample was kept and the
			// second track's data begins exactly where the first ended.
			if (retainedSamples == sampleCount && dataStart + moof.getInt(128 + 8 * sampleCount) == cursor) {
				for (int sample = 0; sample < secondCount; sample++) {
					int sampleSize = moof.getInt(132 + 8 * sampleCount + 4 * sample);
					if (sampleSize <= 0 || cursor + sampleSize > durableEnd)
						break;
					cursor += sampleSize;
					secondRetained++;
				}
			}
			if (secondRetained == 0)
				free(moof, runTableEnd, free);
			else if (secondRetained < secondCount) {
				int unused = 4 * (secondCount - secondRetained);
				// Four spare bytes are too few for an 8-byte free box header, so only the count is
				// lowered and the stale entry stays inside the run's declared size.
				if (unused == 4)
					moof.putInt(124 + 8 * sampleCount, secondRetained);
				else {
					moof.putInt(124 + 8 * sampleCount, secondRetained);
					moof.putInt(112 + 8 * sampleCount, 20 + 4 * secondRetained);
					free(moof, 132 + 8 * sampleCount + 4 * secondRetained, unused);
				}
			}
		}
		// The data box size becomes the kept bytes plus its 8-byte header. In the example above,
		// 1208 - 1000 - 100 = 108.
		moof.putInt(size, (int)(cursor - position - size));
		return new FragmentRepair(position, cursor, copy);
	}
	// Turns the given range into a "free" box.
	private static void free(ByteBuffer box, int offset, int size) {
		box.putInt(offset, size);
		box.putInt(offset + 4, 0x66726565);
		Arrays.fill(box.array(), offset + 8, offset + size, (byte)0);
	}
}
