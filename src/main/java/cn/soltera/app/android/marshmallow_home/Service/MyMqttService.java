/*
 * Keeps up to two MQTT connections to the place's gateway on one single-thread executor and
 * exposes them through static methods that read the one live instance, so while no service exists
 * they return false, null or STATE_NONE. On create the cloud connection starts at once and a
 * discovery tick runs every 10 s; it sends a UDP request, and a valid reply (re)connects the local
 * client. Outgoing messages go through route and publishOn, and each one carrying a seq can arm a
 * main-thread timer that a reply on the app's own address topic cancels; otherwise the listener
 * gets that seq through onMqttConnectionLost. Incoming JSON messages are deduplicated across the
 * two channels by topic and seq, then handed to the listener on the main thread. Connection state
 * lives in volatile fields that the Paho callbacks update, and callbacks from a replaced client
 * are ignored.
 */
package cn.soltera.app.android.marshmallow_home.Service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.center.command.CenterCommands;
import app.center.command.LoginStore;
import app.center.command.PlaceCache;
import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.LoginSession;
import cn.soltera.app.android.marshmallow_home.bean.MqttDiscoveryBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;

/**
 * MQTT to the place's gateway: channel 1 is the gateway's own broker found by UDP discovery,
 * channel 2 the cloud broker. Callers use the static members only; they are safe while the
 * service is not running.
 */
public class MyMqttService extends Service {
    private static final String TAG = "MyMqttService";

    public static final int CHANNEL_LOCAL = 1;
    public static final int CHANNEL_CLOUD = 2;

    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_STOPPED = 3;

    public static final int DISCOVERY_PORT = 9451;
    /**
     * Fixed delay, counted from the end of one tick to the start of the next, so a 3 s wait for a
     * reply pushes the next tick back.
     */
    private static final long DISCOVERY_INTERVAL_MS = 10000;
    /**
     * Receive timeout for the discovery reply; when no gateway answers, the tick blocks the
     * executor this long.
     */
    private static final int DISCOVERY_WAIT_MS = 3000;
    /**
     * Wait before a new cloud connect after a failed first attempt; a connection lost later is
     * resumed by Paho's automatic reconnect instead.
     */
    private static final long CLOUD_RETRY_MS = 10000;

    /**
     * Every callback is delivered on the main thread through mainHandler. onMqttConnectionLost
     * receives the seq of a published message that got no reply within its ack timeout, not a
     * broker disconnect; a lost broker connection is reported through onMqttError.
     */
    public interface MqttMessageListener {
        void onMqttStateChanged(int channel, String info);

        void onMqttConnectionLost(int seq);

        void onMqttError(int channel, Throwable cause);

        boolean onMqttMessage(int channel, String topic, JSONObject payload) throws JSONException;
    }

    /**
     * Set in onCreate and cleared in onDestroy only if it still points at that service, so a newer
     * instance is not wiped.
     */
    private static volatile MyMqttService instance;
    /**
     * Read into a local before each call, so a concurrent setListener cannot change it between the
     * null check and the call.
     */
    private static volatile MqttMessageListener listener;
    /**
     * Guarded by the class lock through nextSeq.
     */
    private static int seq = 0;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps a seq to its pending ack timer. It is locked on itself because timers are armed by
     * publishers, cancelled on Paho threads and run on the main thread.
     */
    private final Map<Integer, Runnable> ackTimers = new HashMap<>();
    // "topic#seq" -> channel it first came on; a copy from the other channel is dropped
    private final Map<String, Integer> recentMessages = new LinkedHashMap<String, Integer>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
            // Insertion-ordered with a cap of 200 keys: adding a 201st drops the oldest, so a copy
            // arriving after 200 newer seq-carrying messages is no longer recognised.
            return size() > 200;
        }
    };

    /**
     * Single thread, so cloud connects, retries and discovery ticks run one at a time and
     * connectLocal never overlaps another discovery.
     */
    private ScheduledExecutorService executor;
    private volatile boolean destroyed;
    /**
     * Makes the next discoveryTick run even when the local channel is connected and a place is
     * known.
     */
    private volatile boolean discoveryForced;

    private volatile MqttAsyncClient localClient;
    private volatile MqttAsyncClient cloudClient;
    private volatile int localState = STATE_NONE;
    private volatile int cloudState = STATE_NONE;
    /**
     * Last accepted discovery reply; getPlace and the local broker URL come from it.
     */
    private volatile MqttDiscoveryBean discoveryBean;
    /**
     * Event filter last subscribed; resubscribeEvents compares against it to skip an unchanged
     * place.
     */
    private volatile String eventTopic;

    // ===== static API =====

    public static synchronized int nextSeq() {
        // Wraps to 1 instead of overflowing, so a seq is always positive; the first call returns
        // 1.
        seq = seq >= Integer.MAX_VALUE ? 1 : seq + 1;
        return seq;
    }

    public static void setListener(MqttMessageListener l) {
        listener = l;
    }

    public static boolean publishToPlace(String placeKey, String topic, JSONObject msg, long ackTimeoutMs) {
        MyMqttService service = instance;
        if (service == null) {
            return false;
        }
        // route returns 0 when neither channel is connected, and publishOn finds no client for 0
        // and returns false.
        return service.publishOn(service.route(placeKey), topic, msg, ackTimeoutMs);
    }

    public static void publish(String topic, JSONObject payload, long timeoutMs, int channel) {
        MyMqttService service = instance;
        if (service != null) {
            service.publishOn(channel, topic, payload, timeoutMs);
        }
    }

    public static String getPlace() {
        MyMqttService service = instance;
        MqttDiscoveryBean bean = service == null ? null : service.discoveryBean;
        if (bean == null) {
            return null;
        }
        // null means no discovery reply yet; an empty string means a reply that named no place.
        return bean.place == null ? "" : bean.place;
    }

    public static boolean isConnected() {
        return getLocalState() == STATE_CONNECTED;
    }

    public static int getLocalState() {
        MyMqttService service = instance;
        return service == null ? STATE_NONE : service.localState;
    }

    public static int getCloudState() {
        MyMqttService service = instance;
        return service == null ? STATE_NONE : service.cloudState;
    }

    public static int getConnectedChannels() {
        // Bit mask: 1 is local only, 2 is cloud only, 3 is both.
        int channels = 0;
        if (getLocalState() == STATE_CONNECTED) {
            channels |= CHANNEL_LOCAL;
        }
        if (getCloudState() == STATE_CONNECTED) {
            channels |= CHANNEL_CLOUD;
        }
        return channels;
    }

    public static MqttDiscoveryBean getDiscoveryBean() {
        MyMqttService service = instance;
        return service == null ? null : service.discoveryBean;
    }

    public static void onPlaceListChanged() {
        MyMqttService service = instance;
        if (service != null) {
            // Event subscriptions follow the default place, and discovery is forced so the next
            // request carries the new place's key.
            service.resubscribeEvents();
            service.requestDiscovery();
        }
    }

    // ===== service lifecycle =====

    @Override
    public IBinder onBind(Intent intent) {
        // Binding only keeps the service alive; all access goes through the static members.
        return new Binder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        destroyed = false;
        executor = Executors.newSingleThreadScheduledExecutor();
        String cloudUrl = getString(R.string.mqtt_cloud_url);
        // An empty cloud URL disables the cloud channel for this service's life: no cloud client
        // is ever made, so STOPPED is never changed.
        if (TextUtils.isEmpty(cloudUrl)) {
            cloudState = STATE_STOPPED;
        } else {
            executor.execute(() -> connectCloud(cloudUrl));
        }
        // Forced so the first tick, which runs at once with initial delay 0, discovers whatever
        // the local state is.
        discoveryForced = true;
        executor.scheduleWithFixedDelay(this::discoveryTick, 0, DISCOVERY_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onDestroy() {
        // Set first so Paho callbacks, queued tasks and connects in progress see it and stop or
        // close their own client.
        destroyed = true;
        if (instance == this) {
            instance = null;
        }
        synchronized (ackTimers) {
            for (Runnable timer : ackTimers.values()) {
                mainHandler.removeCallbacks(timer);
            }
            ackTimers.clear();
        }
        final MqttAsyncClient local = localClient;
        final MqttAsyncClient cloud = cloudClient;
        localClient = null;
        cloudClient = null;
        // Fields and states are reset at once, so the static getters report nothing while the old
        // clients are still closing.
        localState = STATE_NONE;
        cloudState = STATE_NONE;
        executor.shutdownNow();
        // Closing runs on its own thread because closeClient can retry for seconds and must not
        // block the main thread or use the executor that was just shut down.
        new Thread(() -> {
            closeClient(local);
            closeClient(cloud);
        }, "mqtt-close").start();
        super.onDestroy();
    }

    // ===== publishing =====

    private int route(String placeKey) {
        // With placeKey "env-1", a discovered place "env-1" and local connected, the local broker
        // is used. For any other key the cloud is preferred, and local is only the fallback when
        // the cloud is down. A null key and a null place both count as "", so they match each
        // other.
        String key = placeKey == null ? "" : placeKey;
        String place = getPlace();
        if (localState == STATE_CONNECTED && key.equals(place == null ? "" : place)) {
            return CHANNEL_LOCAL;
        } else if (cloudState == STATE_CONNECTED) {
            return CHANNEL_CLOUD;
        } else if (localState == STATE_CONNECTED) {
            return CHANNEL_LOCAL;
        }
        return 0;
    }

    private boolean publishOn(int channel, String topic, JSONObject msg, long ackTimeoutMs) {
        // Channel 0 or any unknown number yields no client.
        MqttAsyncClient client = channel == CHANNEL_LOCAL ? localClient : channel == CHANNEL_CLOUD ? cloudClient : null;
        if (client == null || !client.isConnected() || msg == null || TextUtils.isEmpty(topic)) {
            return false;
        }
        if (topic.indexOf('/') < 0) {
            // a bare command suffix such as "q51" (the debug screen)
            topic = CenterCommands.buildCenterTopic("/center/" + topic);
            if (TextUtils.isEmpty(topic)) {
                return false;
            }
            JSONObject base = CenterCommands.buildBaseMessage();
            try {
                // Keys from the base message are added only where msg lacks them, so the caller's
                // values win; the caller's msg object itself is changed.
                for (Iterator<String> keys = base.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!msg.has(key)) {
                        msg.put(key, base.get(key));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            // QoS 0 and not retained: there is no broker acknowledgement, so only the ack timer
            // tells whether a reply came.
            client.publish(topic, msg.toString().getBytes(StandardCharsets.UTF_8), 0, false);
        } catch (MqttException e) {
            Log.w(TAG, "publish failed: " + topic, e);
            return false;
        }
        Log.d(TAG, "publish: channel=" + channel + " topic=" + topic + " payload=" + msg);
        // A timer is armed only when the timeout is positive and msg carries a seq; optInt reads
        // the seq.
        if (ackTimeoutMs > 0 && msg.has("seq")) {
            armAckTimer(msg.optInt("seq"), ackTimeoutMs);
        }
        return true;
    }

    private void armAckTimer(final int seq, long timeoutMs) {
        Runnable timer = new Runnable() {
            @Override
            public void run() {
                synchronized (ackTimers) {
                    // If this seq was armed again meanwhile, the map holds the newer timer and
                    // this stale one does nothing.
                    if (ackTimers.get(seq) != this) {
                        return;
                    }
                    ackTimers.remove(seq);
                }
                MqttMessageListener l = listener;
                if (l != null) {
                    try {
                        l.onMqttConnectionLost(seq);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "onMqttConnectionLost", e);
                    }
                }
            }
        };
        synchronized (ackTimers) {
            // Arming the same seq again replaces and unposts the earlier timer, so at most one
            // timer fires per seq.
            Runnable old = ackTimers.put(seq, timer);
            if (old != null) {
                mainHandler.removeCallbacks(old);
            }
        }
        mainHandler.postDelayed(timer, timeoutMs);
    }

    private void cancelAckTimer(int seq) {
        Runnable timer;
        synchronized (ackTimers) {
            timer = ackTimers.remove(seq);
        }
        if (timer != null) {
            mainHandler.removeCallbacks(timer);
        }
    }

    // ===== connections =====

    private String appAddress() {
        return "A/" + LoginStore.getSessionId();
    }

    private String placeEventTopic() {
        PlaceInfoBean place = PlaceCache.getDefaultPlace();
        return place == null ? null : "p/" + place.getMqttId() + "/event/#";
    }

    private MqttAsyncClient connect(final int channel, String uri, String user, String password) {
        MqttAsyncClient client;
        try {
            // The client id is "A", the session id, "-" and the channel; for session 7001 that
            // gives A7001-1 and A7001-2. The two channels never collide, but a later client for
            // the same channel reuses the id.
            client = new MqttAsyncClient(uri, "A" + LoginStore.getSessionId() + "-" + channel, new MemoryPersistence());
        } catch (MqttException | IllegalArgumentException e) {
            Log.w(TAG, "bad broker uri: " + uri, e);
            // A malformed URI leaves the channel at NONE. For the local channel the next discovery
            // tick tries again, because the local state is not CONNECTED and localClient stays
            // null.
            setState(channel, STATE_NONE);
            postError(channel, e);
            return null;
        }
        // Captured so each callback can check with isCurrent whether this client is still the one
        // in use.
        final MqttAsyncClient self = client;
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                if (!isCurrent(channel, self)) {
                    return;
                }
                // Subscriptions are made on every connect, including automatic reconnects, because
                // a clean session drops them. They are made before the state turns CONNECTED, so
                // route never picks a channel whose subscriptions have not been requested.
                subscribeAll(self);
                setState(channel, STATE_CONNECTED);
                Log.i(TAG, "connected: channel=" + channel + " uri=" + serverURI);
                mainHandler.post(() -> {
                    MqttMessageListener l = listener;
                    if (l != null) {
                        try {
                            l.onMqttStateChanged(channel, serverURI);
                        } catch (RuntimeException e) {
                            Log.e(TAG, "onMqttStateChanged", e);
                        }
                    }
                });
            }

            @Override
            public void connectionLost(Throwable cause) {
                if (!isCurrent(channel, self)) {
                    return;
                }
                Log.w(TAG, "connection lost: channel=" + channel, cause);
                // CONNECTING rather than NONE, because automatic reconnect is now running and
                // connectComplete will set CONNECTED again. For the local channel discovery is
                // forced as well: a reply with a different address replaces the client, while the
                // same address leaves the reconnecting client alone.
                setState(channel, STATE_CONNECTING);
                postError(channel, cause);
                if (channel == CHANNEL_LOCAL) {
                    requestDiscovery();
                }
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                try {
                    onMessage(channel, topic, message);
                } catch (RuntimeException e) {
                    Log.e(TAG, "messageArrived", e);
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        options.setCleanSession(true);
        options.setKeepAliveInterval(60);
        if (!TextUtils.isEmpty(user)) {
            options.setUserName(user);
            options.setPassword((password == null ? "" : password).toCharArray());
        }
        setState(channel, STATE_CONNECTING);
        try {
            client.connect(options, null, new IMqttActionListener() {
                // Success is handled in connectComplete, which Paho also calls after the first
                // connect.
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    if (!isCurrent(channel, self)) {
                        return;
                    }
                    Log.w(TAG, "connect failed: channel=" + channel, exception);
                    // After a failed first connect automatic reconnect does not run. The cloud
                    // channel therefore schedules a retry, and the local channel waits for
                    // discovery, which reconnects because the state is NONE.
                    setState(channel, STATE_NONE);
                    postError(channel, exception);
                    if (channel == CHANNEL_CLOUD) {
                        scheduleCloudRetry(uri);
                    }
                }
            });
        } catch (MqttException e) {
            // A synchronous failure also leaves NONE, but no cloud retry is scheduled from here.
            setState(channel, STATE_NONE);
            postError(channel, e);
        }
        // The client is returned even after a failure, so the caller stores it and a later retry
        // or close can release it.
        return client;
    }

    private void connectCloud(String uri) {
        if (destroyed) {
            return;
        }
        LoginSession session = LoginStore.getSession();
        // Nulled during connect so isCurrent accepts callbacks that fire before the assignment
        // below.
        cloudClient = null;
        MqttAsyncClient client = connect(CHANNEL_CLOUD, uri, String.valueOf(LoginStore.getSessionId()),
                session == null ? null : session.getSessionId());
        // If the service was destroyed while connecting, onDestroy has already taken and cleared
        // the fields, so this new client is closed here.
        if (destroyed) {
            closeClient(client);
        } else {
            cloudClient = client;
        }
    }

    private void scheduleCloudRetry(String uri) {
        if (destroyed) {
            return;
        }
        try {
            executor.schedule(() -> {
                MqttAsyncClient old = cloudClient;
                // Only a channel still at NONE is retried, so a client that recovered meanwhile is
                // kept. The old client is closed first so it gives up its client id.
                if (cloudState == STATE_NONE) {
                    closeClient(old);
                    connectCloud(uri);
                }
            }, CLOUD_RETRY_MS, TimeUnit.MILLISECONDS);
        } catch (RuntimeException ignored) {
            // executor already shut down
        }
    }

    private void connectLocal(MqttDiscoveryBean bean) {
        MqttAsyncClient old = localClient;
        // The old client is detached and fully closed before the new one connects, so the two
        // never hold the same client id at once.
        localClient = null;
        closeClient(old);
        if (destroyed) {
            return;
        }
        PlaceInfoBean place = PlaceCache.getDefaultPlace();
        // The username comes from the discovery reply and the password from the default place's
        // token, or "" without a place.
        MqttAsyncClient client = connect(CHANNEL_LOCAL, bean.toUrl(), bean.username, place == null ? "" : place.getToken());
        if (destroyed) {
            closeClient(client);
        } else {
            localClient = client;
        }
    }

    /**
     * Callbacks of a replaced client are ignored. A null field also counts as current, because
     * connectLocal and connectCloud clear the field before connect and assign it afterwards, and a
     * callback may fire in between.
     */
    private boolean isCurrent(int channel, MqttAsyncClient client) {
        // callbacks of a replaced client are ignored
        return !destroyed && (channel == CHANNEL_LOCAL ? localClient == client || localClient == null : cloudClient == client || cloudClient == null);
    }

    /**
     * Any channel other than CHANNEL_LOCAL writes the cloud state.
     */
    private void setState(int channel, int state) {
        if (channel == CHANNEL_LOCAL) {
            localState = state;
        } else {
            cloudState = state;
        }
    }

    private void subscribeAll(MqttAsyncClient client) {
        String events = placeEventTopic();
        // Stored even if the subscribe below fails, so resubscribeEvents compares against the
        // intended filter.
        eventTopic = events;
        try {
            if (events == null) {
                // Without a default place only the app's own address topic is subscribed.
                client.subscribe(appAddress() + "/#", 0);
            } else {
                client.subscribe(new String[]{appAddress() + "/#", events}, new int[]{0, 0});
            }
        } catch (MqttException e) {
            Log.w(TAG, "subscribe failed", e);
        }
    }

    private void resubscribeEvents() {
        String events = placeEventTopic();
        String old = eventTopic;
        if (events == null ? old == null : events.equals(old)) {
            return;
        }
        eventTopic = events;
        // Disconnected clients are skipped; they get the new filter from subscribeAll on their
        // next connect.
        for (MqttAsyncClient client : new MqttAsyncClient[]{localClient, cloudClient}) {
            if (client == null || !client.isConnected()) {
                continue;
            }
            try {
                if (old != null) {
                    client.unsubscribe(old);
                }
                if (events != null) {
                    client.subscribe(events, 0);
                }
            } catch (MqttException e) {
                Log.w(TAG, "resubscribe failed", e);
            }
        }
    }

    private static void closeClient(MqttAsyncClient client) {
        if (client == null) {
            return;
        }
        // Callbacks are removed first, so closing never reaches connectionLost or changes state.
        client.setCallback(null);
        // also when not connected: close() refuses a client that is (re)connecting, which then lives on and
        // takes the client id back from the next service's client; one still connecting is closed when that is over
        for (int tries = 0; tries < 50; tries++) {
            try {
                client.disconnectForcibly(0, 1000);
            } catch (MqttException | RuntimeException ignored) {
            }
            try {
                client.close(true);
                return;
            } catch (MqttException e) {
                // Only connect-in-progress is retried; any other error ends the attempts.
                if (e.getReasonCode() != MqttException.REASON_CODE_CONNECT_IN_PROGRESS) {
                    return;
                }
            } catch (RuntimeException e) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
                // onDestroy's shutdownNow, while a task closes a client: it is still closed
            }
        }
    }

    private void postError(final int channel, final Throwable cause) {
        mainHandler.post(() -> {
            MqttMessageListener l = listener;
            if (l != null) {
                try {
                    l.onMqttError(channel, cause);
                } catch (RuntimeException e) {
                    Log.e(TAG, "onMqttError", e);
                }
            }
        });
    }

    // ===== receiving =====

    private void onMessage(final int channel, final String topic, MqttMessage message) {
        final JSONObject payload;
        try {
            // A payload that is not a JSON object is dropped without reaching the listener.
            payload = new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            Log.w(TAG, "not a JSON object on " + topic);
            return;
        }
        Log.d(TAG, "message: channel=" + channel + " topic=" + topic + " payload=" + payload);
        // Messages without a seq are passed on with no deduplication and no ack handling.
        if (payload.has("seq")) {
            int msgSeq = payload.optInt("seq");
            String key = topic + "#" + msgSeq;
            synchronized (recentMessages) {
                Integer first = recentMessages.get(key);
                // Only a copy from the other channel is dropped; a repeat on the channel that
                // delivered the key first is passed on again.
                if (first != null && first != channel) {
                    return;
                }
                recentMessages.put(key, channel);
            }
            // Only messages under the app's own address, such as A/7001/center/p51, end an ack
            // timer.
            if (topic.startsWith(appAddress() + "/")) {
                cancelAckTimer(msgSeq);
            }
        }
        mainHandler.post(() -> {
            MqttMessageListener l = listener;
            if (l == null) {
                return;
            }
            try {
                l.onMqttMessage(channel, topic, payload);
            } catch (JSONException | RuntimeException e) {
                Log.e(TAG, "onMqttMessage: " + topic, e);
            }
        });
    }

    // ===== discovery =====

    private void requestDiscovery() {
        // Set before queueing, so whichever tick runs next discovers, even a regular one.
        discoveryForced = true;
        try {
            executor.execute(this::discoveryTick);
        } catch (RuntimeException ignored) {
            // executor already shut down
        }
    }

    private void discoveryTick() {
        if (destroyed) {
            return;
        }
        String place = getPlace();
        // The tick is skipped only when it is not forced, local is connected and a non-empty place
        // is known. A reply without a place therefore keeps discovery running every 10 s.
        if (!discoveryForced && localState == STATE_CONNECTED && !TextUtils.isEmpty(place)) {
            return;
        }
        // Cleared before discovering, so a request made during the 3 s wait forces another run.
        discoveryForced = false;
        try {
            MqttDiscoveryBean bean = discover();
            if (bean != null && !destroyed) {
                onDiscovered(bean);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "discovery", e);
        }
    }

    private MqttDiscoveryBean discover() {
        PlaceInfoBean place = PlaceCache.getDefaultPlace();
        JSONObject request = new JSONObject();
        try {
            request.put("act", 1);
            // Only act and the place's env key are sent; a missing place or key sends an empty
            // string.
            request.put("place", place == null || place.getEnvKey() == null ? "" : place.getEnvKey());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.setSoTimeout(DISCOVERY_WAIT_MS);
            byte[] out = request.toString().getBytes(StandardCharsets.UTF_8);
            InetAddress host = InetAddress.getByName(getString(R.string.mqtt_discovery_host));
            socket.send(new DatagramPacket(out, out.length, host, DISCOVERY_PORT));
            byte[] in = new byte[2048];
            DatagramPacket reply = new DatagramPacket(in, in.length);
            // Blocks for up to 3 s and reads only the first datagram, into a 2048-byte buffer.
            socket.receive(reply);
            String text = new String(reply.getData(), reply.getOffset(), reply.getLength(), StandardCharsets.UTF_8);
            Log.d(TAG, "discovery reply: " + text);
            return new Gson().fromJson(text, MqttDiscoveryBean.class);
        } catch (Exception e) {
            Log.d(TAG, "discovery: no reply (" + e + ")");
            return null;
        }
    }

    private void onDiscovered(MqttDiscoveryBean bean) {
        // A reply without a host or with a non-positive port is ignored and does not replace the
        // stored one.
        if (TextUtils.isEmpty(bean.host) || bean.port <= 0) {
            return;
        }
        if (TextUtils.isEmpty(bean.protocol)) {
            // Defaulted before toUrl is compared, so replies with and without a protocol compare
            // alike.
            bean.protocol = "tcp";
        }
        MqttDiscoveryBean old = discoveryBean;
        // Stored even for the same broker, so getPlace sees a changed place at once.
        discoveryBean = bean;
        boolean sameBroker = old != null && bean.toUrl().equals(old.toUrl());
        // Reconnect when the broker URL changed, when there is no client, or when the last attempt
        // failed (NONE). A CONNECTING client is left to automatic reconnect.
        if (!sameBroker || localClient == null || localState == STATE_NONE) {
            connectLocal(bean);
        }
    }
}
