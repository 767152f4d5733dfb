/*
 * Checks that this package's Log.e writes both its tag and its message to standard output. It does
 * so by pointing System.out at an in-memory stream for that one call.
 */
package com.example.uniplugin_hid.Helper;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @Test
    public void errorMessageReachesTheOutput() {
        PrintStream standardOutput = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output, true));
        try {
            Log.e("HidWxModule", "Error in SendData: 设备未打开");
        } finally {
            // Restored in finally so that later tests print normally even if Log.e throws.
            System.setOut(standardOutput);
        }
        assertTrue(output.toString().contains("HidWxModule") && output.toString().contains("Error in SendData: 设备未打开"));
    }
}
