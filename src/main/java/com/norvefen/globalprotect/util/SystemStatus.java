/*
 * Gathers device load figures into one comma-separated key=value report. runTopCommand must run
 * first: it executes top and keeps, in shared fields, the last output lines containing "Mem:",
 * "cpu " and "norvefen", which the getters then parse. getStateReport combines overall CPU usage
 * (from top's %cpu and %idle figures, or per-core cpufreq scaling when sysfs has it), the norvefen
 * line's CPU figure, memory totals converted to gigabytes, this process's memory from
 * Debug.MemoryInfo, and data-partition sizes from StatFs. Parse failures inside the getters are
 * logged and reported as -1 or -1G.
 */
package com.norvefen.globalprotect.util;

import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

public class SystemStatus  {
    final String TAG = "PanEndpointState";
    /**
     * 2^30 bytes, used to turn StatFs byte counts into gigabytes.
     */
    final int BYTES_PER_GIGABYTE = 1073741824;
    /**
     * These three lines stay empty until runTopCommand fills them, and each later top iteration
     * overwrites the earlier value.
     */
    String memLine = "";
    String cpuLine = "";
    String gpLine = "";
    /**
     * Starts at 1 and is replaced by getCpuUsage from the %cpu field; it is the divisor for
     * average usage.
     */
    int coreCount = 1;
    int cpuIndex = 0;

    /**
     * At most two decimals and trailing zeros dropped, e.g. 3.70 formats as "3.7" and 4.0 as "4";
     * the decimal separator follows the default locale.
     */
    DecimalFormat formatter = new DecimalFormat("####.##");

    /**
     * The last character is the unit and the rest the number: K divides by 1024*1024, M by 1024,
     * any other unit is kept as is; e.g. "3882716K" gives 3.70 and "3.7G". Null or empty gives
     * "1G", unparsable text "-1G".
     */
    String parseToGigabytes(String value) {
        float gigs = 1;
        try {
            if (StringUtils.isNullOrEmpty(value)) {
                gigs = 1;
            } else {
                gigs = Float.parseFloat(value.substring(0, value.length() - 1));
                char suffix = value.charAt(value.length() - 1);

                if (Character.toUpperCase(suffix) == 'K') {
                    gigs = gigs / (1024 * 1024);
                } else if (Character.toUpperCase(suffix) == 'M') {
                    gigs = gigs / (1024);
                }
            }
        } catch (Exception ex) {
            Log.LOG_ERROR(TAG, "failed to convert to GB:" + android.util.Log.getStackTraceString(ex));
            return "-1G";
        }

        return formatter.format(gigs) + "G";
    }

    /**
     * Example: tokens "800%cpu" and "750%idle" give 8 cores and 750 idle; without cpufreq the
     * result is 100 - 750/8 = 90.63, i.e. "90.63".
     */
    String getCpuUsage() {
        int cpuIdle = 0;
        try {
            StringTokenizer tokens = new StringTokenizer(cpuLine, " ");
            while (tokens.hasMoreTokens()) {
                String seg = tokens.nextToken();
                if (seg != null) {
                    if (seg.contains("%cpu")) {
                        // Strips the four characters of "%cpu" and the five of "%idle"; a total of
                        // 800% means 8 cores.
                        coreCount = Integer.parseInt(seg.substring(0, seg.length() - 4)) / 100;
                    } else if (seg.contains("%idle")) {
                        cpuIdle = Integer.parseInt(seg.substring(0, seg.length() - 5));
                    }
                }
            }
        } catch (Exception e) {
            Log.LOG_ERROR(TAG, "failed to find number of cpu cores:" + android.util.Log.getStackTraceString(e));
            return "-1";
        }

        // Without cpufreq data the idle percentage reported by top is used
        int totalUsage = cpuIdle;
        // With cpufreq each core's usage is its frequency headroom, 100 at minimum and 0 at
        // maximum, so e.g. cores at 100 and 0 give 100 - 100/2 = 50; the int cast truncates after
        // each addition.
        if (isCpuFreqAvailable()) {
            CpuCoreInfo[] cpuCores = new CpuCoreInfo[coreCount];
            totalUsage = 0;
            for (int i = 0; i < coreCount; i++) {
                cpuCores[i] = readCpuCore(i);
                totalUsage = (int) (totalUsage + cpuCores[i].usage);
            }
        }

        return formatter.format(100.0 - totalUsage * 1.0 / coreCount);
    }

    String getDiskAvailable() {
        // Available blocks times block size of the data partition, in gigabytes; getDiskTotal does
        // the same with the total block count.
        StatFs statFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        long free = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
        return formatter.format(free * 1.0 / BYTES_PER_GIGABYTE) + "G";
    }

    String getDiskTotal() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        long total = statFs.getBlockCountLong() * statFs.getBlockSizeLong();
        return formatter.format(total * 1.0 / BYTES_PER_GIGABYTE) + "G";
    }

    /**
     * Splits the top line on whitespace and takes field index 9 as the CPU figure, so it depends
     * on top's column layout; an empty line returns "1", a parse failure "-1".
     */
    String getGpCpuUsage() {
        try {
            if (StringUtils.isNullOrEmpty(gpLine)) {
                return "1";
            }
            String[] usage = gpLine.split("\\s+");
            String gpCpu = usage[9];
            return formatter.format(Float.parseFloat(gpCpu));
        } catch (Exception e) {
            Log.LOG_ERROR(TAG, "failed to parse GP cpu usage data:" + android.util.Log.getStackTraceString(e));
            return "-1";
        }
    }

    String getGpMemoryUsage() {
        try {
            Debug.MemoryInfo myInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(myInfo);

            // MemoryInfo totals are in kilobytes, and total memory in gigabytes times 1024*1024 is
            // also kilobytes, so the result is a fraction: 200000 kB of a 4G device gives about
            // 0.05.
            long gpMemUsed = (long) myInfo.getTotalPrivateDirty() + myInfo.getTotalPrivateClean();
            String HwTotalMem = getMemoryTotal();
            float totalHwMem = Float.parseFloat(HwTotalMem.substring(0, HwTotalMem.length() - 1));
            Log.LOG_DEBUG(TAG, "GP memory used=" + gpMemUsed + " total mem=" + totalHwMem);
            return formatter.format(gpMemUsed / (totalHwMem * 1024 * 1024));
        } catch (Exception ex) {
            Log.LOG_ERROR(TAG, "failed to parse GP memory usage data:" + android.util.Log.getStackTraceString(ex));
            return "-1";
        }
    }

    /**
     * "Mem: 3882716K total, 3611020K used, ..." splits on runs of colons, spaces and commas into
     * Mem, 3882716K, total, 3611020K, used, so index 1 is the total and index 3 the used amount.
     */
    String getMemoryTotal() {
        try {
            if (StringUtils.isNullOrEmpty(memLine)) {
                return "-1G";
            }
            // The trimmed line is written back to the field; without it a leading space would add
            // an empty first element and shift every index by one.
            memLine = memLine.trim();
            String[] usage = memLine.split("[: ,]+");
            String total = usage[1];
            if (StringUtils.isNullOrEmpty(total)) {
                return "-1G";
            }

            return parseToGigabytes(total);
        } catch (Exception e) {
            Log.LOG_ERROR(TAG, "failed to parse total memory data:" + android.util.Log.getStackTraceString(e));
            return "-1G";
        }
    }

    String getMemoryUsed() {
        try {
            if (StringUtils.isNullOrEmpty(memLine)) {
                return "-1G";
            }
            // This split does not trim, so it relies on getMemoryTotal having trimmed memLine
            // first, as getStateReport does.
            String usage[] = memLine.split("[: ,]+");
            String used = usage[3];
            if (StringUtils.isNullOrEmpty(used)) {
                return "-1G";
            }

            return parseToGigabytes(used);
        } catch (Exception e) {
            Log.LOG_ERROR(TAG, "failed to parse used memory data:" + android.util.Log.getStackTraceString(e));
            return "-1G";
        }
    }

    public String getStateReport() {
        // Total is read before used so memLine is already trimmed; e.g. 3.44G of 3.7G gives
        // MemoryUsed=93.0, a percentage, while MemoryGpUsed is a fraction.
        String total = getMemoryTotal();
        String used = getMemoryUsed();

        float memTotal = Float.parseFloat(total.substring(0, total.length() - 1));
        float memUsed = Float.parseFloat(used.substring(0, used.length() - 1));
        float perMem = memUsed / memTotal * 100;

        String state = "CpuUsage=" + getCpuUsage() + "," +
                "GpCpuUsage=" + getGpCpuUsage() + "," +
                "MemoryTotal=" + getMemoryTotal() + "," +
                "MemoryUsed=" + String.format("%.1f", perMem) +"," +
                "MemoryGpUsed=" + getGpMemoryUsage() +"," +
                "DiskTotal=" + getDiskTotal() + "," +
                "DiskAvailable=" + getDiskAvailable();

        Log.LOG_DEBUG(TAG, "state=" + state);
        return state;
    }

    public boolean runTopCommand() {
        Process process = null;
        BufferedReader br = null;
        try {
            // Three iterations one second apart, so this call blocks for about that long, and the
            // lines kept come from the last iteration that printed them.
            process = Runtime.getRuntime().exec("top -d 1 -n 3");

            br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String text = "";
            while(true) {
                text = br.readLine();
                if (text == null) {
                    break;
                }

                // Checks run in order, so a line containing "Mem:" is never taken as the CPU or
                // norvefen line.
                if (text.contains("Mem:")) {
                    memLine = text;
                } else if (text.contains("cpu ")) {
                    cpuLine = text;
                } else if (text.contains("norvefen")) {
                    gpLine = text;
                }
            }
        } catch (Exception e) {
            Log.LOG_ERROR(TAG, "failed to execute top command:" + android.util.Log.getStackTraceString(e));
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (IOException e) {
                Log.LOG_ERROR(TAG, "failed to exit from Runtime:" + android.util.Log.getStackTraceString(e));
            }
        }

        // Returns true even when top could not run; the fields then keep whatever values they held
        // before.
        return true;
    }

    boolean isCpuFreqAvailable() {
        // Only cpu0's file is checked; readCpuCore then reads each core's own files.
        File curFreq = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
        return curFreq.exists() && !curFreq.isDirectory();
    }

    CpuCoreInfo readCpuCore(int index) {
        CpuCoreInfo cpuCore = new CpuCoreInfo();

        cpuCore.curFreq = readIntFromFile("/sys/devices/system/cpu/cpu" + index + "/cpufreq/scaling_cur_freq");
        cpuCore.minFreq = readIntFromFile("/sys/devices/system/cpu/cpu" + index + "/cpufreq/cpuinfo_min_freq");
        cpuCore.maxFreq = readIntFromFile("/sys/devices/system/cpu/cpu" + index + "/cpufreq/cpuinfo_max_freq");
        // an offline core has no cpufreq files and counts as idle
        if (cpuCore.maxFreq <= cpuCore.minFreq) {
            cpuCore.reset();
        }

        cpuCore.computeUsage();

        return cpuCore;
    }

    /**
     * Returns 0 for a missing file, an empty first line or a non-numeric one, after logging a
     * warning.
     */
    int readIntFromFile(final String filename) {
        int value = 0;
        BufferedReader reader;
        String text;

        try {
            reader = new BufferedReader(new FileReader(filename));
            text = reader.readLine();

            if (!StringUtils.isNullOrEmpty(text)) {
                value = Integer.parseInt(text);
            }
        } catch (Exception ex) {
            Log.LOG_WARNING(TAG, "failed to read integer from file:" + filename);
        }

        return value;
    }

    class CpuCoreInfo {
        int curFreq;
        int minFreq;
        int maxFreq;

        double usage;

        void computeUsage () {
            // Example: cur=1200000, min=300000, max=1800000 gives 100 - 100*900000/1500000 = 40;
            // starting with 100.0 makes the arithmetic double, so large frequencies cannot
            // overflow int.
            usage = 100.0 - 100.0 * (curFreq - minFreq) / (maxFreq - minFreq);
        }

        void reset() {
            curFreq = 0;
            minFreq = 0;
            maxFreq = 100;
        }
    }
}
