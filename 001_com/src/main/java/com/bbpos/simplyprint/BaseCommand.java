/*
 * Holds the two header bytes every frame has, fixed at construction; BluetoothLink matches status
 * replies to the command in flight by kind.
 */
package com.bbpos.simplyprint;

/**
 * A command frame to or from the printer: the command kind and its status byte. A SimpleCommand
 * carries nothing else; a DataCommand also carries a payload.
 */
abstract class BaseCommand
{
	private byte kind;
	
	private byte status;
	
	BaseCommand(byte kind, byte status)
	{
		this.kind = kind;
		this.status = status;
	}
	
	byte getKind()
	{
		return kind;
	}
	
	byte getStatus()
	{
		return status;
	}
}
