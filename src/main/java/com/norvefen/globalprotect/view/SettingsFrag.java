/*
 * Shows the settings screen, with the effective portal, the connection status, switches for
 * SSL-only tunnelling and fingerprint sign-in, and a clear-cache entry, each row shown only when
 * the configuration allows it. onResume refreshes every part and sets the row visibilities, and
 * the ready flag keeps the switch listener from acting while setChecked restores the saved values.
 * A switch change writes to G.confAgent or G.reg only when the value actually differs. Clicks open
 * the portal change screen or the connection details, or show a confirmation that clears the
 * cached certificate data and reruns onResume.
 */
package com.norvefen.globalprotect.view;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.bean.GPState;
import com.norvefen.globalprotect.bean.SetConfigRequest;
import com.norvefen.globalprotect.background.GPBioAuth;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;

import java.util.Objects;

public class SettingsFrag extends AbstractEventFragment implements CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "GPI:SettingsFrag: ";

    private TextView portalText, statusText;
    private ImageView statusIcon;
    private Switch sslOnlySwitch, fingerprintSwitch;

    /**
     * Stays false while onResume sets switch states through code, so onCheckedChanged does not
     * treat those calls as user changes. It is set to true once the refresh ends.
     */
    private boolean ready = false;
    /**
     * Set by onRequestCompleted. It decides whether a tap on the status text or icon opens
     * ConnectionFragment.
     */
    private boolean online = false;

    @Override
    public boolean handlesBackPress() {
        return true;
    }

    @Override
    public boolean onEventResult(int viewState, GPEvent event) {
        return handleEvent(viewState, event);
    }

    @Override
    @androidx.annotation.Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {

        initTag(TAG);

        View v = inflater.inflate(R.layout.settings, container, false);
        setupTitleBar(v, R.string.settings);

        String portal = G.confAgent.getEffectivePortal();
        // When no portal is set, a setup prompt is shown in its place.
        if (StringUtils.isNullOrEmpty(portal)) {
            portal = activity.getString(R.string.setup_your_portal_address);
        }
        portalText = v.findViewById(R.id.tvPortal);
        ImageView portalIcon = v.findViewById(R.id.ivPortal);
        portalText.setText(portal);
        // A portal that is not editable gets no click listeners, grey text and a hidden icon, so
        // the portal change screen can't be opened from here.
        if (G.confAgent.isPortalEditable()) {
            portalText.setOnClickListener(this);
            portalIcon.setOnClickListener(this);
        } else {
            portalText.setTextColor(getResources().getColor(R.color.battleship_grey));
            portalIcon.setVisibility(View.GONE);
        }

        statusText = v.findViewById(R.id.tvStatus);
        statusText.setOnClickListener(this);
        statusIcon = v.findViewById(R.id.ivStatus);
        statusIcon.setOnClickListener(this);

        sslOnlySwitch = v.findViewById(R.id.swSSLOnly);
        sslOnlySwitch.setOnCheckedChangeListener(this);

        fingerprintSwitch = v.findViewById(R.id.swFingerprint);
        fingerprintSwitch.setOnCheckedChangeListener(this);

        View clearAuthCacheView = v.findViewById(R.id.clearAuthCache);
        clearAuthCacheView.setOnClickListener(this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        postHideKeyboard();
        // The status text and the online flag are refreshed from the current view state before the
        // rows are rebuilt.
        onRequestCompleted(G.gpControl.getViewState());

        // Guarded because the view fields are set only in onCreateView. The portal is read again
        // on every resume.
        if (portalText != null) {
            String portal = G.confAgent.getEffectivePortal();
            if (StringUtils.isNullOrEmpty(portal)) {
                portal = activity.getString(R.string.setup_your_portal_address);
            }
            portalText.setText(portal);
        }
        // Must be false before the update*Visibility calls, because they call setChecked, which
        // fires onCheckedChanged.
        ready = false;

        int vpnVisibility = updateVpnVisibility();
        int fpVisibility = updateFingerprintVisibility();
        // The clear-cache row appears only when getCertificateAlias() is non-empty and differs
        // from getCertAlias(). For example, aliases "a" and "b" show it, and two equal aliases
        // hide it.
        boolean certPasswordAvailable = !StringUtils.isNullOrEmpty(G.confAgent.getCertificateAlias())
                && !Objects.equals(G.confAgent.getCertificateAlias(), G.confAgent.getCertAlias());
        int certPasswordVisibility = certPasswordAvailable ? View.VISIBLE : View.GONE;
        // The Preference header and its container are shown if at least one of the three rows is
        // visible. All three GONE hides both.
        int preferenceVisibility = (vpnVisibility == View.VISIBLE)
                || (fpVisibility == View.VISIBLE)
                || (certPasswordVisibility == View.VISIBLE)
                ? View.VISIBLE : View.GONE;

        getView().findViewById(R.id.tvPreference).setVisibility(preferenceVisibility);
        getView().findViewById(R.id.llPreference).setVisibility(preferenceVisibility);
        getView().findViewById(R.id.layoutVPN).setVisibility(vpnVisibility);
        getView().findViewById(R.id.layoutFingerprint).setVisibility(fpVisibility);
        getView().findViewById(R.id.clearAuthCache).setVisibility(certPasswordVisibility);

        ready = true;
    }


    @Override
    protected void onRequestCompleted(final int state) {
        // Relies on statusText and statusIcon, which are set in onCreateView.
        int stringId = GPState.getViewStateStringResId(state);
        statusText.setText(getString(stringId));
        // Online only when getStatus() returns exactly STATUS_Connected. This also decides whether
        // tapping the status opens ConnectionFragment.
        online = (GPState.STATUS_Connected == G.gpControl.getStatus());
        int colorId = online ? R.color.gradient_dark_blue : R.color.dark;
        statusText.setTextColor(activity.getResources().getColor(colorId));
        statusIcon.setVisibility(online ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // Ignores changes while ready is false, which is during onResume's own setChecked calls.
        if (ready) {
            switch (compoundButton.getId()) {
                case R.id.swSSLOnly:
                    setSslOnly(checked);
                    break;
                case R.id.swFingerprint:
                    setFingerprintEnabled(checked);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                Log.DEBUG("GPI:SettingsFrag: user click back");
                activity.navigateBack(this);
                break;

            case R.id.ivPortal:
            case R.id.tvPortal:
                Log.DEBUG("GPI:SettingsFrag: user click portal");
                PortalChangeFrag portalChange = new PortalChangeFrag();
                portalChange.setRootView("settings");
                activity.replaceFragment(portalChange);
                break;

            case R.id.ivStatus:
            case R.id.tvStatus:
                // Uses the flag from the last onRequestCompleted. A tap while offline only logs.
                if (online) {
                    Log.DEBUG("GPI:SettingsFrag: user click connection status when online");
                    ConnectionFragment connection = new ConnectionFragment();
                    activity.replaceFragment(connection);
                } else {
                    Log.DEBUG("GPI:SettingsFrag: user click connection status when offline");
                }
                break;
            case R.id.clearAuthCache:
                Log.DEBUG("GPI:SettingsFrag: user click Clear cache for the certificate auth");
                showClearCacheDialog();
                break;
        }
    }

    private int updateFingerprintVisibility() {
        int visibility = View.GONE;
        // The fingerprint row needs password-only mode, bio support in the agent and the platform
        // reporting "ok". Any other state string leaves the row GONE and the switch unchanged.
        if (G.confAgent.isPasswordOnlyMode() && G.confAgent.isBioAuthSupported()) {
            String state = GPBioAuth.isFingerprintAvailable();
            Log.DEBUG("GPI:SettingsFrag: Android fingerprint state: " + state);
            if ("ok".equals(state)) {
                visibility = View.VISIBLE;
                boolean enabled = G.confAgent.isBioAuthEnabled();
                // Called while ready is false, so it does not re-enter setFingerprintEnabled.
                fingerprintSwitch.setChecked(enabled);
                Log.DEBUG(String.format("GPI:SettingsFrag: BIO auth is %s in GP", (enabled ? "enabled" : "disabled")));
            }
        }
        return visibility;
    }

    private int updateVpnVisibility() {
        int visibility = View.GONE;
        // When SSL-only selection is off, the row stays GONE and the switch keeps its previous
        // state.
        if (G.confAgent.isSslOnlySelection()) {
            visibility = View.VISIBLE;
            boolean sslOnly = G.reg.isSslOnly();
            sslOnlySwitch.setChecked(sslOnly);
        }
        return visibility;
    }

    private void setFingerprintEnabled(boolean enable) {
        // Writes only on a real change, so repeating the current value does nothing.
        if (G.confAgent.isBioAuthEnabled() != enable) {
            Log.DEBUG("GPI:SettingsFrag: user set fingerprint to " + (enable ? "enable" : "disable"));
            G.confAgent.setBioAuthEnabled(enable);
        }
    }

    private void setSslOnly(boolean sslOnly) {
        // The registry value and the config command to the service are changed together, and only
        // when the value differs.
        if (G.reg.isSslOnly() != sslOnly) {
            Log.DEBUG("GPI:SettingsFrag: user set SSL only to " + (sslOnly ? "enable" : "disable"));
            G.reg.setSslOnly(sslOnly);
            G.gpControl.sendCommand(SetConfigRequest.useSslTunnel(sslOnly));
        }
    }

    private void showClearCacheDialog() {
        Log.DEBUG("GPI:SettingsFrag: Show confirmation dialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.clear_authentication_cache);
        builder.setMessage(R.string.clear_cached_authentication_confirmation);
        builder.setNegativeButton(R.string.cancel, (dialog, which) ->
                Log.DEBUG("GPI:SettingsFrag: Don't clear the cache certificate alias"));

        // Both the cached flag and the client cert alias are cleared for the raw portal. Then
        // onResume is called directly to recompute the rows from the updated state.
        builder.setPositiveButton(R.string.clear, (dialog, which) -> {
            Log.DEBUG("GPI:SettingsFrag: Confirmation is clicked for clearing certificate alias.");
            G.reg.setCertificateCached(G.confAgent.getPortalRaw(), false);
            G.reg.clearClientCertAlias(G.confAgent.getPortalRaw());
            onResume();
        });

        builder.setCancelable(true);
        builder.show();
    }

}
