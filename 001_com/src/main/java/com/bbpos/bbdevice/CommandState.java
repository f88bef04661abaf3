/*
 * One instance holds the one pending command. begin marks it busy, setCommandType moves it to a
 * later type or step, and reset frees it for the next command. isBusy reports whether a command is
 * pending.
 */
package com.bbpos.bbdevice;

/**
 * Tracks the one multi-step command (terminal setting read, CAPK list/detail/location/remove/update)
 * that is waiting for its reply, so a second one is refused while it runs.
 */
class CommandState {

	/** The commands that are tracked until their reply arrives. */
	enum CommandType {
		READ_TERMINAL_SETTING,
		GET_CAPK_LIST,
		GET_CAPK_DETAIL,
		FIND_CAPK_LOCATION,
		REMOVE_CAPK,
		UPDATE_CAPK,
	}

	// null while no command is tracked
	private CommandType commandType = null;
	// the step reached within a multi-step command (REMOVE_CAPK goes from 0 to 1)
	private int step = 0;
	// the data the command was started with (the tags asked for by READ_TERMINAL_SETTING)
	private String commandData = "";

	CommandState() {
	}

	/** Starts tracking a command at step 0 with no data. */
	void begin(CommandType type) {
		begin(type, 0, "");
	}

	void begin(CommandType type, int step, String data) {
		this.commandType = type;
		this.step = step;
		// Null data is stored as "", so getCommandData never returns null.
		this.commandData = (data == null) ? "" : data;
	}

	/** Moves the tracked command on to another type or step, keeping its data. */
	void setCommandType(CommandType type, int step) {
		this.commandType = type;
		this.step = step;
	}

	CommandType getCommandType() {
		return commandType;
	}

	String getCommandData() {
		return commandData;
	}

	/**
	 * The state is busy exactly while a type is set; the step and the data play no part.
	 */
	boolean isBusy() {
		return commandType != null;
	}

	/** The name of the tracked command for busy messages, or "" when none is tracked. */
	String getCurrentCommandName() {
		return (commandType == null) ? "" : commandType.name();
	}

	/** Stops tracking: no command, step 0, no data. */
	void reset() {
		commandType = null;
		step = 0;
		commandData = "";
	}
}
