/*
 * Displays live connection details as a fixed, non-clickable list of eleven label/value rows, and
 * refreshes them roughly every five seconds while the fragment is started. onCreateView creates
 * the placeholder rows in the order the ROW_ constants expect and binds them to InfoAdapter.
 * onStart requests status and starts a Handler loop in which RefreshTask and scheduleRefresh
 * re-request status and re-post each other. onStop ends the loop by removing the callback and
 * clearing refreshTask. Status results reach handleEvent, which hands each SessionStatusEvent to
 * updateRows to rewrite the row values through the format helpers. The back button navigates using
 * backTarget and falls back to a new SettingsFrag when none is set.
 */
package com.norvefen.globalprotect.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.bean.GatewayInfo;
import com.norvefen.globalprotect.bean.GPState;
import com.norvefen.globalprotect.bean.SessionStatusEvent;
import com.norvefen.globalprotect.background.MyBroadcastReceiver;
import com.norvefen.globalprotect.background.StatusRequester;
import com.norvefen.globalprotect.util.RootDetector;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ConnectionFragment extends AbstractEventFragment {
    private static final String TAG = "GPI:ConnectionFrag ";

    // List rows
    private static final int ROW_STATUS = 0;
    /**
     * Each ROW_ value is the position addDefaultRows gives that row, so updateRows can index
     * infoRows directly; adding or reordering rows means keeping both in step.
     */
    private static final int ROW_NETWORK = 1;
    private static final int ROW_LOCAL_ADDR = 2;
    private static final int ROW_GATEWAY = 3;
    private static final int ROW_GATEWAY_LOCATION = 4;
    private static final int ROW_PROTOCOL = 5;
    private static final int ROW_UPTIME = 6;
    private static final int ROW_BYTES = 7;
    private static final int ROW_PACKETS = 8;
    private static final int ROW_ERRORS = 9;
    private static final int ROW_LIFETIME = 10;
    // Units
    private static final int KILO = 1000;
    private static final int MEGA = KILO * KILO;
    private static final int GIGA = MEGA * KILO;
    /**
     * GIGA is 1,000,000,000 and still fits in an int, but a thousand times that would overflow, so
     * TERA is computed and kept as a double.
     */
    private static final double TERA = (double) GIGA * KILO;

    /**
     * Created in onCreateView with the no-argument constructor, so it posts to the looper of the
     * thread that created it.
     */
    private Handler handler;
    /**
     * Non-null only between onStart and onStop; scheduleRefresh treats it as the switch that keeps
     * the refresh loop going.
     */
    private RefreshTask refreshTask;

    // Created lazily on first use
    private DecimalFormat kbFormat;
    private DecimalFormat mbFormat;
    private DecimalFormat gbFormat;
    private DecimalFormat tbFormat;
    private String byteUnit;

    private List<InfoRow> infoRows;
    private InfoAdapter infoAdapter;

    private AbstractEventFragment backTarget = null; // used for going back to the right fragment
    /**
     * Set in onCreateView from the default locale, so formatCount groups digits the local way:
     * 1234567 prints as 1,234,567 under a US locale.
     */
    private NumberFormat numberFormat;

    private class InfoRow {
        private String label;
        private String value;

        public InfoRow(String label, String value) {
            this.label = label;
            this.value = value;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * getView inflates a new row view on every call instead of reusing the recycled one, then
     * copies the label and value of the InfoRow at that position. That is why in-place setValue
     * changes show up after notifyDataSetChanged. Item ids are simply positions, which is why
     * hasStableIds reports false.
     */
    private class InfoAdapter extends ArrayAdapter<InfoRow> {

        public InfoAdapter(Context context, int resource, List<InfoRow> objects) {
            super(context, resource, objects);
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View itemView = View.inflate(getContext(), R.layout.connection_list_item, null);

            InfoRow row = getItem(position);
            TextView tvLabel = itemView.findViewById(R.id.tvLabel);
            tvLabel.setText(row.getLabel());
            TextView tvValue = itemView.findViewById(R.id.tvValue);
            tvValue.setText(row.getValue());
            return itemView;
        }

    }

    /**
     * Each run asks for fresh status and re-posts itself through scheduleRefresh, so the loop
     * continues until onStop clears refreshTask.
     */
    private class RefreshTask implements Runnable {
        private ConnectionFragment fragment;

        public RefreshTask(ConnectionFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            // Request the update
            fragment.scheduleRefresh();
        }
    }

    /**
     * The label resource is resolved once, when the row is added; only the value changes
     * afterwards.
     */
    private void addInfoRow(int label, String value) {
        infoRows.add(new InfoRow(activity.getString(label), value));
    }

    /**
     * Picks the largest whole unit and truncates: 90000 gives 1 day, 7200 gives 2 hours, and 150
     * gives 2 minutes. Zero gives an empty string. Any other value under 60, negative ones
     * included, shows as 1 minute because of Integer.max.
     */
    private String formatRemaining(int secondsInput) {
        int minutes;
        int hours;
        int days;

        if (secondsInput == 0)
            return "";

        days = secondsInput / 86400;
        if (days > 0) {
            return String.valueOf(days) + " " + getString(R.string.days_remaining);
        }

        hours = secondsInput / 3600;
        if (hours > 0) {
            return String.valueOf(hours) + " " + getString(R.string.hours_remaining);
        }

        minutes = secondsInput / 60;
        return String.valueOf(Integer.max(1, minutes)) + " " + getString(R.string.minutes_remaining);
    }

    /**
     * Returns an empty string for a null gateway or for one without an address. Otherwise it
     * returns the address alone, or "description (address)" when a description exists.
     */
    private String formatGateway(GatewayInfo gateway) {
        String text = "";
        if (gateway == null)
            return text;

        if (StringUtils.isNullOrEmpty(gateway.getGateway()))
            return text;

        if (!StringUtils.isNullOrEmpty(gateway.getDescription())) {
            text = String.format("%s (%s)", gateway.getDescription(), gateway.getGateway());
        } else {
            text = gateway.getGateway();
        }
        return text;
    }

    /**
     * An empty IPv4 address yields the IPv6 value as it is, which may itself be empty; when both
     * are present they are joined by the separator from RootDetector.lineSeparator().
     */
    private String formatLocalAddress(SessionStatusEvent statusEvent) {
        String ipv4 = statusEvent.getLocalIp();
        String ipv6 = statusEvent.getLocalIpv6();

        if (StringUtils.isNullOrEmpty(ipv4))
            return ipv6;

        if (StringUtils.isNullOrEmpty(ipv6))
            return ipv4;

        return ipv4 + RootDetector.lineSeparator() + ipv6;
    }

    /**
     * Unparseable input counts as zero. The value is divided by the largest decimal unit not above
     * it and shown with at most one decimal, with a trailing zero dropped. For example, 1536 gives
     * 1.5 with the kb unit and 2000000 gives 2 with the mb unit, while anything under 1000 is
     * truncated to whole bytes.
     */
    private String formatBytes(String value) {
        double d;

        try {
            d = Double.parseDouble(value);
        } catch (NumberFormatException exc) {
            d = 0;
        }

        if (d < KILO) {
            // Each unit's text is read from resources the first time it is needed and becomes the
            // literal suffix of that DecimalFormat pattern; later calls reuse it.
            if (byteUnit == null)
                byteUnit = getString(R.string.b);
            return String.valueOf((int) d) + " " + byteUnit;
        } else if (d < MEGA) {
            if (kbFormat == null)
                kbFormat = new DecimalFormat("#.# " + getString(R.string.kb));
            return kbFormat.format(d / KILO);
        } else if (d < GIGA) {
            if (mbFormat == null)
                mbFormat = new DecimalFormat("#.# " + getString(R.string.mb));
            return mbFormat.format(d / MEGA);
        } else if (d < TERA) {
            if (gbFormat == null)
                gbFormat = new DecimalFormat("#.# " + getString(R.string.gb));
            return gbFormat.format(d / GIGA);
        } else {
            if (tbFormat == null)
                tbFormat = new DecimalFormat("#.# " + getString(R.string.tb));
            return tbFormat.format(d / TERA);
        }
    }

    /**
     * Strings that do not parse as a long are returned unchanged, so non-numeric counter text is
     * still shown as received.
     */
    private String formatCount(String s) {
        long count;

        try {
            count = Long.parseLong(s);
        } catch (NumberFormatException exc) {
            return s;
        }

        return numberFormat.format(count);
    }

    /**
     * Only the exact, case-sensitive "Connected" status is replaced by the localized string; any
     * other status text is shown as received.
     */
    private String formatStatus(String status) {
        if ("Connected".equals(status))
            return getString(R.string.connected);
        return status;
    }

    /**
     * Seconds are rendered as HH:mm:ss in UTC so the device time zone adds no offset: 3725 gives
     * 01:02:05. Hours do not wrap at 24, so 90000 gives 25:00:00.
     */
    private String formatUptime(String str) {

        if (StringUtils.isNullOrEmpty(str))
            return "";

        try {

            // The 1000L factor makes the product a long, so large second counts do not overflow an
            // int. Input outside the int range still fails parseInt, is caught below and gives an
            // empty uptime.
            long millisec = Integer.parseInt(str) * 1000L;
            // Format the time
            SimpleDateFormat sdf = new SimpleDateFormat(":mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return String.format(Locale.US, "%02d", millisec / 3600000L) + sdf.format(new Date(millisec));
        } catch (NumberFormatException exc) {
            Log.ERROR("GPI:ConnectionFrag: exception: " + exc);
            return "";
        }

    }

    private void setupList(View top) {
        // The adapter wraps infoRows itself, so updateRows only changes the InfoRow objects and
        // notifies the adapter instead of rebuilding the list.
        infoAdapter = new InfoAdapter(getContext(), R.layout.connection_list_item, infoRows);
        ListView infoList = top.findViewById(R.id.listView);
        infoList.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        infoList.setChoiceMode(ListView.CHOICE_MODE_NONE);
        infoList.setClickable(false);
        infoList.setAdapter(infoAdapter);
    }

    /**
     * Values start as a single space until the first status result arrives; the add order must
     * match the ROW_ constants.
     */
    private void addDefaultRows() {
        addInfoRow(R.string.status, " ");
        addInfoRow(R.string.network, " ");
        addInfoRow(R.string.local_addr, " ");
        addInfoRow(R.string.gateway, " ");
        addInfoRow(R.string.gateway_location, " ");
        addInfoRow(R.string.protocol, " ");
        addInfoRow(R.string.uptime, " ");
        addInfoRow(R.string.bytes_in_out, " ");
        addInfoRow(R.string.packets_in_out, " ");
        addInfoRow(R.string.error_packets_in_out, " ");
        addInfoRow(R.string.login_lifetime, " ");
    }

    /**
     * Overwrites every row value from one status event and then redraws the list once. Rows that
     * depend on the gateway fall back to empty text when the event has no gateway. The lifetime
     * row falls back to 0, which formatRemaining turns into an empty string.
     */
    private void updateRows(SessionStatusEvent statusEvent) {
        GatewayInfo gateway = statusEvent.getGatewayInfo();
        infoRows.get(ROW_STATUS).setValue(formatStatus(statusEvent.getStatus()));
        // The network name comes from MyBroadcastReceiver's static state, not from the status
        // event.
        infoRows.get(ROW_NETWORK).setValue(MyBroadcastReceiver.getSsid());
        infoRows.get(ROW_LOCAL_ADDR).setValue(formatLocalAddress(statusEvent));
        infoRows.get(ROW_GATEWAY).setValue(formatGateway(gateway));
        infoRows.get(ROW_GATEWAY_LOCATION).setValue(gateway != null ? gateway.getLocation() : "");
        infoRows.get(ROW_PROTOCOL).setValue(statusEvent.getProtocol());
        infoRows.get(ROW_UPTIME).setValue(formatUptime(statusEvent.getUptime()));
        infoRows.get(ROW_BYTES).setValue(formatBytes(statusEvent.getByteReceived()) + " / " + formatBytes(statusEvent.getByteSent()));
        infoRows.get(ROW_PACKETS).setValue(formatCount(statusEvent.getPacketReceived()) + " / " + formatCount(statusEvent.getPacketSent()));
        infoRows.get(ROW_ERRORS).setValue(formatCount(statusEvent.getIncorrectPacketReceived()) + " / " + formatCount(statusEvent.getIncorrectPacketSent()));
        infoRows.get(ROW_LIFETIME).setValue(formatRemaining(gateway != null ? gateway.getRemainingLifetime() : 0));

        // Notify listener(s) that data has changed
        infoAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean isTitleHidden() {
        return true;
    }

    @Override
    public boolean handlesBackPress() {
        return true;
    }

    @Override
    public AbstractEventFragment getCurrentSubFragment() {
        return backTarget; // Return the subfragment, if any
    }

    @androidx.annotation.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initTag(TAG);
        // The rows, the handler and the number format are created here, before addDefaultRows and
        // setupList, which rely on infoRows.
        infoRows = new LinkedList<>();
        handler = new Handler();
        numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
        View ret = inflater.inflate(R.layout.connection, container, false);
        setupTitleBar(ret, R.string.connection);
        addDefaultRows();
        setupList(ret);

        return ret;
    }

    @Override
    public void onAttachedTo(AbstractEventFragment parent) {
        // Stores the parent so that the back button returns to it through getCurrentSubFragment.
        backTarget = parent; // store reference to enable back navigation
    }

    @Override
    public void onResume() {
        super.onResume();
        postHideKeyboard();
    }

    @Override
    public void onStart() {
        super.onStart();
        postHideKeyboard();
        // Status is requested once right away, and scheduleRefresh requests it again before
        // posting the first delayed run. refreshTask must be assigned first, because
        // scheduleRefresh does nothing while it is null.
        StatusRequester.requestStatus();
        refreshTask = new RefreshTask(this);
        scheduleRefresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the queued run stops the loop now; clearing refreshTask makes scheduleRefresh
        // do nothing until onStart creates a new task.
        handler.removeCallbacks(refreshTask);
        refreshTask = null;
    }

    /**
     * Each call requests status and queues refreshTask to run in 5 seconds, and that run calls
     * back here; the null check lets onStop end this cycle.
     */
    public void scheduleRefresh() {
        if (refreshTask != null) {
            StatusRequester.requestStatus();
            handler.postDelayed(refreshTask, 5000L); // Approx once per 5 secs
        }
    }

    /**
     * Returns false for fragment requests and for any state other than VIEW_CONNECTED. Otherwise
     * it returns true, and refreshes the rows only when the result is a status event, which is
     * then cast to SessionStatusEvent.
     */
    public boolean handleEvent(int state, GPEvent pushedEvent, GPEvent resultEvent) {
        Log.DEBUG(logTag + "handle event");
        if (pushedEvent != null && pushedEvent.isFragmentRequest()) {
            return false;
        }
        if (state != GPState.VIEW_CONNECTED) {
            return false;
        }

        if (resultEvent != null && resultEvent.getId() == GPEvent.EVT_STATUS) {
            SessionStatusEvent statusEvent = (SessionStatusEvent) resultEvent;
            updateRows(statusEvent);
        }
        return true;
    }

    @Override
    public void onClick(View src) {
        if (R.id.btnBack == src.getId()) {
            // When onAttachedTo has recorded no parent, a new SettingsFrag is set as the back
            // target, so getCurrentSubFragment is non-null when navigateBack runs.
            if (getCurrentSubFragment() == null) {
                onAttachedTo(new SettingsFrag());
            }
            activity.navigateBack(this);
        }
    }

}
