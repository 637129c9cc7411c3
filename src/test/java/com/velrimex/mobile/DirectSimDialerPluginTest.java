/*
 * Tests the DirectSimDialer plugin end to end through the page bridge, on a shadow phone with two
 * SIM accounts registered before each test. Each test calls plugin methods as the page would,
 * reads the answer the bridge sends back, and checks it against what the shadow telecom and
 * telephony services recorded. Helpers build placeCall options and join answer fields into one
 * space-separated string, so that one assertEquals covers several values.
 */
package com.velrimex.mobile;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import com.getcapacitor.JSObject;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelecomManager.OutgoingCallRecord;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class DirectSimDialerPluginTest {
    /**
     * Component shared by both SIM handles; as the assertions show, an account key is this string,
     * a bar and the account id, as in SIMS + "|2".
     */
    private static final String SIMS = "com.android.phone/com.android.phone.Sims";
    private Page page;
    private TelecomManager telecom;
    private ShadowTelephonyManager phone;

    @Before
    public void startAppWithTwoSims() {
        page = new Page();
        telecom = page.activity.getSystemService(TelecomManager.class);
        phone = shadowOf(page.activity.getSystemService(TelephonyManager.class));
        // Ids 1 and 2 only, so a key ending in 3 names no account.
        for (String id : new String[] {"1", "2"}) {
            PhoneAccountHandle sim = new PhoneAccountHandle(ComponentName.unflattenFromString(SIMS), id);
            telecom.registerPhoneAccount(PhoneAccount.builder(sim, "SIM " + id).setIsEnabled(true).build());
        }
    }

    private JSObject data(String method) throws Exception {
        return page.call(method, "{}").getJSObject("data");
    }

    private JSObject placeCall(String number, String accountKey) throws Exception {
        // Every call carries commandId 7, which later appears as command_id in the snapshot and in
        // call-state events.
        return page.call("placeCall", "{\"number\":\"" + number + "\",\"accountKey\":\"" + accountKey + "\",\"commandId\":7}");
    }

    private String placeCallError(String number, String accountKey) throws Exception {
        return placeCall(number, accountKey).getJSObject("error").getString("message");
    }

    private static String fields(JSONObject object, String... names) throws Exception {
        StringBuilder values = new StringBuilder();
        // Puts one space between values and none before the first, so names "a","b" over {a:1,b:2}
        // give "1 2".
        for (String name : names) values.append(values.length() == 0 ? "" : " ").append(object.get(name));
        return values.toString();
    }

    private JSObject callState(int state) throws Exception {
        // The event the plugin pushes for this change is then the last script the bridge ran.
        phone.setCallState(state, "");
        return page.answer().getJSObject("data");
    }

    @Test
    public void requestPermissionsGrantsThePhoneAlias() throws Exception {
        assertTrue(page.requestPermissions(true).getJSObject("data").getBoolean("granted"));
    }

    @Test
    public void getSimAccountsListsEachSim() throws Exception {
        page.requestPermissions(true);
        JSObject data = data("getSimAccounts");
        assertEquals(2, data.getInt("count"));
        assertEquals("2 " + SIMS + " SIM 2 " + SIMS + "|2", fields(data.getJSONArray("accounts").getJSONObject(1), "id", "component", "label", "key"));
    }

    @Test
    public void placeCallDialsOnTheChosenSimAndStoresDialing() throws Exception {
        page.requestPermissions(true);
        JSObject placed = placeCall("+15551234", SIMS + "|2").getJSObject("data");
        assertEquals("true +15551234 " + SIMS + "|2", fields(placed, "success", "number", "accountKey"));
        OutgoingCallRecord call = shadowOf(telecom).getAllOutgoingCalls().get(0);
        assertEquals("tel:+15551234", call.address.getScheme() + ":" + call.address.getSchemeSpecificPart());
        assertEquals("2", call.extras.<PhoneAccountHandle>getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE).getId());
        // Right after dialing, the stored snapshot already reports dialing with the number and
        // command id, before any call-state change.
        assertEquals("dialing +15551234 7", fields(data("getCallSnapshot"), "state", "outgoing_number", "command_id"));
    }

    @Test
    public void getCallSnapshotWithNothingStoredIsIdle() throws Exception {
        // No permission is requested here; the defaults are event 0 and command -1.
        assertEquals("idle 0 -1", fields(data("getCallSnapshot"), "state", "event_id", "command_id"));
    }

    @Test
    public void callMonitoringSendsEachCallStateOnceToThePage() throws Exception {
        page.requestPermissions(true);
        // Registers a listener with callbackId "events", so call-state events reach the page under
        // that id.
        page.post("{\"type\":\"message\",\"callbackId\":\"events\",\"pluginId\":\"DirectSimDialer\",\"methodName\":\"addListener\",\"options\":{\"eventName\":\"callState\"}}");
        assertTrue(data("startCallMonitoring").getBoolean("success"));
        // A second start must also succeed; the event ids below rising by exactly one check that
        // it adds no second listener.
        assertTrue(data("startCallMonitoring").getBoolean("success"));
        placeCall("+15551234", SIMS + "|1");
        JSObject offhook = callState(CALL_STATE_OFFHOOK);
        // Reads the same last script again to check it went to the listener's callback, not to a
        // method's.
        assertEquals("events", page.answer().getString("callbackId"));
        assertEquals("offhook 7", fields(offhook, "state", "command_id"));
        // Advancing the main looper 65 seconds gives the call the duration reported when it goes
        // idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        JSObject idle = callState(CALL_STATE_IDLE);
        assertEquals(offhook.getInt("event_id") + 1, idle.getInt("event_id"));
        assertEquals("idle 7 65 +15551234", fields(idle, "state", "command_id", "duration_seconds", "outgoing_number"));
        // After the call has ended, a new ringing event no longer carries command id 7.
        assertEquals(-1, callState(CALL_STATE_RINGING).getInt("command_id"));
    }

    @Test
    public void stopCallMonitoringStopsListening() throws Exception {
        page.requestPermissions(true);
        data("startCallMonitoring");
        data("stopCallMonitoring");
        // With monitoring stopped, a ringing state must leave the stored snapshot at idle.
        phone.setCallState(CALL_STATE_RINGING, "5550000");
        assertEquals("idle", data("getCallSnapshot").getString("state"));
        data("startCallMonitoring");
        // Destroying the activity must end monitoring as well: the event id in the private
        // preferences file stays unchanged after the next state change.
        page.controller.pause().stop().destroy();
        long eventId = page.activity.getSharedPreferences("dmn_call_state", 0).getLong("event_id", 0L);
        phone.setCallState(CALL_STATE_IDLE, "");
        assertEquals(eventId, page.activity.getSharedPreferences("dmn_call_state", 0).getLong("event_id", 0L));
    }

    @Test
    public void theMethodsRejectWhatTheyCannotDo() throws Exception {
        // With permission denied, every method that needs it fails, and placeCall refuses before
        // looking at its options.
        assertFalse(page.requestPermissions(false).getJSObject("data").getBoolean("granted"));
        assertFalse(page.call("getSimAccounts", "{}").getBoolean("success"));
        assertFalse(page.call("startCallMonitoring", "{}").getBoolean("success"));
        assertEquals("Phone permission not granted.", placeCallError("+15551234", SIMS + "|1"));
        page.requestPermissions(true);
        // With permission granted, a number containing a space, an empty account key and a key
        // whose id matches no SIM are each refused, and no outgoing call is recorded.
        assertEquals("Invalid telephone number.", placeCallError("555 1234", SIMS + "|1"));
        assertEquals("Detect and select a SIM card first.", placeCallError("+15551234", ""));
        assertEquals("Selected SIM is no longer available.", placeCallError("+15551234", SIMS + "|3"));
        assertTrue(shadowOf(telecom).getAllOutgoingCalls().isEmpty());
    }
}
