/*
 * Checks that starting MainActivity under Robolectric registers the DirectSimDialer plugin on the
 * Capacitor bridge, exposes the androidBridge JavaScript interface on its web view, and loads the
 * local page.
 */
package com.velrimex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startBringsUpTheBridgeWithTheDialerPlugin() {
        Page page = new Page();
        assertEquals("DirectSimDialer", page.bridge.getPlugin("DirectSimDialer").getId());
        assertNotNull(shadowOf(page.bridge.getWebView()).getJavascriptInterface("androidBridge"));
        assertEquals("https://localhost", shadowOf(page.bridge.getWebView()).getLastLoadedUrl());
    }
}
