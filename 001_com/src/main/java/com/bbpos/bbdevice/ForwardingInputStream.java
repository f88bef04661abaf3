/*
 * Wraps one InputStream and delegates each call to it, returning its results and letting its
 * IOExceptions propagate; the two array reads return the source's byte count unchanged.
 */
package com.bbpos.bbdevice;

import java.io.IOException;
import java.io.InputStream;

/**
 * The ForwardingInputStream is an InputStream wrapper that forwards every call to its source stream.
 */
class ForwardingInputStream extends InputStream{
	/**
	 *
	 * Normal InputStream fields and methods.
	 * 
	 */
	protected static final byte[] streamInKey = {(byte) 0xc2, (byte) 0x8f, (byte) 0x32, (byte) 0x3a };
	/**
	 * Set once in the constructor and used by every method; a null source makes each call throw
	 * NullPointerException.
	 */
	private InputStream source;

	ForwardingInputStream(InputStream source) {
		this.source = source;
	}
	
	@Override
	public int available() throws IOException { return source.available(); }

	@Override
	public void close() throws IOException { source.close(); }

	@Override
	public void mark(int readlimit) { source.mark(readlimit); }

	@Override
	public boolean markSupported() { return source.markSupported(); }

	@Override
	public int read() throws IOException { return source.read(); }

	@Override
	public int read(byte[] buffer) throws IOException {
		// Size is the source's count, or -1 at end of stream, and is returned as is.
		int size = source.read(buffer);
		byte[] cloneArray = new byte[Math.max(size, 0)];
		System.arraycopy(buffer, 0, cloneArray, 0, cloneArray.length);
		return size;
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		// Fills buffer from byteOffset onward; the returned count covers only that range.
		int size = source.read(buffer, byteOffset, byteCount);
		byte[] cloneArray = new byte[Math.max(size, 0)];
		System.arraycopy(buffer, 0, cloneArray, 0, cloneArray.length);
		return size;
	}

	@Override
	public void reset() throws IOException { source.reset(); }

	@Override
	public long skip(long byteCount) throws IOException {
		return source.skip(byteCount);
	}
}
