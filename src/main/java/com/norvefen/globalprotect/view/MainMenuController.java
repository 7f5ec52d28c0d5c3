/*
 * Drives the side navigation drawer: init binds the drawer, the navigation view and seven menu
 * items to this listener, and must run first because most methods read drawerLayout or
 * navigationView. Item visibility and titles are recomputed from the view state and configuration
 * when the menu starts, when a drawer begins opening, and on handleGPEvent while the drawer is
 * shown. A click closes the drawers and then either replaces the activity's fragment or queues a
 * view request on G.gpControl; the disable item first checks the override limit and the configured
 * override policy.
 */
package com.norvefen.globalprotect.view;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.background.LogonCommands;
import com.norvefen.globalprotect.bean.GPAEvents;
import com.norvefen.globalprotect.bean.GPState;
import com.norvefen.globalprotect.util.Log;

public class MainMenuController implements View.OnClickListener, DrawerLayout.DrawerListener{

    private MainActivity activity;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    /**
     * Two branches: in the FIPS initialisation failure state only About and Help are shown;
     * otherwise items follow the user name and configuration. The second branch never touches
     * About and Help, so they keep their previous visibility.
     */
    private void updateMenuItems() {
        int state = G.gpControl.getViewState();

        if (state == GPState.VIEW_FIPS_INIT_STATUS_FAILED) {
            this.setMenuItemVisible(R.id.menuAbout, true);
            this.setMenuItemVisible(R.id.menuHelp, true);

            this.setMenuItemVisible(R.id.menuWelcome, false);
            this.setMenuItemVisible(R.id.menuRefreshConnection, false);
            this.setMenuItemVisible(R.id.menuDisable, false);
            this.setMenuItemVisible(R.id.menuSignOut, false);
            this.setMenuItemVisible(R.id.menuSettings, false);

        } else {
            this.setMenuItemTitle(R.id.menuHeaderUserName, G.confAgent.getUsername());
            this.setMenuItemVisible(R.id.menuWelcome, G.confAgent.isWelcomePageActive());
            // This visibility is set again by shouldShowRefresh further down, so that later call
            // decides what the user sees.
            this.setMenuItemVisible(R.id.menuRefreshConnection, state == GPState.VIEW_CONNECTED && (!G.confAgent.isOnDemandEnabled()));
            // The disable item doubles as a connect item: connected with override allowed shows
            // the m_disable text, the disabled state shows the connect text, and any other state
            // hides it.
            if(state == GPState.VIEW_CONNECTED && G.confAgent.isAgentUserOverrideEnabled()){
                this.setMenuItemTitle(R.id.menuDisable,this.activity.getString(R.string.m_disable));
                this.setMenuItemVisible(R.id.menuDisable, true);
            }else if(state == GPState.VIEW_DISABLED){
                this.setMenuItemTitle(R.id.menuDisable, this.activity.getString(R.string.connect));
                this.setMenuItemVisible(R.id.menuDisable, true);
            }else{
                this.setMenuItemVisible(R.id.menuDisable, false);
            }

            this.setMenuItemVisible(R.id.menuRefreshConnection, this.shouldShowRefresh());
            this.setMenuItemVisible(R.id.menuSignOut, G.confAgent.isSignoutAllowed());
            this.setMenuItemVisible(R.id.menuSettings, true);
        }
    }

    /**
     * Refresh needs all four: not on-demand, rediscovery configured, connected view state and not
     * disabled; for example, a connected always-on setup with rediscovery off hides it.
     */
    private boolean shouldShowRefresh() {
        return !G.confAgent.isOnDemandEnabled() && G.confAgent.isRediscoverNetwork() &&
                G.gpControl.getViewState() == GPState.VIEW_CONNECTED &&
                !G.gpControl.isDisabled();
    }

    /**
     * A missing item is skipped, and visibility is written only when it changes.
     */
    private void setMenuItemVisible(int id, boolean visible) {
        int newVisibility = visible ? View.VISIBLE : View.GONE;
        View item = this.navigationView.findViewById(id);
        if (item != null) {
            int oldVisibility = item.getVisibility();
            if (newVisibility != oldVisibility) {
                item.setVisibility(newVisibility);
            }
        }
    }

    /**
     * A limit of zero or below means no limit; with max 3, used 3 returns true and used 2 returns
     * false.
     */
    private boolean isOverrideLimitReached(){
        int maxOverrides = G.confAgent.getMaxOverrides();
        int usedOverrides = G.reg.getUserOverrideTimes();
        Log.DEBUG(String.format("GPI:MainMenu: UserOverridesTimes: max = %d, used=%d", maxOverrides, usedOverrides));
        return (maxOverrides > 0 && usedOverrides >= maxOverrides);
    }

    /**
     * A click while disabled re-enables and refreshes the portal without checking the limit; the
     * limit is checked only before a disable.
     */
    private void onDisableClicked(){
        if (G.gpControl.isDisabled()){
            Log.DEBUG("GPI:MainMenu: user click enable");
            G.gpControl.enable();
            LogonCommands.refreshPortal(true);
            return;
        }
        if(isOverrideLimitReached()){
            Log.DEBUG("GPI:MainMenu: user click disable, but max times was reached.");
            activity.showErrorDialog(activity.getResources().getString(R.string.max_override_times_reached));
            return;
        }
        String disablePolicy  = G.confAgent.getAgentUserOverride();
        // The policy string selects the path: "allowed" sends a session command with an empty
        // string at once, the passcode and comment policies queue a dialog request, and any other
        // value only logs or does nothing.
        switch(disablePolicy){
            case "allowed":
                Log.DEBUG("GPI:MainMenu: user click disable");
                G.gpControl.sendSessionCommand("");
                break;
            case "with-passcode":
                Log.DEBUG("GPI:MainMenu: user click disable with code");
                G.gpControl.addViewRequest(new GPAEvents.DisableWithCodeEvent(), true);
                break;
            case "with-comment":
                Log.DEBUG("GPI:MainMenu: user click disable with comment");
                G.gpControl.addViewRequest(new GPAEvents.DisableWithCommentEvent(), true);
                break;
            case "with-ticket":
                Log.DEBUG("GPI:MainMenu: user click disable with else???");
                break;
            default:
                break;
        }
    }

    /**
     * Every id bound here must exist in the navigation view, because the lookup result is used
     * without a null check.
     */
    private void bindMenuItem(int id) {
        View item = this.navigationView.findViewById(id);
        item.setOnClickListener(this);
    }

    /**
     * A null title is shown as empty text, and the view is written only when its text differs.
     */
    private void setMenuItemTitle(int controlId, String newTitle) {
        TextView item = (TextView) this.navigationView.findViewById(controlId);
        if(null == newTitle) newTitle = "";
        if (null != item && (!newTitle.equals(item.getText().toString()))) {
                    item.setText(newTitle);
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // Items are refreshed only when settling starts while isDrawerOpen(navigationView) is false, which
        // the log calls opening.
        if(DrawerLayout.STATE_SETTLING == newState) {
            if(this.drawerLayout.isDrawerOpen(this.navigationView)) {
                Log.DEBUG("GPI:MainMenu: drawer is closing");
            } else {
                Log.DEBUG("GPI:MainMenu: drawer is opening");
                updateMenuItems();
            }
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        Log.DEBUG("GPI:MainMenu.onDrawerOpened");
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        Log.DEBUG("GPI:MainMenu.onDrawerClosed");
    }

    /**
     * Announces the closed state through the header view for accessibility before closing; without
     * a header view it closes without an announcement.
     */
    public void closeDrawer() {
        View headerView = this.navigationView.findViewById(R.id.menuHeaderUserName);
        if(headerView != null) {
            headerView.announceForAccessibility(activity.getString(R.string.navigator_drawer_is_closed));
        }
        this.drawerLayout.closeDrawers();
    }

    /**
     * Refreshes only while the navigation view is shown; when it is hidden, the next drawer
     * opening refreshes instead.
     */
    public void handleGPEvent(int state) {
        if (this.navigationView.isShown()) {
            Log.DEBUG("GPI:MainMenu.handleGPEvent");
            updateMenuItems();
        }
    }

    public void init(MainActivity activity) {
        this.activity = activity;
        this.drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer);
        this.navigationView = this.activity.findViewById(R.id.navigation_view);
        this.bindMenuItem(R.id.menuSettings);
        this.bindMenuItem(R.id.menuWelcome);
        this.bindMenuItem(R.id.menuAbout);
        this.bindMenuItem(R.id.menuHelp);
        this.bindMenuItem(R.id.menuRefreshConnection);
        this.bindMenuItem(R.id.menuDisable);
        this.bindMenuItem(R.id.menuSignOut);
        this.drawerLayout.addDrawerListener(this);
    }

    public boolean isDrawerOpen() {
        return this.drawerLayout.isDrawerOpen(this.navigationView);
    }

    public void onStart() {
        Log.DEBUG("GPI:MainMenu.onStart");
        updateMenuItems();
    }

    /**
     * Opens the drawer at the left edge using absolute gravity.
     */
    public void openDrawer() {
        this.drawerLayout.openDrawer(Gravity.LEFT);
    }

    @Override
    public void onClick(View v) {
        // Drawers are closed before acting on the click, so a fragment replacement or dialog
        // request appears over a closed menu.
        this.drawerLayout.closeDrawers();
        switch(v.getId()){
            case R.id.menuSettings:
                activity.replaceFragment(new SettingsFrag());
                break;
            case R.id.menuWelcome:
                activity.replaceFragment(new WelcomeFragment());
                break;
            case R.id.menuAbout:
                activity.replaceFragment(new AboutFragment());
                break;
            case R.id.menuHelp:
                activity.replaceFragment(new HelpFragment2());
                break;
            case R.id.menuRefreshConnection:
                Log.DEBUG("GPI:MainMenu: user click refresh_connection");
                G.gpControl.addViewRequest(new GPAEvents.RefreshConnectionEvent(),true);
                break;
            case R.id.menuDisable:
                this.onDisableClicked();
                break;
            case R.id.menuSignOut:
                Log.DEBUG("GPI:MainMenu: user click sign-out");
                G.gpControl.addViewRequest(new GPAEvents.SignoutConfirmationEvent(),true);
                break;
            default:
                break;
        }
    }

    /**
     * Locked keeps the drawer closed and blocks swipe opening; unlocked restores normal gestures.
     */
    public void setDrawerLocked(boolean locked) {
        this.drawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }
}
