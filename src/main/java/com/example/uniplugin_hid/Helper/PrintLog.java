/*
 * Writes each log line to standard output as "[tag] msg", with no level and no filtering.
 */
package com.example.uniplugin_hid.Helper;

/**
 * Prints the plug-in's log lines to standard output, each with its tag.
 */
public class PrintLog {
	public PrintLog() {
	}

	public static void printLogMsg(String tag, String msg) {
		System.out.println("[" + tag + "] " + msg);
	}
}
