/*
 * Drives the IG1-03 add flow through the real screens. AppRun opens the app, logs in and reaches
 * step 1, whose checkbox enables the move to step 2. A BleGateway instance then receives the
 * step-2 screen's scan callback. The test reads each JSON request the screen writes and answers it
 * on the SSID or config characteristic with that request's seq. After an SSID is picked and a
 * password typed, the config write is checked. A ret 104 answer must bring the matching failure
 * dialog, and a retry answered with ret 0 must show success and lead back to MainActivity.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.center.command.PlaceCache;
import app.dialog.CommonDialog;
import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.CountDownDialog;

/** Adding an IG1-03 gateway over Bluetooth LE: scan, connect, SSID list, config write (ProtocolHelper.buildConfig). */
@RunWith(RobolectricTestRunner.class)
public class AddIG103Step2ActivityTest {
    /**
     * Runs once before any screen opens: startStandIns starts the in-process cloud and gateway and
     * creates the test account, unless a login property points at services already running.
     */
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    /**
     * Destroys the MQTT service and waits for its clients to close before the brokers stop, so no
     * client reconnects into the next test class.
     */
    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    @Test
    public void configureGatewayOverBluetooth() throws Exception {
        AddIG103Step1Activity step1 = AppRun.openAddFlow(R.id.tv_ig103, AddIG103Step1Activity.class);
        step1.blinkCheckBox.performClick();
        step1.nextButton.performClick();
        BleGateway.phoneReady();
        // follow skips started intents with no component, such as permission requests, and fails
        // unless the next screen started is step 2.
        AddIG103Step2Activity step2 = AppRun.follow(step1, AddIG103Step2Activity.class);
        AppRun.waitFor(() -> step2.placeSettings != null); // slave mode (a master exists): rooms from q33
        BleGateway ble = new BleGateway();
        // Handing over the screen's own scan callback makes the gateway show up in its scan. The
        // test expects the connection and the first write to be done by the time advertise
        // returns.
        ble.advertise(step2.scanCallback, AddIG103Step2Activity.CHARACTERISTIC_CONFIG_UUID,
                AddIG103Step2Activity.CHARACTERISTIC_SSID_UUID);
        assertTrue(step2.connected);
        int seq = ble.written().getInt("seq"); // the SSID list request
        // The reply echoes the request's seq and lists one SSID, HomeWifi, which is picked from
        // the list dialog later.
        ble.answer(AddIG103Step2Activity.CHARACTERISTIC_SSID_UUID,
                new JSONObject().put("seq", seq).put("ret", 0).put("data", new org.json.JSONArray().put("HomeWifi")));
        // The progress dialog's next button is pressed before the SSID row is used.
        step2.progressDialog.findViewById(R.id.btn_next).performClick();

        step2.ssidView.performClick();
        AppRun.idle();
        // tap runs a frame so the dialog is laid out, finds the visible view showing HomeWifi and
        // clicks it or its nearest clickable parent.
        AppRun.tap(step2.ssidDialog.getWindow(), "HomeWifi");
        step2.ssidDialog.findViewById(R.id.tv_ok).performClick();
        step2.passwordView.setText("wifi-pass");
        step2.addButton.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof CountDownDialog);
        // written() now returns the config write, built from the place settings, the chosen SSID
        // and the typed password.
        JSONObject config = ble.written();
        assertEquals(1, config.getInt("mode"));
        assertEquals(1, config.getInt("room"));
        // The place id must equal the env key of the place the app has cached as default.
        assertEquals(PlaceCache.getDefaultPlace().getEnvKey(), config.getJSONObject("place").getString("id"));
        assertEquals("wifi-pass", config.getJSONObject("wifi").getString("pwd"));

        // a wrong password, then success after a second try
        ble.answer(AddIG103Step2Activity.CHARACTERISTIC_CONFIG_UUID,
                new JSONObject().put("seq", config.getInt("seq")).put("ret", 104));
        // show prints the dialog's visible texts and returns them, so the check can look for the
        // text tied to ret 104.
        Dialog failed = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.show("failed", failed.getWindow()).contains(step2.getString(R.string.add_IG1_03_step2_fail_104)));
        // Dismissing the dialog keeps step 2 open, so the add button sends the config again, and
        // its seq is read from the new write.
        failed.findViewById(R.id.positive).performClick();
        step2.addButton.performClick();
        ble.answer(AddIG103Step2Activity.CHARACTERISTIC_CONFIG_UUID, new JSONObject()
                .put("seq", ble.written().getInt("seq")).put("ret", 0).put("data", new JSONObject().put("ssid", "HomeWifi")));
        Dialog done = ShadowDialog.getLatestDialog();
        // Success is a CommonDialog whose text is add_IG1_03_step2_success_ap formatted with the
        // SSID from the reply's data.
        assertTrue(done instanceof CommonDialog);
        assertTrue(AppRun.show("added", done.getWindow()).contains(
                String.format(step2.getString(R.string.add_IG1_03_step2_success_ap), "HomeWifi")));
        done.findViewById(R.id.positive).performClick();
        // Its positive button must start MainActivity, or follow fails.
        AppRun.follow(step2, MainActivity.class);
    }
}
