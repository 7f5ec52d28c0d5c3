/*
 * Shows a full-screen dialog that cannot be cancelled. It lists the current gateway, when one
 * exists, above the gateways from the gateway manager. Each row is built by an inner ArrayAdapter.
 * Taps on a row or the header go to onClick, and the action icon opens a PopupMenu whose choices
 * return through onMenuItemClick using the gateway saved when the menu opened. A choice connects,
 * changes the preferred gateway held both in preferredGateway and in G.reg, or opens connection
 * details. With more than 10 gateways a search toolbar filters the list of available gateways.
 */
package com.norvefen.globalprotect.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.background.GatewayManager;
import com.norvefen.globalprotect.background.LogonCommands;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.bean.GatewayInfo;
import com.norvefen.globalprotect.bean.ManualGatewayRequest;
import com.norvefen.globalprotect.bean.SetConfigRequest;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;
import com.norvefen.globalprotect.util.WindowInsetsPadding;

import java.util.ArrayList;
import java.util.List;

public class ChangeGatewayDialog extends BaseDialogFragment implements PopupMenu.OnMenuItemClickListener {
    // External gateway only menu
    private static final int MENU_CONNECT = 1;
    /**
     * Ids given to popup entries in showGatewayMenu and matched in onMenuItemClick, so each one
     * must stay distinct for a click to map to one action.
     */
    private static final int MENU_VIEW_DETAILS = 2;
    private static final int MENU_SET_PREFERRED = 3;
    private static final int MENU_RESERVED = 4;
    private static final int MENU_REMOVE_PREFERRED = 5;

    /**
     * Taken from G.gatewayMan in onCreate and read in onCreateView to build both lists.
     */
    private GatewayManager gatewayManager;
    /**
     * Display name of the preferred gateway, loaded once in onCreate and compared by exact match
     * in isPreferred; removePreferredGateway sets it to an empty string.
     */
    private String preferredGateway;

    /**
     * Latest popup; opening a new menu replaces it and onStop clears it.
     */
    private PopupMenu popupMenu;
    /**
     * Gateway whose popup was opened last; onMenuItemClick acts on it, and only logs a warning
     * once onStop has cleared it.
     */
    private GatewayInfo clickedGateway;

    /**
     * Hidden while search is expanded; refreshAdapters also uses a non-null value as its sign that
     * the list it belongs to exists.
     */
    private TextView availableTitle;
    /**
     * Assigned only when a current gateway existed at view creation, so it stays null otherwise
     * and both the search listener and refreshAdapters skip it.
     */
    private LinearLayout connectedLayout;
    /**
     * Target of the search filter; set in onCreateView.
     */
    private GatewayListAdapter availableAdapter;

    /**
     * Makes the SearchView's inner plate background transparent, doing nothing if that view is not
     * found.
     */
    private void hideSearchPlateBackground(SearchView searchView) {
        View searchPlate = searchView.findViewById(R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Shows the toolbar and wires search: expanding hides the title and connected section so only
     * the filtered list remains, collapsing restores them, and each text change refilters.
     */
    private void setupSearchToolbar(View rootView) {
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.inflateMenu(R.menu.search_gateway);
        final MenuItem searchItem = toolbar.getMenu().findItem(R.id.action_search);
        final SearchView searchView = (SearchView) searchItem.getActionView();

        searchView.setQueryHint(getString(R.string.search_gateways));
        hideSearchPlateBackground(searchView);

        // A tap anywhere on the toolbar opens the search field, not just a tap on the icon.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchItem.expandActionView();
            }
        });

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            // Returns true so the expand or collapse goes ahead after the visibility change.
            private boolean setContentVisibility(int visibility) {
                if (availableTitle != null) {
                    availableTitle.setVisibility(visibility);
                }
                if (connectedLayout != null) {
                    connectedLayout.setVisibility(visibility);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                return setContentVisibility(View.VISIBLE);
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return setContentVisibility(View.GONE);
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView's default handling; filtering
                // already happens on each text change.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String query) {
                // ArrayAdapter's filter matches the query against each GatewayInfo's toString
                // text.
                availableAdapter.getFilter().filter(query);
                return true;
            }
        });
    }

    /**
     * The gateway comes from the icon's tag set in getView, and internal gateways get no menu. A
     * local gateway gets only Connect. A tunnel gets View details in place of Connect. Then comes
     * Remove preferred if the gateway is preferred, else Set as preferred for manual gateways
     * only. For example, a manual, non-tunnel, non-preferred gateway gets Connect and Set as
     * preferred.
     */
    private void showGatewayMenu(View view) {
        final GatewayInfo gwInfo = (GatewayInfo) view.getTag();
        if (gwInfo == null || gwInfo.isInternal()) {
            return;
        }

        clickedGateway = gwInfo;

        // Detaches the old popup's listener so a stale menu cannot call back into this dialog.
        if (popupMenu != null) {
            popupMenu.setOnMenuItemClickListener(null);
            popupMenu = null;
        }

        popupMenu = new PopupMenu(activity, view);
        popupMenu.setOnMenuItemClickListener(this);

        // Fill popup menu items
        if (gwInfo.isLocal()) {
            popupMenu.getMenu().add(Menu.NONE, MENU_CONNECT, 0, R.string.connect);

        }else {
            if (gwInfo.isTunnel()) {
                popupMenu.getMenu().add(Menu.NONE, MENU_VIEW_DETAILS, 0, R.string.view_connection_details);
            } else {
                popupMenu.getMenu().add(Menu.NONE, MENU_CONNECT, 0, R.string.connect);
            }

            // Preferred matching uses the display name, the same as the row flag in getView.
            if (isPreferred(gwInfo.getDisplayName())) {
                popupMenu.getMenu().add(Menu.NONE, MENU_REMOVE_PREFERRED, 0, R.string.remove_preferred);

            } else if (gwInfo.isManual()) {
                popupMenu.getMenu().add(Menu.NONE, MENU_SET_PREFERRED, 0, R.string.set_as_preferred);
            }
        }

        popupMenu.show();
    }

    /**
     * Picks one of three routes: automatic selection for the local entry, a portal refresh when
     * the address is empty, or a ManualGatewayRequest for a named address; submitEvent follows
     * each.
     */
    private void connectToGateway(GatewayInfo gwInfo) {
        Log.INFO("GPI:ChangeGatewayDlg: selected gw=" + gwInfo.getGateway());

        // Failed messages from earlier attempts are cleared before the new one starts.
        G.gatewayMan.clearFailedMsgs();

        if (gwInfo.isLocal()) {
            // User want to use the best available gateway
            Log.INFO("GPI:ChangeGatewayDlg: user clicked on best available gateway");
            // Passes a null gateway to setManualGateway, then resends the portal request from
            // configuration.
            LogonCommands.setManualGateway(true, null);
            LogonCommands.sendPortalRequestFromConfig();
        }
        else if (StringUtils.isNullOrEmpty(gwInfo.getGateway())) {
            Log.INFO("GPI:ChangeGatewayDlg: user clicked on manual gateway with empty address!! Clear manual selected gateway.");
            LogonCommands.refreshPortal(true);
        }
        else {
            Log.INFO("GPI:ChangeGatewayDlg: user clicked on manual gateway: " + gwInfo.getDisplayName());
            // The user has selected a manual gateway
            G.gpControl.sendCommand(new ManualGatewayRequest(gwInfo));
        }

        submitEvent();
    }

    /**
     * Clears the field, the registry entry and failed messages, then redraws rows so the flag
     * vanishes; an empty name in the field matches only an empty display name.
     */
    private void removePreferredGateway(GatewayInfo info) {
        Log.INFO("GPI:ChangeGatewayDlg: user clicked menu to remove preferred, gw=" + info.getDisplayName());

        preferredGateway = "";
        G.reg.setPreferredGateway(null, null);
        G.gatewayMan.clearFailedMsgs();

        refreshAdapters();

        // Remove Preferred Gateway
        G.gpControl.sendCommand(SetConfigRequest.preferredGateway("", ""));
    }

    /**
     * Stores the display name in the field and both name and address in the registry; unlike
     * removal, it sends no SetConfigRequest.
     */
    private void setPreferredGateway(GatewayInfo info) {
        Log.INFO("GPI:ChangeGatewayDlg: user clicked menu to set preferred, gw=" + info.getDisplayName());
        preferredGateway = info.getDisplayName();
        G.reg.setPreferredGateway(preferredGateway, info.getGateway());
        refreshAdapters();
    }

    private void showConnectionDetails(GatewayInfo info) {
        Log.INFO("GPI:ChangeGatewayDlg: user clicked menu to view connection details, gw=" + info.getDisplayName());
        // The activity is read into a local before submitEvent, and that saved reference launches
        // the details fragment afterward.
        MainActivity act = activity;
        submitEvent();
        act.replaceFragment(new ConnectionDetailsDialog());
    }
  
    /**
     * Calls notifyDataSetChanged on each built list so getView recomputes the preferred flag; it
     * relies on getView() returning this dialog's view.
     */
    private void refreshAdapters() {
        if (connectedLayout != null) {
            ListView listView = (ListView) getView().findViewById(R.id.lvConnectedGateway);
            GatewayListAdapter listAdapter = (GatewayListAdapter) listView.getAdapter();
            listAdapter.notifyDataSetChanged();
        }
        if (availableTitle!= null) {
            ListView listView = (ListView) getView().findViewById(R.id.lvAvailableGateways);
            GatewayListAdapter listAdapter = (GatewayListAdapter) listView.getAdapter();
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get dialog as full screen
        setStyle(0, R.style.PanFullScreenDialog);

        gatewayManager = G.gatewayMan;
        preferredGateway = G.reg.getPreferredGatewayName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Back presses and outside taps do not dismiss the dialog; the header click is the way out
        // through submitEvent.
        setCancelable(false);

        // Create view from layout
        View view = inflater.inflate(R.layout.change_gateway, container, false);

        // Set OnClickListener
        view.findViewById(R.id.header).setOnClickListener(this);

        availableTitle = (TextView) view.findViewById(R.id.tvAvailableGateways);

        // The connected section is a one-item list built only if there is a current gateway.
        if (gatewayManager.getCurrentGateway() != null) {
            List<GatewayInfo> connectedGateways = new ArrayList<>();
            connectedGateways.add(gatewayManager.getCurrentGateway());

            connectedLayout = (LinearLayout) view.findViewById(R.id.layoutConnectedGateway);
            connectedLayout.setVisibility(View.VISIBLE);

            GatewayListAdapter connectedGatewayAdapter = new GatewayListAdapter(getContext(), R.layout.change_gateway_list_item, connectedGateways);
            ListView lvConnected = (ListView) view.findViewById(R.id.lvConnectedGateway);
            // The connected row is not selectable, while the list of available gateways uses
            // single choice.
            lvConnected.setChoiceMode(ListView.CHOICE_MODE_NONE);
            lvConnected.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            lvConnected.setAdapter(connectedGatewayAdapter);
        }

        if (gatewayManager != null) {
            List<GatewayInfo> availableGateways = gatewayManager.getGateways();
            availableAdapter = new GatewayListAdapter(getContext(), R.layout.change_gateway_list_item, availableGateways);
            ListView lvAvailable = (ListView) view.findViewById(R.id.lvAvailableGateways);
            lvAvailable.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lvAvailable.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            lvAvailable.setAdapter(availableAdapter);

            // Hook the search toolbar only when there are more than 10 gateways
            if (availableGateways.size() > 10) {
                setupSearchToolbar(view);
            }
        }
       
        return view;
    }

    @Override
    public boolean acceptEvent(int viewState, GPEvent event) {
        // Accepts every event in every view state.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.INFO("GPI:ChangeGatewayDlg: onStart");

        // Set slide animation
        getDialog().getWindow().setWindowAnimations(R.style.SlideBottomAnimation);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.INFO("GPI:ChangeGatewayDlg: onStop");
        // Dropping these means a popup click arriving after stop is only logged by
        // onMenuItemClick.
        popupMenu = null;
        clickedGateway = null;
    }

    @Override
    public void onViewCreated(@androidx.annotation.NonNull View view, @androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        WindowInsetsPadding.applyInsetsPaddingSplit(view,
                view.findViewById(R.id.header),
                view.findViewById(R.id.lvAvailableGateways));
    }

    /**
     * Exact, case-sensitive comparison of a display name with the stored preferred name.
     */
    public boolean isPreferred(String userGatewayName) {
        return preferredGateway.equals(userGatewayName);
    }

    @Override
    public void onClick(View view) {
        // The action icon opens the menu, the header calls submitEvent, and the row content
        // connects; other ids are ignored.
        switch(view.getId()) {
            case R.id.fieldAction:
                showGatewayMenu(view);
                break;
            case R.id.header:
                submitEvent();
                break;
            case R.id.fieldGatewayInfo:
                // gw item content
                Log.INFO("GPI:ChangeGatewayDlg: user clicked the gateway row.");

                // getView tags the row content only for gateways that are neither internal nor
                // tunnels.
                final GatewayInfo gwInfo = (GatewayInfo) view.getTag();
                if (gwInfo == null) return;
                connectToGateway(gwInfo);
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        if (clickedGateway != null) {
            switch (item.getItemId()) {
                case MENU_CONNECT:
                    connectToGateway(clickedGateway);
                    break;
                case MENU_SET_PREFERRED:
                    setPreferredGateway(clickedGateway);
                    break;
                case MENU_VIEW_DETAILS:
                    showConnectionDetails(clickedGateway);
                    break;
                case MENU_REMOVE_PREFERRED:
                    removePreferredGateway(clickedGateway);
                    break;
            }
        }
        else {
            Log.WARNING("GPI:ChangeGatewayDlg: user clicked on menu, but clickedGateway is null now");
        }
        
        // Returns true for every item, so the click counts as handled even when nothing matched.
        return true;
    }

    /**
     * Reuses ConnectionFragment's view with the back button relabelled Close, and navigates back
     * when it is tapped.
     */
    public static class ConnectionDetailsDialog extends ConnectionFragment {

        @Override
        @androidx.annotation.Nullable
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);

            TextView btnView = view.findViewById(R.id.btnBack);
            btnView.setText(R.string.close);

            return view;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnBack:
                    activity.navigateBack(this);
                    break;
            }
        }
    }

    /**
     * Inner class so rows can call isPreferred and register the dialog as their click listener.
     */
    private class GatewayListAdapter extends ArrayAdapter<GatewayInfo> {
        public GatewayListAdapter(Context context, int id, List<GatewayInfo> items) {
            super(context, id, items);
        }

        @Override
        public boolean hasStableIds() {
            // Ids are just positions, which shift when the list is filtered, so they are reported
            // as unstable.
            return false;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convert, ViewGroup parent) {
            // Inflates a fresh row on every call and ignores convert, so no tags or listeners
            // carry over from a recycled row.
            View view = View.inflate(getContext(), R.layout.change_gateway_list_item, null);

            GatewayInfo info = getItem(position);

            TextView tvGateway = (TextView) view.findViewById(R.id.fieldGateway);
            tvGateway.setText(info.getDisplayName());

            boolean isTunnel = info.isTunnel();
            
            TextView tvLocation = (TextView) view.findViewById(R.id.fieldGatewayLocation);
            // A null or empty location hides the field so it takes no space.
            if (StringUtils.isNullOrEmpty(info.getLocation())) {
                tvLocation.setVisibility(View.GONE);
            } else {
                tvLocation.setVisibility(View.VISIBLE);
                tvLocation.setText(info.getLocation());
            }

            // Internal gateways never show the preferred flag.
            boolean isPreferred = info.isInternal() ? false : isPreferred(info.getDisplayName());
            view.findViewById(R.id.fieldPreferredFlag).setVisibility(isPreferred ? View.VISIBLE : View.GONE);

            ImageView imPopupMenu = (ImageView) view.findViewById(R.id.fieldAction);
            imPopupMenu.setTag(info);
            // Internal rows get no action icon and no row listener; tunnel rows get the icon, but
            // tapping the row does nothing, leaving View details in the menu.
            if (info.isInternal()) {
                imPopupMenu.setVisibility(View.GONE);
            }
            else {
                imPopupMenu.setVisibility(View.VISIBLE);
                imPopupMenu.setOnClickListener(ChangeGatewayDialog.this);
                if (!isTunnel) {
                    view.findViewById(R.id.fieldGatewayInfo).setTag(info);
                    view.findViewById(R.id.fieldGatewayInfo).setOnClickListener(ChangeGatewayDialog.this);
                }
            }


            return view;
        }
    }
}
