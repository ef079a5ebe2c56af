/*
 * Tests RoomMgmtActivity, opened from the management screen, by adding, renaming and deleting a
 * room and waiting each time for the list to show the result. row scrolls the screen's
 * recycler_view to its last item and then to its first, searching the attached rows with shows,
 * which walks a view tree for a TextView with exactly the given text. submit drives the add/modify
 * popup through its EditTextDialog, and delete confirms a row's delete link. A duplicate name is
 * expected to produce the gateway's 102 message in a dialog, which the test closes by hand.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.EditTextDialog;
import cn.myzm.marshmallow_home.R;

/** Managing rooms: add, rename and delete, each read back from the gateway's next q33. */
@RunWith(RobolectricTestRunner.class)
public class RoomMgmtActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    /** The list row (of the screen's only list) that shows `text`, looking at its end and its start; or null. */
    static View row(Activity screen, String text) {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // With no adapter yet the list has not loaded, and callers waiting for a row treat null as
        // not shown yet.
        if (list.getAdapter() == null) {
            return null;
        }
        // The last position comes first so a just-added room is found; the first covers rows at
        // the top. An empty adapter gives -1, which Math.max clamps to 0.
        for (int position : new int[]{list.getAdapter().getItemCount() - 1, 0}) {
            list.scrollToPosition(Math.max(position, 0));
            // Idling lets the scroll lay out the new children before they are read.
            AppRun.idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (shows(list.getChildAt(i), text)) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // The recursion only descends through ViewGroups; any other view that is not a matching
        // TextView ends that branch.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** In the open add/modify popup: enters the name and taps OK. */
    static void submit(String name) {
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The name is set through the EditTextDialog opened from the popup's name row, and the
        // popup's own OK then commits it.
        popup.findViewById(R.id.tv_name).performClick();
        EditTextDialog dialog = (EditTextDialog) ShadowDialog.getLatestDialog();
        dialog.editText.setText(name);
        dialog.positiveButton.performClick();
        popup.findViewById(R.id.tv_ok).performClick();
        AppRun.idle();
    }

    /** Taps the delete link of the row showing `name` and confirms. */
    static void delete(Activity screen, String name) {
        row(screen, name).findViewById(R.id.tv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        AppRun.idle();
    }

    @Test
    public void addRenameDeleteRoom() {
        RoomMgmtActivity screen = AppRun.openFromMgmt(R.id.tv_room, RoomMgmtActivity.class);
        AppRun.waitFor(() -> row(screen, "Kitchen") != null);

        screen.findViewById(R.id.btn_title_bar_action).performClick();
        submit("Study");
        AppRun.waitFor(() -> row(screen, "Study") != null);
        assertEquals(screen.getString(R.string.room_mgmt_add_message_success), AppRun.toast());
        // The count text is room_mgmt_count with %s replaced; 4 is the expected count once Study
        // has been added.
        assertTrue(AppRun.show(screen).contains(screen.getString(R.string.room_mgmt_count).replace("%s", "4")));

        // a second room with a used name: the gateway answers 102
        screen.findViewById(R.id.btn_title_bar_action).performClick();
        submit("Kitchen");
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null
                && screen.getString(R.string.room_mgmt_add_message_102).equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString()));
        // Both the error dialog and the still-open popup are dismissed by hand so the next popup
        // lookup returns the modify popup.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();

        row(screen, "Study").findViewById(R.id.tv_modify).performClick();
        submit("Office");
        AppRun.waitFor(() -> row(screen, "Office") != null);
        // Renaming replaces Study instead of adding another row.
        assertFalse(AppRun.show(screen).contains("Study"));

        delete(screen, "Office");
        AppRun.waitFor(() -> screen.getString(R.string.room_mgmt_del_success).equals(AppRun.toast()));
        // The row disappears only after the delete toast, once the list is reloaded.
        AppRun.waitFor(() -> row(screen, "Office") == null);
    }
}
