/*
 * Hosts three tab fragments under a bottom navigation bar and switches between them by hiding and
 * showing, so each fragment keeps its state while another is on screen. Fragment order in the list
 * gives the tab index used by the navigation listener and by showTab: 0 home, 1 management, 2
 * personal. Added fragments are saved into the instance state and read back on re-creation, and
 * the visible tab is recovered from whichever restored fragment is not hidden. Touch events are
 * passed to the current fragment both before and after normal dispatch.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.MyApplication;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import fragments.BaseFragment;
import fragments.HomeFragment;
import fragments.MgmtFragment;
import fragments.PersonalFragment;

import java.util.ArrayList;
import java.util.List;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ColorUtils;

public class MainActivity extends BaseActivity {

    /**
     * Index into fragments; stays 0 when nothing visible is restored.
     */
    public int currentTab = 0;
    public HomeFragment homeFragment;
    public MgmtFragment mgmtFragment;
    public PersonalFragment personalFragment;
    public List<Fragment> fragments = new ArrayList<>();
    public BaseFragment currentFragment;
    /**
     * One notice view per navigation item, in menu order, filled by initNavigation.
     */
    public RelativeLayout[] noticeViews;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MyApplication.setMainStarted(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BarUtils.setStatusBarColor(this, ColorUtils.getColor(R.color.colorPrimary));
        this.initNavigation(savedInstanceState);
    }

    public final void initNavigation(Bundle savedInstanceState) {
        BottomNavigationView navView = findViewById(R.id.nav_view);
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) navView.getChildAt(0);
        // The first child of the navigation view is taken as its menu view. Every item gets an
        // inflated badge layout, and only its notice view is kept.
        this.noticeViews = new RelativeLayout[menuView.getChildCount()];
        for (int i = 0; i < menuView.getChildCount(); i++) {
            BottomNavigationItemView itemView = (BottomNavigationItemView) menuView.getChildAt(i);
            View badge = LayoutInflater.from(this).inflate(R.layout.menu_notice, menuView, false);
            itemView.addView(badge);
            this.noticeViews[i] = badge.findViewById(R.id.notice);
        }
        // Restores the fragments the framework re-created, under the same keys onSaveInstanceState
        // writes, so new copies are not stacked over them.
        if (savedInstanceState != null) {
            homeFragment = (HomeFragment) getSupportFragmentManager().getFragment(savedInstanceState, "homeFragment");
            mgmtFragment = (MgmtFragment) getSupportFragmentManager().getFragment(savedInstanceState, "mgmtFragment");
            personalFragment = (PersonalFragment) getSupportFragmentManager().getFragment(savedInstanceState, "personalFragment");
        }
        // Checks run home, mgmt, personal, so if more than one restored fragment is visible the
        // last one wins; a freshly created fragment leaves currentTab unchanged.
        if (homeFragment == null) {
            homeFragment = new HomeFragment();
        } else if (!homeFragment.isHidden()) {
            currentTab = 0;
        }
        if (mgmtFragment == null) {
            mgmtFragment = new MgmtFragment();
        } else if (!mgmtFragment.isHidden()) {
            currentTab = 1;
        }
        if (personalFragment == null) {
            personalFragment = new PersonalFragment();
        } else if (!personalFragment.isHidden()) {
            currentTab = 2;
        }

        // List order must match the tab indexes passed to selectTab below.
        this.fragments.add(homeFragment);
        this.fragments.add(mgmtFragment);
        this.fragments.add(personalFragment);

        navView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.navigation_home:
                        BarUtils.setStatusBarColor(MainActivity.this, ColorUtils.getColor(R.color.colorPrimary));
                        selectTab(MainActivity.this, 0);
                        return true;
                    case R.id.navigation_mgmt:
                        BarUtils.setStatusBarColor(MainActivity.this, ColorUtils.getColor(R.color.colorPrimary));
                        selectTab(MainActivity.this, 1);
                        return true;
                    case R.id.navigation_personal:
                        // The personal tab sets its own status bar color; the other two restore
                        // the primary color.
                        BarUtils.setStatusBarColor(MainActivity.this, Color.parseColor("#00000001"));
                        selectTab(MainActivity.this, 2);
                        return true;
                }
                return false;
            }
        });
        // Fragments are only added by showTab, so without this call the container stays empty
        // until a tab is tapped.
        showTab(currentTab);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The current fragment sees each event before normal dispatch through handleTouchEvent and
        // after it through interceptTouchEvent; neither call changes the returned result.
        if (this.currentFragment != null) {
            this.currentFragment.handleTouchEvent(event);
        }
        final boolean super_dispatch = super.dispatchTouchEvent(event);
        if (this.currentFragment != null) {
            this.currentFragment.interceptTouchEvent(event);
        }
        return super_dispatch;
    }

    public static void selectTab(MainActivity activity, int tab) {
        activity.showTab(tab);
    }

    public final void showTab(int tab) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The cast requires every entry to be a BaseFragment.
        this.currentFragment = (BaseFragment) fragments.get(tab);
        currentTab = tab;
        // Hides every other fragment that is still visible, so at most one tab shows after the
        // commit.
        for (int i = 0; i < fragments.size(); i++) {
            if (i != tab) {
                Fragment fragment = fragments.get(i);
                if (!fragment.isHidden()) {
                    transaction.hide(fragment);
                }
            }
        }

        // Fragments are added on first display; after that they are only shown or hidden, never
        // removed.
        if (!currentFragment.isAdded()) {
            transaction.add(R.id.nav_host_fragment, currentFragment);
        }
        transaction.show(this.currentFragment);
        transaction.commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only added fragments are stored, under the keys read back in initNavigation.
        if (homeFragment != null && homeFragment.isAdded()) {
            getSupportFragmentManager().putFragment(outState, "homeFragment", homeFragment);
        }
        if (mgmtFragment != null && mgmtFragment.isAdded()) {
            getSupportFragmentManager().putFragment(outState, "mgmtFragment", mgmtFragment);
        }
        if (personalFragment != null && personalFragment.isAdded()) {
            getSupportFragmentManager().putFragment(outState, "personalFragment", personalFragment);
        }
        super.onSaveInstanceState(outState);
    }

}
