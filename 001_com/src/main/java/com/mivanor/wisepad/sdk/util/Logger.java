/*
 * Writes exception stack traces, with the caller's class, method and line, to logcat and to a
 * rotating text file on external storage through one static instance. log builds the message;
 * writeToFile then appends it with a timestamp, using getLogFile, which creates the file on first
 * use and rotates it once it grows past 300000 bytes. If creating the file fails, fileUnavailable
 * is set and file output stays off for that instance.
 */
package com.mivanor.wisepad.sdk.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Logger {
	public static Logger instance = new Logger();

	private boolean fileUnavailable = false;
	private boolean suppressed = false;

	File logFile = null;

	public static void log(String tag, Exception ex, boolean logToFile,
			boolean logToConsole) {
		StringWriter errors = new StringWriter();
		ex.printStackTrace(new PrintWriter(errors));
		String strError = errors.toString();

		// Frame 3 is read as the caller of log; if log is called through another helper method,
		// that helper is reported instead.
		String classname = Thread.currentThread().getStackTrace()[3]
				.getClassName();
		classname = classname.substring(classname.lastIndexOf(".") + 1);
		String methodname = Thread.currentThread().getStackTrace()[3]
				.getMethodName();
		int linenumber = Thread.currentThread().getStackTrace()[3]
				.getLineNumber();

		String finalMessage = "##" + Thread.currentThread() + "## " + classname
				+ "." + methodname + "() ## ln " + linenumber + " ## msg => "
				+ strError;

		if (instance.suppressed)
			return;

		if (logToFile)
			instance.writeToFile(finalMessage);

		if (logToConsole)
			Log.v(tag, finalMessage);
	}

	private void writeToFile(String message) {
		if (!fileUnavailable) {
			try {
				File file = getLogFile();

				DateFormat dateFormat;
				dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
				Calendar cal = Calendar.getInstance();
				String timestamp = dateFormat.format(cal.getTime());

				BufferedWriter writer;
				// The file is opened in append mode and closed after each message, so nothing
				// stays open between calls.
				writer = new BufferedWriter(new FileWriter(file, true));
				writer.append(timestamp + " : " + message + "\n");
				writer.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private File getLogFile() throws IOException {
		if (logFile == null) {
			logFile = createLogFile();
		} else if (logFile.length() > 300000L) {
			// The size check runs before the write, so the file can pass 300000 bytes by one
			// message; the next call then renames it with a timestamp and starts a new file.
			try {
				String path = Environment.getExternalStorageDirectory()
						.toString();
				File dir = new File(path + "/" + "paysdk");

				DateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
				Calendar cal = Calendar.getInstance();
				String timestamp = dateFormat.format(cal.getTime());

				File filename = new File(dir, "MS_SDK_Logs" + timestamp
						+ ".txt");
				if (logFile.exists()) {
					logFile.renameTo(filename);
				}
			} catch (Exception ex) {

			}
			logFile = createLogFile();
		}

		return logFile;
	}

	private File createLogFile() {
		File file = null;

		try {
			String path = Environment.getExternalStorageDirectory().toString();
			File dir = new File(path + "/" + "paysdk");
			dir.mkdirs();

			file = new File(dir, "MS_SDK_Logs.txt");
			file.createNewFile();
		} catch (Exception ex) {
			fileUnavailable = true;
			ex.printStackTrace();
		}
		return file;
	}

}
