/*
 * Builds a support archive, GPSupportInfo.zip, from the app's log files. initPaths must run first
 * to derive the log folder, the collection folder and the zip path from Log.GetFileDir().
 * collectSupportInfo recreates the collection folder, removes the old archive, logs device
 * details, dumps logcat to a file and then zips a fixed list of log files, each stored under its
 * base name. A file that cannot be read is logged and skipped, so the archive holds whatever files
 * were present.
 */
package com.norvefen.globalprotect.background;

import android.os.Build;

import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.RootDetector;
import com.norvefen.globalprotect.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SupportInfoCollector {
    /**
     * Used both as the buffered stream size and as the length of each read into the shared buffer.
     */
    private static final int BUFFER_SIZE = 2048;

    private String logDirPath;
    private String zipFilePath; // log zip output filename
    private String logCollectionDir; //tmp dir for log collection;
    /**
     * Reads are BUFFER_SIZE long, so dataBuf must be at least that big. The entry name is the text
     * after the last '/', e.g. ".../files/gp.log" becomes "gp.log"; any failure, such as a missing
     * file, is logged and that file is skipped.
     */
    private void addLogToZip(String logFileName, ZipOutputStream outputStream, byte[] dataBuf, int bufSize){
        Log.INFO("GPI:HelpFrag: Zip log file: " + logFileName);

        try{
            FileInputStream fileInputStream = new FileInputStream(logFileName);
            BufferedInputStream originBufferStream = new BufferedInputStream(fileInputStream, bufSize);
            ZipEntry zipEntry = new ZipEntry(logFileName.substring(logFileName.lastIndexOf("/") + 1));
            outputStream.putNextEntry(zipEntry);
            int count;
            while ((count = originBufferStream.read(dataBuf, 0, BUFFER_SIZE)) != -1) {
                outputStream.write(dataBuf, 0, count);
            }
            originBufferStream.close();
        }catch(Exception ex){
            Log.ERROR("GPI:HelpFrag: zipLogFiles: " + ex.getMessage());
        }
    }
    
    //dump the full output of "logcat -d" to the specified filename. (save to flash card, then zip up later)
    private boolean collectLogcatDump(String lcFilePath){
        if(!StringUtils.isNullOrEmpty(lcFilePath)){
            Log.INFO("GPI:TroubleShouting: collectLogcatDump: logcat -d -v time -f " + lcFilePath + " started.");

            // -d dumps the current buffer and exits, -v time adds timestamps, and -f writes to the
            // given file.
            String cmd="logcat -d -v time -f " + lcFilePath; // the whole log buffer will be saved to file "lcFilePath"
            try {
                // Waits for logcat to finish, so the file is complete before it is zipped.
                Runtime.getRuntime().exec(cmd).waitFor();
                Log.INFO("GPI:TroubleShouting: collectLogcatDump: logcat output ended.");
                return true;

            } catch (Exception ex) {
                Log.ERROR("GPI:TroubleShouting: collectLogcatDump exception: " + ex.getMessage());
            }
        }
        return false;
    }
    /**
     * Writes the root check, OS release, codename, hardware, bootloader, baseband and kernel
     * version to the app log; always returns true.
     */
    private boolean logDeviceInfo(){
        boolean isRooted = RootDetector.isDeviceRooted();
        Log.INFO("### this device is " + (isRooted ? "rooted.":"not rooted.") + " ###");
        Log.INFO("OS Version Release = " + Build.VERSION.RELEASE);
        Log.INFO("OS Codename = " + Build.VERSION.CODENAME);
        Log.INFO("Hardware Info:by - " + Build.MANUFACTURER + "/" + Build.MODEL + "/" + GPRegistry.getDeviceSerialNumber());

        Log.INFO("Bootloader: " + ((null == Build.BOOTLOADER) ? "N/A" : Build.BOOTLOADER));
        Log.INFO("Device Baseband Version: " + Build.getRadioVersion());

        try {
            Log.INFO("GPI:HelpFrag: Kernel Version: " + System.getProperty("os.version"));
        }
        catch(Exception ex){
            Log.ERROR("GPI:HelpFrag: failed get kernel version. ex = " + ex.getMessage());
            Log.INFO("GPI:HelpFrag: Kernel Version: NA");
        }
        return true;
    }

    /**
     * One buffer is reused for every file. True is returned once the loop finishes, even if single
     * files were skipped; false only when creating the output or the loop itself throws.
     */
    private boolean zipLogFiles(List<String>logPathNames, String zipFilePathName){
        ZipOutputStream zipOutStream = null;
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(zipFilePathName);
            zipOutStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
            byte[] dataBuf = new byte[BUFFER_SIZE];

            String logFileName = "";
            for (int index = 0; index < logPathNames.size(); index++) {
                logFileName = logPathNames.get(index);

                addLogToZip(logFileName,zipOutStream,dataBuf,BUFFER_SIZE);
            }

            Log.INFO("GPI:HelpFrag: >>> done with log zip.");
            return true;

        }catch (Exception ex2) {
            Log.ERROR("GPI:HelpFrag: Exception in zipLogFiles:" + ex2.getMessage());
            return false;
        } finally {
            try{
                // Closing the ZipOutputStream writes the archive's central directory, so the zip
                // is only complete after this.
                zipOutStream.close();
            } catch(Exception ex){}
        }
    }
    public String getZipFilePath(){
        return zipFilePath;
    }

    /**
     * Must run before collectSupportInfo or getZipFilePath, which otherwise see null paths.
     * Example: a file dir of "X" gives "X/log_collection/GPSupportInfo.zip".
     */
    public void initPaths(){
        logDirPath = Log.GetFileDir() + "/";
        logCollectionDir = logDirPath + "log_collection/";
        zipFilePath = logCollectionDir + "GPSupportInfo.zip";
    }
    
    public boolean collectSupportInfo(){
       
        // The folder is deleted and recreated, and the old archive is removed separately before a
        // new one is written.
        File dir = new File(logCollectionDir);
        dir.delete();
        dir.mkdir();

        File zipFile = new File(zipFilePath);
        zipFile.delete();

        // Device details are logged before the log files are zipped.
        logDeviceInfo();

        List<String> logFileList = new ArrayList<>();

        // Entries are added to the zip in this order; files that do not exist are skipped by
        // addLogToZip.
        logFileList.add(logDirPath + "gp.log");
        logFileList.add(logDirPath + "gp.old.log");
        logFileList.add(logDirPath + "pan_gp_event.log");
        logFileList.add(logDirPath + "pan_gp_event.log.old");
        logFileList.add(logDirPath + "pan_gp_trb.log");
        logFileList.add(logDirPath + "pan_gp_trb1.log");
        logFileList.add(logDirPath + "pan_gp_diag.log");
        logFileList.add(logDirPath + "pan_gp_trb_cdl.log.old");
        logFileList.add(logDirPath + "pan_gp_trb1_cdl.log.old");
        logFileList.add(logDirPath + "pan_gp_trb_cdl.log");
        logFileList.add(logDirPath + "pan_gp_trb1_cdl.log");
        logFileList.add(logDirPath + "pan_gp_hrpt.xml");
        logFileList.add(logDirPath + "PanProxyAgent.log");
        
        String lcLogFile = logDirPath + "gp_logcat.log";
        // The logcat file is listed only if logcat ran.
        if(collectLogcatDump(lcLogFile)){
            logFileList.add(lcLogFile);
        }
        
        // The result depends only on zipping; a failed logcat dump just leaves that file out.
        return zipLogFiles(logFileList, zipFilePath);
    }
}
