/*
 * Drives the automation editor from end to end: it opens the automation list from the management
 * tab and adds an automation named "Wake up" with a timer trigger and a target scene. It saves the
 * automation, goes back to the list and reopens the entry for editing. The reopened editor must
 * show the same name, trigger text and scene, and its first trigger's start time must serialize to
 * the expected JSON. The test then adds a device condition on a light group, reopens and confirms
 * it, and checks that the condition keeps the group type. newAutomation and pickTime are static so
 * that other tests, such as AutomationMgmtActivityTest, can reuse them.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Spinner;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.CronTimePickerDialog;
import app.dialog.TriggerChoiceDialog;
import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.AutomationBean;

/** An automation from the automation list's add button: name, a timer trigger, the target scene, save (q69), edit (q72). */
@RunWith(RobolectricTestRunner.class)
public class AutomationAddActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    /** The automation list's add button; returns the editor once devices, groups, place and scenes are in. */
    static AutomationAddActivity newAutomation(AutomationMgmtActivity mgmt) {
        // The add button is pressed only after the list's refresh has ended.
        AppRun.waitFor(() -> !mgmt.refreshLayout.isRefreshing());
        mgmt.addButton.performClick();
        AutomationAddActivity add = AppRun.follow(mgmt, AutomationAddActivity.class);
        // The editor is handed back only when savedAutomation and deviceGroups are both non-null,
        // so callers can open pickers and save straight away.
        AppRun.waitFor(() -> add.savedAutomation != null && add.deviceGroups != null);
        return add;
    }

    /** Sets the CronTimePickerDialog just opened (picker positions) and closes it. */
    static void pickTime(int month, int day, int hour, int minute) {
        // The latest dialog must be the time picker the caller just opened; any other dialog makes
        // this cast throw ClassCastException.
        CronTimePickerDialog picker = (CronTimePickerDialog) ShadowDialog.getLatestDialog();
        picker.monthPicker.setValue(month);
        // Rebuilds the day picker for the month code of position month and passes the value
        // toDayValue derives from that code and day. The arguments are picker positions, not
        // calendar values.
        picker.setupDayPicker(picker.toMonthCode(month), picker.toDayValue(picker.toMonthCode(month), day));
        picker.hourPicker.setValue(hour);
        picker.minutePicker.setValue(minute);
        // Closing is followed by idle() so that work posted on dismissal has run before the caller
        // reads the trigger text.
        picker.dismiss();
        AppRun.idle();
    }

    @Test
    public void timerTriggerSceneSaveEdit() {
        AutomationMgmtActivity mgmt = AppRun.openFromMgmt(R.id.tv_automation, AutomationMgmtActivity.class);
        AutomationAddActivity add = newAutomation(mgmt);
        add.nameInput.setText("Wake up");

        add.findViewById(R.id.btn_trigger_add).performClick();
        TriggerChoiceDialog trigger = (TriggerChoiceDialog) ShadowDialog.getLatestDialog();
        trigger.findViewById(R.id.rb_cron_time).performClick();
        trigger.timeText.performClick();
        pickTime(0, 2, 7, 30); // every week, the weekday list's second day, 07:30
        // Index 1 of the weekday array is the day at position 2 in the picker above. The expected
        // text is built from the resource rather than written out.
        String monday = add.getResources().getStringArray(R.array.weekday)[1];
        // The displayed time is zero-padded: hour 7 and minute 30 read "07:30", after the weekday
        // and " | ".
        assertEquals(monday + " | 07:30", trigger.timeText.getText().toString());
        trigger.findViewById(R.id.btn_title_bar_action).performClick();
        AppRun.idle();

        add.sceneText.performClick();
        Dialog scenes = ShadowDialog.getLatestDialog();
        // tap finds the row showing "Movie time" in the scene dialog's window. frame() then lets
        // the editor redraw before its texts are collected.
        AppRun.tap(scenes.getWindow(), "Movie time");
        AppRun.frame();
        assertTrue(AppRun.show(add).containsAll(Arrays.asList("Wake up", monday + " | 07:30", "Movie time")));

        add.findViewById(R.id.btn_title_bar_action).performClick();
        // Saving is asynchronous, and the success toast is the signal that the save has finished.
        AppRun.waitFor(() -> add.getString(R.string.automation_add_save_success).equals(AppRun.toast()));
        add.onBackPressed();
        AppRun.returnTo(mgmt, add);
        // Back in the list, waiting for exactly one automation confirms that the saved entry was
        // loaded.
        AppRun.waitFor(() -> mgmt.automations.size() == 1);

        // Row 0 is the only automation, the one saved above.
        mgmt.recyclerView.getChildAt(0).findViewById(R.id.btn_modify).performClick();
        AutomationAddActivity edit = AppRun.follow(mgmt, AutomationAddActivity.class);
        AppRun.waitFor(() -> edit.savedAutomation != null && edit.deviceGroups != null);
        AppRun.frame();
        assertTrue(AppRun.show(edit).containsAll(Arrays.asList("Wake up", monday + " | 07:30", "Movie time")));
        // Compares the first trigger's start time as serialized JSON, so field names and values
        // are both checked. h and m carry the 7 and 30 picked above.
        assertEquals("{\"n\":-2,\"d\":1,\"h\":7,\"m\":30}", edit.automation.getTriggers().get(0).getStartTime().toJson().toString());
        // a condition on a light group is still on that group when it is opened and confirmed again
        edit.findViewById(R.id.btn_condition_add).performClick();
        TriggerChoiceDialog condition = (TriggerChoiceDialog) ShadowDialog.getLatestDialog();
        condition.findViewById(R.id.rb_devices).performClick();
        condition.deviceText.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        Spinner types = picker.findViewById(R.id.sp_dev_type);
        types.setSelection(types.getCount() - 1); // the light groups come last
        // The group row is found by its text "Living room | Ceiling". Picking it before confirming
        // sets the condition's device.
        AppRun.tap(picker.getWindow(), "Living room | Ceiling");
        picker.findViewById(R.id.btn_title_bar_action).performClick();
        condition.attrText.performClick();
        AppRun.tap(ShadowDialog.getLatestDialog().getWindow(), edit.getString(R.string.attr_on));
        condition.thresholdText.performClick();
        AppRun.tap(ShadowDialog.getLatestDialog().getWindow(), edit.getString(R.string.light_on));
        condition.findViewById(R.id.btn_title_bar_action).performClick();
        AppRun.idle();
        // The condition is reopened through its row's modify button and confirmed without changes.
        // The dialog must close, and the stored condition must still have type TYPE_DEV_GROUP.
        edit.conditionList.getChildAt(0).findViewById(R.id.btn_modify).performClick();
        TriggerChoiceDialog reopened = (TriggerChoiceDialog) ShadowDialog.getLatestDialog();
        reopened.findViewById(R.id.btn_title_bar_action).performClick();
        AppRun.idle();
        assertFalse(reopened.isShowing());
        assertEquals(AutomationBean.Trigger.TYPE_DEV_GROUP, edit.automation.getConditions().get(0).getType());
    }
}
