/*
 * Sends each tag and message to PrintLog.printLogMsg and then to Android's debug log. The d and
 * both e overloads all pass through write.
 */
package com.example.uniplugin_hid.Helper;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Log {
	private static boolean isLogging = false;
	private static PrintLog printLog;

	public static void write(String tag, String msg) {
		if (tag.toLowerCase().contains("ttys0"))
			return;
		if (printLog == null) {
			printLog = new PrintLog();
		}
		// A write started while another is in progress is dropped. The finally block clears the
		// flag even when printLogMsg throws.
		if (isLogging)
			return;
		else
			isLogging = true;
		try {
			PrintLog.printLogMsg(tag, msg);
			android.util.Log.d(tag, msg);
		} finally {
			isLogging = false;
		}
	}

	public static void d(String tag, String msg)
	{
		write(tag, msg);
	}

	public static void e(String tag, Exception ex)
	{
		// The stack trace goes to standard error and is also captured as text for the log.
		ex.printStackTrace();
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer,true);
		ex.printStackTrace(printWriter);
		write(tag, writer.toString());
	}
	public static void e(String tag, String msg)
	{
		write(tag, msg);
	}
}
