/*
 * Media3 data source for a file that is still being uploaded. It reads through a BoxStore source,
 * and when the current snapshot runs out it polls for more bytes instead of ending at once. It
 * reports an unknown length and tracks the absolute position and the last byte read. It uses these
 * to reopen the source and confirm that the data already read is unchanged.
 */
package com.telbevio.bx11;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.io.InterruptedIOException;

final class GrowingSource extends BaseDataSource {
	private final BoxStore.Source raw;
	/**
	 * One-byte buffer for re-reading the byte before position after each reopen.
	 */
	private final byte[] overlap = new byte[1];
	private DataSpec spec;
	private long position;
	private byte last;
	private boolean opened;

	GrowingSource(BoxStore box) {
		super(true);
		raw = box.new Source();
	}
	@Override
	public Uri getUri() {
		return spec == null ? null : spec.uri;
	}
	@Override
	public long open(DataSpec dataSpec) throws IOException {
		transferInitializing(dataSpec);
		spec = dataSpec;
		position = dataSpec.position;
		long snapshot = raw.open(dataSpec);
		Log.i("BX11Player", "Growing snapshot bytes=" + snapshot + " offset=" + position);
		opened = true;
		transferStarted(dataSpec);
		// An unknown length keeps the player reading until read returns end of input.
		return C.LENGTH_UNSET;
	}

	@Override
	public int read(byte[] buffer, int offset, int request) throws IOException {
		if (request == 0)
			return 0;
		int count = raw.read(buffer, offset, request);
		// At the end of the current snapshot, reopen one byte early until the upload grows.
		if (count == C.RESULT_END_OF_INPUT && position > spec.position) {
			// Polls every 350 ms for up to 5 seconds; if nothing new arrives, end of input is
			// returned.
			long deadline = SystemClock.elapsedRealtime() + 5_000;
			while (SystemClock.elapsedRealtime() < deadline) {
				raw.close();
				if (Thread.currentThread().isInterrupted())
					throw new InterruptedIOException();
				long bytes = raw.open(new DataSpec.Builder().setUri(spec.uri).setPosition(position - 1).build());
				if (raw.read(overlap, 0, 1) != 1 || overlap[0] != last)
					throw new IOException("Upload changed");
				// The reopened snapshot starts at position - 1, so more than 1 byte means new data
				// beyond the overlap.
				if (bytes > 1) {
					Log.i("BX11Player", "Growing resumed at=" + position + " newBytes=" + (bytes - 1));
					count = raw.read(buffer, offset, request);
					break;
				}
				try {
					Thread.sleep(350);
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
			}
		}
		if (count > 0) {
			last = buffer[offset + count - 1];
			position += count;
			bytesTransferred(count);
		}
		return count;
	}

	@Override
	public void close() throws IOException {
		try {
			raw.close();
		} finally {
			if (opened) {
				opened = false;
				transferEnded();
			}
			spec = null;
		}
	}
}
