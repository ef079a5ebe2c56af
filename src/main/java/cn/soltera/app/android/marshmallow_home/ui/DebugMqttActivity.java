/*
 * Manual MQTT test page where the user types a topic and a JSON payload and publishes it on a
 * chosen channel, or fires one of four preset center queries. The page shows the most recently
 * received message, a running message count and which channels are connected. Incoming messages
 * arrive through the base activity's onMqttMessage hook, which decides first whether a message is
 * accepted. Only then are the date, topic, payload and count views overwritten. State and error
 * callbacks re-read the connected-channel code into the status line, and the copy action joins the
 * last message's three lines for the clipboard.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.Service.MyMqttService;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.center.command.ByteLengthInputFilter;
import app.center.command.CenterCommands;
import app.center.command.PlaceCache;
import app.center.command.UnderlineInputFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class DebugMqttActivity extends BaseActivity  {

    /**
     * Counts only messages the base class accepted since this activity instance was created; it is
     * not saved across recreation.
     */
    public int messageCount = 0;
    public TextView messageDateView;
    public TextView messagePayloadView;
    public TextView messageTopicView;
    public TextView statusView;
    public TextView mqttCountView;

    public EditText payloadEdit;
    public EditText topicEdit;

    /**
     * Registers the three publish buttons, the four preset query views and the copy view; all of
     * them are dispatched in onClick.
     */
    @Override public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        for (int id : new int[] {
                R.id.btn_publish0,
                R.id.btn_publish1,
                R.id.btn_publish2,

                R.id.tv_publish_get_device,
                R.id.tv_publish_get_home,
                R.id.tv_publish_get_group,
                R.id.tv_publish_get_update,

                R.id.tv_copy,
        }) {
            findViewById(id).setOnClickListener(this);
        }
    }

    /**
     * The topic field gets its two filters in this order; setFilters replaces any earlier array,
     * so calling this again, as onCreate does, does not stack them.
     */
    @Override public void findTitleBarViews() {
        super.findTitleBarViews();
        setTitle("\u624b\u52a8\u8c03\u8bd5");
        messageDateView = findViewById(R.id.tv_mqtt_message_date);
        messagePayloadView = findViewById(R.id.tv_mqtt_message_payload);
        messageTopicView = findViewById(R.id.tv_mqtt_message_topic);
        statusView = findViewById(R.id.tv_status);
        mqttCountView = findViewById(R.id.tv_mqtt_count);
        payloadEdit = findViewById(R.id.et_payload);
        topicEdit = findViewById(R.id.et_topic);
        topicEdit.setFilters(new InputFilter[] {new ByteLengthInputFilter(5),
                                                new UnderlineInputFilter()});
    }

    /**
     * Returns false and leaves the views untouched when the base class rejects the message;
     * otherwise it stamps the local receive time as date, time to seconds, and milliseconds after
     * a dot.
     */
    @Override public boolean onMqttMessage(int channel, String topic, JSONObject payload) throws JSONException {
        new StringBuilder().append("onMqttMessageArrived: channel=").append(channel).append(",message=").append(topic)
                .append(",payload=").append(payload);
        if (!super.onMqttMessage(channel, topic, payload)) {
            return false;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        messageDateView.setText(sdf.format(new Date(System.currentTimeMillis())));
        messageTopicView.setText("Topic:" +topic);
        messagePayloadView.setText("Payload:"+payload.toString());
        // Incremented only after acceptance, so rejected messages never change the count.
        messageCount ++;
        mqttCountView.setText("\u6700\u8fd1\u7684\u6d88\u606f\uff1a" + messageCount);

        return true;
    }

    /**
     * Only channel 1 gets the local-connected toast; every state change, on any channel, refreshes
     * the status line.
     */
    @Override public void onMqttStateChanged(int channel, String info) {
        if (channel == 1) {
            showLongToastRes(R.string.mqtt_local_connected_notice);
        }
        refreshStatusText();
    }

    /**
     * The toast includes the channel number, and the status line is then re-read.
     */
    @Override public void onMqttError(int channel, Throwable cause) {
        showLongToast("\u901a\u9053\u5df2\u7ecf\u65ad\u5f00\uff1a"  + channel);
        refreshStatusText();
    }

    /**
     * Only shows a toast containing the given number; unlike the other callbacks, it does not
     * refresh the status line.
     */
    @Override public void onMqttConnectionLost(int rid) {
        showLongToast("\u53d1\u5e03\u8d85\u65f6\uff1a\u5168\u5c40\u5e8f\u53f7=" + rid);
    }

    @Override public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_publish0:
            case R.id.btn_publish1:
            case R.id.btn_publish2:
                // Each publish button's tag must hold an integer string, which becomes the
                // channel; for example, tag "2" publishes on channel 2. A non-numeric tag throws
                // NumberFormatException here.
                publishFromEditor(Integer.valueOf(v.getTag().toString()));
                break;

            case R.id.tv_publish_get_device:
                requestDeviceList();
                break;

            case R.id.tv_publish_get_home:
                requestHomeList();
                break;

            case R.id.tv_publish_get_group:
                requestGroupList();
                break;

            case R.id.tv_publish_get_update:
                requestUpdateList();
                break;

            case R.id.tv_copy:
                copyMessageToClipboard();
                break;
        }
    }

    /**
     * Binds the views and filters again after findTitleBarViews, then refreshes the status line so
     * it reflects the current connection state as soon as the page opens.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_mqtt);
        findTitleBarViews();
        setTitleBarClickListeners();

        messageDateView = findViewById(R.id.tv_mqtt_message_date);
        messagePayloadView = findViewById(R.id.tv_mqtt_message_payload);
        messageTopicView = findViewById(R.id.tv_mqtt_message_topic);
        statusView = findViewById(R.id.tv_status);
        mqttCountView = findViewById(R.id.tv_mqtt_count);
        payloadEdit = findViewById(R.id.et_payload);
        topicEdit = findViewById(R.id.et_topic);
        topicEdit.setFilters(new InputFilter[] {new ByteLengthInputFilter(5),
                                                new UnderlineInputFilter()});
        refreshStatusText();
    }

    /**
     * Copies the three message lines joined by newlines exactly as displayed, including the
     * "Topic:" and "Payload:" prefixes; before any message arrives, it copies whatever the layout
     * shows.
     */
    public final void copyMessageToClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        StringBuilder sb = new StringBuilder()
                .append(messageDateView.getText().toString())
                .append('\n')
                .append(messageTopicView.getText().toString())
                .append('\n')
                .append(messagePayloadView.getText().toString());
        ClipData clip = ClipData.newPlainText("", sb.toString());
        clipboard.setPrimaryClip(clip);

        showLongToast("\u5df2\u590d\u5236\u5230\u526a\u5207\u677f");
    }

    /**
     * The payload must parse as a JSON object; if it does not, a toast is shown and nothing is
     * published. Channel 0 sends to the default place by its env key, and any other value goes to
     * publish with that channel number. Both paths pass 3000 ms.
     */
    public final void publishFromEditor(int channel) {
        try {
            JSONObject payload = new JSONObject(payloadEdit.getText().toString());
            String topic = topicEdit.getText().toString();
            if (channel == 0) {
                MyMqttService.publishToPlace(PlaceCache.getDefaultPlace().getEnvKey(), topic, payload, 3000L);
            } else {
                MyMqttService.publish(topic, payload, 3000L, channel);
            }
        } catch (JSONException e) {
            showLongToast("\u53ea\u652f\u6301JSON\u6570\u636e");
        }
    }

    /**
     * Requests page index 0 of the device list.
     */
    public final void requestDeviceList() {
        CenterCommands.queryDevicePage(0);
    }

    public final void requestHomeList() {
        CenterCommands.syncData(null);
    }

    public final void requestGroupList() {
        CenterCommands.queryCurrentPlace();
    }

    public final void requestUpdateList() {
        // Passes zeros and nulls for all four arguments as fixed values.
        CenterCommands.queryUpdateList(0, 0 , null, null);
    }

    /**
     * Each listed code (1, 2, 3, 0) picks its own label; any other value leaves status empty, so
     * the line shows only its prefix.
     */
    public final void refreshStatusText() {
        String status = "";
        switch (MyMqttService.getConnectedChannels()) {
            case 1:
                status = "\u4ec5\u672c\u5730";
                break;

            case 2:
                status = "\u4ec5\u670d\u52a1\u5668";
                break;

            case 3:
                status = "\u672c\u5730\u548c\u670d\u52a1\u5668";
                break;

            case 0:
                status = "\u672a\u8fde\u63a5";
                break;
        }
        statusView.setText("MQTT\u8fde\u63a5\u72b6\u6001\uff1a" + status);
    }
}
