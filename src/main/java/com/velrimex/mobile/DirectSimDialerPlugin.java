/*
 * Connects the web layer to Android's call stack. It lists the call-capable phone accounts, places
 * a call through the account the caller picked, and reports changes in call state. placeCall and
 * the call-state listener share the pendingNumber and callStartedAt fields. Both write a record to
 * the "dmn_call_state" preferences file and raise its event_id by one on each write, so
 * getCallSnapshot can read the latest state by polling. A listener exists only after
 * startCallMonitoring succeeds. stopCallMonitoring or destruction of the activity unregisters it.
 */
package com.velrimex.mobile;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.List;

/**
 * Methods that use the phone check the single alias "phone", which covers all three permissions below.
 */
@CapacitorPlugin(name = "DirectSimDialer", permissions = @Permission(alias = "phone", strings = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS}))
public class DirectSimDialerPlugin extends Plugin {
    // Kept so that the listener is unregistered through the same manager instance that registered
    // it.
    private TelephonyManager telephonyManager;
    private PhoneStateListener callListener;
    // Number of the call placed most recently. The listener copies it into every event and empties
    // it after an idle event, so a later incoming call reports an empty outgoing number.
    private String pendingNumber = "";
    // Used with callListener to stop a second startCallMonitoring from registering a duplicate
    // listener.
    private boolean monitoring = false;
    // Time in milliseconds of the first OFFHOOK state seen. Zero means no call is being timed.
    private long callStartedAt = 0L;

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // The named callback runs once the permission request has finished.
        requestPermissionForAlias("phone", call, "permissionCallback");
    }

    @PermissionCallback
    private void permissionCallback(PluginCall call) {
        JSObject result = new JSObject();
        // Denial is resolved, not rejected, so the caller must read the granted flag.
        result.put("granted", getPermissionState("phone") == PermissionState.GRANTED);
        call.resolve(result);
    }

    @PluginMethod
    public void getSimAccounts(PluginCall call) {
        if (getPermissionState("phone") != PermissionState.GRANTED) {
            call.reject("Phone permissions are required.");
            return;
        }
        try {
            TelecomManager telecomManager = (TelecomManager) getContext().getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager == null) {
                call.reject("Android telephony service unavailable.");
                return;
            }
            List<PhoneAccountHandle> handles = telecomManager.getCallCapablePhoneAccounts();
            JSArray accounts = new JSArray();
            for (PhoneAccountHandle handle : handles) {
                PhoneAccount account = telecomManager.getPhoneAccount(handle);
                // Handles whose account lookup returns null are skipped, so count can be lower
                // than the number of handles.
                if (account == null) continue;
                JSObject item = new JSObject();
                item.put("id", handle.getId());
                item.put("component", handle.getComponentName().flattenToString());
                CharSequence label = account.getLabel();
                item.put("label", label == null ? "Available SIM" : label.toString());
                // The key is the flattened component, "|", then the id. For example, component
                // "a/.B" with id "1" gives "a/.B|1". placeCall rebuilds this exact string to find
                // the handle, so both formats must stay identical.
                item.put("key", handle.getComponentName().flattenToString() + "|" + handle.getId());
                accounts.put(item);
            }
            JSObject result = new JSObject();
            result.put("accounts", accounts);
            result.put("count", accounts.length());
            call.resolve(result);
        } catch (Exception exception) {
            call.reject("SIM detection failed: " + exception.getMessage(), exception);
        }
    }

    @PluginMethod
    public void placeCall(PluginCall call) {
        String number = call.getString("number");
        String accountKey = call.getString("accountKey");
        // Accepts an optional leading "+" followed by 1 to 50 digits, "*" or "#". "+49155" passes,
        // while "0155 12" fails because of the space, and an empty string fails.
        if (number == null || !number.matches("\\+?[0-9*#]{1,50}")) {
            call.reject("Invalid telephone number.");
            return;
        }
        if (getPermissionState("phone") != PermissionState.GRANTED) {
            call.reject("Phone permission not granted.");
            return;
        }
        // The key comes from an earlier getSimAccounts result, so that call must run first.
        if (accountKey == null || accountKey.isEmpty()) {
            call.reject("Detect and select a SIM card first.");
            return;
        }
        try {
            TelecomManager telecomManager = (TelecomManager) getContext().getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager == null) {
                call.reject("Telecom service unavailable.");
                return;
            }
            PhoneAccountHandle selectedHandle = null;
            // The handle is looked up again from the current account list, not cached. A SIM
            // removed since detection is therefore rejected instead of being dialed.
            for (PhoneAccountHandle handle : telecomManager.getCallCapablePhoneAccounts()) {
                String key = handle.getComponentName().flattenToString() + "|" + handle.getId();
                if (key.equals(accountKey)) {
                    selectedHandle = handle;
                    break;
                }
            }
            if (selectedHandle == null) {
                call.reject("Selected SIM is no longer available.");
                return;
            }
            Bundle extras = new Bundle();
            // Passing the handle in the extras makes the telecom service use this SIM and not the
            // default account.
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, selectedHandle);
            // Set before dialing so that listener events raised while dialing carry this number.
            // Resetting callStartedAt means the duration counts from the next OFFHOOK state.
            pendingNumber = number;
            callStartedAt = 0L;
            SharedPreferences preferences = getContext().getSharedPreferences("dmn_call_state", Context.MODE_PRIVATE);
            // commandId is optional. When it is absent, -1 is stored.
            Integer incomingCommandId = call.getInt("commandId");
            long nextEventId = preferences.getLong("event_id", 0L) + 1L;
            // commit writes synchronously before the call is placed, so getCallSnapshot already
            // returns "dialing". If the stored event_id is 4, this record gets 5. The
            // incoming_number key is left unchanged.
            preferences.edit()
                .putLong("event_id", nextEventId)
                .putString("state", "dialing")
                .putString("outgoing_number", number)
                .putLong("command_id", incomingCommandId == null ? -1L : incomingCommandId)
                .putLong("duration_seconds", 0L)
                .putLong("timestamp", System.currentTimeMillis())
                .commit();
            telecomManager.placeCall(Uri.fromParts("tel", number, null), extras);
            JSObject result = new JSObject();
            result.put("success", true);
            result.put("number", number);
            result.put("accountKey", accountKey);
            // Resolving means only that the request was handed to the telecom service, not that
            // the call connected.
            call.resolve(result);
        } catch (SecurityException exception) {
            // Caught before the general handler so that a permission revoked at runtime gets its
            // own message.
            call.reject("Android call permission denied.", exception);
        } catch (Exception exception) {
            call.reject("Unable to place SIM call: " + exception.getMessage(), exception);
        }
    }


    @PluginMethod
    public void getCallSnapshot(PluginCall call) {
        // Missing keys fall back to defaults. Before any write, the result is event_id 0, state
        // "idle", empty numbers, command_id -1 and duration 0.
        SharedPreferences sp = getContext().getSharedPreferences("dmn_call_state", Context.MODE_PRIVATE);
        JSObject result = new JSObject();
        result.put("event_id", sp.getLong("event_id", 0L));
        result.put("state", sp.getString("state", "idle"));
        result.put("outgoing_number", sp.getString("outgoing_number", ""));
        result.put("incoming_number", sp.getString("incoming_number", ""));
        result.put("command_id", sp.getLong("command_id", -1L));
        result.put("duration_seconds", sp.getLong("duration_seconds", 0L));
        result.put("timestamp", sp.getLong("timestamp", 0L));
        call.resolve(result);
    }

    @PluginMethod
    public void startCallMonitoring(PluginCall call) {
        if (getPermissionState("phone") != PermissionState.GRANTED) {
            call.reject("Phone permissions are required.");
            return;
        }
        try {
            // Already registered, so this resolves without adding a second listener that would
            // double every event.
            if (monitoring && callListener != null) {
                call.resolve(new JSObject().put("success", true));
                return;
            }
            telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                call.reject("Telephony service unavailable.");
                return;
            }
            callListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    super.onCallStateChanged(state, incomingNumber);
                    String mobileState = "idle";
                    long duration = 0L;
                    if (state == TelephonyManager.CALL_STATE_RINGING) {
                        mobileState = "ringing";
                    } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        mobileState = "offhook";
                        // Only the first OFFHOOK after a reset sets the start time. Later OFFHOOK
                        // callbacks keep the original start.
                        if (callStartedAt == 0L) callStartedAt = System.currentTimeMillis();
                    } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                        mobileState = "idle";
                        if (callStartedAt > 0L) {
                            // Integer division truncates, so 65,900 ms gives 65 seconds. An idle
                            // state with no OFFHOOK before it, such as a missed call, reports 0.
                            duration = Math.max(0L, (System.currentTimeMillis() - callStartedAt) / 1000L);
                            callStartedAt = 0L;
                        }
                    }
                    JSObject event = new JSObject();
                    event.put("state", mobileState);
                    event.put("outgoing_number", pendingNumber);
                    event.put("incoming_number", incomingNumber == null ? "" : incomingNumber);
                    event.put("duration_seconds", duration);
                    event.put("timestamp", System.currentTimeMillis());
                    SharedPreferences sp = getContext().getSharedPreferences("dmn_call_state", Context.MODE_PRIVATE);
                    long eventId = sp.getLong("event_id", 0L) + 1L;
                    // command_id is carried only while a placed call's number is pending.
                    // Otherwise it is -1, so incoming calls are not tied to the last command.
                    long commandId = pendingNumber == null || pendingNumber.isEmpty() ? -1L : sp.getLong("command_id", -1L);
                    event.put("event_id", eventId);
                    event.put("command_id", commandId);
                    // Written before notifyListeners, so a snapshot read after the event matches
                    // it.
                    sp.edit()
                        .putLong("event_id", eventId)
                        .putString("state", mobileState)
                        .putString("outgoing_number", pendingNumber)
                        .putString("incoming_number", incomingNumber == null ? "" : incomingNumber)
                        .putLong("command_id", commandId)
                        .putLong("duration_seconds", duration)
                        .putLong("timestamp", System.currentTimeMillis())
                        .commit();
                    notifyListeners("callState", event);
                    // Cleared only after the idle event is sent, so that event still reports the
                    // number that ended.
                    if ("idle".equals(mobileState)) pendingNumber = "";
                }
            };
            // Registration starts the callbacks. Until here, callListener is set but receives
            // nothing.
            telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
            monitoring = true;
            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } catch (Exception exception) {
            call.reject("Call monitoring failed: " + exception.getMessage(), exception);
        }
    }

    @PluginMethod
    public void stopCallMonitoring(PluginCall call) {
        try {
            if (telephonyManager != null && callListener != null) {
                telephonyManager.listen(callListener, PhoneStateListener.LISTEN_NONE);
            }
            // Cleared even when nothing was registered, so a later start always builds a fresh
            // listener.
            callListener = null;
            monitoring = false;
            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } catch (Exception exception) {
            call.reject("Unable to stop call monitoring.", exception);
        }
    }

    // The bridge calls this when the activity is destroyed; the listener must not outlive it.
    @Override
    protected void handleOnDestroy() {
        // Same teardown as stopCallMonitoring, but with no call to resolve.
        if (telephonyManager != null && callListener != null) {
            telephonyManager.listen(callListener, PhoneStateListener.LISTEN_NONE);
        }
        callListener = null;
        monitoring = false;
    }
}
