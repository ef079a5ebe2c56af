/*
 * Exercises PlaceMgmtActivity, opened by tapping the home fragment's place name, and
 * PlaceHandoverActivity against StandIns.cloud. openPlaces waits for the list's refresh to end,
 * row finds an attached row by its tv_name text, and addPlace runs the add dialog through its
 * empty-name refusal before entering a real name. The tests check that the current place is marked
 * and that switching updates PlaceCache, that a handover with the right code moves the place to
 * the other account's userKey and drops it from this list, and that an expired session sends the
 * user to LoginActivity and clears the cached place.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.center.command.LoginStore;
import app.center.command.PlaceCache;
import app.dialog.CommonDialog;
import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.LoginSession;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import standin.CloudServer;
import standin.StandIns;

/** Places from the home screen's place name: list, create, switch, hand over (PlaceHandoverActivity); a stale session. */
@RunWith(RobolectricTestRunner.class)
public class PlaceMgmtActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    private static PlaceMgmtActivity openPlaces(MainActivity main) {
        main.homeFragment.getView().findViewById(R.id.tv_place).performClick();
        PlaceMgmtActivity places = AppRun.follow(main, PlaceMgmtActivity.class);
        // The list loads asynchronously; rows are only read after swipeRefreshLayout stops
        // refreshing.
        AppRun.waitFor(() -> !places.swipeRefreshLayout.isRefreshing());
        return places;
    }

    private static View row(PlaceMgmtActivity places, String name) {
        // Only rows currently attached to the RecyclerView are searched, so a place scrolled off
        // screen is reported as missing.
        for (int i = 0; i < places.recyclerView.getChildCount(); i++) {
            View row = places.recyclerView.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) {
                return row;
            }
        }
        // Failing with the screen's visible text makes a missing row easy to diagnose.
        throw new AssertionError("no place row " + name + " in " + AppRun.show(places));
    }

    private static void addPlace(PlaceMgmtActivity places, String name) {
        places.addButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first positive click with the content field still empty must be refused with
        // place_mgmt_name_null; the same dialog is then reused for the real name.
        dialog.findViewById(R.id.positive).performClick();
        assertTrue(AppRun.toastShown(places.getString(R.string.place_mgmt_name_null)));
        ((EditText) dialog.findViewById(R.id.content)).setText(name);
        dialog.findViewById(R.id.positive).performClick();
        // Both the success toast and the end of the refresh are awaited, so the new row is in the
        // list when this returns.
        AppRun.waitFor(() -> AppRun.toastShown(places.getString(R.string.place_mgmt_add_success))
                && !places.swipeRefreshLayout.isRefreshing());
    }

    @Test
    public void createPlaceAndSwitchToIt() {
        PlaceMgmtActivity places = openPlaces(AppRun.launch());
        PlaceInfoBean home = PlaceCache.getDefaultPlace();
        // Only the place PlaceCache reports as default shows its tv_current marker.
        assertEquals(View.VISIBLE, row(places, home.getEnvName()).findViewById(R.id.tv_current).getVisibility());

        addPlace(places, "Office");
        assertEquals(View.GONE, row(places, "Office").findViewById(R.id.tv_current).getVisibility());
        row(places, "Office").performClick();
        // Tapping a non-current row closes the screen, and the new default is read back from
        // PlaceCache.
        assertTrue(places.isFinishing());
        assertEquals("Office", PlaceCache.getDefaultPlace().getEnvName());
    }

    @Test
    public void handOverPlaceWithCode() {
        CloudServer.User to = StandIns.cloud.createAccount("13700137000", "takeover1");
        PlaceMgmtActivity places = openPlaces(AppRun.launch());
        addPlace(places, "Cabin");
        row(places, "Cabin").findViewById(R.id.tv_handover).performClick();
        PlaceHandoverActivity handover = AppRun.follow(places, PlaceHandoverActivity.class);
        assertTrue(AppRun.show(handover).contains(handover.getString(R.string.place_handover_place, "Cabin")));

        EditText account = handover.findViewById(R.id.et_account);
        account.setText("nobody");
        handover.sendCodeButton.performClick();
        // An invalid account is refused without a server round trip being awaited, so the toast is
        // checked straight after the click.
        assertTrue(AppRun.toastShown(handover.getString(R.string.place_handover_account_invalid)));
        account.setText(to.phone);
        handover.sendCodeButton.performClick();
        AppRun.waitFor(() -> AppRun.toastShown(handover.getString(R.string.place_handover_send_code_success)));
        String code = StandIns.cloud.lastCode(to.phone);
        EditText codeInput = handover.findViewById(R.id.et_code);
        // The wrong code keeps the real code's length and changes only its first digit: a leading
        // 9 becomes 0, anything else becomes 9, e.g. 4821 becomes 9821.
        codeInput.setText(code.charAt(0) == '9' ? "0" + code.substring(1) : "9" + code.substring(1));
        handover.submitButton.performClick();
        AppRun.waitFor(() -> AppRun.toastShown("The code is wrong"));

        codeInput.setText(code);
        handover.submitButton.performClick();
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        assertTrue(handover.isFinishing());
        // The cloud now records Cabin under the receiving account's userKey.
        assertTrue(StandIns.cloud.places().stream().anyMatch(p -> p.envName.equals("Cabin") && p.userKey.equals(to.userKey)));

        // onRefresh is called directly to reload the list, which must no longer hold the
        // handed-over place.
        places.onRefresh();
        AppRun.waitFor(() -> !places.swipeRefreshLayout.isRefreshing());
        assertFalse(AppRun.show(places).contains("Cabin"));
    }

    @Test
    public void staleSessionLogsOut() {
        MainActivity main = AppRun.launch();
        TextView placeText = main.homeFragment.getView().findViewById(R.id.tv_place);
        AppRun.waitFor(() -> placeText.length() > 0); // the home tab's own place list is in before the session expires
        // Only the session string is replaced, with expired; user info and session id are kept, so
        // the next call the places screen makes carries the expired session.
        LoginStore.setSession(new LoginSession("expired", LoginStore.getUserInfo(), LoginStore.getSessionId()));
        main.homeFragment.getView().findViewById(R.id.tv_place).performClick();
        PlaceMgmtActivity places = AppRun.follow(main, PlaceMgmtActivity.class);
        // The session being cleared in LoginStore marks the logout; after it the places screen
        // must hand over to LoginActivity and PlaceCache must hold no default place.
        AppRun.waitFor(() -> LoginStore.getSession() == null);
        AppRun.follow(places, LoginActivity.class);
        assertNull(PlaceCache.getDefaultPlace());
    }
}
