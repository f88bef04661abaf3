/*
 * Carries a frame made only of a kind byte and a status byte, both passed unchanged to
 * BaseCommand.
 */
package com.bbpos.simplyprint;

/**
 * A frame with no payload. From the host it is a bare command; from the printer it is a status
 * reply about the command of that kind (see PacketBuilder for the status values).
 */
class SimpleCommand extends BaseCommand
{
	SimpleCommand(byte kind, byte status)
	{
		super(kind, status);
	}
}
