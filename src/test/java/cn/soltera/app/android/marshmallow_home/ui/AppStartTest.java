package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.center.command.PlaceCache;
import cn.myzm.marshmallow_home.R;
import fragments.HomeFragment;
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
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        SplashActivity splash = AppRun.open(SplashActivity.class, launch);
        Dialog agreement = ShadowDialog.getLatestDialog();
        AppRun.show("agreement", agreement.getWindow());
        agreement.findViewById(R.id.positive).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }

        LoginActivity login = AppRun.follow(splash, LoginActivity.class);
        AppRun.show(login);
        MainActivity main = AppRun.login(login);

        HomeFragment home = main.homeFragment;
        TextView place = home.getView().findViewById(R.id.tv_place);
        RecyclerView rooms = home.getView().findViewById(R.id.recycler_view);
        AppRun.waitFor(() -> rooms.getAdapter() != null && rooms.getAdapter().getItemCount() > 1);
        assertEquals(PlaceCache.getDefaultPlace().getEnvName(), place.getText().toString());
        assertTrue(AppRun.show(main).contains("Living room"));

        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_mgmt);
        AppRun.idle();
        assertTrue(main.currentFragment instanceof MgmtFragment && main.currentFragment.isVisible());
        AppRun.show(main);
        nav.setSelectedItemId(R.id.navigation_personal);
        AppRun.idle();
        assertTrue(main.currentFragment instanceof PersonalFragment && main.currentFragment.isVisible());
        AppRun.show(main);
    }
}
