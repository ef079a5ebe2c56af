/*
 * Launches MainActivity through AppRun and waits until the home tab's room list has more than one
 * row. It then checks that the place title equals the default place's name from PlaceCache and
 * that "Living room" is shown. Finally it switches the bottom navigation to the management tab and
 * then the personal tab, and checks that each one becomes the visible current fragment.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.center.command.PlaceCache;
import cn.myzm.marshmallow_home.R;
import fragments.MgmtFragment;
import fragments.PersonalFragment;

/** The app from its launcher to the home tab, against the stand-ins; prints what each screen shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @BeforeClass
    public static void standIns() throws Exception {
        AppRun.startStandIns();
    }

    @AfterClass
    public static void stop() {
        AppRun.stopStandIns();
    }

    @Test
    public void launcherToHomeTab() {
        MainActivity main = AppRun.launch();

        TextView place = main.homeFragment.getView().findViewById(R.id.tv_place);
        RecyclerView rooms = main.homeFragment.getView().findViewById(R.id.recycler_view);
        // Because of the short-circuit, getItemCount is called only once an adapter is set, and
        // the test moves on only when the list has at least two rows.
        AppRun.waitFor(() -> rooms.getAdapter() != null && rooms.getAdapter().getItemCount() > 1);
        assertEquals(PlaceCache.getDefaultPlace().getEnvName(), place.getText().toString());
        assertTrue(AppRun.show(main).contains("Living room"));

        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_mgmt);
        // idle() runs after each tab change so that the fragment switch has finished before
        // currentFragment and isVisible are read.
        AppRun.idle();
        assertTrue(main.currentFragment instanceof MgmtFragment && main.currentFragment.isVisible());
        AppRun.show(main);
        nav.setSelectedItemId(R.id.navigation_personal);
        AppRun.idle();
        assertTrue(main.currentFragment instanceof PersonalFragment && main.currentFragment.isVisible());
        AppRun.show(main);
    }
}
