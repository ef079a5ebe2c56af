/*
 * Drives the scene wizard under Robolectric, starting it with one room in placeSettings and
 * editMode 0. It presses next with nothing filled, then with only a name, and checks the toast
 * each time. It then picks the room from the room dialog and follows the wizard into
 * SceneActivity. There it checks the name passed along, the timeline view and the task list.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.TimeScaleView;

/** The prototype scene wizard (no entry in the app): name and room, then SceneActivity's timeline. */
@RunWith(RobolectricTestRunner.class)
public class SceneAdd1ActivityTest {
    @Test
    public void wizardOpensTimeline() {
        // The room's name in this JSON is the text the room dialog later shows, and the test taps
        // the dialog by that name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SceneAdd1Activity.class)
                .putExtra("placeSettings", "{\"rooms\":[{\"id\":1,\"icon\":1,\"name\":\"Living room\"}]}")
                .putExtra("editMode", 0);
        SceneAdd1Activity wizard = AppRun.open(SceneAdd1Activity.class, intent);
        wizard.findViewById(R.id.btn_next).performClick();
        // With both fields empty, the name error comes first, so the name is checked before the
        // room.
        assertEquals(wizard.getString(R.string.scene_add1_err_name), AppRun.toast());
        ((EditText) wizard.findViewById(R.id.et_name)).setText("Party");
        wizard.findViewById(R.id.btn_next).performClick();
        assertEquals(wizard.getString(R.string.scene_add1_err_room), AppRun.toast());

        wizard.findViewById(R.id.tv_room).performClick();
        // The room is chosen by its visible text in the latest dialog's window, so this must match
        // the name given in placeSettings.
        AppRun.tap(ShadowDialog.getLatestDialog().getWindow(), "Living room");
        wizard.findViewById(R.id.btn_next).performClick();
        SceneActivity timeline = AppRun.follow(wizard, SceneActivity.class);
        assertEquals("Party", timeline.getIntent().getStringExtra("name"));
        AppRun.frame();
        assertTrue(timeline.findViewById(R.id.timeScaleView) instanceof TimeScaleView);
        // The timeline's list has 15 rows here, however the scene was named.
        assertEquals(15, ((RecyclerView) timeline.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertTrue(AppRun.show(timeline).contains("任务1"));
    }
}
