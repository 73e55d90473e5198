/*
 * Tests the PosPay plugin the way a Cordova app reaches it: the setup builds a PluginManager from
 * the plugin's own plugin.xml, and each test calls exec with an action name, a callback id and a
 * JSON argument string. Every result the plugin sends goes to the mocked web view, where reply
 * picks out the one result for a given callback id. The receiptCall tests open the cashier
 * activity and then feed its answer back through cordova.onActivityResult, which must happen after
 * exec so that a callback is waiting for it.
 */
package org.apache.cordova.pospay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Xml;
import android.widget.Toast;

import com.newland.caishen.ui.activity.MainActivity;

import java.io.FileReader;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

/** Joins the plugin as Cordova does: the feature from plugin.xml, calls through PluginManager. */
@RunWith(RobolectricTestRunner.class)
public class PosPayPluginTest {
    /**
     * Receives every PluginResult the plugin sends, and is never asked to render anything, so a
     * mock is enough.
     */
    private final CordovaWebView webView = mock(CordovaWebView.class);
    private Activity activity;
    private CordovaInterfaceImpl cordova;
    private PluginManager pluginManager;

    @Before
    public void joinAsCordovaDoes() throws Exception {
        XmlPullParser xml = Xml.newPullParser();
        // The path is relative, so the tests must run with the project root as the working
        // directory, where plugin.xml lives.
        xml.setInput(new FileReader("plugin.xml"));
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(xml);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cordova = new CordovaInterfaceImpl(activity);
        pluginManager = new PluginManager(webView, cordova, config.getPluginEntries());
        // Gives the interface its PluginManager before any exec, in the same order Cordova's
        // activity uses, so activity results reach the plugin.
        cordova.onCordovaInit(pluginManager);
    }

    /**
     * Mockito's verify demands exactly one sendPluginResult for this id, so a callback that gets
     * no answer, or two, fails the test.
     */
    private PluginResult reply(String callbackId) {
        ArgumentCaptor<PluginResult> result = ArgumentCaptor.forClass(PluginResult.class);
        verify(webView).sendPluginResult(result.capture(), eq(callbackId));
        return result.getValue();
    }

    @Test
    public void receiptCallStartsTheCashierAndAnswersWithItsReply() throws Exception {
        // amt goes in as the JSON number 12.5 and is expected back as the string extra "12.5"
        // further down.
        pluginManager.exec("PosPay", "receiptCall", "pay",
                "[{\"amt\":12.5,\"order_no\":\"A1\",\"msg_tp\":\"0200\"}]");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(new ComponentName("com.newland.caishen", MainActivity.class.getName()),
                started.intent.getComponent());
        assertEquals(1, started.requestCode);
        assertEquals("12.5", started.intent.getStringExtra("amt"));
        assertEquals("A1", started.intent.getStringExtra("order_no"));
        assertEquals("0200", started.intent.getStringExtra("msg_tp"));
        // The order has no pay_tp, but the extra is still expected to be present, as an empty
        // string rather than null.
        assertEquals("", started.intent.getStringExtra("pay_tp"));

        // create runs the cashier's onCreate, which sets its result and finishes, so the result
        // code and intent can be read right away.
        Activity cashier = Robolectric.buildActivity(MainActivity.class, started.intent).create().get();
        Intent answer = shadowOf(cashier).getResultIntent();
        // A second call made while the cashier is open must leave the pending "pay" callback
        // alone, because showToast sends no result of its own.
        pluginManager.exec("PosPay", "showToast", "toast", "[\"paying\"]");
        cordova.onActivityResult(started.requestCode, shadowOf(cashier).getResultCode(), answer);

        PluginResult reply = reply("pay");
        // getStatus returns an int, so the test compares it with the enum's ordinal.
        assertEquals(PluginResult.Status.ERROR.ordinal(), reply.getStatus());
        JSONObject body = new JSONObject(reply.getMessage());
        assertFalse(body.getBoolean("success"));
        assertEquals(answer.getStringExtra("reason"), body.getString("message"));
        assertEquals("12.5", body.getJSONObject("data").getString("amt"));
        assertEquals("A1", body.getJSONObject("data").getString("order_no"));
    }

    @Test
    public void receiptCallRepliesByTheCashiersResult() throws Exception {
        pluginManager.exec("PosPay", "receiptCall", "paid", "[{}]");
        // Request code 1 matches the one the plugin used at startup. Among the cases below, only
        // RESULT_OK together with msg_tp "0210" counts as paid.
        cordova.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("msg_tp", "0210")
                .putExtra("amt", "8.00").putExtra("order_no", "B2").putExtra("pay_tp", "1")
                .putExtra("txndetail", "card 6222"));
        PluginResult paid = reply("paid");
        assertEquals(PluginResult.Status.OK.ordinal(), paid.getStatus());
        JSONObject body = new JSONObject(paid.getMessage());
        assertTrue(body.getBoolean("success"));
        JSONObject data = body.getJSONObject("data");
        assertEquals("8.00", data.getString("amt"));
        assertEquals("B2", data.getString("order_no"));
        assertEquals("1", data.getString("pay_tp"));
        assertEquals("card 6222", data.getString("txndetail"));

        pluginManager.exec("PosPay", "receiptCall", "other", "[{}]");
        cordova.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("msg_tp", "0200"));
        assertCashierFailed("other");

        pluginManager.exec("PosPay", "receiptCall", "empty", "[{}]");
        cordova.onActivityResult(1, Activity.RESULT_OK, new Intent());
        assertCashierFailed("empty");

        pluginManager.exec("PosPay", "receiptCall", "code", "[{}]");
        cordova.onActivityResult(1, Activity.RESULT_FIRST_USER, new Intent().putExtra("msg_tp", "0210"));
        assertCashierFailed("code");

        pluginManager.exec("PosPay", "receiptCall", "none", "[{}]");
        cordova.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertCashierFailed("none");
    }

    /**
     * Every cashier failure is expected to end as an ERROR result whose plain string message is
     * this fixed text, not a JSON body.
     */
    private void assertCashierFailed(String callbackId) {
        PluginResult failed = reply(callbackId);
        assertEquals(PluginResult.Status.ERROR.ordinal(), failed.getStatus());
        assertEquals("调用收银组件失败！", failed.getStrMessage());
    }

    @Test
    public void receiptCallFailsWhenTheCashierIsNotInstalled() {
        // With this set, Robolectric refuses to start any activity the package manager cannot
        // resolve, so starting the cashier throws ActivityNotFoundException.
        shadowOf(activity.getApplication()).checkActivities(true);
        pluginManager.exec("PosPay", "receiptCall", "missing", "[{}]");
        assertCashierFailed("missing");
    }

    @Test
    public void receiptCallRefusesAnOrderThatIsNoObject() {
        // The argument is a string, not an object. The JSONException that reading it throws
        // surfaces as Cordova's JSON_EXCEPTION status.
        pluginManager.exec("PosPay", "receiptCall", "bad", "[\"12.5\"]");
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), reply("bad").getStatus());
    }

    @Test
    public void showToastShowsTheTextAndSendsNoReply() {
        pluginManager.exec("PosPay", "showToast", "toast", "[\"hello\"]");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        verify(webView, never()).sendPluginResult(any(), any());
    }

    @Test
    public void anUnknownActionIsInvalid() {
        // Cordova answers INVALID_ACTION when execute returns false for an action name it does not
        // know.
        pluginManager.exec("PosPay", "refund", "refund", "[]");
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), reply("refund").getStatus());
    }
}
