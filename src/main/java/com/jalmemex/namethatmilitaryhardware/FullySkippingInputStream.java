package com.jalmemex.namethatmilitaryhardware;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

// Skips the full requested count, reading a single byte whenever the
// wrapped stream's skip makes no progress.
final class FullySkippingInputStream extends FilterInputStream {
	public FullySkippingInputStream(InputStream in) {
		super(in);
	}

	@Override
	public final long skip(long n) throws IOException {
		long skipped = 0L;
		while (skipped < n) {
			long step = in.skip(n - skipped);
			if (step == 0L)
				if (read() < 0)
					break;
				else
					step = 1;
			skipped += step;
		}
		return skipped;
	}
}
