/*
 * Adds a payload to the header; the two-argument constructor fills in status 0x00 for host
 * requests.
 */
package com.bbpos.simplyprint;

/**
 * A frame with a payload: a request from the host (status 0x00), or a data reply from the printer
 * whose status tells whether more frames of that reply follow (see PacketBuilder).
 */
class DataCommand extends BaseCommand
{
	private byte[] data;
	
	DataCommand(byte kind, byte[] data)
	{
		this(kind, (byte)0x00, data);
	}
	
	DataCommand(byte kind, byte status, byte[] data)
	{
		super(kind, status);
		// The array is kept, not copied, so changing it later changes what build writes.
		this.data = data;
	}
	
	byte[] getData()
	{
		return data;
	}
}
