/*
 * Bottom-sheet control panel for one wall switch: it shows up to eight buttons and up to four
 * relays and reports user changes to a RelayListener. onCreate picks a layout by the switch model.
 * initViews sizes the window and looks up the per-slot views into fixed arrays, and bindListeners
 * attaches touch handling to the buttons and click handling to the relay switches and the relay
 * header. refreshViews copies names and states from switchInfo and roomBean into those arrays,
 * after each show and after each button touch. Button touches change the button state held in
 * switchInfo before notifying, while relay switch clicks only notify.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.HomeRoomBean;

import java.util.List;

public class RelayDialog extends Dialog {
    public final Context context;
    /**
     * Must be set through setSwitchInfo before the first show, since initViews, the touch handler
     * and refreshViews read it without a null check; roomBean may be null.
     */
    public HomeRoomBean.Switch switchInfo;
    public HomeRoomBean roomBean;
    public Vibrator vibrator;

    public TextView nameView;
    /**
     * Per-slot views indexed from 0. An entry is null when the chosen layout has no view with that
     * id.
     */
    public TextView[] buttonNameViews;
    public TextView[] buttonStateViews;
    public TextView[] buttonPositionViews;

    /**
     * Four relay slots, filled in the same index order as the relay values and names in
     * switchInfo.
     */
    public Switch[] relaySwitches;
    public Button[] relayStateButtons;
    public View[] relayLayouts;
    public TextView[] relayNameViews;

    public interface RelayListener {
        /**
         * relay is the slot index, 0 to 3, and state is 1 for on and 0 for off.
         */
        void onRelayChanged(String sn, int relay, int state);

        /**
         * button is the SwitchButton's own index, and state is 1 on press and 0 on release.
         */
        void onButtonChanged(String sn, int button, int state);

        void onDismiss();
    }

    public RelayListener relayListener = null;

    public HomeRoomBean getRoomBean() {
        return roomBean;
    }

    public HomeRoomBean.Switch getSwitchInfo() {
        return switchInfo;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (relayListener != null) {
            relayListener.onDismiss();
        }
    }

    public RelayDialog(Context context) {
        super(context, R.style.CommonDialog);
        this.context = context;
    }

    public final void bindListeners() {
        View.OnTouchListener buttonTouchListener = this::onButtonTouch;
        // Ids missing from the chosen layout are skipped. Each button that is found is tagged with
        // its slot index, which onButtonTouch uses to look up the SwitchButton.
        int[] buttonResIds = new int[]{R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8};
        for (int i = 0; i < buttonResIds.length; i++) {
            final int id = buttonResIds[i];
            View button = findViewById(id);
            if (button == null) {
                continue;
            }
            button.setOnTouchListener(buttonTouchListener);
            button.setTag(i);
        }

        View.OnClickListener switchClickListener = this::onRelayClick;
        // Tags 0 to 3 are relay slots and 4 is the header. These views are not null-checked, so
        // every chosen layout must contain all five ids.
        int[] switchResIds = new int[]{R.id.sw_relay1_enable, R.id.sw_relay2_enable, R.id.sw_relay3_enable,
                R.id.sw_relay4_enable, R.id.cl_relay_title};
        for (int i = 0; i < switchResIds.length; i++) {
            final int id = switchResIds[i];
            View switchRes = findViewById(id);
            switchRes.setOnClickListener(switchClickListener);
            switchRes.setTag(i);
        }
    }

    private boolean onButtonTouch(View v, MotionEvent event) {
        final int id = (Integer) v.getTag();
        HomeRoomBean.SwitchButton button = switchInfo.getButton(id);
        final int action = event.getAction();
        // Only press and release are handled; other actions, such as moves, are consumed by
        // returning true and change nothing.
        if (action != MotionEvent.ACTION_DOWN
                && action != MotionEvent.ACTION_UP) {
            return true;
        }

        // Buttons whose isTypeOne is true are on only while held: on at press and off at release.
        // Other buttons toggle at press and keep their state at release, so an off button becomes
        // on at press and stays on.
        if (action == MotionEvent.ACTION_DOWN) {
            if (button.isTypeOne()) {
                button.setState(true);
            } else {
                button.setState(!button.isStateOn());
            }
        } else {
            if (button.isTypeOne()) {
                button.setState(false);
            }
        }
        if (action == MotionEvent.ACTION_DOWN) {
            if (vibrator.hasVibrator()) {
                vibrator.vibrate(120);
            }
        }
        // Any button touch collapses the relay panel before the redraw.
        findViewById(R.id.ll_relay).setVisibility(View.GONE);
        refreshViews();
        if (relayListener != null) {
            // The reported state follows the touch, not the button: a press sends 1 and a release
            // sends 0, even for a toggle button that stays on.
            final int state = (action == MotionEvent.ACTION_DOWN) ? 1 : 0;
            relayListener.onButtonChanged(switchInfo.getSn(), button.getIndex(), state);
        }
        // Returning false lets the view's own touch handling run after this one for press and
        // release.
        return false;
    }

    private void onRelayClick(View view) {
        final int id = view.getId();
        if (id == R.id.cl_relay_title) {
            LinearLayout relayLayout = findViewById(R.id.ll_relay);
            View expandView = findViewById(R.id.view_expand);
            // Toggles the relay panel: the arrow rotates to 270 when the panel is expanded and to
            // 90 when it is collapsed.
            if (relayLayout.getVisibility() == View.VISIBLE) {
                relayLayout.setVisibility(View.GONE);
                expandView.setRotation(90);
            } else {
                relayLayout.setVisibility(View.VISIBLE);
                expandView.setRotation(270);
            }
        } else if (id == R.id.sw_relay1_enable || id == R.id.sw_relay2_enable
                || id == R.id.sw_relay3_enable || id == R.id.sw_relay4_enable) {
            Switch switchView = (Switch) view;
            final int position = (Integer) view.getTag();
            if (relayListener != null) {
                // The Switch has already toggled when its click listener runs, so isChecked is the
                // new value the user chose.
                relayListener.onRelayChanged(switchInfo.getSn(), position, switchView.isChecked() ? 1 : 0);
            }
        }
    }

    public final void initViews() {
        // SOFT_INPUT_ADJUST_PAN pans the window instead of resizing it when a keyboard appears.
        Window contentWindow = getWindow();
        WindowManager.LayoutParams attrs = contentWindow.getAttributes();
        attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
        attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
        contentWindow.setAttributes(attrs);
        contentWindow.setGravity(Gravity.BOTTOM);
        contentWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        contentWindow.setWindowAnimations(R.style.bottom_pop_anim);

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        nameView = findViewById(R.id.tv_name);

        // At most eight buttons and four relays are ever shown; any further entries in switchInfo
        // are ignored.
        buttonNameViews = new TextView[8];
        buttonStateViews = new TextView[8];
        buttonPositionViews = new TextView[8];

        relaySwitches = new Switch[4];
        relayStateButtons = new Button[4];
        relayLayouts = new View[4];
        relayNameViews = new TextView[4];

        buttonNameViews[0] = findViewById(R.id.tv_btn1);
        buttonNameViews[1] = findViewById(R.id.tv_btn2);
        buttonNameViews[2] = findViewById(R.id.tv_btn3);
        buttonNameViews[3] = findViewById(R.id.tv_btn4);
        buttonNameViews[4] = findViewById(R.id.tv_btn5);
        buttonNameViews[5] = findViewById(R.id.tv_btn6);
        buttonNameViews[6] = findViewById(R.id.tv_btn7);
        buttonNameViews[7] = findViewById(R.id.tv_btn8);

        buttonStateViews[0] = findViewById(R.id.tv_btn1_state);
        buttonStateViews[1] = findViewById(R.id.tv_btn2_state);
        buttonStateViews[2] = findViewById(R.id.tv_btn3_state);
        buttonStateViews[3] = findViewById(R.id.tv_btn4_state);
        buttonStateViews[4] = findViewById(R.id.tv_btn5_state);
        buttonStateViews[5] = findViewById(R.id.tv_btn6_state);
        buttonStateViews[6] = findViewById(R.id.tv_btn7_state);
        buttonStateViews[7] = findViewById(R.id.tv_btn8_state);

        buttonPositionViews[0] = findViewById(R.id.tv_btn1_position);
        buttonPositionViews[1] = findViewById(R.id.tv_btn2_position);
        buttonPositionViews[2] = findViewById(R.id.tv_btn3_position);
        buttonPositionViews[3] = findViewById(R.id.tv_btn4_position);
        buttonPositionViews[4] = findViewById(R.id.tv_btn5_position);
        buttonPositionViews[5] = findViewById(R.id.tv_btn6_position);
        buttonPositionViews[6] = findViewById(R.id.tv_btn7_position);
        buttonPositionViews[7] = findViewById(R.id.tv_btn8_position);

        relaySwitches[0] = findViewById(R.id.sw_relay1_enable);
        relaySwitches[1] = findViewById(R.id.sw_relay2_enable);
        relaySwitches[2] = findViewById(R.id.sw_relay3_enable);
        relaySwitches[3] = findViewById(R.id.sw_relay4_enable);

        relayStateButtons[0] = findViewById(R.id.btn_relay1_state);
        relayStateButtons[1] = findViewById(R.id.btn_relay2_state);
        relayStateButtons[2] = findViewById(R.id.btn_relay3_state);
        relayStateButtons[3] = findViewById(R.id.btn_relay4_state);

        relayLayouts[0] = findViewById(R.id.ll_relay1);
        relayLayouts[1] = findViewById(R.id.ll_relay2);
        relayLayouts[2] = findViewById(R.id.ll_relay3);
        relayLayouts[3] = findViewById(R.id.ll_relay4);

        relayNameViews[0] = findViewById(R.id.tv_relay1_name);
        relayNameViews[1] = findViewById(R.id.tv_relay2_name);
        relayNameViews[2] = findViewById(R.id.tv_relay3_name);
        relayNameViews[3] = findViewById(R.id.tv_relay4_name);

        // With no relay values, the whole relay section is hidden here, and refreshViews never
        // shows it again.
        if(switchInfo.getRelays() == null || switchInfo.getRelays().size() == 0){
            findViewById(R.id.cl_relay_root).setVisibility(View.GONE);
        }
    }

    public void refreshViews() {
        // Builds the title as room name and switch name joined by " | ": room Kitchen and switch
        // Light give "Kitchen | Light". An empty part drops the separator, so a null roomBean
        // gives just "Light".
        String nameText = (roomBean != null) ? roomBean.getName() : "";
        if (!TextUtils.isEmpty(switchInfo.getName())) {
            if (!TextUtils.isEmpty(nameText)) {
                nameText += " | ";
            }
            nameText = nameText + switchInfo.getName();
        }

        nameView.setText(nameText);
        for (int i = 0; i < buttonNameViews.length; i++) {
            // Walks at most min(8, button count) slots, and skips a slot whose name view is
            // missing.
            if (i >= switchInfo.getButtons().size()) {
                break;
            }

            if (buttonNameViews[i] == null) {
                continue;
            }

            HomeRoomBean.SwitchButton button = switchInfo.getButtons().get(i);
            buttonNameViews[i].setText(button.getName());

            boolean buttonState = button.isStateOn();
            // The on/off state is shown through the state view's enabled flag, not through its
            // text.
            buttonStateViews[i].setEnabled(buttonState);

            if (TextUtils.isEmpty(button.getRoomName())) {
                buttonPositionViews[i].setText("");
            } else {
                buttonPositionViews[i].setText(button.getRoomName());
            }
        }

        List<Integer> relays = switchInfo.getRelays();
        if (relays != null) {
            // A relay value of 1 means on, and slots past the list are hidden and dimmed to alpha
            // 0.25. For example, relays [1, 0] enable and check slot 0, disable and uncheck slot
            // 1, and hide slots 2 and 3.
            for (int i = 0; i < relayStateButtons.length; i++) {
                if (i < relays.size()) {
                    relayStateButtons[i].setEnabled(relays.get(i) == 1);
                    relayStateButtons[i].setAlpha(1.0f);
                    relayLayouts[i].setVisibility(View.VISIBLE);
                    relaySwitches[i].setChecked(relays.get(i) == 1);
                } else {
                    relayLayouts[i].setVisibility(View.GONE);
                    relayStateButtons[i].setAlpha(0.25f);
                }
            }
        }

        List<String> relayNames = switchInfo.getRelaysNames();
        if (relayNames != null) {
            // Names are applied by the same slot index, up to four, stopping early when fewer
            // names are given. A null list leaves the names from the layout.
            for (int i = 0; i < relayStateButtons.length; i++) {
                if (i >= relayNames.size()) {
                    break;
                }

                String name = relayNames.get(i);
                relayNameViews[i].setText(name);
            }
        }
    }

    public RelayDialog setRoomBean(HomeRoomBean roomBean) {
        this.roomBean = roomBean;
        return this;
    }

    public RelayDialog setSwitchInfo(HomeRoomBean.Switch switchInfo) {
        this.switchInfo = switchInfo;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String model;
        // A missing switchInfo or model falls back to IK3-4N, which uses dialog_ik3_4n, as unknown
        // models also do.
        if (switchInfo != null && !TextUtils.isEmpty(switchInfo.getModel())) {
            model = switchInfo.getModel();
        } else {
            model = "IK3-4N";
        }
        // Choose the layout that matches the switch model
        if (model.equals("SF-KZA01") || model.equals("IK3-1B1R")
                || model.equals("IK3-0B1R")) {
            setContentView(R.layout.dialog_ik3_sf_kza01);
        } else if (model.equals("SF-KZA02") || model.equals("IK3-2B2R")) {
            setContentView(R.layout.dialog_ik3_sf_kza02);
        } else if (model.equals("SF-KZA03") || model.equals("IK3-3B3R")) {
            setContentView(R.layout.dialog_ik3_sf_kza03);
        } else if (model.equals("SF-KZA04") || model.equals("IK3-4B4R")) {
            setContentView(R.layout.dialog_ik3_sf_kza04);
        } else if (model.equals("SF-KZA06")) {
            setContentView(R.layout.dialog_ik3_sf_kza06);
        } else if (model.equals("SF-KZA08")) {
            setContentView(R.layout.dialog_ik3_sf_kza08);
        } else {
            setContentView(R.layout.dialog_ik3_4n);
        }
        // Back key and outside touch close this dialog, and both reach the dismiss override and
        // its onDismiss call.
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        // initViews must run before bindListeners, because the touch and click handlers rely on
        // the views and the vibrator it sets up.
        initViews();
        bindListeners();
    }

    @Override
    public void show() {
        super.show();
        // Redraws after super.show, which runs onCreate on the first show, so the view arrays
        // exist and each reopening reflects the current switchInfo.
        refreshViews();
    }

    public RelayDialog setRelayListener(RelayListener relayListener) {
        this.relayListener = relayListener;
        return this;
    }
}
