package com.sellavia.core;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Buffered stream whose buffer can be discarded, so that bytes read before a seek on the
 * underlying stream are not returned afterwards.
 */
public class ClientSideCursorBufferedInputStream extends BufferedInputStream {
	public ClientSideCursorBufferedInputStream(InputStream in) {
		super(in);
	}

	public ClientSideCursorBufferedInputStream(InputStream in, int size) {
		super(in, size);
	}
	
	// discards the buffered bytes so the next read comes from the underlying stream
	public void flush() {
		this.pos = this.count;
	}
}
