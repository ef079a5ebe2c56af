/*
 * Drives MyMqttService with a login session and one cached place whose env key, id and token match
 * a GatewayServer started on its local and discovery ports. The listener keeps payloads that
 * arrive on the local channel for the session's center topic. The test waits until only the local
 * channel is connected and checks that a queryCurrentPlace reply carries the same seq with ret 0.
 * It then stops the gateway, waits until no channel is left, and checks that queryCurrentPlace
 * returns -1.
 */
package cn.soltera.app.android.marshmallow_home.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.blankj.utilcode.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import app.center.command.CenterCommands;
import app.center.command.LoginStore;
import app.center.command.PlaceCache;
import cn.soltera.app.android.marshmallow_home.bean.LoginSession;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.UserInfoBean;
import standin.GatewayServer;

/** Routing with only the gateway's own broker up (no cloud broker), and with no channel up at all. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MyMqttServiceRoutingTest {
    private GatewayServer gateway;
    private ServiceController<MyMqttService> service;
    private final List<JSONObject> replies = Collections.synchronizedList(new ArrayList<>());

    @After
    public void tearDown() {
        // Both fields are checked for null, because the test can fail before they are set and it
        // nulls the gateway itself after stopping it.
        if (service != null) service.destroy();
        if (gateway != null) gateway.stop();
    }

    @Test
    public void localOnlyThenNone() throws Exception {
        Utils.init(RuntimeEnvironment.getApplication());
        UserInfoBean user = new UserInfoBean();
        user.userKey = "user-1";
        LoginStore.setSession(new LoginSession("http-session", user, 7001));
        PlaceInfoBean place = new PlaceInfoBean();
        place.mqttId = 5001;
        place.envKey = "env-1";
        place.token = "place-token";
        List<PlaceInfoBean> places = new ArrayList<>();
        places.add(place);
        PlaceCache.savePlaces(places);
        PlaceCache.setDefaultPlace("env-1");
        // Built with the same env key, id and token as the cached place, so the service finds this
        // gateway for the default place.
        gateway = new GatewayServer("env-1", 5001, "place-token");
        gateway.start(GatewayServer.LOCAL_PORT, 0, GatewayServer.DISCOVERY_PORT);
        service = Robolectric.buildService(MyMqttService.class).create();
        MyMqttService.setListener(new MyMqttService.MqttMessageListener() {
            public void onMqttStateChanged(int channel, String info) { }

            public void onMqttConnectionLost(int seq) { }

            public void onMqttError(int channel, Throwable cause) { }

            public boolean onMqttMessage(int channel, String topic, JSONObject payload) {
                // The 7001 in the topic is the id given to LoginSession above. Only replies on the
                // local channel are kept.
                if (channel == MyMqttService.CHANNEL_LOCAL && topic.equals("A/7001/center/p33")) replies.add(payload);
                return true;
            }
        });

        waitFor(() -> MyMqttService.isConnected());
        // An exact equality check, so any other channel being up would fail it.
        assertEquals(MyMqttService.CHANNEL_LOCAL, MyMqttService.getConnectedChannels());
        int seq = CenterCommands.queryCurrentPlace();
        waitFor(() -> !replies.isEmpty());
        assertEquals(seq, replies.get(0).getInt("seq"));
        assertEquals(0, replies.get(0).getInt("ret"));

        gateway.stop();
        // Nulled so that tearDown does not stop the gateway a second time.
        gateway = null;
        waitFor(() -> MyMqttService.getConnectedChannels() == 0);
        assertEquals(-1, CenterCommands.queryCurrentPlace());
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15 seconds. The condition is tested before each deadline check, so a
        // condition that is already true returns at once.
        long until = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < until);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
