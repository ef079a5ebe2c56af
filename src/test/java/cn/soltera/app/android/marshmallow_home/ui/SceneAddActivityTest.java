package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import cn.myzm.marshmallow_home.R;

/** A custom scene from the scene list's add menu: executer, instruct, save (q24 + q32 polls), edit (q29). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp") // a phone's height: the editor's list sits below its header rows
public class SceneAddActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    /** The scene list, then its add menu's entry `entry`; returns the editor that opens, once its loading is done. */
    static <T extends BaseActivity> T addScene(SceneMgmtActivity mgmt, int entry, Class<T> type) {
        // The add menu is opened only after the list has loaded its room groups.
        AppRun.waitFor(() -> !mgmt.roomGroups.isEmpty());
        mgmt.addButton.performClick();
        AppRun.idle();
        AppRun.tap(ShadowDialog.getLatestDialog().getWindow(), mgmt.getString(entry));
        T add = AppRun.follow(mgmt, type);
        // Requiring a non-null loadingDialog shows that loading has started; isShowing alone would
        // already be false before the dialog exists.
        AppRun.waitFor(() -> add.loadingDialog != null && !add.loadingDialog.isShowing());
        return add;
    }

    static SceneAddActivity newCustomScene(SceneMgmtActivity mgmt) {
        SceneAddActivity add = addScene(mgmt, R.string.scene_mgmt_add0, SceneAddActivity.class);
        // The device groups come from a further load, and the executer picker needs them.
        AppRun.waitFor(() -> add.deviceGroups != null);
        return add;
    }

    /** Picks the device shown as `name` in the ChoiceDeviceDialog just opened and confirms. */
    static void pickDevice(String name) {
        Dialog choice = ShadowDialog.getLatestDialog();
        AppRun.idle();
        // A device row's text can hold more than the device name, so the full shown text
        // containing `name` is what gets tapped.
        AppRun.tap(choice.getWindow(), shown(AppRun.show("devices", choice.getWindow()), name));
        choice.findViewById(R.id.btn_title_bar_action).performClick();
        AppRun.idle();
    }

    static String shown(List<String> texts, String part) {
        // Returns the first text that contains `part`; when none does, it fails and lists every
        // text on screen.
        return texts.stream().filter(t -> t.contains(part)).findFirst().orElseThrow(() -> new AssertionError(part + " in " + texts));
    }

    /** In the action popup just shown: the brightness slider at `share` of its range, then OK. */
    private static void setLevel(View popup, double share) {
        popup.findViewById(R.id.ll_level).performClick();
        AppRun.idle();
        Dialog light = ShadowDialog.getLatestDialog();
        SeekBar level = light.findViewById(R.id.sb_level);
        // Progress is the slider's max times `share`, cut to an int: with a max of 255, a share of
        // 0.5 gives 127.
        level.setProgress((int) (level.getMax() * share));
        // setProgress called from code does not fire onStopTrackingTouch, so the listener is
        // called by hand to commit the level as a finished drag would.
        shadowOf(level).getOnSeekBarChangeListener().onStopTrackingTouch(level);
        light.dismiss();
        popup.findViewById(R.id.tv_ok).performClick();
        AppRun.idle();
    }

    @Test
    public void createThenEdit() {
        SceneMgmtActivity mgmt = AppRun.openFromMgmt(R.id.tv_scene, SceneMgmtActivity.class);
        SceneAddActivity add = newCustomScene(mgmt);
        add.nameEdit.setText("Evening");

        add.findViewById(R.id.btn_executer_add).performClick();
        pickDevice("Ceiling light");
        // Confirming the picker adds exactly one executer for the chosen light.
        assertEquals(1, add.scene.getExecuters().size());

        add.instructList.getChildAt(0).findViewById(R.id.btn_add).performClick();
        // The instruct row's add button shows a popup window rather than a dialog, so its view
        // comes from the latest popup.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.ll_on).performClick();
        AppRun.idle();
        Dialog onOff = ShadowDialog.getLatestDialog();
        AppRun.tap(onOff.getWindow(), add.getString(R.string.scene_add_on));
        // Choosing on takes both the option and a tap on makesure; the popup's OK then adds the
        // action.
        AppRun.tap(onOff.getWindow(), add.getString(R.string.makesure));
        popup.findViewById(R.id.tv_ok).performClick();
        AppRun.idle();
        assertTrue(AppRun.show(add).containsAll(java.util.Arrays.asList("Evening", "Ceiling light", add.getString(R.string.scene_add_on))));

        // a brightness action set at the slider's end is full level
        add.instructList.getChildAt(0).findViewById(R.id.btn_add).performClick();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.ll_name).performClick();
        AppRun.idle();
        Dialog type = ShadowDialog.getLatestDialog();
        AppRun.tap(type.getWindow(), add.getString(R.string.scene_add_action_name_level));
        AppRun.tap(type.getWindow(), add.getString(R.string.makesure));
        setLevel(popup, 1);

        add.findViewById(R.id.btn_title_bar_action).performClick();
        // The save result arrives only through the polls, so the success toast is awaited across
        // them.
        AppRun.waitForPolls(() -> add.getString(R.string.scene_add_save_success).equals(AppRun.toast()));
        add.onBackPressed();
        AppRun.returnTo(mgmt, add);
        // Two scenes means the one saved here plus the one the list already had.
        AppRun.waitFor(() -> mgmt.scenes.size() == 2);
        // The first room group is expanded so the new scene's row is shown for the checks and the
        // tap.
        mgmt.recyclerView.getChildAt(0).findViewById(R.id.tv_expand).performClick();
        AppRun.idle();
        assertTrue(SceneMgmtActivityTest.sceneRow(mgmt, "Evening").findViewById(R.id.btn_exec).isEnabled());
        AppRun.tap(mgmt.getWindow(), "Evening");
        SceneAddActivity edit = AppRun.follow(mgmt, SceneAddActivity.class);
        AppRun.waitFor(() -> edit.deviceGroups != null);
        // A scene opened from the list comes back in edit mode 1.
        assertEquals(1, edit.editMode);
        edit.instructList.scrollToPosition(1); // the user scrolls down to the executer's instruct
        AppRun.frame();
        assertTrue(AppRun.show(edit).containsAll(java.util.Arrays.asList("Evening", "Ceiling light", add.getString(R.string.scene_add_on))));
        // Instruct 1 is the brightness action, and the slider's end was stored as 65535.
        assertEquals(65535, edit.scene.getExecuters().get(0).getInstructs().get(1).getLevel());

        // long-pressing the brightness action opens its menu: modify it to half and save
        edit.instructList.scrollToPosition(2);
        AppRun.frame();
        // The brightness action sits at adapter position 2 here, which is why the list is scrolled
        // there first.
        edit.instructList.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tv_instruct).performLongClick();
        AppRun.idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        AppRun.tap(menu.getWindow(), edit.getString(R.string.modify));
        AppRun.idle();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        setLevel(popup, 0.5);
        edit.findViewById(R.id.btn_title_bar_action).performClick();
        AppRun.waitForPolls(() -> edit.getString(R.string.scene_add_save_success).equals(AppRun.toast()));
        edit.onBackPressed();
        AppRun.returnTo(mgmt, edit);
        AppRun.tap(mgmt.getWindow(), "Evening");
        SceneAddActivity again = AppRun.follow(mgmt, SceneAddActivity.class);
        AppRun.waitFor(() -> again.deviceGroups != null);
        // Half of the range is stored as 32767, which is 65535 / 2 rounded down.
        assertEquals(32767, again.scene.getExecuters().get(0).getInstructs().get(1).getLevel());
    }

    /**
     * Saving needs a name; a name the gateway already has fails in the q32 poll (ret 2) with its own message.
     * Pasting text that is no scene shows the paste-failed dialog.
     */
    @Test
    public void saveRules() {
        SceneAddActivity add = newCustomScene(AppRun.openFromMgmt(R.id.tv_scene, SceneMgmtActivity.class));
        add.findViewById(R.id.btn_title_bar_action).performClick();
        // An empty name is refused at once with a toast, before any request goes out.
        assertEquals(add.getString(R.string.err_scene_add_null_name), AppRun.toast());

        add.nameEdit.setText("Movie time");
        add.findViewById(R.id.btn_title_bar_action).performClick();
        // The duplicate-name failure appears only after the polls, as a CommonDialog.
        AppRun.waitForPolls(() -> ShadowDialog.getLatestDialog() instanceof app.dialog.CommonDialog);
        List<String> error = AppRun.show("error", ShadowDialog.getLatestDialog().getWindow());
        assertTrue(error.contains(add.getString(R.string.err_scene_add_exist_name)));
        // This failure offers no retry, unlike the error dialog's retry option.
        assertTrue(!error.contains(add.getString(R.string.retry)));
        // The scene keeps id 0, so no scene was created.
        assertEquals(0, add.scene.getId());

        ((ClipboardManager) add.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "Movie time"));
        add.findViewById(R.id.btn_title_bar_action1).performClick();
        // The paste entry is in the popup that opens from the second title-bar action.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_paste).performClick();
        AppRun.idle();
        assertTrue(AppRun.show("paste", ShadowDialog.getLatestDialog().getWindow()).contains(add.getString(R.string.scene_add_more_paste_fail_message)));
    }
}
