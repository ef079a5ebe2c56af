/*
 * Robolectric tests that run the real MyMqttService against a GatewayServer started in setUp,
 * after storing a login session and one default place. The first test waits until both channels
 * connect and sends a sync request. It checks that the reply reaches the listener exactly once
 * although two brokers carry it, that its data merges into four rooms, that a light control's
 * event is delivered once, and that no ack timer fired. The second test captures the discovery
 * datagram itself and checks that it names the place's env key but not its token.
 */
package cn.soltera.app.android.marshmallow_home.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.blankj.utilcode.util.Utils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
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
import cn.soltera.app.android.marshmallow_home.bean.HomeRoomBean;
import cn.soltera.app.android.marshmallow_home.bean.LoginSession;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.UserInfoBean;
import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MyMqttServiceTest {
    private GatewayServer gateway;
    private ServiceController<MyMqttService> service;
    /**
     * Filled from the main thread in Listener and read by the test thread, hence synchronized
     * lists.
     */
    private final List<JSONObject> replies = Collections.synchronizedList(new ArrayList<>());
    private final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());
    private final List<Integer> timeouts = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        Utils.init(RuntimeEnvironment.getApplication());
        // what LoginActivity and HomeFragment store after a login
        UserInfoBean user = new UserInfoBean();
        user.userKey = "user-1";
        // 7001 is the number the listener expects in the reply topic A/7001/center/p51.
        LoginStore.setSession(new LoginSession("http-session", user, 7001));
        PlaceInfoBean place = new PlaceInfoBean();
        place.id = 1;
        // With mqttId 5001 the service subscribes to the event filter p/5001/event/#.
        place.mqttId = 5001;
        place.envKey = "env-1";
        place.envName = "Home";
        place.token = "place-token";
        place.userKey = "user-1";
        List<PlaceInfoBean> places = new ArrayList<>();
        places.add(place);
        PlaceCache.savePlaces(places);
        PlaceCache.setDefaultPlace("env-1");
        HomeRoomBean.clearRooms();

        gateway = new GatewayServer("env-1", 5001, "place-token");
        gateway.start();
        // create() runs onCreate, which starts the cloud connect and the first discovery at once.
        service = Robolectric.buildService(MyMqttService.class).create();
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        if (gateway != null) gateway.stop();
    }

    @Test
    public void homeRequestRepliesOnceAndMergesIntoRooms() throws Exception {
        new MqttServiceConnection(new Listener());
        // 3 is CHANNEL_LOCAL | CHANNEL_CLOUD, so both brokers are connected.
        waitFor(() -> MyMqttService.getConnectedChannels() == 3);
        assertEquals("env-1", MyMqttService.getPlace());

        int seq = CenterCommands.syncData(HomeRoomBean.toFocusJsonArray());
        assertTrue(seq > 0);
        waitFor(() -> count(seq) > 0);
        // The main looper keeps being drained for 500 ms, so a late copy from the other broker
        // would be delivered and counted before the assertion.
        long until = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, count(seq));

        // as HomeFragment.onRoomsLoaded does with a ret 0 reply
        JSONObject reply = find(seq);
        assertEquals(0, reply.getInt("ret"));
        HomeRoomBean.mergeAndSave(reply.getJSONArray("data"));
        List<HomeRoomBean> rooms = HomeRoomBean.getRooms();
        assertEquals(4, rooms.size());
        HomeRoomBean living = HomeRoomBean.findById(1);
        assertNotNull(living);
        assertEquals("Living room", living.getName());
        assertTrue(living.hasLights());
        assertTrue(living.hasSwitches());
        assertTrue(living.hasMusics());
        assertTrue(HomeRoomBean.findById(0).hasGreen());

        // a control makes the gateway publish an event on both brokers; the screen gets it once
        assertTrue(CenterCommands.controlLight(null, 1, 1, 1, -1.0, -1, -1) > 0);
        waitFor(() -> events.size() > 0);
        until = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, events.size());
        // Empty means no request's ack timer ran out before a reply under the app's address
        // cancelled it.
        assertTrue(timeouts.isEmpty());
    }

    @Test
    public void discoveryRequestNamesThePlaceWithoutItsToken() throws Exception {
        // The running service is destroyed first, so only the datagram from the service created
        // below is read.
        service.destroy();
        gateway.stop();
        gateway.start(GatewayServer.LOCAL_PORT, GatewayServer.CLOUD_PORT, 0);
        // The test binds the discovery port itself, with address reuse, to receive the request
        // that onCreate's first tick sends; it waits up to 10 s.
        try (DatagramSocket socket = new DatagramSocket(null)) {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(MyMqttService.DISCOVERY_PORT));
            socket.setSoTimeout(10000);
            service = Robolectric.buildService(MyMqttService.class).create();
            DatagramPacket in = new DatagramPacket(new byte[2048], 2048);
            socket.receive(in);
            String text = new String(in.getData(), in.getOffset(), in.getLength(), StandardCharsets.UTF_8);
            assertEquals("env-1", new JSONObject(text).getString("place"));
            // The request must not carry the place token, which the service uses only as the local
            // broker password.
            assertFalse(text, text.contains("place-token"));
        }
    }

    private int count(int seq) {
        // Iterating a synchronized list needs its own lock held, as Listener adds from another
        // thread.
        synchronized (replies) {
            int n = 0;
            for (JSONObject o : replies) if (o.optInt("seq") == seq) n++;
            return n;
        }
    }

    private JSONObject find(int seq) {
        synchronized (replies) {
            for (JSONObject o : replies) if (o.optInt("seq") == seq) return o;
            return null;
        }
    }

    /**
     * Polls every 20 ms for up to 15 s. Each round idles the main looper, because the service
     * posts every listener call there and Robolectric runs them only when idled.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < until);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private class Listener implements MyMqttService.MqttMessageListener {
        @Override
        public void onMqttStateChanged(int channel, String info) {
        }

        @Override
        public void onMqttConnectionLost(int seq) {
            timeouts.add(seq);
        }

        @Override
        public void onMqttError(int channel, Throwable cause) {
        }

        @Override
        public boolean onMqttMessage(int channel, String topic, JSONObject payload) {
            // Only the reply topic for session 7001 and events ending in /event/3 are recorded;
            // everything else is ignored.
            if (topic.equals("A/7001/center/p51")) replies.add(payload);
            if (topic.endsWith("/event/3")) events.add(payload);
            return true;
        }
    }
}
