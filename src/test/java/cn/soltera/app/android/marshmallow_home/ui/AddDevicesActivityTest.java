/*
 * Drives the add-devices screens through the AppRun helpers against servers that are started once
 * for the whole class. Any server state a test changes, such as the gateway's binding, stays in
 * place for the other test. The first test checks the gateway, the intent extras a device kind
 * passes on, and the path through the more dialog into the IG1-02 steps with the gateway bound.
 * The second unbinds the gateway, goes through the Wi-Fi step, and ends on MainActivity once the
 * service reports the default place.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.center.command.PlaceCache;
import app.dialog.AddDevicesMoreDialog;
import app.dialog.CommonDialog;
import app.dialog.CountdownDialog;
import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.Service.MyMqttService;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import standin.StandIns;

/** Adding devices: the kinds screen and the IG1-02 gateway flow, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AddDevicesActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        // Runs once for the class, not once per test.
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    /** Loads place settings and the gateways; a kind starts its flow with the master gateway and the settings. */
    @Test
    public void kindsStartTheirFlowsWithTheMasterGateway() {
        AddDevicesActivity add = AppRun.openAddDevices();
        AppRun.show(add);
        assertEquals("IG1-02", add.gateway.getModel());

        add.findViewById(R.id.tv_ilight).performClick();
        // getNextStartedActivity hands back the intent the click produced, so its extras can be
        // inspected.
        Intent lights = shadowOf(add).getNextStartedActivity();
        assertEquals(AddILightStep1Activity.class.getName(), lights.getComponent().getClassName());
        // The gateways extra holds JSON. A TypeToken is needed so that Gson builds a List of
        // DeviceBean rather than a list of maps.
        List<DeviceBean> gateways = new Gson().fromJson(lights.getStringExtra("gateways"),
                new TypeToken<List<DeviceBean>>() { }.getType());
        assertEquals(add.gateway.getSn(), gateways.get(0).getSn());
        assertEquals(add.gateway.getSn(), lights.getStringExtra("gateway"));
        PlaceSettingsBean settings = new Gson().fromJson(lights.getStringExtra("placeSettings"), PlaceSettingsBean.class);
        // The room name comes from the place settings the server returned.
        assertEquals("Living room", settings.getRooms().get(0).getName());

        add.findViewById(R.id.tv_more).performClick();
        Dialog more = ShadowDialog.getLatestDialog();
        assertTrue(more instanceof AddDevicesMoreDialog);
        more.findViewById(R.id.cl_ig102).performClick();
        // Choosing the IG1-02 entry must also close the dialog.
        assertFalse(more.isShowing());
        AddIG1Step1Activity step1 = AppRun.follow(add, AddIG1Step1Activity.class);
        // The master gateway's sn has to reach step 1 as well.
        assertEquals(add.gateway.getSn(), step1.gateway);

        // step 2 with the local gateway bound to the place: Next stays disabled until the user confirms
        step1.blinkCheckBox.performClick();
        step1.nextButton.performClick();
        AddIG1Step2Activity step2 = AppRun.follow(step1, AddIG1Step2Activity.class);
        // The test waits for a connection and then calls refreshState itself, so the button
        // reflects the connected, bound gateway.
        AppRun.waitFor(MyMqttService::isConnected);
        step2.refreshState();
        assertFalse(step2.nextButton.isEnabled());
    }

    /** IG1-02 with an unbound gateway on the local broker: Next enabled, step 3 registers it (q3, polls q4) → home. */
    @Test
    public void addIG102GatewayBindsItToThePlace() {
        // bind gets empty strings and 0 in the places where the gateway's constructor elsewhere
        // takes the env key, id and token. The wait below then expects getPlace to be empty.
        StandIns.gateway.bind("", 0, "");
        AddDevicesActivity add = AppRun.openAddDevices();
        add.findViewById(R.id.tv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cl_ig102).performClick();
        AddIG1Step1Activity step1 = AppRun.follow(add, AddIG1Step1Activity.class);
        step1.blinkCheckBox.performClick();
        step1.nextButton.performClick();
        AddIG1Step2Activity step2 = AppRun.follow(step1, AddIG1Step2Activity.class);
        AppRun.waitFor(() -> MyMqttService.isConnected() && "".equals(MyMqttService.getPlace()));
        step2.refreshState();
        assertTrue(step2.nextButton.isEnabled());
        step2.nextButton.performClick();

        AddIG1Step3Activity step3 = AppRun.follow(step2, AddIG1Step3Activity.class);
        // step3 opens this dialog on arrival, and it has to be dismissed before the form can be
        // used.
        ShadowDialog.getLatestDialog().dismiss(); // the slave-mode note
        // The SSID list arrives asynchronously, and the add button is tested only once it is
        // there.
        AppRun.waitFor(() -> step3.ssidList != null);
        step3.addButton.performClick();
        // Pressing add with no network chosen must show the wifi-null toast.
        assertEquals(step3.getString(R.string.add_IG1_step3_wifi_null), AppRun.toast());
        step3.ssidView.performClick();
        AppRun.idle();
        // "HomeWifi" must be one of the entries the choice dialog lists.
        AppRun.tap(step3.choiceDialog.getWindow(), "HomeWifi");
        step3.choiceDialog.findViewById(R.id.tv_ok).performClick();
        assertEquals("HomeWifi", step3.ssidView.getText().toString());
        step3.passwordEdit.setText("wifi-pass");
        step3.addButton.performClick();

        // Waits in real time, not looper time, until the countdown dialog is the latest one. The
        // same dialog is then read as a CommonDialog.
        AppRun.waitInRealTime(() -> ShadowDialog.getLatestDialog() instanceof CountdownDialog);
        CommonDialog done = (CommonDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppRun.show("added", done.getWindow()).contains(step3.getString(R.string.add_IG1_step3_success_message)));
        // The positive button starts out disabled, and the test waits in real time until it is
        // enabled.
        AppRun.waitInRealTime(() -> done.findViewById(R.id.positive).isEnabled());
        done.findViewById(R.id.positive).performClick();
        AppRun.follow(step3, MainActivity.class);
        // the gateway's next discovery answer names the place it is now bound to
        AppRun.waitFor(() -> PlaceCache.getDefaultPlace().getEnvKey().equals(MyMqttService.getPlace()));
    }
}
