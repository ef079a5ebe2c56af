// Stand-in for the IG1 home gateway (docs/MQTT.md §12): its MQTT broker (plus the cloud broker), the UDP discovery
// answer on 9451 and every center/local command the screens send, played from device/room/scene state kept in memory.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

public class GatewayServer {
    public static final int LOCAL_PORT = 1883;
    public static final int CLOUD_PORT = 1884;
    public static final int DISCOVERY_PORT = 9451;

    // the place the gateway is bound to ("" = unbound)
    private volatile String envKey;
    private volatile long mqttId;
    private volatile String token;

    private final List<Server> brokers = new ArrayList<>();
    private final List<MqttClient> clients = new ArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private DatagramSocket discoverySocket;
    private int localPort = LOCAL_PORT;

    // ===== state =====
    private final JsonArray rooms = new JsonArray();
    private final JsonArray lightsSubgroups = new JsonArray();
    private final JsonArray curtainsSubgroups = new JsonArray();
    private final JsonArray devices = new JsonArray();
    private final JsonArray scenes = new JsonArray();
    private final JsonArray automations = new JsonArray();
    private final Map<String, JsonArray> extConfigs = new HashMap<>();
    private final Map<String, JsonArray> playlists = new HashMap<>();
    private final Map<String, JsonArray> voiceCommands = new HashMap<>();
    private final Map<Integer, JsonObject> tasks = new HashMap<>();
    private int updateState; // globalState of q15: 0 idle, 1 checking, 2 updating, 3/4 finished
    private int updatePolls;
    private int nextId = 100;
    private int eventSeq = 1000;
    private int serial = 1;
    // false = the gateway is switched off: the brokers (shared with the cloud) stay up, but no request is answered
    public volatile boolean powered = true;

    public GatewayServer(String envKey, long mqttId, String token) {
        this.envKey = envKey == null ? "" : envKey;
        this.mqttId = mqttId;
        this.token = token == null ? "" : token;
        seed();
    }

    public static void main(String[] args) throws Exception {
        GatewayServer gw = args.length >= 3
                ? new GatewayServer(args[0], Long.parseLong(args[1]), args[2])
                : new GatewayServer("", 0, "");
        gw.start(args.length >= 4 ? Integer.parseInt(args[3]) : LOCAL_PORT,
                args.length >= 5 ? Integer.parseInt(args[4]) : CLOUD_PORT, DISCOVERY_PORT);
        Runtime.getRuntime().addShutdownHook(new Thread(gw::stop));
        Thread.currentThread().join();
    }

    public void start() throws Exception {
        start(LOCAL_PORT, CLOUD_PORT, DISCOVERY_PORT);
    }

    /** cloudPort <= 0: no cloud broker; discoveryPort <= 0: no discovery answer. */
    public synchronized void start(int localPort, int cloudPort, int discoveryPort) throws Exception {
        this.localPort = localPort;
        startBroker(localPort);
        if (cloudPort > 0) {
            startBroker(cloudPort);
        }
        for (int port : cloudPort > 0 ? new int[]{localPort, cloudPort} : new int[]{localPort}) {
            clients.add(connect(port));
        }
        if (discoveryPort > 0) {
            discoverySocket = new DatagramSocket(null);
            discoverySocket.setReuseAddress(true);
            discoverySocket.bind(new InetSocketAddress(discoveryPort));
            Thread t = new Thread(this::discoveryLoop, "gateway-discovery");
            t.setDaemon(true);
            t.start();
        }
        log("started: place=" + envKey + " mqttId=" + mqttId + " local=" + localPort + " cloud=" + cloudPort);
    }

    public synchronized void stop() {
        if (discoverySocket != null) {
            discoverySocket.close();
            discoverySocket = null;
        }
        for (MqttClient client : clients) {
            try {
                client.disconnectForcibly(0, 1000);
                client.close(true);
            } catch (Exception ignored) {
            }
        }
        clients.clear();
        for (Server broker : brokers) {
            broker.stopServer();
        }
        brokers.clear();
        worker.shutdownNow();
        log("stopped");
    }

    public void bind(String envKey, long mqttId, String token) {
        this.envKey = envKey == null ? "" : envKey;
        this.mqttId = mqttId;
        this.token = token == null ? "" : token;
        log("bound to place " + this.envKey + " mqttId=" + mqttId);
    }

    /** The gateway's own client on a broker, subscribed to the requests; a connection lost while starting is made again. */
    private MqttClient connect(int port) throws MqttException {
        for (int tries = 1; ; tries++) {
            MqttClient client = new MqttClient("tcp://127.0.0.1:" + port, "gateway-" + port + "-" + System.nanoTime(), new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            options.setAutomaticReconnect(true);
            try {
                client.connect(options);
                client.subscribe(new String[]{"P/+/center/+", "P/+/local/+"}, new int[]{0, 0},
                        new org.eclipse.paho.client.mqttv3.IMqttMessageListener[]{
                                (topic, msg) -> onRequest(client, topic, msg.getPayload()),
                                (topic, msg) -> onRequest(client, topic, msg.getPayload())});
                return client;
            } catch (MqttException e) {
                log("connect to " + port + " failed (try " + tries + "): " + e);
                try {
                    client.disconnectForcibly(0, 1000);
                    client.close(true);
                } catch (MqttException ignored) {
                }
                if (tries == 3) {
                    throw e;
                }
            }
        }
    }

    private void startBroker(int port) throws Exception {
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(port));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("netty.mqtt.message_size", "1048576");
        Server broker = new Server();
        broker.startServer(new MemoryConfig(p));
        brokers.add(broker);
    }

    private static void log(String s) {
        System.out.println("[gateway] " + s);
    }

    // ===== discovery =====

    private void discoveryLoop() {
        byte[] buf = new byte[2048];
        while (discoverySocket != null && !discoverySocket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                discoverySocket.receive(in);
                String text = new String(in.getData(), in.getOffset(), in.getLength(), StandardCharsets.UTF_8);
                log("discovery request: " + text);
                // a bound gateway answers for its own place only; an unbound one (being added) for any
                if (!envKey.isEmpty() && !envKey.equals(str(JsonParser.parseString(text).getAsJsonObject(), "place"))) {
                    continue;
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("act", 2);
                reply.addProperty("host", "127.0.0.1");
                reply.addProperty("port", localPort);
                reply.addProperty("protocol", "tcp");
                reply.addProperty("place", envKey);
                reply.addProperty("username", token);
                byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
                discoverySocket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (Exception e) {
                if (discoverySocket == null || discoverySocket.isClosed()) {
                    return;
                }
                log("discovery: " + e);
            }
        }
    }

    // ===== requests =====

    private void onRequest(MqttClient client, String topic, byte[] payload) {
        if (!powered) {
            log("switched off, no answer to " + topic);
            return;
        }
        worker.execute(() -> {
            String text = new String(payload, StandardCharsets.UTF_8);
            log("request " + topic + " " + text);
            JsonObject req;
            try {
                req = JsonParser.parseString(text).getAsJsonObject();
            } catch (Exception e) {
                log("not a JSON object, dropped");
                return;
            }
            String[] parts = topic.split("/");
            if (!envKey.isEmpty() && !parts[1].equals(String.valueOf(mqttId))) {
                return; // another place's request: a bound gateway serves its own place only
            }
            String kind = parts[parts.length - 2];
            String cmd = parts[parts.length - 1];
            if (!req.has("rspTo") || !cmd.startsWith("q")) {
                return;
            }
            JsonObject reply;
            try {
                int n = Integer.parseInt(cmd.substring(1));
                reply = "local".equals(kind) ? handleLocal(n, req) : handle(n, req.get("data"));
            } catch (RuntimeException e) {
                log("failed: " + e);
                reply = ret(1);
            }
            reply.add("seq", req.get("seq"));
            String replyTopic = req.get("rspTo").getAsString() + "/" + kind + "/p" + cmd.substring(1);
            publish(client, replyTopic, reply);
        });
    }

    private void publish(MqttClient client, String topic, JsonObject msg) {
        try {
            client.publish(topic, msg.toString().getBytes(StandardCharsets.UTF_8), 0, false);
            log("reply " + topic + " " + msg);
        } catch (Exception e) {
            log("publish failed " + topic + ": " + e);
        }
    }

    /** Publishes p/<mqttId>/event/3 on every broker. */
    private void event(JsonArray changes) {
        if (changes.size() == 0) {
            return;
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("seq", ++eventSeq);
        msg.add("data", changes);
        for (MqttClient client : clients) {
            publish(client, "p/" + mqttId + "/event/3", msg);
        }
    }

    private static JsonObject ret(int ret) {
        JsonObject o = new JsonObject();
        o.addProperty("ret", ret);
        return o;
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject o = ret(0);
        o.add("data", data);
        return o;
    }

    /**
     * Whether the phone has joined the gateway's access point IoT_xxxx: local/q3 and local/q4 answer ret 3 without it
     * (docs/MQTT.md §6, §11).
     */
    public volatile boolean phoneOnAccessPoint = true;

    /** A device joins the place (e.g. a slave IG1-03 gateway set up over Bluetooth); returns its sn. */
    public String addDevice(int devType, String model, int room) throws Exception {
        return worker.submit(() -> newDevice(devType, model, room, 0).get("sn").getAsString()).get();
    }

    private JsonObject handleLocal(int n, JsonObject req) {
        switch (n) {
            case 3: // set Wi-Fi station
            case 4: { // back to access point
                if (!phoneOnAccessPoint) return ret(3);
                JsonObject gw = findGateway();
                JsonObject d = req.has("data") ? req.getAsJsonObject("data") : new JsonObject();
                if (gw != null) {
                    gw.addProperty("network", n == 3 ? 1 : 2);
                    gw.getAsJsonObject("wifi").addProperty("ssid", n == 3 ? str(d, "ssid") : "");
                    gw.getAsJsonObject("wifi").addProperty("pwd", n == 3 ? str(d, "pwd") : "");
                }
                return ret(0);
            }
            case 5: { // scan Wi-Fi
                // In this stub a Wi-Fi scan always answers the same three network names. A real
                // gateway reports the networks it actually finds.
                JsonArray ssids = new JsonArray();
                ssids.add("HomeWifi");
                ssids.add("HomeWifi-5G");
                ssids.add("Neighbour");
                return ok(ssids);
            }
            default:
                return ret(1);
        }
    }

    private JsonObject handle(int n, JsonElement dataEl) {
        JsonObject d = dataEl != null && dataEl.isJsonObject() ? dataEl.getAsJsonObject() : new JsonObject();
        switch (n) {
            case 3: { // bind / configure the gateway
                JsonObject place = d.getAsJsonObject("place");
                if (place != null) {
                    bind(str(place, "id"), Long.parseLong(str(place, "addr").isEmpty() ? "0" : str(place, "addr")), str(place, "admin"));
                }
                JsonObject gw = findGateway();
                if (gw != null && d.has("room")) {
                    gw.addProperty("room", d.get("room").getAsInt());
                }
                if (gw != null && d.has("wifi")) {
                    gw.getAsJsonObject("wifi").addProperty("ssid", str(d.getAsJsonObject("wifi"), "ssid"));
                }
                startTask(d, 0, null);
                return ret(0);
            }
            case 8: // IK3 pairing
                return startTask(d, 2, "IK3-2B2R");
            case 10: { // ILight pairing
                startTask(d, 1, "ILight-01");
                JsonObject data = new JsonObject();
                data.addProperty("lanes", 4);
                data.addProperty("duration", 30);
                return ok(data);
            }
            case 12: // IEC1 pairing
                return startTask(d, 3, "IEC1-03");
            case 53: // IMusic pairing
                return startTask(d, 5, "IMusic_1");
            case 4: case 9: case 11: case 13: case 54:
                return pollTask(n, d);
            case 52: // cancel
                tasks.values().removeIf(t -> t.get("devType").getAsInt() > 0);
                return ret(0);
            case 5:
                return devicePage(d);
            case 6: { // write config
                JsonObject dev = findDevice(str(d, "sn"));
                if (dev == null) return ret(1);
                JsonObject config = d.getAsJsonObject("config");
                JsonObject change = change(dev);
                for (Map.Entry<String, JsonElement> e : config.entrySet()) {
                    JsonElement value = e.getValue();
                    if (value.isJsonObject() && dev.has(e.getKey()) && dev.get(e.getKey()).isJsonObject()) {
                        // the members written (buttons' types, rooms..) replace theirs; the others (names, states) stay
                        JsonObject merged = dev.getAsJsonObject(e.getKey());
                        value.getAsJsonObject().entrySet().forEach(m -> merged.add(m.getKey(), m.getValue()));
                        value = merged;
                    }
                    dev.add(e.getKey(), value);
                    change.add(e.getKey(), value);
                }
                event(arr(change));
                return ret(0);
            }
            case 7: {
                JsonObject dev = findDevice(str(d, "sn"));
                return dev == null ? ret(1) : ok(dev.deepCopy());
            }
            case 14: {
                JsonObject dev = findDevice(str(d, "sn"));
                if (dev == null) return ret(1);
                dev.addProperty("name", str(d, "name"));
                return ret(0);
            }
            case 15:
                return updateList(d);
            case 16: // check for updates
                updateState = 1;
                updatePolls = 0;
                return ret(0);
            case 17: { // start the update
                JsonArray sns = d.has("sns") ? d.getAsJsonArray("sns") : null;
                for (JsonElement e : devices) {
                    JsonObject dev = e.getAsJsonObject();
                    if (dev.has("newVersion") && (sns == null || sns.contains(dev.get("sn")))) {
                        dev.addProperty("updateProgress", 0);
                    }
                }
                updateState = 2;
                return ret(0);
            }
            case 18: // stop the update
                for (JsonElement e : devices) {
                    e.getAsJsonObject().remove("updateProgress");
                }
                updateState = 0;
                return ret(0);
            case 19: { // switch button
                JsonObject dev = findDevice(str(d, "sn"));
                if (dev == null || !dev.has("buttons")) return ret(1);
                JsonArray states = dev.getAsJsonObject("buttons").getAsJsonArray("states");
                int b = d.get("button").getAsInt();
                if (b < 0 || b >= states.size()) return ret(1);
                states.set(b, new com.google.gson.JsonPrimitive(states.get(b).getAsInt() == 0 ? 1 : 0));
                JsonObject change = change(dev);
                change.add("buttons", dev.get("buttons").deepCopy());
                event(arr(change));
                return ret(0);
            }
            case 20: { // light control
                JsonArray changes = new JsonArray();
                for (JsonObject dev : targets(d, 1)) {
                    JsonObject change = change(dev);
                    for (String key : new String[]{"on", "level", "kelvin", "rgb"}) {
                        if (d.has(key)) {
                            dev.add(key, d.get(key));
                            change.add(key, d.get(key));
                            if (!"on".equals(key)) {
                                dev.addProperty("on", 1);
                            }
                        }
                    }
                    changes.add(change);
                }
                event(changes);
                return changes.size() == 0 ? ret(1) : ret(0);
            }
            case 21: { // curtain control
                JsonArray changes = new JsonArray();
                int action = d.get("action").getAsInt();
                for (JsonObject dev : targets(d, 3)) {
                    double travel = dev.get("travel").getAsDouble();
                    travel = action == 1 ? 1 : action == 2 ? 0 : action == 3 ? d.get("travel").getAsDouble() : travel;
                    dev.addProperty("travel", travel);
                    dev.addProperty("opened", travel > 0 ? 1 : 0);
                    JsonObject change = change(dev);
                    change.addProperty("travel", travel);
                    changes.add(change);
                }
                event(changes);
                return changes.size() == 0 ? ret(1) : ret(0);
            }
            // Identify and restart only answer ret 0 in this stub and leave every device
            // unchanged. A real gateway acts on the device.
            case 22: // identify
            case 57: // restart
                return ret(0);
            case 23: { // delete devices
                List<JsonObject> gone = d.has("sns") ? bySns(d.getAsJsonArray("sns")) : targets(d, d.get("devType").getAsInt());
                for (JsonObject dev : gone) {
                    devices.remove(dev);
                }
                return ret(0);
            }
            case 24: { // save a scene (async)
                JsonObject scene = d.deepCopy();
                int taskId = scene.has("taskId") ? scene.remove("taskId").getAsInt() : 0;
                int id = scene.has("id") ? scene.get("id").getAsInt() : 0;
                int result = 0;
                for (JsonElement e : scenes) {
                    JsonObject s = e.getAsJsonObject();
                    if (s.get("id").getAsInt() != id && str(s, "name").equals(str(scene, "name"))) {
                        result = 2;
                    }
                }
                if (result == 0) {
                    JsonObject old = findById(scenes, id);
                    if (old == null || id <= 0) {
                        id = ++nextId;
                        scene.addProperty("id", id);
                    } else {
                        scenes.remove(old);
                    }
                    scene.addProperty("enable", 1); // saved scenes are enabled: the app marks its bean so after q24 (CC.saveScene)
                    scenes.add(scene);
                }
                sceneTask(taskId, id, result);
                return ret(0);
            }
            case 25: { // delete a scene (async)
                JsonObject s = findById(scenes, d.get("id").getAsInt());
                if (s != null) scenes.remove(s);
                sceneTask(d.get("taskId").getAsInt(), d.get("id").getAsInt(), s == null ? 1 : 0);
                return ret(0);
            }
            case 26: { // enable a scene (async)
                JsonObject s = findById(scenes, d.get("id").getAsInt());
                if (s != null) s.add("enable", d.get("enable"));
                sceneTask(d.get("taskId").getAsInt(), d.get("id").getAsInt(), s == null ? 1 : 0);
                return ret(0);
            }
            case 27: { // rename a scene
                JsonObject s = findById(scenes, d.get("id").getAsInt());
                if (s == null) return ret(1);
                s.addProperty("name", str(d, "name"));
                return ret(0);
            }
            case 28:
                return ok(scenes.deepCopy());
            case 29: {
                JsonObject s = findById(scenes, d.get("id").getAsInt());
                return s == null ? ret(1) : ok(s.deepCopy());
            }
            case 30:
                return runScene(d.get("id").getAsInt());
            case 31: { // room -> light subgroups
                JsonArray list = new JsonArray();
                for (JsonElement r : rooms) {
                    int room = r.getAsJsonObject().get("id").getAsInt();
                    JsonArray ids = new JsonArray();
                    for (JsonElement e : devices) {
                        JsonObject dev = e.getAsJsonObject();
                        if (dev.get("devType").getAsInt() == 1 && dev.get("room").getAsInt() == room && !ids.contains(dev.get("subgroup"))) {
                            ids.add(dev.get("subgroup"));
                        }
                    }
                    JsonObject o = new JsonObject();
                    o.addProperty("room", room);
                    o.add("lights", ids);
                    list.add(o);
                }
                return ok(list);
            }
            case 32:
                return pollSceneTask(d.get("taskId").getAsInt());
            case 33: {
                JsonObject data = new JsonObject();
                data.add("rooms", rooms.deepCopy());
                data.add("lightsSubgroups", lightsSubgroups.deepCopy());
                data.add("curtainsSubgroups", curtainsSubgroups.deepCopy());
                return ok(data);
            }
            case 34: return groupAdd(rooms, d);
            case 35: return groupDelete(rooms, d);
            case 36: return groupModify(rooms, d);
            case 37: return groupAdd(lightsSubgroups, d);
            case 38: return groupDelete(lightsSubgroups, d);
            case 39: return groupModify(lightsSubgroups, d);
            case 40: return groupAdd(curtainsSubgroups, d);
            case 41: return groupDelete(curtainsSubgroups, d);
            case 42: return groupModify(curtainsSubgroups, d);
            case 45: case 47: { // edit / set one voice command
                JsonArray list = voiceCommands.computeIfAbsent(str(d, "sn"), k -> new JsonArray());
                JsonObject cmd = d.getAsJsonObject("cmd");
                JsonObject old = findById(list, cmd.get("id").getAsInt());
                if (old != null) list.remove(old);
                list.add(cmd);
                return ret(0);
            }
            case 48:
                voiceCommands.put(str(d, "sn"), d.getAsJsonArray("cmds").deepCopy());
                return ret(0);
            case 49:
                return ok(voiceCommands.getOrDefault(str(d, "sn"), new JsonArray()).deepCopy());
            case 51:
                return homeRooms();
            case 55: { // music playlist
                JsonArray names = playlists.get(str(d, "sn"));
                if (names == null) return ret(1);
                JsonObject data = new JsonObject();
                data.addProperty("avNum", names.size());
                data.addProperty("avAllNamesCrc", crc(names));
                data.add("names", names.deepCopy());
                return ok(data);
            }
            case 56:
                return musicControl(d);
            case 64: { // add/modify a serial ext-config
                JsonArray list = extConfigs.computeIfAbsent(str(d, "sn"), k -> new JsonArray());
                int id = d.get("id").getAsInt();
                for (JsonElement e : list) {
                    JsonObject c = e.getAsJsonObject();
                    if (c.get("id").getAsInt() != id && str(c, "n").equals(str(d, "n"))) return ret(102);
                }
                JsonObject c = id > 0 ? findById(list, id) : null;
                if (c == null) {
                    c = new JsonObject();
                    c.addProperty("id", id > 0 ? id : list.size() + 1);
                    c.addProperty("s", 1);
                    list.add(c);
                }
                c.addProperty("n", str(d, "n"));
                c.addProperty("d", str(d, "d"));
                return ret(0);
            }
            case 65: {
                JsonArray list = extConfigs.computeIfAbsent(str(d, "sn"), k -> new JsonArray());
                JsonObject c = findById(list, d.get("id").getAsInt());
                if (c == null) return ret(1);
                list.remove(c);
                return ret(0);
            }
            case 66: {
                JsonArray list = extConfigs.computeIfAbsent(str(d, "sn"), k -> new JsonArray());
                for (JsonElement e : d.getAsJsonArray("list")) {
                    JsonObject c = e.getAsJsonObject().deepCopy();
                    int id = c.has("id") ? c.get("id").getAsInt() : 0;
                    JsonObject old = id > 0 ? findById(list, id) : null;
                    if (old != null) list.remove(old);
                    if (id <= 0) {
                        int max = 0;
                        for (JsonElement x : list) max = Math.max(max, x.getAsJsonObject().get("id").getAsInt());
                        c.addProperty("id", max + 1);
                    }
                    if (!c.has("s")) c.addProperty("s", 0);
                    list.add(c);
                }
                return ret(0);
            }
            case 67: {
                JsonArray list = extConfigs.getOrDefault(str(d, "sn"), new JsonArray());
                return ok(page(list, d.has("start") ? d.get("start").getAsInt() : 0, d.has("max") ? d.get("max").getAsInt() : 999));
            }
            case 68: { // relay on/off
                JsonObject dev = findDevice(str(d, "sn"));
                if (dev == null || !dev.has("relays")) return ret(1);
                JsonArray relays = dev.getAsJsonArray("relays");
                int relay = d.get("relay").getAsInt();
                if (relay < 0 || relay >= relays.size()) return ret(1);
                relays.set(relay, d.get("state"));
                JsonObject change = change(dev);
                change.add("relays", relays.deepCopy());
                event(arr(change));
                return ret(0);
            }
            case 69: { // save an automation
                JsonObject a = d.deepCopy();
                int id = a.has("id") ? a.get("id").getAsInt() : 0;
                JsonObject old = id > 0 ? findById(automations, id) : null;
                if (old != null) {
                    automations.remove(old);
                } else {
                    id = ++nextId;
                    a.addProperty("id", id);
                }
                automations.add(a);
                JsonObject data = new JsonObject();
                data.addProperty("id", id);
                return ok(data);
            }
            case 70: {
                JsonObject a = findById(automations, d.get("id").getAsInt());
                if (a == null) return ret(1);
                automations.remove(a);
                return ret(0);
            }
            case 71:
                return ok(automations.deepCopy());
            case 72: {
                JsonObject a = findById(automations, d.get("id").getAsInt());
                return a == null ? ret(1) : ok(a.deepCopy());
            }
            default:
                return ret(1);
        }
    }

    // ===== tasks =====

    private JsonObject startTask(JsonObject d, int devType, String model) {
        JsonObject task = new JsonObject();
        task.addProperty("polls", 0);
        task.addProperty("devType", devType);
        if (model != null) task.addProperty("model", model);
        if (d.has("config")) task.add("config", d.get("config"));
        tasks.put(d.has("taskId") ? d.get("taskId").getAsInt() : 0, task);
        return ret(0);
    }

    /** Pairing/binding polls: not completed for two polls, completed (with the new device) from the third. */
    private JsonObject pollTask(int n, JsonObject d) {
        JsonObject task = tasks.get(d.has("taskId") ? d.get("taskId").getAsInt() : 0);
        JsonObject data = new JsonObject();
        if (task == null) {
            data.addProperty("completed", 1);
            data.addProperty("count", 0);
            JsonObject o = ret(1);
            o.add("data", data);
            return o;
        }
        int polls = task.get("polls").getAsInt() + 1;
        task.addProperty("polls", polls);
        // In this stub a pairing always completes on the third poll and creates the new device
        // itself. A real pairing completes only when a device actually joins.
        boolean done = polls >= 3;
        data.addProperty("completed", done ? 1 : 0);
        if (done && task.has("model") && !task.has("sn")) {
            JsonObject config = task.has("config") ? task.getAsJsonObject("config") : new JsonObject();
            JsonObject dev = newDevice(task.get("devType").getAsInt(), task.get("model").getAsString(),
                    config.has("room") ? config.get("room").getAsInt() : 1,
                    config.has("subgroup") ? config.get("subgroup").getAsInt() : 1);
            task.add("sn", dev.get("sn"));
        }
        if (done && task.has("sn")) {
            data.add("sn", task.get("sn"));
            data.add("model", task.get("model"));
        }
        if (n == 11) {
            data.addProperty("count", done ? 1 : 0);
        }
        JsonObject o = ret(0);
        o.add("data", data);
        return o;
    }

    private void sceneTask(int taskId, int id, int result) {
        JsonObject task = new JsonObject();
        task.addProperty("polls", 0);
        task.addProperty("devType", 0);
        task.addProperty("id", id);
        task.addProperty("result", result);
        tasks.put(taskId, task);
    }

    private JsonObject pollSceneTask(int taskId) {
        JsonObject task = tasks.get(taskId);
        JsonObject data = new JsonObject();
        if (task == null) {
            data.addProperty("completed", 1);
            JsonObject o = ret(1);
            o.add("data", data);
            return o;
        }
        int polls = task.get("polls").getAsInt() + 1;
        task.addProperty("polls", polls);
        boolean done = polls >= 2;
        data.addProperty("completed", done ? 1 : 0);
        data.add("id", task.get("id"));
        JsonObject o = ret(done ? task.get("result").getAsInt() : 0);
        o.add("data", data);
        return o;
    }

    // ===== devices =====

    private JsonObject newDevice(int devType, String model, int room, int subgroup) {
        JsonObject dev = new JsonObject();
        String series = model.contains("-") ? model.substring(0, model.indexOf('-')) : model.split("_")[0];
        dev.addProperty("sn", series.toUpperCase().replace("_", "") + String.format("%08d", serial++));
        dev.addProperty("model", model);
        dev.addProperty("iModel", model);
        dev.addProperty("series", series);
        dev.addProperty("name", model + " " + (serial - 1));
        dev.addProperty("gw", devices.size() > 0 ? devices.get(0).getAsJsonObject().get("sn").getAsString() : "");
        dev.addProperty("version", "1.0.0");
        dev.addProperty("network", 1);
        dev.addProperty("room", room);
        dev.addProperty("subgroup", subgroup);
        dev.addProperty("devType", devType);
        dev.addProperty("state", 1);
        switch (devType) {
            case 1:
                dev.addProperty("on", 0);
                dev.addProperty("level", 0.8);
                dev.addProperty("levelMin", 0.01);
                dev.addProperty("levelMax", 1.0);
                dev.addProperty("kelvin", 4000);
                dev.addProperty("kelvinMin", 2700);
                dev.addProperty("kelvinMax", 6500);
                dev.addProperty("rgb", -1);
                dev.addProperty("lightModel", 1);
                dev.addProperty("currentMax", 350);
                dev.addProperty("currentPhyMax", 500);
                dev.addProperty("power", 6.5);
                dev.addProperty("powerSavings", 1.2);
                dev.addProperty("pwmFreqMin", 1000);
                dev.addProperty("pwmFreqMax", 4000);
                dev.addProperty("pwmFreqPhyMin", 500);
                dev.addProperty("pwmFreqPhyMax", 8000);
                dev.add("pwmChannels", ints(1, 2));
                dev.addProperty("onTransTime", 500);
                dev.addProperty("offTransTime", 500);
                dev.addProperty("pwrUpMode", 3);
                dev.addProperty("pwrUpLevel", 1.0);
                dev.addProperty("pwrUpKelvin", 4000);
                break;
            case 2: {
                int n = model.length() > 4 && Character.isDigit(model.charAt(4)) ? model.charAt(4) - '0' : 2;
                JsonObject buttons = new JsonObject();
                int[] types = new int[n], zeros = new int[n], roomsArr = new int[n];
                for (int i = 0; i < n; i++) {
                    types[i] = 1;
                    roomsArr[i] = room;
                }
                buttons.add("types", ints(types));
                buttons.add("subtypes", ints(zeros));
                buttons.add("rooms", ints(roomsArr));
                buttons.add("specs", ints(zeros));
                buttons.add("states", ints(zeros));
                JsonArray names = new JsonArray();
                for (int i = 0; i < n; i++) names.add("Key " + (i + 1));
                buttons.add("names", names);
                dev.add("buttons", buttons);
                dev.add("relays", ints(zeros));
                dev.add("relaysNames", names.deepCopy());
                int[] rb = new int[n];
                for (int i = 0; i < n; i++) rb[i] = i;
                dev.add("relaysButtons", ints(rb));
                dev.addProperty("pwrUpRelaysMode", 0);
                dev.addProperty("autosleep", 0);
                break;
            }
            case 3:
                dev.addProperty("travel", 0.0);
                dev.addProperty("opened", 0);
                dev.addProperty("workingTime", 30);
                dev.addProperty("openWay", 2);
                break;
            case 4: {
                dev.addProperty("placeManager", devices.size() == 0 ? 1 : 0);
                JsonObject wifi = new JsonObject();
                wifi.addProperty("ip", "192.168.1.20");
                wifi.addProperty("ssid", "HomeWifi");
                wifi.addProperty("pwd", "");
                wifi.addProperty("state", 2);
                dev.add("wifi", wifi);
                JsonObject eth = new JsonObject();
                eth.addProperty("ip", "");
                eth.addProperty("state", 0);
                dev.add("eth", eth);
                break;
            }
            case 5: {
                dev.addProperty("volume", 0.5);
                dev.addProperty("playState", 0);
                dev.addProperty("playMode", 0);
                dev.addProperty("playingId", 0);
                dev.addProperty("playingTime", 0);
                dev.addProperty("playingWholeTime", 215000); // milliseconds, as playingTime
                JsonArray names = new JsonArray();
                for (String s : new String[]{"Morning Light", "Rain on the Roof", "Quiet Evening", "Sea Breeze"}) names.add(s);
                playlists.put(dev.get("sn").getAsString(), names);
                break;
            }
            case 6: {
                dev.addProperty("forward", 0);
                JsonObject serialCfg = new JsonObject();
                serialCfg.addProperty("B", 9600);
                serialCfg.addProperty("D", 8);
                serialCfg.addProperty("P", 0);
                serialCfg.addProperty("S", 1);
                serialCfg.addProperty("F", 0);
                serialCfg.addProperty("DA", 1);
                dev.add("serial", serialCfg);
                JsonArray list = new JsonArray();
                JsonObject c = new JsonObject();
                c.addProperty("id", 1);
                c.addProperty("n", "TV power");
                c.addProperty("d", "0203AA01FF"); // TLV: tag 2 = the serial bytes AA 01 FF
                c.addProperty("s", 1);
                list.add(c);
                extConfigs.put(dev.get("sn").getAsString(), list);
                break;
            }
            case 7:
                dev.addProperty("temperature", 23);
                dev.addProperty("humidity", 45);
                dev.addProperty("occupied", 0);
                dev.addProperty("lux", 300);
                dev.addProperty("nobodyDelay", 60);
                dev.addProperty("battery1", 0.9);
                break;
            default:
                break;
        }
        devices.add(dev);
        return dev;
    }

    private void seed() {
        String[][] roomSeed = {{"1", "1", "Living room"}, {"2", "2", "Bedroom"}, {"3", "3", "Kitchen"}};
        for (String[] r : roomSeed) rooms.add(group(Integer.parseInt(r[0]), Integer.parseInt(r[1]), r[2]));
        lightsSubgroups.add(group(1, 1, "Ceiling"));
        lightsSubgroups.add(group(2, 2, "Lamps"));
        curtainsSubgroups.add(group(1, 1, "Windows"));
        newDevice(4, "IG1-02", 1, 0).addProperty("name", "Gateway");
        newDevice(1, "ILight-01", 1, 1).addProperty("name", "Ceiling light");
        newDevice(1, "ILight-01", 2, 2).addProperty("name", "Bedside lamp");
        newDevice(2, "IK3-2B2R", 1, 0).addProperty("name", "Wall switch");
        newDevice(3, "IEC1-03", 1, 1).addProperty("name", "Living room curtain");
        JsonObject music = newDevice(5, "IMusic_1", 1, 0);
        music.addProperty("name", "Music player");
        JsonArray voices = new JsonArray();
        String[][] voiceSeed = {{"1", "1", "Lights on", "Turning the lights on"}, {"2", "0", "Movie mode", "Enjoy the movie"}};
        for (String[] v : voiceSeed) {
            JsonObject cmd = new JsonObject();
            cmd.addProperty("id", Integer.parseInt(v[0]));
            cmd.addProperty("enable", Integer.parseInt(v[1]));
            cmd.addProperty("text", v[2]);
            cmd.addProperty("rspId", Integer.parseInt(v[0]));
            cmd.addProperty("rspText", v[3]);
            cmd.addProperty("type", 0);
            voices.add(cmd);
        }
        voiceCommands.put(str(music, "sn"), voices);
        newDevice(6, "IEC2-01", 1, 0).addProperty("name", "Serial box");
        newDevice(7, "ISensor-01", 2, 0).addProperty("name", "Motion sensor");
        newDevice(8, "IR1-01", 3, 0).addProperty("name", "Repeater");
        JsonObject scene = new JsonObject();
        scene.addProperty("id", ++nextId);
        scene.addProperty("room", 1);
        scene.addProperty("name", "Movie time");
        scene.addProperty("enable", 1);
        scene.addProperty("execMode", 0);
        scene.addProperty("codeFormat", 0);
        scene.add("triggers", new JsonArray());
        JsonObject exec = new JsonObject();
        exec.addProperty("op", 2);
        exec.addProperty("devType", 1);
        exec.addProperty("room", 1);
        exec.addProperty("subgroup", 0);
        JsonObject instruct = new JsonObject();
        instruct.addProperty("op", 4);
        instruct.addProperty("on", 0);
        JsonArray instructs = new JsonArray();
        instructs.add(instruct);
        exec.add("instructs", instructs);
        JsonArray executers = new JsonArray();
        executers.add(exec);
        scene.add("executers", executers);
        scenes.add(scene);
        for (JsonElement e : devices) {
            JsonObject dev = e.getAsJsonObject();
            if (dev.get("devType").getAsInt() == 1 || dev.get("devType").getAsInt() == 4) {
                dev.addProperty("newVersion", "1.1.0");
            }
        }
    }

    private JsonObject findGateway() {
        for (JsonElement e : devices) {
            if (e.getAsJsonObject().get("devType").getAsInt() == 4) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject findDevice(String sn) {
        for (JsonElement e : devices) {
            if (str(e.getAsJsonObject(), "sn").equals(sn)) return e.getAsJsonObject();
        }
        return null;
    }

    private List<JsonObject> bySns(JsonArray sns) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : devices) {
            if (sns.contains(e.getAsJsonObject().get("sn"))) list.add(e.getAsJsonObject());
        }
        return list;
    }

    /** Devices addressed by {sn} or by {room, subgroup} (0 or -1 = all) of one devType. */
    private List<JsonObject> targets(JsonObject d, int devType) {
        String sn = str(d, "sn");
        int room = d.has("room") ? d.get("room").getAsInt() : 0;
        int subgroup = d.has("subgroup") ? d.get("subgroup").getAsInt() : 0;
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : devices) {
            JsonObject dev = e.getAsJsonObject();
            if (!sn.isEmpty() ? str(dev, "sn").equals(sn)
                    : dev.get("devType").getAsInt() == devType
                    && (room <= 0 || dev.get("room").getAsInt() == room)
                    && (subgroup <= 0 || dev.get("subgroup").getAsInt() == subgroup)) {
                list.add(dev);
            }
        }
        return list;
    }

    private JsonObject devicePage(JsonObject d) {
        JsonArray list = new JsonArray();
        for (JsonElement e : devices) {
            JsonObject dev = e.getAsJsonObject();
            if (d.has("rooms") && !d.getAsJsonArray("rooms").contains(dev.get("room"))) continue;
            if (d.has("devTypes") && !d.getAsJsonArray("devTypes").contains(dev.get("devType"))) continue;
            if (d.has("sns") && !d.getAsJsonArray("sns").contains(dev.get("sn"))) continue;
            JsonObject copy = dev.deepCopy();
            copy.remove("newVersion");
            copy.remove("updateProgress");
            list.add(copy);
        }
        return ok(page(list, d.has("start") ? d.get("start").getAsInt() : 0, d.has("max") ? d.get("max").getAsInt() : 999));
    }

    private static JsonObject page(JsonArray all, int start, int max) {
        JsonArray list = new JsonArray();
        for (int i = Math.max(start, 0); i < all.size() && list.size() < max; i++) list.add(all.get(i).deepCopy());
        JsonObject data = new JsonObject();
        data.addProperty("start", start);
        data.addProperty("count", list.size());
        data.addProperty("total", all.size());
        data.add("list", list);
        return data;
    }

    /** q15: firmware list. Checking finishes on the second poll; an update advances 50% a poll. */
    private JsonObject updateList(JsonObject d) {
        updatePolls++;
        if (updateState == 1 && updatePolls >= 2) {
            updateState = 3;
        }
        JsonArray list = new JsonArray();
        boolean updating = false;
        for (JsonElement e : devices) { // every device in the update goes on, listed or not
            JsonObject dev = e.getAsJsonObject();
            if (dev.has("updateProgress") && updateState == 2) {
                // In this stub update progress depends only on the count of q15 polls, adding 50
                // each time. A real firmware update advances as the device installs it.
                dev.addProperty("updateProgress", Math.min(100, dev.get("updateProgress").getAsInt() + 50));
                updating |= dev.get("updateProgress").getAsInt() < 100;
            }
        }
        for (JsonElement e : devices) {
            JsonObject dev = e.getAsJsonObject();
            if (!dev.has("newVersion") || updateState == 1) continue;
            if (d.has("rooms") && !d.getAsJsonArray("rooms").contains(dev.get("room"))) continue;
            if (d.has("devTypes") && !d.getAsJsonArray("devTypes").contains(dev.get("devType"))) continue;
            int state = 1, progress = 0;
            if (dev.has("updateProgress") && updateState == 2) {
                progress = dev.get("updateProgress").getAsInt();
                state = progress >= 100 ? 6 : 5;
            }
            JsonObject info = new JsonObject();
            info.add("sn", dev.get("sn"));
            info.add("name", dev.get("name"));
            info.addProperty("room", roomName(dev.get("room").getAsInt()));
            JsonObject module = new JsonObject();
            module.addProperty("name", "main");
            module.add("version", state == 6 ? dev.get("newVersion") : dev.get("version"));
            module.addProperty("state", state);
            module.addProperty("progress", progress);
            JsonArray modules = new JsonArray();
            modules.add(module);
            info.add("modules", modules);
            list.add(info);
        }
        if (updateState == 2 && !updating) {
            updateState = 4;
            for (JsonElement e : devices) {
                JsonObject dev = e.getAsJsonObject();
                if (dev.has("updateProgress") && dev.get("updateProgress").getAsInt() >= 100) {
                    dev.add("version", dev.remove("newVersion"));
                    dev.remove("updateProgress");
                }
            }
        }
        JsonObject data = page(list, d.has("start") ? d.get("start").getAsInt() : 0,
                d.has("max") && d.get("max").getAsInt() > 0 ? d.get("max").getAsInt() : 999);
        data.addProperty("globalState", updateState);
        return ok(data);
    }

    private JsonObject runScene(int id) {
        JsonObject scene = findById(scenes, id);
        if (scene == null) return ret(1);
        JsonArray changes = new JsonArray();
        for (JsonElement e : scene.getAsJsonArray("executers")) {
            JsonObject exec = e.getAsJsonObject();
            List<JsonObject> targets = exec.get("op").getAsInt() == 1 ? targets(exec, 0)
                    : targets(exec, exec.has("devType") ? exec.get("devType").getAsInt() : 1);
            for (JsonElement i : exec.getAsJsonArray("instructs")) {
                JsonObject in = i.getAsJsonObject();
                String key = in.get("op").getAsInt() == 4 ? "on" : in.get("op").getAsInt() == 6 ? "kelvin"
                        : in.get("op").getAsInt() == 7 ? "rgb" : in.get("op").getAsInt() == 8 ? "travel" : null;
                if (key == null || !in.has("on".equals(key) ? "on" : "travel".equals(key) ? "openedPercent" : key)) continue;
                JsonElement v = in.get("on".equals(key) ? "on" : "travel".equals(key) ? "openedPercent" : key);
                for (JsonObject dev : targets) {
                    dev.add(key, v);
                    JsonObject change = change(dev);
                    change.add(key, v);
                    changes.add(change);
                }
            }
        }
        event(changes);
        return ret(0);
    }

    private JsonObject musicControl(JsonObject d) {
        JsonObject dev = findDevice(str(d, "sn"));
        if (dev == null) return ret(1);
        int action = d.get("action").getAsInt();
        int count = playlists.getOrDefault(str(d, "sn"), new JsonArray()).size();
        int playing = dev.get("playingId").getAsInt();
        switch (action) {
            case 5: dev.addProperty("playState", 1); break;
            case 7: dev.addProperty("playState", 0); break;
            case 21: dev.addProperty("playingId", count == 0 ? 0 : (playing + count - 1) % count); dev.addProperty("playingTime", 0); break;
            case 23: dev.addProperty("playingId", count == 0 ? 0 : (playing + 1) % count); dev.addProperty("playingTime", 0); break;
            case 29: dev.add("playingId", d.get("id")); dev.addProperty("playState", 1); dev.addProperty("playingTime", 0); break;
            case 31: dev.add("playingTime", d.get("time")); break;
            case 33: dev.add("volume", d.get("volume")); break;
            case 35: dev.add("silent", d.get("silent")); break;
            case 37: dev.add("playMode", d.get("mode")); break;
            default: return ret(1);
        }
        JsonObject change = change(dev);
        for (String key : new String[]{"playState", "playingId", "playingTime", "volume", "playMode"}) change.add(key, dev.get(key));
        event(arr(change));
        return ret(0);
    }

    // ===== q51 home rooms =====

    private JsonObject homeRooms() {
        JsonArray list = new JsonArray();
        list.add(homeRoom(0, 255, "Whole house"));
        for (JsonElement e : rooms) {
            JsonObject r = e.getAsJsonObject();
            list.add(homeRoom(r.get("id").getAsInt(), r.get("icon").getAsInt(), str(r, "name")));
        }
        return ok(list);
    }

    private JsonObject homeRoom(int id, int icon, String name) {
        JsonObject room = new JsonObject();
        room.addProperty("id", id);
        room.addProperty("name", name);
        room.addProperty("icon", icon);
        List<JsonObject> in = new ArrayList<>();
        for (JsonElement e : devices) {
            if (id == 0 || e.getAsJsonObject().get("room").getAsInt() == id) in.add(e.getAsJsonObject());
        }
        List<JsonObject> lights = ofType(in, 1), curtains = ofType(in, 3), switches = ofType(in, 2),
                musics = ofType(in, 5), sensors = ofType(in, 7);
        if (!lights.isEmpty()) {
            JsonObject o = new JsonObject();
            o.addProperty("on", anyOn(lights));
            o.add("level", lights.get(0).get("level"));
            o.add("kelvin", lights.get(0).get("kelvin"));
            JsonArray subgroups = new JsonArray();
            for (JsonElement g : lightsSubgroups) {
                JsonObject sg = g.getAsJsonObject();
                List<JsonObject> members = inSubgroup(lights, sg.get("id").getAsInt());
                if (members.isEmpty()) continue;
                JsonObject s = sg.deepCopy();
                s.addProperty("online", members.size());
                s.addProperty("offline", 0);
                s.addProperty("on", anyOn(members));
                s.add("level", members.get(0).get("level"));
                s.add("kelvin", members.get(0).get("kelvin"));
                JsonArray devs = new JsonArray();
                for (JsonObject dev : members) devs.add(pick(dev, "sn", "name", "model", "state", "on", "level", "kelvin", "rgb"));
                s.add("devices", devs);
                subgroups.add(s);
            }
            o.add("subgroups", subgroups);
            room.add("lights", o);
        }
        if (!curtains.isEmpty()) {
            JsonObject o = new JsonObject();
            o.add("travel", curtains.get(0).get("travel"));
            JsonArray subgroups = new JsonArray();
            for (JsonElement g : curtainsSubgroups) {
                JsonObject sg = g.getAsJsonObject();
                List<JsonObject> members = inSubgroup(curtains, sg.get("id").getAsInt());
                if (members.isEmpty()) continue;
                JsonObject s = sg.deepCopy();
                s.addProperty("online", members.size());
                s.addProperty("offline", 0);
                s.add("travel", members.get(0).get("travel"));
                JsonArray devs = new JsonArray();
                for (JsonObject dev : members) devs.add(pick(dev, "sn", "name", "model", "state", "travel"));
                s.add("devices", devs);
                subgroups.add(s);
            }
            o.add("subgroups", subgroups);
            room.add("curtains", o);
        }
        if (!switches.isEmpty()) {
            JsonObject o = new JsonObject();
            o.addProperty("count", switches.size());
            JsonArray devs = new JsonArray();
            for (JsonObject dev : switches) devs.add(pick(dev, "sn", "name", "model", "state", "buttons", "relays", "relaysNames"));
            o.add("devices", devs);
            room.add("switches", o);
        }
        if (!musics.isEmpty()) {
            JsonObject o = new JsonObject();
            o.addProperty("count", musics.size());
            JsonArray devs = new JsonArray();
            for (JsonObject dev : musics) {
                JsonObject m = pick(dev, "sn", "name", "model", "state", "volume", "playState", "playMode", "playingId", "playingTime", "playingWholeTime");
                JsonArray names = playlists.getOrDefault(str(dev, "sn"), new JsonArray());
                m.addProperty("avNum", names.size());
                m.addProperty("avAllNamesCrc", crc(names));
                devs.add(m);
            }
            o.add("devices", devs);
            room.add("musics", o);
        }
        JsonArray sceneList = new JsonArray();
        for (JsonElement e : scenes) {
            JsonObject s = e.getAsJsonObject();
            if (id == 0 || s.get("room").getAsInt() == id) sceneList.add(pick(s, "id", "name", "icon"));
        }
        if (sceneList.size() > 0) {
            JsonObject o = new JsonObject();
            o.addProperty("count", sceneList.size());
            o.add("list", sceneList);
            room.add("scenes", o);
        }
        if (id == 0 && !lights.isEmpty()) {
            JsonObject green = new JsonObject();
            double power = 0, savings = 0;
            for (JsonObject l : lights) {
                power += l.get("power").getAsDouble();
                savings += l.get("powerSavings").getAsDouble();
            }
            green.addProperty("lightsPower", power);
            green.addProperty("lightsPowerSavings", savings);
            room.add("green", green);
        }
        if (!sensors.isEmpty()) {
            JsonObject o = new JsonObject();
            o.addProperty("count", sensors.size());
            JsonArray devs = new JsonArray();
            for (JsonObject dev : sensors) {
                JsonObject s = pick(dev, "sn", "name", "model", "state");
                s.add("occupy", dev.get("occupied"));
                devs.add(s);
            }
            o.add("devices", devs);
            room.add("sensors", o);
        }
        return room;
    }

    private static List<JsonObject> ofType(List<JsonObject> in, int devType) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject dev : in) if (dev.get("devType").getAsInt() == devType) list.add(dev);
        return list;
    }

    private static List<JsonObject> inSubgroup(List<JsonObject> in, int subgroup) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject dev : in) if (dev.get("subgroup").getAsInt() == subgroup) list.add(dev);
        return list;
    }

    private static int anyOn(List<JsonObject> lights) {
        for (JsonObject l : lights) if (l.get("on").getAsInt() != 0) return 1;
        return 0;
    }

    // ===== rooms and subgroups =====

    private static JsonObject group(int id, int icon, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("icon", icon);
        o.addProperty("name", name);
        return o;
    }

    private JsonObject groupAdd(JsonArray list, JsonObject d) {
        if (findById(list, d.get("id").getAsInt()) != null) return ret(101);
        if (nameTaken(list, d, -1)) return ret(102);
        list.add(group(d.get("id").getAsInt(), d.get("icon").getAsInt(), str(d, "name")));
        return ret(0);
    }

    private JsonObject groupDelete(JsonArray list, JsonObject d) {
        JsonObject g = findById(list, d.get("id").getAsInt());
        if (g == null) return ret(1);
        list.remove(g);
        return ret(0);
    }

    private JsonObject groupModify(JsonArray list, JsonObject d) {
        JsonObject g = findById(list, d.get("id").getAsInt());
        if (g == null) return ret(101);
        if (nameTaken(list, d, d.get("id").getAsInt())) return ret(102);
        g.add("icon", d.get("icon"));
        g.addProperty("name", str(d, "name"));
        return ret(0);
    }

    private static boolean nameTaken(JsonArray list, JsonObject d, int exceptId) {
        for (JsonElement e : list) {
            JsonObject g = e.getAsJsonObject();
            if (g.get("id").getAsInt() != exceptId && str(g, "name").equals(str(d, "name"))) return true;
        }
        return false;
    }

    private String roomName(int id) {
        JsonObject r = findById(rooms, id);
        return r == null ? "" : str(r, "name");
    }

    // ===== helpers =====

    private static JsonObject findById(JsonArray list, int id) {
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("id") && o.get("id").getAsInt() == id) return o;
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static JsonObject change(JsonObject dev) {
        JsonObject o = new JsonObject();
        o.add("sn", dev.get("sn"));
        return o;
    }

    private static JsonObject pick(JsonObject src, String... keys) {
        JsonObject o = new JsonObject();
        for (String key : keys) if (src.has(key)) o.add(key, src.get(key).deepCopy());
        return o;
    }

    private static JsonArray arr(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    private static JsonArray ints(int... values) {
        JsonArray a = new JsonArray();
        for (int v : values) a.add(v);
        return a;
    }

    private static int crc(JsonArray names) {
        CRC32 crc = new CRC32();
        crc.update(new Gson().toJson(names).getBytes(StandardCharsets.UTF_8));
        return (int) crc.getValue();
    }
}
