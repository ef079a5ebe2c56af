/*
 * Lets the user edit a serial device's room, serial line parameters, address and forwarding flag,
 * then sends them to the device as one JSON config. onCreate parses the place and device from
 * intent JSON, binds the row views, routes their clicks to onClick and fills them through
 * refreshViews. Each row opens a dialog. Its apply method or positive-click handler writes into
 * the in-memory device and calls refreshViews again. saveSettings publishes the whole config and
 * keeps the returned sequence in pendingSeq. A later MQTT reply carrying that sequence, or an
 * immediate -1, ends in onSaveResult.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.KeyboardUtils;
import com.google.gson.Gson;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;

import java.util.ArrayList;
import java.util.List;

import app.center.command.CenterCommands;
import app.center.command.ResourceHelper;

import app.dialog.ChoiceDialog2;
import app.dialog.EditTextDialog;
import app.dialog.RoomDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class ISerialSettings3Activity extends BaseActivity {
    /**
     * Room list used by the room dialog and to turn the device's room id into a name. It is set
     * once from the intent in initData.
     */
    public PlaceSettingsBean placeSettings;
    /**
     * Working copy edited by every dialog. Nothing reaches the device until saveSettings
     * serialises it.
     */
    public DeviceBean device;
    /**
     * Sequence returned by the last publish, matched against the "seq" of incoming messages. -1
     * means the publish could not be sent.
     */
    public int pendingSeq = -1;

    /**
     * Bound in findTitleBarViews and written only by refreshViews.
     */
    public TextView roomView;
    public TextView rateView;
    public TextView dataView;
    public TextView parityView;
    public TextView stopView;
    public TextView flowView;
    public TextView addrView;
    public TextView forwardView;

    /**
     * Preselects the device's current room, resolved from its id through placeSettings, and hands
     * the picked room to applyRoom.
     */
    public final void showRoomDialog() {
        RoomDialog dialog = new RoomDialog(this, placeSettings.getRooms());
        // The listener captures this reference so applyRoom can dismiss the same dialog that
        // fired.
        final RoomDialog finalDialog = dialog;
        dialog.setSelectedRoom(placeSettings.findRoom(device.getRoom()))
                .setSelectListener((room) -> this.applyRoom(finalDialog, room))
                .show();
    }

    private void applyRoom(RoomDialog dialog, RoomBean room) {
        new StringBuilder().append("onPositive: room=").append(room.getName());
        // Only the room id is stored; refreshViews and the title resolve it back to a name through
        // placeSettings.
        device.setRoom(room.getId());
        dialog.dismiss();
        refreshViews();
    }

    /**
     * The four fixed rates get id 1 and the custom entry gets id 0. applyRate tells them apart by
     * id and reads a fixed rate back from the item's text.
     */
    public final void showRateDialog() {
        List<ChoiceDialog2.ChoiceItem2> choiceItems = new ArrayList<>();
        // -1 stands for the entry that opens the custom rate input
        int[] rates = {9600, 19200, 38400, 115200, -1};
        for (int rate : rates) {
            if (rate == -1) {
                choiceItems.add(new ChoiceDialog2.ChoiceItem2(0, getString(R.string.custom), true, false));
            } else {
                choiceItems.add(new ChoiceDialog2.ChoiceItem2(1, Integer.toString(rate), true, false));
            }
        }
        ChoiceDialog2 dialog = new ChoiceDialog2(this);
        dialog.setTitle(getString(R.string.ISerial_Settings3_rate))
                .setItems(choiceItems)
                .setConfirmListener((data) -> this.applyRate(dialog, data))
                .show();
    }

    /**
     * Only the first item of the confirmed list is used. For example, picking "19200" has id 1, so
     * its text is parsed to 19200 and stored. Picking the custom entry (id 0) opens
     * showCustomRateDialog instead of changing the rate.
     */
    private void applyRate(ChoiceDialog2 dialog, List<ChoiceDialog2.ChoiceItem2> data) {
        dialog.dismiss();
        ChoiceDialog2.ChoiceItem2 choice = data.get(0);
        if (choice.getId() == 0) {
            showCustomRateDialog();
        } else {
            device.getSerial().setBaudRate(Integer.parseInt(choice.getText()));
            refreshViews();
        }
        dialog.dismiss();
    }

    /**
     * Each item's id is its bit count, so applyDataBits can store the id directly; choosing the
     * 7-bit entry sets data bits to 7.
     */
    public final void showDataDialog() {
        List<ChoiceDialog2.ChoiceItem2> choiceItems = new ArrayList<>();
        choiceItems.add(new ChoiceDialog2.ChoiceItem2(8, getString(R.string.ISerial_Settings3_data_format, 8), true, false));
        choiceItems.add(new ChoiceDialog2.ChoiceItem2(7, getString(R.string.ISerial_Settings3_data_format, 7), true, false));
        ChoiceDialog2 dialog = new ChoiceDialog2(this);
        dialog.setTitle(getString(R.string.ISerial_Settings3_data))
                .setItems(choiceItems)
                .setConfirmListener((data) -> this.applyDataBits(dialog, data))
                .show();
    }

    private void applyDataBits(ChoiceDialog2 dialog, List<ChoiceDialog2.ChoiceItem2> data) {
        dialog.dismiss();
        device.getSerial().setDataBits(data.get(0).getId());
        refreshViews();
    }

    public final void showParityDialog() {
        List<ChoiceDialog2.ChoiceItem2> choiceItems = new ArrayList<>();
        // Ids 0 to 4 are the same codes getParityName understands, so the chosen id is stored as
        // the parity value unchanged.
        for (int parity = 0; parity <= 4; parity++) {
            choiceItems.add(new ChoiceDialog2.ChoiceItem2(parity, getParityName(parity), true, false));
        }
        ChoiceDialog2 dialog = new ChoiceDialog2(this);
        dialog.setTitle(getString(R.string.ISerial_Settings3_parity))
                .setItems(choiceItems)
                .setConfirmListener((data) -> this.applyParity(dialog, data))
                .show();
    }

    private void applyParity(ChoiceDialog2 dialog, List<ChoiceDialog2.ChoiceItem2> data) {
        dialog.dismiss();
        device.getSerial().setParity(data.get(0).getId());
        refreshViews();
    }

    /**
     * applyStopBits takes the value from the item text, so choosing "2" stores 2 stop bits.
     */
    public final void showStopDialog() {
        List<ChoiceDialog2.ChoiceItem2> choiceItems = new ArrayList<>();
        int[] stops = {1, 2};
        for (int stop : stops) {
            choiceItems.add(new ChoiceDialog2.ChoiceItem2(0, Integer.toString(stop), true, false));
        }
        ChoiceDialog2 dialog = new ChoiceDialog2(this);
        dialog.setTitle(getString(R.string.ISerial_Settings3_stop))
                .setItems(choiceItems)
                .setConfirmListener((data) -> this.applyStopBits(dialog, data))
                .show();
    }

    private void applyStopBits(ChoiceDialog2 dialog, List<ChoiceDialog2.ChoiceItem2> data) {
        dialog.dismiss();
        device.getSerial().setStopBits(Integer.parseInt(data.get(0).getText()));
        refreshViews();
    }

    public final void showFlowDialog() {
        List<ChoiceDialog2.ChoiceItem2> choiceItems = new ArrayList<>();
        int[] flows = {0, 1, 2};
        // The loop index is used as the id; it equals flows[flow] because the array holds 0, 1, 2
        // in order, so the id is the flow-control code.
        for (int flow = 0; flow < flows.length; flow++) {
            choiceItems.add(new ChoiceDialog2.ChoiceItem2(flow, getFlowName(flows[flow]), true, false));
        }
        ChoiceDialog2 dialog = new ChoiceDialog2(this);
        dialog.setTitle(getString(R.string.ISerial_Settings3_flow))
                .setItems(choiceItems)
                .setConfirmListener((data) -> this.applyFlow(dialog, data))
                .show();
    }

    private void applyFlow(ChoiceDialog2 dialog, List<ChoiceDialog2.ChoiceItem2> data) {
        dialog.dismiss();
        device.getSerial().setFlowControl(data.get(0).getId());
        refreshViews();
    }

    public final void showForwardDialog() {
        List<ChoiceDialog2.ChoiceItem2> choiceItems = new ArrayList<>();
        // Id 0 means disabled and 1 enabled; refreshViews shows any non-zero forward value as
        // enabled.
        choiceItems.add(new ChoiceDialog2.ChoiceItem2(0, getString(R.string.ISerial_Settings3_forward_disable), true, false));
        choiceItems.add(new ChoiceDialog2.ChoiceItem2(1, getString(R.string.ISerial_Settings3_forward_enable), true, false));
        ChoiceDialog2 dialog = new ChoiceDialog2(this);
        dialog.setTitle(getString(R.string.ISerial_Settings3_forward))
                .setItems(choiceItems)
                .setConfirmListener((data) -> this.applyForward(dialog, data))
                .show();
    }

    private void applyForward(ChoiceDialog2 dialog, List<ChoiceDialog2.ChoiceItem2> data) {
        dialog.dismiss();
        device.setForward(data.get(0).getId());
        refreshViews();
    }

    /**
     * The value edited here is read with getMode and written with setMode. The hint shows the
     * current value, input is limited to five digits and only digits may be typed.
     */
    public final void showAddrDialog() {
        EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.ISerial_Settings3_addr))
                .setFilterLimit(5)
                .setHint(Integer.toString(device.getSerial().getMode()))
                .setDigits("0123456789")
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        String s = dialog.getInputText();
                        // The emptiness test runs first so parseInt never sees an empty string.
                        // Digit-only, five-character input always fits in an int, so only the 1 to
                        // 65534 range can fail. For example, "70000" or "0" shows the range toast
                        // and the dialog stays open.
                        if (TextUtils.isEmpty(s) || Integer.parseInt(s) < 1 || Integer.parseInt(s) > 65534) {
                            showLongToastRes(R.string.ISerial_Settings3_addr_range);
                            return;
                        }
                        dialog.dismiss();
                        // The soft keyboard is hidden after the dialog is dismissed so it does not
                        // stay on screen over the activity.
                        KeyboardUtils.hideSoftInput(ISerialSettings3Activity.this);
                        device.getSerial().setMode(Integer.parseInt(s));
                        refreshViews();
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * With at most nine digits the largest input, 999999999, is below Integer.MAX_VALUE, so
     * parseInt on the positive click cannot overflow.
     */
    public final void showCustomRateDialog() {
        EditTextDialog dialog = new EditTextDialog(this);
        dialog.setDialogTitle(getString(R.string.ISerial_Settings3_rate))
                .setFilterLimit(9)
                .setHint(Integer.toString(device.getSerial().getBaudRate()))
                .setDigits("0123456789")
                .setActionListener(new EditTextDialog.OnEditActionListener() {
                    @Override
                    public void onPositiveClick() {
                        // Only emptiness is checked; any non-empty digit string is stored as the
                        // baud rate as typed.
                        if (TextUtils.isEmpty(dialog.getInputText())) {
                            showLongToastRes(R.string.ISerial_Settings3_rate_null);
                            return;
                        }
                        dialog.dismiss();
                        KeyboardUtils.hideSoftInput(ISerialSettings3Activity.this);
                        device.getSerial().setBaudRate(Integer.parseInt(dialog.getInputText()));
                        refreshViews();
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Codes 1 to 4 map to even, odd, mark and space; 0 and any value outside 1 to 4 fall to the
     * default and show "none".
     */
    public final String getParityName(int parity) {
        switch (parity) {
            case 1:
                return getString(R.string.ISerial_Settings3_parity_even);
            case 2:
                return getString(R.string.ISerial_Settings3_parity_odd);
            case 3:
                return getString(R.string.ISerial_Settings3_parity_mark);
            case 4:
                return getString(R.string.ISerial_Settings3_parity_space);
            default:
                return getString(R.string.ISerial_Settings3_parity_none);
        }
    }

    /**
     * 1 is software and 2 hardware flow control; 0 and every other value break out of the switch
     * and show "none".
     */
    public final String getFlowName(int flow) {
        switch (flow) {
            case 1:
                return getString(R.string.ISerial_Settings3_flow_soft);
            case 2:
                return getString(R.string.ISerial_Settings3_flow_hard);
            default:
                break;
        }
        return getString(R.string.ISerial_Settings3_flow_none);
    }

    /**
     * Re-renders every row from device and placeSettings, and is called after each edit and once
     * at startup. The title is built from the resolved room and the device.
     */
    public final void refreshViews() {
        this.setTitle(DeviceBean.describeLocation(
                this.placeSettings.findRoom(this.device.getRoom()),
                this.device
        ));
        this.roomView.setText(this.placeSettings.getRoomName(this.device.getRoom()));
        DeviceBean.Serial serial = this.device.getSerial();
        // The serial rows are written only when the device has a serial block; otherwise those
        // views keep their previous text.
        if (serial != null) {
            this.rateView.setText(Integer.toString(serial.getBaudRate()));
            this.dataView.setText(Integer.toString(serial.getDataBits()));
            this.parityView.setText(this.getParityName(serial.getParity()));
            this.stopView.setText(Integer.toString(serial.getStopBits()));
            this.flowView.setText(this.getFlowName(serial.getFlowControl()));
            this.addrView.setText(Integer.toString(serial.getMode()));
        }
        if (this.device.getForward() == 0) {
            this.forwardView.setText(R.string.ISerial_Settings3_forward_disable);
        } else {
            this.forwardView.setText(R.string.ISerial_Settings3_forward_enable);
        }
    }

    /**
     * The loading dialog shown first is dismissed by onSaveResult on every outcome. The payload
     * has the form {"room", "forward", "serial": {B: baud rate, D: data bits, P: parity, S: stop
     * bits, F: flow control, DA: getMode value}}.
     */
    public final void saveSettings() {
        this.showLoadingDialog();
        JSONObject controlData = new JSONObject();
        JSONObject serialData = new JSONObject();
        try {
            controlData.put("room", this.device.getRoom());
            controlData.put("forward", this.device.getForward());
            serialData.put("B", this.device.getSerial().getBaudRate());
            serialData.put("D", this.device.getSerial().getDataBits());
            serialData.put("P", this.device.getSerial().getParity());
            serialData.put("S", this.device.getSerial().getStopBits());
            serialData.put("F", this.device.getSerial().getFlowControl());
            serialData.put("DA", this.device.getSerial().getMode());
            controlData.put("serial", serialData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A sequence other than -1 means the request was sent, and the outcome arrives later in
        // onMqttMessage. -1 is reported as a failure at once.
        this.pendingSeq = CenterCommands.publishLocalConfig(this.device.getSn(), controlData);
        if (this.pendingSeq == -1) {
            this.onSaveResult(false);
        }
    }

    /**
     * Success uses a string resource id directly. The failure text is resolved through
     * ResourceHelper before being shown.
     */
    public final void onSaveResult(boolean result) {
        this.dismissLoadingDialog();
        if (result) {
            this.showLongToastRes(R.string.save_success);
        } else {
            this.showLongToast(ResourceHelper.getString(this, R.string.save_fail));
        }
    }

    /**
     * Both extras are JSON strings decoded with Gson. This must run before refreshViews, which
     * dereferences device and placeSettings.
     */
    @Override
    public void initData() {
        super.initData();
        this.placeSettings = new Gson().fromJson(this.getIntent().getStringExtra("placeSettings"), PlaceSettingsBean.class);
        this.device = new Gson().fromJson(this.getIntent().getStringExtra("device"), DeviceBean.class);
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();
        // Every listed view sends its clicks to this activity's onClick. Each id must exist in the
        // layout, since findViewById returns null for a missing one and setOnClickListener would
        // then throw.
        int[] ids = {
                R.id.tv_room,
                R.id.tv_rate,
                R.id.tv_data,
                R.id.tv_parity,
                R.id.tv_stop,
                R.id.tv_flow,
                R.id.tv_addr,
                R.id.tv_forward,
                R.id.btn_submit,
        };
        for (int i : ids) {
            this.findViewById(i).setOnClickListener(this);
        }
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();
        this.roomView = this.findViewById(R.id.tv_room);
        this.rateView = this.findViewById(R.id.tv_rate);
        this.dataView = this.findViewById(R.id.tv_data);
        this.parityView = this.findViewById(R.id.tv_parity);
        this.stopView = this.findViewById(R.id.tv_stop);
        this.flowView = this.findViewById(R.id.tv_flow);
        this.addrView = this.findViewById(R.id.tv_addr);
        this.forwardView = this.findViewById(R.id.tv_forward);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Dispatch is by view id. The submit button saves, and every other listed id opens its
        // matching dialog.
        int viewId = v.getId();
        if (viewId == R.id.tv_room) {
            this.showRoomDialog();
        } else if (viewId == R.id.tv_rate) {
            this.showRateDialog();
        } else if (viewId == R.id.tv_data) {
            this.showDataDialog();
        } else if (viewId == R.id.tv_parity) {
            this.showParityDialog();
        } else if (viewId == R.id.tv_stop) {
            this.showStopDialog();
        } else if (viewId == R.id.tv_flow) {
            this.showFlowDialog();
        } else if (viewId == R.id.tv_addr) {
            this.showAddrDialog();
        } else if (viewId == R.id.tv_forward) {
            this.showForwardDialog();
        } else if (viewId == R.id.btn_submit) {
            this.saveSettings();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before any findViewById, and initData must fill
        // device and placeSettings before refreshViews reads them.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_iserial_settings3);
        this.initData();
        this.findTitleBarViews();
        this.setTitleBarClickListeners();
        this.refreshViews();
    }

    @Override
    public void onMqttConnectionLost(int cause) {
        super.onMqttConnectionLost(cause);
        // The cause value is compared with the pending sequence; on a match the save is reported
        // as failed.
        if (cause == this.pendingSeq) {
            this.onSaveResult(false);
        }
    }

    @Override
    public boolean onMqttMessage(int type, String topic, JSONObject JSONObject) throws JSONException {
        // Messages the base class does not accept are rejected here without being inspected.
        if (!super.onMqttMessage(type, topic, JSONObject)) {
            return false;
        }
        // getInt throws JSONException when "seq" is absent, and the declared throws passes it to
        // the caller.
        int seq = JSONObject.getInt("seq");
        // A reply without "ret" defaults to 1 and so counts as a failure; only ret 0 is a success.
        int ret = JSONObject.has("ret") ? JSONObject.getInt("ret") : 1;
        // Replies for other sequences are ignored but still return true.
        if (seq == this.pendingSeq) {
            this.onSaveResult(ret == 0);
        }
        return true;
    }
}
