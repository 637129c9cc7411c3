/*
 * Starts MainActivity through Robolectric's lifecycle, then drives the Capacitor bridge only
 * through the androidBridge JavaScript interface. Messages go in through post, and answers come
 * back by idling every looper and reading the last script the bridge evaluated in the web view.
 */
package com.velrimex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import java.util.Arrays;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity started as Android starts it, spoken to as the app's page speaks to it: through "androidBridge". */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final Bridge bridge;
    private final MessageHandler androidBridge;

    Page() {
        // The phone's WebView, which Capacitor checks before it loads the page.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup drives create, start and resume, so the bridge and web view exist when the next
        // lines read them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        // Calling this MessageHandler directly is how a page post arrives at the bridge.
        androidBridge = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    }

    /** Posts a page message and returns the script that the bridge runs in the web view. */
    String post(String message) {
        androidBridge.postMessage(message);
        return sent();
    }

    /** Calls a DirectSimDialer method and returns the answer the page receives. */
    JSObject call(String method, String options) throws JSONException {
        send(method, options);
        return answer();
    }

    private void send(String method, String options) {
        // The callbackId is the method name, so each answer names the method it replies to.
        post("{\"type\":\"message\",\"callbackId\":\"" + method + "\",\"pluginId\":\"DirectSimDialer\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    /** Calls requestPermissions and answers the activity's permission request as the person would. */
    JSObject requestPermissions(boolean allow) throws JSONException {
        send("requestPermissions", "{}");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting in the shadow application as well as in the result array means later permission
        // checks on the app see the grant too.
        if (allow) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return answer();
    }

    /** The last answer sent to the page, read from window.Capacitor.fromNative(…). */
    JSObject answer() throws JSONException {
        String script = sent();
        // Keeps what lies between the first '(' and the last ')'; for
        // window.Capacitor.fromNative({...}) that is the JSON object. Only the latest script is
        // kept, so calling this twice reads the same answer.
        return new JSObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    private String sent() {
        // Background loopers run first, then the main looper again, since work they post to it
        // would otherwise still be waiting.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    }
}
