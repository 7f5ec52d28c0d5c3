/*
 * Gathers signs that the device is rooted: test-keys build tags, known superuser package files on
 * the system partition, whether an su process can be started, and a scan of PATH. isDeviceRooted
 * runs the tag, file and su checks in a fixed order and stops at the first hit, and the su result
 * is cached in static fields for the life of the process. scanPathForSu, canRemountSystem and
 * isOwnedByRoot run shell commands through execCommand, which returns a command's standard output
 * or null on error.
 */
package com.norvefen.globalprotect.util;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RootDetector {

    /**
     * Counts the remount as possible whenever the output lacks "not permit"; execCommand reads
     * only standard output, so text on the error stream is not seen.
     */
    static boolean canRemountSystem() {
        boolean remountOk = false;

        Log.DEBUG("TBD, add check remount");

        String cmd = "mount -o remount,rw /system ";
        if (!execCommand(cmd).contains("not permit"))
            remountOk = true;

        return remountOk;
    }

    /**
     * Any occurrence of "root" in the listing, whether owner, group or part of the name, counts as
     * root ownership.
     */
    static boolean isOwnedByRoot(String fpath) {
        Log.DEBUG("TBD, add check su access code... return true");
        String cmd = "ls -l " + fpath;
        String output = execCommand(cmd);
        return output != null && output.contains("root");
    }

    /**
     * Runtime.exec splits the command on whitespace without a shell, so pipes and quoting are not
     * interpreted.
     */
    public static String  execCommand(String command) {
            Process process = null;
            try {
                process = Runtime.getRuntime().exec(command);
                StringBuffer sb = new StringBuffer();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream())
                );

                char []buffer = new char[5000];
                int length = 0;
                do {
                    // read returns -1 at end of stream, which ends the loop; output gathers in
                    // chunks of up to 5000 characters.
                    length = bufferedReader.read(buffer);
                    if (length <=0 )
                        break;
                    sb.append(buffer, 0, length);
                } while(true);

                bufferedReader.close();

                // Waiting only after all output is read keeps the child from stalling on a full
                // output pipe.
                process.waitFor();
                return sb.toString();
            } catch (Exception e){
                // On any failure the child's streams are closed and null is returned, so callers
                // never get partial output.
                if (process != null) {
                    try {
                        process.getInputStream().close();
                        process.getOutputStream().close();
                        process.getErrorStream().close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return null;

            }

    }

    /**
     * Shared cache for hasSuBinary; once suChecked is true, suAvailable is returned without
     * running anything.
     */
    static boolean suChecked = false;
    static boolean suAvailable = false;
    /**
     * Set to true by markRemountDone and never cleared here.
     */
    public static boolean remountDone = false;

    public static boolean hasSuBinary() {

        // only check once
        if (!suChecked) {
            // The flag is set before the probe, so even a failed probe is cached and never
            // retried.
            suChecked = true;
        } else {
            return suAvailable;
        }


        Process process = null;

        try {
            // Availability means only that the su process started; its exit status and output are
            // not examined.
            process = Runtime.getRuntime().exec("su");
            suAvailable = true;
        } catch (Exception e){
            suAvailable = false;
            if (process != null) {
                try {
                    process.getInputStream().close();
                    process.getOutputStream().close();
                    process.getErrorStream().close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }
        return suAvailable;
    }

    public static boolean fileExists(String filePath) {
        File f = new File(filePath);
        return f.exists();
    }

    public static String lineSeparator() {
        // Falls back to "\n" when the system property is not set.
        String s = System.getProperty("line.separator");
        if (s == null) {
            return "\n";
        } else {
            return s;
        }
    }

    public static boolean scanPathForSu(String userId) {
        Map<String, String> env = System.getenv();
        String pathString = null;
        boolean foundSu = false;
        String foundBinaryName = null;
        String foundBinaryPath = null;

        // A user id of "0" counts as rooted at once, without looking at PATH.
        if (userId.equals("0"))
            return true;

        Set<String> keys = env.keySet();
        for (String key: keys) {
            Log.DEBUG("enviroment name:"+ key + ", enviroment value:" + env.get(key));
            if (key.equals("PATH")) {
                pathString = env.get(key);
                break;
            }

        }

        if (pathString != null) {
            // The HashSet drops duplicate directories but fixes no order, so which of several su
            // copies is found is unspecified; every directory is searched for "su" before any is
            // searched for "supersu".
            Set<String> pathDirs = new HashSet<String>(Arrays.asList(pathString.split(":")));
            String path="";

            for (String s : pathDirs) {

                path = s + "/su";
                if (fileExists(path)) {
                    foundSu = true;
                    foundBinaryName = "su";
                    foundBinaryPath = s + "/su";

                    break;
                }
            }

            if (!foundSu) {
                for (String s : pathDirs) {

                    path = s + "/supersu";
                    if (fileExists(path)) {
                        foundSu = true;
                        foundBinaryName = "supersu";
                        foundBinaryPath = s + "/supersu";

                        break;
                    }
                }

            }

            // the checks below are only logged, the result stays false
            Log.DEBUG("check "+foundBinaryName+" access");
            if (isOwnedByRoot(foundBinaryPath)) {
                Log.DEBUG("check su access ok, device rooted");
            }

            Log.DEBUG("check if remount fs works ...");
            if (canRemountSystem()) {
                Log.DEBUG("check remount return true, device rooted");
            }

        }

        // Any user id other than "0" returns false, whatever the scan and checks above found.
        return false;
    }

    public static boolean isDeviceRooted() {
        // Checks run as build tags, superuser package, su launch, then the Voodoo package; the
        // first true result returns.
        if (hasTestKeys())
            return true;

        if (hasSuperuserApk())
            return true;

        if (hasSuBinary())
            return true;

        if (hasVoodooApk())
            return true;

        return false;
    }

    public static boolean hasSuperuserApk() {
        // Both capitalisations of the package name are tried, and an exception while checking a
        // path counts as the file being absent.
        try {
            if (new File("/system/app/Superuser.apk").exists()) {
                return true;
            }
        } catch (Exception e) {
        }

        try {
            if (new File("/system/app/SuperUser.apk").exists()) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    public static boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean hasVoodooApk() {
        try {
            if (new File("/system/app/VoodooOTARootKeeper.apk").exists()) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    public static void markRemountDone() {
        remountDone = true;
    }

}
