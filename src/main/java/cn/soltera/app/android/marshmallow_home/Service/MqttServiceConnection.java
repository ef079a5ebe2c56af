package cn.soltera.app.android.marshmallow_home.Service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds a screen to {@link MyMqttService}. The service delivers to the one listener of the most
 * recent {@link #register} call (the resumed screen); it keeps it even before binding completes.
 */
public class MqttServiceConnection implements ServiceConnection {

    public MqttServiceConnection(MyMqttService.MqttMessageListener listener) {
        register(listener);
    }

    public void register(MyMqttService.MqttMessageListener listener) {
        MyMqttService.setListener(listener);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
