/*
 * Starts the app's bridge activity and registers the dialer plugin before the bridge starts.
 */
package com.velrimex.mobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(DirectSimDialerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
