/*
 * Drives the home tab of the launched main activity and checks results mostly through the
 * HomeRoomBean model data. Each test calls launch, which waits for four room rows. The room helper
 * scrolls the named room into view and returns its current row, and click taps a view in that row
 * and then idles. lightsAndCurtains switches the lights and sets level, colour temperature and
 * curtain travel. relayAndMusic switches relays and then plays, skips, sets the volume, picks from
 * the playlist and seeks. sceneFavouriteAndTimeout runs a scene, favourites a room and checks the
 * timeout toast with the gateway off.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.center.command.CenterCommands;
import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.HomeRoomBean;
import cn.soltera.app.android.marshmallow_home.ui.AppRun;
import standin.StandIns;

/** Controlling the home from the home tab; every result is read back from the gateway's next q51 (sent on its event). */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * launch sets main and rooms, so each test calls launch before using either.
     */
    private android.app.Activity main;
    private RecyclerView rooms;

    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    private void launch() {
        main = AppRun.launch();
        HomeFragment home = ((cn.soltera.app.android.marshmallow_home.ui.MainActivity) main).homeFragment;
        rooms = home.getView().findViewById(R.id.recycler_view);
        // Four rows must be bound before any room is looked up.
        AppRun.waitFor(() -> rooms.getAdapter() != null && rooms.getAdapter().getItemCount() == 4);
    }

    /** The row of the named room as the list shows it now (rows are rebound on each refresh). */
    private View room(String name) {
        // Scrolls to the room's index in the model list so that its row is attached. If the name
        // appears twice, the last match wins. If it is absent, nothing scrolls and the search
        // below fails.
        for (int i = 0; i < HomeRoomBean.getRooms().size(); i++) {
            if (name.equals(HomeRoomBean.getRooms().get(i).getName())) {
                rooms.scrollToPosition(i);
            }
        }
        // The scroll only takes effect once the main looper runs, so settle comes before reading
        // the children.
        settle();
        for (int i = 0; i < rooms.getChildCount(); i++) {
            View row = rooms.getChildAt(i);
            // A row whose adapter position is NO_POSITION is still a child while it is being
            // removed. Skipping it avoids returning a row that no longer belongs to the room.
            if (rooms.getChildAdapterPosition(row) != RecyclerView.NO_POSITION // not a row on its way out
                    && name.equals(((TextView) row.findViewById(R.id.tv_room)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("room not shown: " + name);
    }

    /** Lets the main clock run on 50 ms, so that a list changed by a refresh is laid out again before the next tap. */
    private static void settle() {
        // Runs every main-looper task due within the next 50 ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void click(String room, int viewId) {
        // The row is fetched afresh on every click because a refresh may have rebound an older
        // View to another room.
        room(room).findViewById(viewId).performClick();
        AppRun.idle();
    }

    @Test
    public void lightsAndCurtains() {
        launch();
        HomeRoomBean living = HomeRoomBean.findById(1);
        click("Living room", R.id.sw_on_off);
        AppRun.waitFor(living::isLightsOn);
        // Room 0 is the row shown below as "Whole house", and it counts its lights as on once the
        // living room's are.
        AppRun.waitFor(() -> HomeRoomBean.findById(0).isLightsOn());
        assertEquals(main.getString(R.string.home_light_on), ((TextView) room("Whole house").findViewById(R.id.tv_on_off)).getText().toString());

        // the brightness slider's ends and middle are the light's whole range
        SeekBar level = room("Living room").findViewById(R.id.sb_level);
        // setProgress alone does not simulate a touch, so the listener's onStopTrackingTouch is
        // called by hand. The maximum is expected to give level 1.0, shown as "100.00%".
        level.setProgress(level.getMax());
        shadowOf(level).getOnSeekBarChangeListener().onStopTrackingTouch(level);
        AppRun.waitFor(() -> living.getLightsLevel() == 1.0);
        assertEquals("100.00%", ((TextView) room("Living room").findViewById(R.id.tv_level)).getText().toString());
        // The slider is fetched again because the refresh after the first change may have rebound
        // the row.
        level = room("Living room").findViewById(R.id.sb_level);
        // Half the maximum is expected to give level 0.5, checked with a 0.001 tolerance because
        // the step may not land exactly.
        level.setProgress(level.getMax() / 2);
        shadowOf(level).getOnSeekBarChangeListener().onStopTrackingTouch(level);
        AppRun.waitFor(() -> Math.abs(living.getLightsLevel() - 0.5) < 0.001);

        click("Living room", R.id.btn_color);
        Dialog light = ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) light.findViewById(R.id.rb_kelvin)).performClick();
        SeekBar kelvin = light.findViewById(R.id.sb_kelvin);
        // The kelvin slider at its maximum is expected to set 6500 K.
        kelvin.setProgress(kelvin.getMax());
        shadowOf(kelvin).getOnSeekBarChangeListener().onStopTrackingTouch(kelvin);
        AppRun.waitFor(() -> living.getLightsKelvin() == 6500);
        light.dismiss();

        click("Living room", R.id.rb_curtains);
        click("Living room", R.id.btn_open);
        // Opening is awaited at full travel 1.0. Stop is only clicked, then closing is awaited at
        // 0.0, shown as "0%".
        AppRun.waitFor(() -> living.getCurtainsTravel() == 1.0);
        click("Living room", R.id.btn_stop);
        click("Living room", R.id.btn_close);
        AppRun.waitFor(() -> living.getCurtainsTravel() == 0.0);
        assertEquals("0%", ((TextView) room("Living room").findViewById(R.id.tv_trace)).getText().toString());
    }

    @Test
    public void relayAndMusic() {
        launch();
        click("Living room", R.id.rb_switches);
        settle();
        // The relay dialog is opened by tapping the switch's name on the main window after the
        // switches view has been laid out.
        AppRun.tap(main.getWindow(), "Wall switch");
        Dialog relays = ShadowDialog.getLatestDialog();
        AppRun.show("relays", relays.getWindow());
        relays.findViewById(R.id.cl_relay_title).performClick();
        relays.findViewById(R.id.sw_relay1_enable).performClick();
        String sn = HomeRoomBean.findById(1).getSwitchList().get(0).getSn();
        // Enabling relay 1 is confirmed when the model's first relay value becomes 1.
        AppRun.waitFor(() -> HomeRoomBean.findSwitch(1, sn).getRelays().get(0) == 1);
        assertTrue(((Switch) relays.findViewById(R.id.sw_relay1_enable)).isChecked());

        // the panel is deleted elsewhere meanwhile: the gateway answers the relay with ret 1
        CenterCommands.removeDevice(sn);
        relays.findViewById(R.id.sw_relay2_enable).performClick();
        AppRun.waitFor(() -> main.getString(R.string.err_ctrl_device).equals(AppRun.toast()));
        relays.dismiss();

        click("Living room", R.id.rb_musics);
        click("Living room", R.id.btn_play);
        click("Living room", R.id.btn_next);
        // The next track is expected to be "Rain on the Roof", whose length shows as 3:35.
        AppRun.waitFor(() -> "Rain on the Roof".equals(((TextView) room("Living room").findViewById(R.id.tv_music_name)).getText().toString()));
        assertEquals("3:35", ((TextView) room("Living room").findViewById(R.id.tv_music_end)).getText().toString());
        click("Living room", R.id.btn_volume);
        Dialog volume = ShadowDialog.getLatestDialog();
        SeekBar bar = volume.findViewById(R.id.sb_volume);
        // Progress 80 is checked at the end of the test as a volume of 0.8.
        bar.setProgress(80);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        volume.dismiss();
        click("Living room", R.id.btn_play_list);
        Dialog list = ShadowDialog.getLatestDialog();
        AppRun.waitFor(() -> AppRun.show("playlist", list.getWindow()).contains("Sea Breeze"));
        settle();
        AppRun.tap(list.getWindow(), "Sea Breeze");
        // Tapping "Sea Breeze" is confirmed when the playing id becomes 3.
        AppRun.waitFor(() -> HomeRoomBean.findById(1).getFirstMusic().getPlayingId() == 3);
        list.dismiss();

        // the progress slider dragged to its middle: the gateway plays from there
        AppRun.waitFor(() -> room("Living room").findViewById(R.id.sb_progress).isEnabled());
        SeekBar progress = room("Living room").findViewById(R.id.sb_progress);
        // All three touch events share the time t. Down is at the left padding, the start of the
        // track, while move and up are at half the width. The progress read afterwards must
        // therefore be above zero.
        long t = SystemClock.uptimeMillis();
        float y = progress.getHeight() / 2f;
        progress.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, progress.getPaddingLeft(), y, 0));
        progress.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, progress.getWidth() / 2f, y, 0));
        progress.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, progress.getWidth() / 2f, y, 0));
        int time = progress.getProgress();
        assertTrue(time > 0);

        // what the gateway now tells the home tab when it shows again with no rooms kept
        HomeRoomBean.clearRooms();
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_mgmt);
        AppRun.idle();
        nav.setSelectedItemId(R.id.navigation_home);
        // (a reply the gateway sent before it had the new time may land first)
        AppRun.waitFor(() -> HomeRoomBean.findById(1) != null && HomeRoomBean.findById(1).getFirstMusic().getPlayingTime() == time);
        HomeRoomBean.Music music = HomeRoomBean.findById(1).getFirstMusic();
        assertTrue(music.isPlaying());
        assertEquals(3, music.getPlayingId());
        // The 80 set earlier is compared as 0.8 with a 1e-9 tolerance because it is a double.
        assertEquals(0.8, music.getVolume(), 1e-9);
    }

    @Test
    public void sceneFavouriteAndTimeout() {
        launch();
        click("Living room", R.id.rb_scenes);
        settle();
        AppRun.tap(main.getWindow(), "Movie time");
        // ll_exec runs the scene just chosen in the Living room row.
        room("Living room").findViewById(R.id.ll_exec).performClick();
        AppRun.waitFor(() -> main.getString(R.string.home_scene_exec_success).equals(AppRun.toast()));

        HomeRoomBean kitchen = HomeRoomBean.findById(3);
        click("Kitchen", R.id.cb_favor);
        assertTrue(kitchen.isFavorite());
        // Favouriting the kitchen (id 3) must move it ahead of the living room (id 1) in the room
        // order.
        assertTrue(HomeRoomBean.indexOfRoom(kitchen) < HomeRoomBean.indexOfRoom(HomeRoomBean.findById(1)));

        // the gateway is switched off: the rooms request gets no reply and times out after 5 s
        StandIns.gateway.powered = false;
        // This is 500 ms of real wall-clock time, polled by AppRun.waitFor, unlike the simulated
        // clock advanced below.
        long settled = System.currentTimeMillis() + 500;
        AppRun.waitFor(() -> System.currentTimeMillis() > settled); // events and replies already on their way arrive
        try {
            click("Living room", R.id.rb_lights);
            // Six simulated seconds pass the 5 s request timeout without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertEquals(main.getString(R.string.err_timeout), AppRun.toast());
        } finally {
            StandIns.gateway.powered = true;
        }
    }
}
