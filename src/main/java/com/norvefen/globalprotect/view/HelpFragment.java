/*
 * Lets the user switch detailed logging on or off and export a support-info zip. The send button
 * first has SupportInfoCollector build the zip, then picks a route. On devices reporting the ARC
 * device-management system feature, it asks for a save location with ACTION_CREATE_DOCUMENT and
 * copies the zip there when onActivityResult returns. On other devices it shares the zip through a
 * FileProvider URI and a chooser. onCreateView initialises the collector's paths before any
 * collection can run. onAttachedTo stores the fragment it was opened from, and
 * getCurrentSubFragment reports that fragment back.
 */
package com.norvefen.globalprotect.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import androidx.annotation.NonNull;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.background.SupportInfoCollector;
import com.norvefen.globalprotect.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HelpFragment extends AbstractEventFragment {

    private static final String LOG_PREFIX = "GPI:HelpFrag: ";
    /**
     * Matches the save-location picker's result in onActivityResult.
     */
    private static final int REQUEST_CODE_PICK_FILE = 101;

    private SupportInfoCollector logCollector = new SupportInfoCollector();
    /**
     * Set once in onCreateView. It decides whether the send button saves the zip to a file or
     * shares it.
     */
    private boolean isChromeDevice = false;
    private AbstractEventFragment returnTarget = null;

    /**
     * Collection failure is only logged; nothing is shown to the user on this path.
     */
    private void shareLogs() {
        if (this.logCollector.collectSupportInfo()) {
            shareLogFile();
        } else {
            Log.ERROR(LOG_PREFIX + "Failed to collect GP log.");
        }
    }

    /**
     * The zip is built before the picker opens, so it already exists when saveLogTo copies it
     * after the user chooses a destination.
     */
    private void pickLogFile() {
        if (this.logCollector.collectSupportInfo()) {
            Log.ERROR(LOG_PREFIX + "Send intent to open file dialog.");
            // The suggested name uses whole seconds, e.g. a timestamp of 1234 gives
            // "GPSupportInfo-1234.zip".
            long ts = System.currentTimeMillis() / 1000L;
            String name = String.format("GPSupportInfo-%d.zip", ts);

            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/zip");
            intent.putExtra(Intent.EXTRA_TITLE, name);
            startActivityForResult(intent, REQUEST_CODE_PICK_FILE);
        } else {
            Log.ERROR(LOG_PREFIX + "Failed to collect GP log.");
        }
    }

    private void shareLogFile() {
        File file = new File(logCollector.getZipFilePath());
        // give the file URI to other app via intent
        Uri uri = FileProvider.getUriForFile(G.appContext, G.GP_FILE_PROVIDER, file);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // Set the MIME type
        sendIntent.setType("application/zip");
        // Create the intent for the chooser
        Intent shareIntent = Intent.createChooser(sendIntent, G.appContext.getString(R.string.send_logs));
        activity.startActivity(shareIntent);

        Log.INFO(LOG_PREFIX + "log sent.");
    }

    /**
     * Copies in 1024-byte chunks until read returns no more bytes. For example, a 2500-byte zip is
     * written as 1024, 1024 and 452 bytes, then read returns -1. Both streams are closed in
     * finally, and the local zip is deleted whether the copy succeeded or failed.
     */
    private void saveLogTo(Uri uri) {
        InputStream fin = null;
        OutputStream fout = null;
        File file = null;
        try {
            file = new File(logCollector.getZipFilePath());
            fin = new FileInputStream(file);
            fout = activity.getContentResolver().openOutputStream(uri);

            byte[] buf = new byte[1024];
            int i;
            while ((i = fin.read(buf)) > 0) {
                fout.write(buf, 0, i);
            }

            Log.DEBUG(LOG_PREFIX + "logs were saved to " + uri.toString());
            this.showResult(R.string.logs_saved);
        } catch (Exception e) {
            Log.ERROR(LOG_PREFIX + "Failed to move log file to " + uri.toString());
            this.showResult(R.string.logs_failed);
        } finally {
            if (fin != null) {
                try { fin.close(); } catch (IOException e) {}
            }
            if (fout != null) {
                try { fout.close(); } catch (IOException e) {}
            }
        }

        if (file != null)
            file.delete();
    }

    /**
     * Reveals the result line under the send button with the given string resource.
     */
    private void showResult(int message) {
        View v = getView();
        TextView tvResult = (TextView)v.findViewById(R.id.tvResult);
        tvResult.setVisibility(View.VISIBLE);
        tvResult.setText(message);
    }

    /**
     * Reads the switch after the click has toggled it. Checked raises the dump level to
     * DUMP_LEVEL_DUMP; unchecked lowers it to DUMP_LEVEL_ERROR.
     */
    private void toggleLogging() {
        View v = getView();
        Switch sw = (Switch)v.findViewById(R.id.swLogging);
        if (sw.isChecked()) {
            Log.DEBUG(LOG_PREFIX + "user enabled log");
            Log.SetDumpLevel(Log.DUMP_LEVEL_DUMP);
        } else {
            Log.DEBUG(LOG_PREFIX + "user disabled log");
            Log.SetDumpLevel(Log.DUMP_LEVEL_ERROR);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        // Other request codes are ignored. A cancelled picker or a missing result intent is only
        // logged.
        if (requestCode == REQUEST_CODE_PICK_FILE) {
            if (resultCode == Activity.RESULT_OK && resultData != null) {
                Uri uri = resultData.getData();
                Log.DEBUG(LOG_PREFIX+"User choose file " + uri.toString());
                saveLogTo(uri);
            } else {
                Log.DEBUG(LOG_PREFIX+"User give up file picker.");
            }
        }
    }

    @Override
    public boolean handlesBackPress() { return true; }

    @Override
    public AbstractEventFragment getCurrentSubFragment() { return returnTarget; }

    @Override
    public boolean onEventResult(int viewState, GPEvent event) {
        return handleEvent(viewState, event);
    }

    @Override
    public @NonNull View onCreateView(LayoutInflater inflater, ViewGroup container,
                                      Bundle savedInstanceState) {
        initTag(LOG_PREFIX);
        View v = inflater.inflate(R.layout.send_logs_frag, container, false);
        setupTitleBar(v, R.string.send_logs);
        v.findViewById(R.id.btnSendLog).setOnClickListener(this);
        this.logCollector.initPaths();

        Switch sw = (Switch) v.findViewById(R.id.swLogging);
        // The switch starts on whenever the current dump level is DUMP_LEVEL_DEBUG or higher.
        sw.setChecked(Log.GetDumpLevel() >= Log.DUMP_LEVEL_DEBUG );
        sw.setOnClickListener(this);

        // On devices with this system feature the button reads "collect logs", and the export
        // saves to a chosen file instead of sharing.
        isChromeDevice = activity.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
        if (isChromeDevice) {
            ((Button)v.findViewById(R.id.btnSendLog)).setText(R.string.collect_logs);
        }
        return v;
    }

    @Override
    public void onAttachedTo(AbstractEventFragment f){
        returnTarget = f;
    }

    @Override
    public void onClick(View v) {
        if (R.id.btnBack == v.getId()) {
            Log.DEBUG(LOG_PREFIX + "user click back");
            activity.navigateBack(this);
        } else if (R.id.swLogging == v.getId()) {
            toggleLogging();
        } else if (R.id.btnSendLog == v.getId()) {
            Log.INFO(LOG_PREFIX + "GP Version " + getString(R.string.version_s));
            if (isChromeDevice) {
                this.pickLogFile();
            } else {
                this.shareLogs();
            }
        }
    }
}
