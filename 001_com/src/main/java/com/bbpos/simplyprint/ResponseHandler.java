/*
 * Dispatches each parsed data reply by its kind byte to a controller notification, decoding the
 * payload on the way. handleMessage records the kind before dispatching; the controller reads it
 * with getLastCommand and resets it with clearLastCommand.
 */
package com.bbpos.simplyprint;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * Reads the data replies of the printer (their payloads are described in PacketBuilder) and calls
 * the controller's matching handler. It also remembers the kind of the last reply handled, so that
 * the controller can tell a reply to a new command from a further frame of the same reply.
 */
class ResponseHandler
{
	private SimplyPrintController controller;
	
	// Kind of the last reply handled; 0 when cleared before a new command
	private byte lastCommand = 0;
	
	ResponseHandler(SimplyPrintController controller)
	{
		this.controller = controller;
	}
	
	byte getLastCommand()
	{
		return lastCommand;
	}
	
	void clearLastCommand()
	{
		lastCommand = 0;
	}
	
	void handleMessage(DataCommand command)
	{
		byte[] data = command.getData();
		
		// Set first: a handler below may send the next command and clear it again
		lastCommand = command.getKind();
		
		switch (command.getKind())
		{
			// Lines with no '=' or beginning with it are skipped; a later duplicate key replaces
			// the earlier value.
			case 0x08: // device info
				Hashtable<String, String> deviceInfoData = new Hashtable<String, String>();
				String[] lines = new String(data, StandardCharsets.US_ASCII).split("\n");
				
				for (int i = 0; i < lines.length; i++)
				{
					int separator = lines[i].indexOf('=');
					
					if (separator > 0)
					{
						deviceInfoData.put(lines[i].substring(0, separator), lines[i].substring(separator + 1));
					}
				}
				
				controller.notifyReturnDeviceInfo(deviceInfoData);
				break;
				
			case 'd': // get darkness
				// data[0] always exists, since parse turns frames with empty payloads into
				// SimpleCommands; the mask keeps the byte unsigned.
				controller.notifyReturnGetDarknessResult(data[0] & 0xFF);
				break;
				
			case 'b': // set darkness
				controller.notifyReturnSetDarknessResult(data[0] == 0x00);
				break;
				
			case '^': // a chunk of print data was received
				if (data.length < 2)
				{
					controller.notifyError(SimplyPrintController.Error.UNKNOWN);
				}
				else if ((data[1] & 0xFF) < (data[0] & 0xFF))
				{
					controller.sendNextDataChunk();
				}
				break;
				
			case 'R': // an event of the print job
				if (data[0] == 0x01 && data.length >= 3)
				{
					controller.notifyRequestPrinterData(data[1] & 0xFF, data[2] != 0x00);
				}
				else if (data[0] == 0x02 && data.length >= 2 && (data[1] & 0xFF) < SimplyPrintController.PrinterResult.values().length)
				{
					controller.notifyReturnPrinterResult(SimplyPrintController.PrinterResult.values()[data[1] & 0xFF]);
				}
				else if (data[0] == 0x03)
				{
					controller.notifyPrinterOperationEnd();
				}
				else
				{
					controller.notifyError(SimplyPrintController.Error.UNKNOWN);
				}
				break;
				
			default:
				controller.notifyError(SimplyPrintController.Error.UNKNOWN);
				break;
		}
	}
}
