/*
 * Full-screen editor for one automation trigger: a device condition (device or group, attribute,
 * operator, threshold), a single schedule time, or a start/end time pair. Each row opens a
 * sub-dialog whose callback writes into the dialog's own Trigger and then calls refreshSummary,
 * which redraws the row texts from it. The radio group picks the trigger type and the visible
 * panel. submit validates device triggers, hands the trigger to triggerListener and dismisses.
 * showAdvanced must be set before the first show(), since initViews reads it once.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.AutomationBean;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.DeviceGroupBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import app.center.command.LightLevelActions;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.BarUtils;

public class TriggerChoiceDialog extends Dialog {

    /**
     * The constructor casts the Context to BaseActivity, so any other Context fails there with
     * ClassCastException; it supplies toasts and strings.
     */
    public final BaseActivity activity;
    public final List<DeviceBean> devices;
    /**
     * A separate TYPE_DEV Trigger filled by copyFrom; every edit goes to this instance, which is
     * what submit passes to the listener.
     */
    public AutomationBean.Trigger trigger;

    public List<DeviceGroupBean> deviceGroups;
    public final PlaceSettingsBean placeSettings;

    public TriggerChoiceDialog(Context context, AutomationBean.Trigger trigger,
                               List<DeviceBean> devices, List<DeviceGroupBean> deviceGroups,
                               PlaceSettingsBean placeSettings) {
        super(context, R.style.CommonDialog);
        this.activity = (BaseActivity) context;
        this.trigger = new AutomationBean.Trigger(AutomationBean.Trigger.TYPE_DEV);
        this.trigger.copyFrom(trigger);

        // Copied into a new list; a null or empty argument leaves it empty. It feeds the device
        // picker, attribute resolution and the match checks.
        this.devices = new ArrayList<>();
        if (devices != null && devices.size() > 0)
            this.devices.addAll(devices);

        this.deviceGroups = deviceGroups;
        this.placeSettings = placeSettings;
    }

    /**
     * Creates the start time on first use, writes the picked values (the month code goes into the
     * week field) and redraws; used by the single-timer row.
     */
    private void setCronTime(int month, int day, int hour, int minute) {
        if (trigger.getStartTime() == null) {
            trigger.setStartTime(new AutomationBean.CronTime());
        }
        AutomationBean.CronTime cronTime = trigger.getStartTime();
        cronTime.setWeek(month);
        cronTime.setDay(day);
        cronTime.setHour(hour);
        cronTime.setMinute(minute);
        refreshSummary();
    }

    /**
     * Opens on the current start time if one exists; otherwise the picker's field defaults show
     * January, every day, 00:00.
     */
    private void showCronTimePicker(View v) {
        AutomationBean.CronTime cronTime = trigger.getStartTime();
        CronTimePickerDialog pickerDialog = new CronTimePickerDialog(activity);
        if (cronTime != null) {
            pickerDialog.setInitialValues(cronTime.getWeek(), cronTime.getDay(), cronTime.getHour(), cronTime.getMinute());
        }
        pickerDialog
                .setOnTimeSetListener((month, day, hour, minute) -> setCronTime(month, day, hour, minute))
                .show();
    }

    /**
     * Same write-back as setCronTime, reached from the start row of the start/end pair.
     */
    private void setStartTime(int month, int day, int hour, int minute) {
        if (trigger.getStartTime() == null) {
            trigger.setStartTime(new AutomationBean.CronTime());
        }
        AutomationBean.CronTime cronTime = trigger.getStartTime();
        cronTime.setWeek(month);
        cronTime.setDay(day);
        cronTime.setHour(hour);
        cronTime.setMinute(minute);
        refreshSummary();
    }

    private void showStartTimePicker(View v) {
        AutomationBean.CronTime cronTime = trigger.getStartTime();
        CronTimePickerDialog pickerDialog = new CronTimePickerDialog(activity);
        if (cronTime != null) {
            pickerDialog.setInitialValues(cronTime.getWeek(), cronTime.getDay(), cronTime.getHour(), cronTime.getMinute());
        }
        pickerDialog
                .setOnTimeSetListener((month, day, hour, minute) -> setStartTime(month, day, hour, minute))
                .show();
    }

    /**
     * End-time counterpart: creates the end time when missing, fills it and redraws.
     */
    private void setEndTime(int month, int day, int hour, int minute) {
        if (trigger.getEndTime() == null) {
            trigger.e = new AutomationBean.CronTime();
        }
        AutomationBean.CronTime cronTime = trigger.getEndTime();
        cronTime.setWeek(month);
        cronTime.setDay(day);
        cronTime.setHour(hour);
        cronTime.setMinute(minute);
        refreshSummary();
    }

    private void showEndTimePicker(View v) {
        AutomationBean.CronTime cronTime = trigger.getEndTime();
        CronTimePickerDialog pickerDialog = new CronTimePickerDialog(activity);
        if (cronTime != null) {
            pickerDialog.setInitialValues(cronTime.getWeek(), cronTime.getDay(), cronTime.getHour(), cronTime.getMinute());
        }
        pickerDialog
                .setOnTimeSetListener((month, day, hour, minute) -> setEndTime(month, day, hour, minute))
                .show();
    }

    /**
     * Remembers whether the device panel last held a device or group trigger, so leaving for a
     * timer and coming back restores it. Example: a TYPE_DEV_GROUP trigger switched to the timer
     * tab stores TYPE_DEV_GROUP here, and choosing devices again sets it back.
     */
    private int deviceTriggerType = AutomationBean.Trigger.TYPE_DEV;

    private void onTriggerTypeChanged(RadioGroup group, int id) {
        id = group.getCheckedRadioButtonId();

        // Saved before the type is overwritten below; if the current type is a timer, the earlier
        // device type is kept.
        if (trigger.getType() == AutomationBean.Trigger.TYPE_DEV || trigger.getType() == AutomationBean.Trigger.TYPE_DEV_GROUP) {
            deviceTriggerType = trigger.getType();
        }

        if (id == R.id.rb_devices) {
            trigger.setType(deviceTriggerType);
        } else if (id == R.id.rb_cron_time) {
            trigger.setType(AutomationBean.Trigger.TYPE_TIMER);
        } else if (id == R.id.rb_cron_time2) {
            trigger.setType(AutomationBean.Trigger.TYPE_TIMER2);
        }

        // Each panel is visible only while its radio button is checked.
        findViewById(R.id.cl_dev).setVisibility(id == R.id.rb_devices ? View.VISIBLE : View.GONE);
        findViewById(R.id.cl_time).setVisibility(id == R.id.rb_cron_time ? View.VISIBLE : View.GONE);
        findViewById(R.id.cl_time2).setVisibility(id == R.id.rb_cron_time2 ? View.VISIBLE : View.GONE);

        refreshSummary();
    }

    private void onDevicesSelected(List<DeviceBean> selected) {
        // The picker runs in single-choice mode and disallows an empty selection, so only the
        // first entry matters.
        DeviceBean dev = selected.get(0);

        // Group selections clear the serial number; submit requires a serial only for TYPE_DEV, so
        // groups pass that check.
        if (dev.isGroup()) {
            trigger.setType(AutomationBean.Trigger.TYPE_DEV_GROUP);
            trigger.setSerialNumber(null);
        } else {
            trigger.setType(AutomationBean.Trigger.TYPE_DEV);
            trigger.setSerialNumber(dev.getSn());
        }

        trigger.setDeviceId(dev.getDevType());
        trigger.setRoom(dev.getRoom());
        trigger.setGroupId(dev.getSubgroup());

        // If the chosen devices allow exactly one attribute it is preselected, and if that
        // attribute allows exactly one operator, so is the operator.
        int[] attrs = trigger.resolveAttrs(selected);
        if (attrs.length == 1) {
            trigger.setAttr(attrs[0]);
            int[] operators = trigger.getOperators();
            if (operators.length == 1) {
                trigger.setOperator(operators[0]);
            }
        }

        refreshSummary();
    }

    private void showDevicePicker(View v) {
        ChoiceDeviceDialog dialog =
                new ChoiceDeviceDialog(activity, devices, null, null, deviceGroups, placeSettings);
        // The type filter applies only in advanced mode; this is read on each call, not once.
        if (showAdvanced) {
            dialog.setTypeFilter(7);
        }
        dialog.setAllowEmpty(false)
                .setSingleChoice(true)
                .setSelectListener(selected -> onDevicesSelected(selected))
                .show();
    }

    /**
     * Stores the attribute id, preselects the operator when only one fits, then closes the list.
     */
    private void onAttrSelected(ChoiceDialog2 pickerDialog, List<ChoiceDialog2.ChoiceItem2> selected) {
        ChoiceDialog2.ChoiceItem2 attr = selected.get(0);
        trigger.setAttr(attr.getId());
        int[] operators = trigger.getOperators();
        if (operators.length == 1) {
            trigger.setOperator(operators[0]);
        }
        pickerDialog.dismiss();
        refreshSummary();
    }

    private void showAttrPicker(View v) {
        // Attributes are resolved from the whole device list here, not only the chosen device; an
        // empty result shows a toast instead of a dialog.
        int[] attrs = trigger.resolveAttrs(devices);
        if (attrs.length == 0) {
            activity.showLongToastRes(R.string.trigger_choice_dev_null);
            return;
        }

        List<ChoiceDialog2.ChoiceItem2> items = new ArrayList<>();
        for (int a : attrs) {
            items.add(new ChoiceDialog2.ChoiceItem2(a, AutomationBean.Trigger.getAttrName(activity, a), true, false));
        }

        ChoiceDialog2 pickerDialog = new ChoiceDialog2(getContext());
        pickerDialog.setTitle(activity.getString(R.string.trigger_choice_attr))
                .setItems(items)
                .setConfirmListener(selected -> onAttrSelected(pickerDialog, selected))
                .show();
    }

    private void onOpSelected(ChoiceDialog2 pickerDialog, List<ChoiceDialog2.ChoiceItem2> selected) {
        ChoiceDialog2.ChoiceItem2 op = selected.get(0);
        trigger.setOperator(op.getId());
        pickerDialog.dismiss();
        refreshSummary();
    }

    private void showOpPicker(View v) {
        // Operators come from the current attribute; an empty list shows the attribute-missing
        // toast instead of a dialog.
        int[] operators = trigger.getOperators();
        if (operators.length == 0) {
            activity.showLongToastRes(R.string.trigger_choice_attr_null);
            return;
        }

        List<ChoiceDialog2.ChoiceItem2> items = new ArrayList<>();
        for (int o : operators) {
            items.add(new ChoiceDialog2.ChoiceItem2(o, AutomationBean.Trigger.getOperatorName(activity, o), true, false));
        }

        ChoiceDialog2 pickerDialog = new ChoiceDialog2(getContext());
        pickerDialog.setTitle(activity.getString(R.string.trigger_choice_op))
                .setItems(items)
                .setConfirmListener(selected -> onOpSelected(pickerDialog, selected))
                .show();
    }

    /**
     * Item ids 1 and 0 become the numeric values 1.0 and 0.0.
     */
    private void onOnStateSelected(ChoiceDialog2 pickerDialog, List<ChoiceDialog2.ChoiceItem2> selected) {
        ChoiceDialog2.ChoiceItem2 value = selected.get(0);
        trigger.setValue((double) value.getId());
        pickerDialog.dismiss();
        refreshSummary();
    }

    private void onOccupySelected(ChoiceDialog2 pickerDialog, List<ChoiceDialog2.ChoiceItem2> selected) {
        ChoiceDialog2.ChoiceItem2 value = selected.get(0);
        trigger.setValue((double) value.getId());
        pickerDialog.dismiss();
        refreshSummary();
    }

    private void onBackClick(View v) {
        handleBack();
    }

    /**
     * When a backListener is set it takes over the back action fully, including whether the dialog
     * closes.
     */
    public final void handleBack() {
        if (backListener != null) {
            backListener.onBack();
        } else {
            dismiss();
        }
    }

    private void onConfirmClick(View v) {
        submit();
    }

    /**
     * The threshold editor depends on the attribute: on/off and occupancy get a two-item list,
     * level takes a typed percentage, and any other attribute opens nothing.
     */
    private void onThresholdClick(View v) {
        int attr = trigger.getAttr();
        if (attr == AutomationBean.Trigger.DEV_ATTR_ON) {
            List<ChoiceDialog2.ChoiceItem2> items = new ArrayList<>();
            items.add(new ChoiceDialog2.ChoiceItem2(1, activity.getString(R.string.light_on), true, false));
            items.add(new ChoiceDialog2.ChoiceItem2(0, activity.getString(R.string.light_off), true, false));

            ChoiceDialog2 pickerDialog = new ChoiceDialog2(getContext());
            pickerDialog.setTitle(activity.getString(R.string.attr_on)).setItems(items)
                    .setConfirmListener(selected -> onOnStateSelected(pickerDialog, selected))
                    .show();
        } else if (attr == AutomationBean.Trigger.DEV_ATTR_OCCUPY) {
            List<ChoiceDialog2.ChoiceItem2> items = new ArrayList<>();
            items.add(new ChoiceDialog2.ChoiceItem2(1, activity.getString(R.string.automation_add_occupy_true), true, false));
            items.add(new ChoiceDialog2.ChoiceItem2(0, activity.getString(R.string.automation_add_occupy_false), true, false));

            ChoiceDialog2 pickerDialog = new ChoiceDialog2(getContext());
            pickerDialog.setTitle(activity.getString(R.string.attr_occupy)).setItems(items)
                    .setConfirmListener(selected -> onOccupySelected(pickerDialog, selected))
                    .show();
        } else if (attr == AutomationBean.Trigger.DEV_ATTR_LEVEL) {
            EditTextDialog dialog = new EditTextDialog(getContext());
            dialog.setDialogTitle(activity.getString(R.string.ILight_level))
                    .setHint(activity.getString(R.string.level_percent_range))
                    .setFilterLimit(6)
                    .setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                    .setActionListener(new EditTextDialog.OnEditActionListener() {
                        @Override
                        public void onPositiveClick() {
                            String inputText = dialog.getInputText();
                            // On invalid text the input dialog stays open after the toast.
                            if (!LightLevelActions.isValidPercentText(inputText)) {
                                activity.showLongToast(
                                        activity.getString(R.string.level_percent_range));
                                return;
                            }
                            // Stored as a fraction: entering 50 stores 0.5.
                            trigger.setValue(Double.parseDouble(inputText) / 100.0);
                            dialog.dismiss();
                            // Hides the keyboard for this dialog's window once the input dialog is
                            // gone.
                            KeyboardUtils.hideSoftInput(getWindow());
                            refreshSummary();
                        }

                        @Override
                        public void onNegativeClick() {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * Only device and group triggers are validated, in order device, attribute, operator,
     * threshold, stopping at the first failure with a toast; timer types go straight to the
     * listener.
     */
    public final void submit() {
        if (trigger.getType() == AutomationBean.Trigger.TYPE_DEV ||
                trigger.getType() == AutomationBean.Trigger.TYPE_DEV_GROUP) {
            if (trigger.getType() == AutomationBean.Trigger.TYPE_DEV &&
                    TextUtils.isEmpty(trigger.getSerialNumber())) {
                activity.showLongToastRes(R.string.trigger_choice_dev_null);
                return;
            }

            if (!trigger.matchesAttr(devices)) {
                activity.showLongToastRes(R.string.trigger_choice_attr_null);
                return;
            }

            if (!trigger.matchesOperator(devices)) {
                activity.showLongToastRes(R.string.trigger_choice_op_null);
                return;
            }

            // An empty display value counts as a missing threshold.
            if (TextUtils.isEmpty(trigger.getDisplayValue(getContext()))) {
                activity.showLongToastRes(R.string.trigger_choice_threshold_null);
                return;
            }
        }

        if (triggerListener != null) {
            triggerListener.onTriggerSelected(trigger);
        }
        // Reached only after every check passes; each failed check returns with the dialog still
        // open.
        this.dismiss();
    }

    public final void refreshSummary() {
        // Guarded so a null trigger leaves all rows as they are.
        if (trigger == null) return;

        // Only the rows of the current type are redrawn; the other panels keep their last text and
        // are hidden by onTriggerTypeChanged.
        if (trigger.getType() == AutomationBean.Trigger.TYPE_TIMER) {
            timeText.setText(describeCronTime(trigger.getStartTime()));
        } else if (trigger.getType() == AutomationBean.Trigger.TYPE_TIMER2) {
            timeStartText.setText(describeCronTime(trigger.getStartTime()));
            timeEndText.setText(describeCronTime(trigger.getEndTime()));
        } else {
            if (trigger.getType() == AutomationBean.Trigger.TYPE_DEV) {
                // A serial not found in the device list shows an empty device row.
                DeviceBean dev = DeviceBean.findBySn(devices, trigger.getSerialNumber());
                if (dev == null) {
                    deviceText.setText("");
                } else {
                    // 如果是某一个设备
                    RoomBean room = placeSettings.findRoom(dev.getRoom());
                    deviceText.setText(DeviceBean.describeLocation(room, dev));
                }
            } else {
                // 如果是房间或者是群组
                deviceText.setText(placeSettings.getRoomName(trigger.getRoom()) + " | " + placeSettings.getTargetName(trigger.getDeviceId(), trigger.getGroupId()));
            }

            // Operator text is shown only when the attribute also matches, so an attribute that
            // does not fit the devices clears both rows.
            if (trigger.matchesAttr(devices)) {
                attrText.setText(AutomationBean.Trigger.getAttrName(getContext(), trigger.getAttr()));
                if (trigger.matchesOperator(devices)) {
                    opText.setText(AutomationBean.Trigger.getOperatorName(getContext(), trigger.getOperator()));
                } else {
                    opText.setText("");
                }
            } else {
                attrText.setText("");
                opText.setText("");
            }

            thresholdText.setText(trigger.getDisplayValue(getContext()));
        }
    }

    public TriggerListener triggerListener = null;

    public TriggerChoiceDialog setTriggerListener(TriggerListener triggerListener) {
        this.triggerListener = triggerListener;
        return this;
    }

    /**
     * initViews reads this once for titles and timer buttons; later changes affect only the device
     * picker's filter.
     */
    public boolean showAdvanced = true;

    public TriggerChoiceDialog setShowAdvanced(boolean showAdvanced) {
        this.showAdvanced = showAdvanced;
        return this;
    }

    /**
     * When non-null, handleBack calls it instead of dismissing.
     */
    public BackListener backListener = null;


    public TextView timeText;
    public TextView timeStartText;
    public TextView timeEndText;
    public TextView deviceText;
    public TextView attrText;
    public TextView opText;
    public TextView thresholdText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice_trigger);
        // Neither back key nor outside touch closes it; closing goes through handleBack or submit.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initViews();
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show() because the first show triggers onCreate, which looks up the
        // text views written here.
        refreshSummary();
    }

    /**
     * Builds a 'month | day | time' line, dropping the month part for weekly codes and for
     * every-day repeat schedules. Examples: week -2, day 3 gives weekday entry 3 | time; week -1,
     * day -1 gives every day | time; week 4, day 10 gives the month-5 text | day 10 | time; null
     * gives an empty string.
     */
    public String describeCronTime(AutomationBean.CronTime cronTime) {
        if (cronTime == null) {
            return "";
        }
        String timeMonth = "";
        String timeDay = "";
        String timeTime = "";

        if (cronTime.getWeek() == CronTimePickerDialog.WEEK_PER_WEEK) {
            timeMonth = "";
        } else if (cronTime.getWeek() == CronTimePickerDialog.WEEK_PER_MONTH) {
            timeMonth = getContext().getString(R.string.automation_add_per_month);
        } else {
            timeMonth = getContext().getString(R.string.automation_add_month, cronTime.getWeek() + 1);
        }

        if (cronTime.getDay() == CronTimePickerDialog.DAY_PER_DAY) {
            timeDay = getContext().getString(R.string.automation_add_per_day);
        } else if (cronTime.getWeek() == CronTimePickerDialog.WEEK_PER_WEEK) {
            String[] weeks = getContext().getResources().getStringArray(R.array.weekday);
            if (cronTime.getDay() >= 0 && cronTime.getDay() < weeks.length) {
                timeDay = weeks[cronTime.getDay()];
            } else {
                // A weekday value outside the array is shown as its raw number.
                timeDay = cronTime.getDay() + "";
            }
        } else {
            timeDay = getContext().getString(R.string.automation_add_day, cronTime.getDay());
        }

        timeTime = getContext().getString(R.string.automation_add_time, cronTime.getHour(), cronTime.getMinute());

        // && binds tighter than ||, so this reads (every day and a repeat mode) or no month text.
        if (cronTime.getDay() == CronTimePickerDialog.DAY_PER_DAY && cronTime.getWeek() < 0 || TextUtils.isEmpty(timeMonth)) {
            return timeDay + " | " + timeTime;
        }
        return timeMonth + " | " + timeDay + " | " + timeTime;
    }

    /**
     * Called from onCreate: makes the window full screen, wires each row to its picker, and
     * finally checks the radio button that matches the trigger type.
     */
    public final void initViews() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        BarUtils.setStatusBarColor(window, 0);
        window.setWindowAnimations(R.style.right_pop_anim);

        findViewById(R.id.tv_title_bar_back).setOnClickListener(v -> onBackClick(v));

        TextView titleView = (TextView) findViewById(R.id.tv_title_bar_title);
        TextView tv_type = (TextView) findViewById(R.id.tv_type);
        if (showAdvanced) {
            titleView.setText(R.string.trigger_choice_title);
            tv_type.setText(R.string.trigger_choice_type);
        } else {
            titleView.setText(R.string.trigger_choice_title2);
            tv_type.setText(R.string.trigger_choice_type2);
        }
        Button button = (Button) findViewById(R.id.btn_title_bar_action);
        button.setText(R.string.makesure);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> onConfirmClick(v));

        // Advanced mode offers the single timer and hides the start/end pair; the other mode does
        // the reverse.
        findViewById(R.id.rb_cron_time).setVisibility(showAdvanced ? View.VISIBLE : View.GONE);
        findViewById(R.id.rb_cron_time2).setVisibility(showAdvanced ? View.GONE : View.VISIBLE);

        deviceText = (TextView) findViewById(R.id.tv_device);
        deviceText.setOnClickListener(v -> showDevicePicker(v));
        attrText = (TextView) findViewById(R.id.tv_attr);
        attrText.setOnClickListener(v -> showAttrPicker(v));
        opText = (TextView) findViewById(R.id.tv_op);
        opText.setOnClickListener(v -> showOpPicker(v));
        thresholdText = (TextView) findViewById(R.id.tv_threshold);
        thresholdText.setOnClickListener(v -> onThresholdClick(v));
        timeText = (TextView) findViewById(R.id.tv_time);
        timeText.setOnClickListener(v -> showCronTimePicker(v));
        timeStartText = (TextView) findViewById(R.id.tv_time_start);
        timeStartText.setOnClickListener(v -> showStartTimePicker(v));
        timeEndText = (TextView) findViewById(R.id.tv_time_end);
        timeEndText.setOnClickListener(v -> showEndTimePicker(v));

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener((group, id) -> onTriggerTypeChanged(group, id));

        // 当前选中的项目
        int id = R.id.rb_devices;
        if (trigger.getType() == AutomationBean.Trigger.TYPE_TIMER) {
            id = R.id.rb_cron_time;
        } else if (trigger.getType() == AutomationBean.Trigger.TYPE_TIMER2) {
            id = R.id.rb_cron_time2;
        }
        // The radio listener is already attached, so when this changes the checked button,
        // onTriggerTypeChanged sets the panel visibility and summary.
        radioGroup.check(id);
    }

    /**
     * Receives the dialog's own trigger instance once submit passes validation.
     */
    public interface TriggerListener {
        void onTriggerSelected(AutomationBean.Trigger trigger);
    }

    public interface BackListener {
        void onBack();
    }
}
