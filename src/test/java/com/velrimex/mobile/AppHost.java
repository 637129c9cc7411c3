/*
 * Runs the app as a console program: main hands this class to JUnit so the Robolectric runner
 * builds the Android environment, and run relays standard input to the page bridge.
 */
package com.velrimex.mobile;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: Robolectric hosts the app and starts MainActivity; each line read is posted to
 * the web view's "androidBridge" as the page posts it, and the script sent back is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Page page = new Page();
        System.out.println("MainActivity started; page " + shadowOf(page.bridge.getWebView()).getLastLoadedUrl());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Loops until end of input; each printed line is the last script the bridge evaluated for
        // that message.
        for (String line; (line = in.readLine()) != null; ) System.out.println(page.post(line));
    }
}
