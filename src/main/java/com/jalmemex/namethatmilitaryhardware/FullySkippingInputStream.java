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
		long m = 0L;
		while (m < n) {
			long _m = in.skip(n - m);
			if (_m == 0L)
				if (read() < 0)
					break;
				else
					_m = 1;
			m += _m;
		}
		return m;
	}
}
