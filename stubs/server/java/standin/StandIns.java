// Starts both stand-ins on this machine, for runs and tests: the cloud server (CloudServer, HTTP on 8080) and the
// gateway (GatewayServer: brokers on 1883/1884, discovery on 9451). The gateway is bound to the first place the
// cloud makes, i.e. the place of the first account registered.
package standin;

public class StandIns {
    public static CloudServer cloud;

    public static GatewayServer gateway;

    public static synchronized void start() throws Exception {
        if (cloud != null) {
            return;
        }
        gateway = new GatewayServer("", 0, "");
        try {
            gateway.start();
            cloud = CloudServer.start(8080);
        } catch (Exception e) {
            gateway.stop(); // frees the ports for the next start
            throw e;
        }
        cloud.setPlaceListener(place -> {
            if (cloud.places().size() == 1) {
                gateway.bind(place.envKey, place.mqttId, place.token);
            }
        });
    }

    /** -Dlogin=.. -Dpassword=..: an account to make at start (else register one from the app). */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        start();
        if (System.getProperty("login") != null) {
            cloud.createAccount(System.getProperty("login"), System.getProperty("password"));
        }
        Thread.currentThread().join();
    }
}
