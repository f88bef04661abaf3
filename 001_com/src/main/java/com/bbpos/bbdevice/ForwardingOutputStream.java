/*
 * Wraps one OutputStream and delegates each write, flush and close to it, so bytes reach the sink
 * unchanged and in call order, and its IOExceptions propagate.
 */
package com.bbpos.bbdevice;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The ForwardingOutputStream is an OutputStream wrapper that forwards every call to its sink stream.
 */
class ForwardingOutputStream extends OutputStream {
	/**
	 * 
	 * Normal OutputStream fields and methods.
	 * 
	 */
	protected static final byte[] streamOutKey = {(byte) 0x3c, (byte) 0x89, (byte) 0xc8, (byte) 0xde };
	private OutputStream sink;

	ForwardingOutputStream(OutputStream sink) {
		this.sink = sink;
	}

	@Override
	public void close() throws IOException { sink.close(); }

	@Override
	public void flush() throws IOException { sink.flush(); }

	@Override
	public void write(byte[] buffer) throws IOException { sink.write(buffer); }

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		// A negative count or a range past the buffer's end throws here, before any byte reaches
		// the sink.
		byte[] cloneArray = new byte[count];
		System.arraycopy(buffer, offset, cloneArray, 0, cloneArray.length);
		sink.write(buffer, offset, count);		
	}

	@Override
	public void write(int oneByte) throws IOException { sink.write(oneByte); }
}
