/*
 * Reads process information by running the shell commands ps and top and parsing their text
 * output, with one lookup through ActivityManager for the calling process's own name. Each
 * command-based method starts the command and waits for it to exit. It then reads the output line
 * by line in the finally block, collapses runs of whitespace to single spaces and splits each line
 * into columns. ps rows are read by position, with the pid second and the name last, while top
 * rows are only read once a header line has set the pid and CPU column indexes.
 * getRealTimeCpuInfoWithFilter builds on getRealTimeCpuUsageList by summing its CPU values.
 * Failures are swallowed or logged, so callers get -1, null or a short or empty list rather than
 * an exception.
 */
package com.dalrotor.scannertool.util;

import android.app.ActivityManager;
import android.content.Context;

import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.log.Logger;
import com.dalrotor.scannertool.model.pojo.AppInfo;
import com.dalrotor.scannertool.model.pojo.ItemInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ProcessUtil {

    /**
     * Finds the first ps line that ends with processName and returns its pid, or -1 if no line
     * matches or parsing fails. The match is on the end of the whole line, so any line whose text
     * ends in processName counts.
     */
    public static int getPid(String processName) {
        String result = null;
        int pid = -1;
        Process process = null;
        BufferedReader buffer = null;
        DataOutputStream ds = null;
        try {
            process = Runtime.getRuntime().exec("ps");
            ds = new DataOutputStream(process.getOutputStream());
            buffer = new BufferedReader(new InputStreamReader(process.getInputStream()));
            ds.flush();
            // The output is read only after the command exits, and the reading sits in finally so
            // it still runs if exec or waitFor threw. If exec itself failed, buffer is null, the
            // read throws into the empty catch, and the method returns -1.
            process.waitFor();
        } catch (Throwable e) {
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                String line = "";
                while ((line = buffer.readLine()) != null) {
                    if (line.endsWith(processName)) {
                        result = line;
                        break;
                    }
                }
                process.destroy();
            } catch (Throwable e) {
            }
            try {
                if (!StringUtils.isEmpty(result)) {
                    // the second column of a ps line is the pid
                    result = result.replaceAll("\\s+", " ");
                    String[] array = result.split(" ");
                    // For example, "u0_a12    1234   567 ..." becomes "u0_a12 1234 567 ...", and
                    // array[1] is "1234". A non-numeric field throws into the catch, which leaves
                    // pid at -1.
                    pid = Integer.valueOf(array[1]);
                }
            } catch (Throwable e) {
            }
        }
        return pid;
    }

    /**
     * Turns each parsed ps line into an ItemInfo with the name from the last column, the pid
     * stored in count, and size from MemoryUtil for that pid. Lines that fail to parse are skipped
     * one at a time by the inner catch, so without isRoot the header row drops out only because
     * "PID" is not a number.
     */
    public static ArrayList<ItemInfo> getRunningAppList(boolean isRoot) {
        ApplicationEx application = ApplicationEx.getInstance();
        ArrayList<ItemInfo> resultList = new ArrayList<ItemInfo>();
        BufferedReader buffer = null;
        Process process = null;
        DataOutputStream ds = null;
        try {
            process = Runtime.getRuntime().exec("ps");
            ds = new DataOutputStream(process.getOutputStream());
            buffer = new BufferedReader(new InputStreamReader(process.getInputStream()));
            ds.flush();
            process.waitFor();
        } catch (Throwable e) {
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                String line = "";
                String name = "";
                while ((line = buffer.readLine()) != null) {
                    try {
                        // With isRoot, only lines starting with "u0" (any case) are kept, and ps's
                        // own line (name column "ps") is dropped.
                        if (isRoot) {
                            if (!line.toLowerCase().startsWith("u0") || line.matches(".*\\sps\\s*")) {
                                continue;
                            }
                        }
                        line = line.replaceAll("\\s+", " ");
                        ItemInfo appInfo = new ItemInfo();
                        String[] array = line.split(" ");
                        name = array[array.length - 1];
                        appInfo.name = name;
                        int pid = Integer.valueOf(array[1]);
                        appInfo.count = pid;
                        appInfo.size = MemoryUtil.getMemorySizebyPid(application, pid);
                        resultList.add(appInfo);
                    } catch (Exception e) {
                    }
                }
                process.destroy();
            } catch (Throwable e) {
            }
        }
        return resultList;
    }

    /**
     * Compares this process's pid with each entry ActivityManager reports and returns the first
     * matching process name. It returns "" when the service is unavailable or nothing matches.
     */
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        String processName = "";
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                if (process.pid == pid) {
                    processName = process.processName;
                    break;
                }
            }
        }
        return processName;
    }


    /**
     * Adds up the CPU percentages that getRealTimeCpuUsageList stores in versionCode for up to 15
     * top rows, with this app and top itself filtered out. For example, rows of 12, 5 and 3 give
     * 20.
     */
    public static int getRealTimeCpuInfoWithFilter() {
        List<AppInfo> cpuUsageList = getRealTimeCpuUsageList(15, true);
        int cpuUsageValue = 0;
        for (AppInfo item : cpuUsageList) {
            cpuUsageValue += item.versionCode;
        }
        return cpuUsageValue;
    }

    // Looks up the pid and CPU usage of the named process in the output of top.
    public static AppInfo getRealTimeCpuInfoForName(String name) {
        AppInfo appInfo = null;
        int indexPid = -1;
        int indexCpu = -1;
        BufferedReader buffer = null;
        Process process = null;
        DataOutputStream ds = null;
        try {
            // Asks top for one refresh sorted by CPU, with at most 20 rows.
            process = Runtime.getRuntime().exec("top -d 1 -n 1 -s cpu -m 20");
            ds = new DataOutputStream(process.getOutputStream());
            buffer = new BufferedReader(new InputStreamReader(process.getInputStream()));
            ds.flush();
            process.waitFor();
        } catch (Throwable e) {
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                String line = "";
                String app = null;
                boolean isPass = false;
                // Rows are only parsed after a header line containing both "pid" and "name" has
                // set the column indexes; "pıd" covers the dotless i produced by a Turkish locale.
                while ((line = buffer.readLine()) != null) {
                    String lower = line.toLowerCase();
                    if ((lower.contains("pid") || lower.contains("pıd")) && lower.contains("name")) {
                        // header line: remember the column positions
                        lower = lower.replaceAll("\\s+", " ");
                        // The leading space is stripped because splitting " pid ..." on spaces
                        // gives an empty first element, which would shift every column index by
                        // one.
                        if (lower.startsWith(" ")) {
                            lower = lower.substring(1);
                        }
                        String[] array = lower.split(" ");
                        for (int i = 0; i < array.length; i++) {
                            String value = array[i];
                            // For example, the header "PID PR CPU% S #THR VSS RSS PCY UID Name"
                            // gives indexPid 0 and indexCpu 2, since "cpu%" starts with "cpu".
                            if (value.startsWith("pid") || value.startsWith("pıd")) {
                                indexPid = i;
                            } else if (value.startsWith("cpu")) {
                                indexCpu = i;
                            }
                        }
                        isPass = true;
                    } else if (isPass) {
                        lower = lower.replaceAll("\\s+", " ");
                        if (lower.startsWith(" ")) {
                            lower = lower.substring(1);
                        }
                        String[] array = lower.split(" ");
                        app = array[array.length - 1];
                        // A suffix after a colon is dropped before comparing, so "app.proc:remote"
                        // is matched as "app.proc".
                        if (app.contains(":")) {
                            app = app.split(":")[0];
                        }
                        if (app.equals(name)) {
                            appInfo = new AppInfo();
                            try {
                                appInfo.uid = Integer.valueOf(array[indexPid]);
                                // "12%" becomes 12. If the header had no cpu column, indexCpu is
                                // still -1, so this throws and is logged, and the AppInfo is
                                // returned with whatever fields were set before the failure.
                                appInfo.versionCode = Integer.valueOf(array[indexCpu].replace("%", ""));
                                appInfo.appName = app;
                            } catch (Exception e) {
                                Logger.error(e);
                            }
                            // Only the first row whose name matches is used.
                            break;
                        }
                    }
                }
                process.destroy();
            } catch (Exception e) {
                Logger.error(e);
            } catch (Throwable e) {
            }
        }
        return appInfo;
    }

    /**
     * Runs top limited to topN rows and turns every row after the header into an AppInfo, with the
     * pid in uid, the CPU percent in versionCode and the process name in appName. Unlike the
     * per-name lookup, a row that fails to parse throws to the outer catch and ends the loop, so
     * the list keeps only the rows parsed before it.
     */
    public static List<AppInfo> getRealTimeCpuUsageList(int topN, boolean isFilter) {
        int indexPid = -1;
        int indexCpu = -1;
        List<AppInfo> cpuUsageList = new ArrayList<>();
        String topCommand = "top -d 1 -n 1 -s cpu -m " + topN;
        BufferedReader buffer = null;
        Process process = null;
        DataOutputStream ds = null;
        try {
            process = Runtime.getRuntime().exec(topCommand);
            ds = new DataOutputStream(process.getOutputStream());
            buffer = new BufferedReader(new InputStreamReader(process.getInputStream()));
            ds.flush();
            process.waitFor();
        } catch (Throwable e) {
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                String line = "";
                boolean isPass = false;
                while ((line = buffer.readLine()) != null) {
                    String lower = line.toLowerCase();
                    // "pıd" covers the dotless i produced by a Turkish locale
                    if ((lower.contains("pid") || lower.contains("pıd")) && lower.contains("name")) {
                        lower = lower.replaceAll("\\s+", " ");
                        if (lower.startsWith(" ")) {
                            lower = lower.substring(1);
                        }
                        String[] array = lower.split(" ");
                        for (int i = 0; i < array.length; i++) {
                            String value = array[i];
                            if (value.startsWith("pid") || value.startsWith("pıd")) {
                                indexPid = i;
                            } else if (value.startsWith("cpu")) {
                                indexCpu = i;
                            }
                        }
                        isPass = true;
                    } else if (isPass) {
                        lower = lower.replaceAll("\\s+", " ");
                        if (lower.startsWith(" ")) {
                            lower = lower.substring(1);
                        }
                        String[] array = lower.split(" ");
                        AppInfo appInfo = new AppInfo();
                        appInfo.uid = Integer.valueOf(array[indexPid]);
                        appInfo.versionCode = Integer.valueOf(array[indexCpu].replace("%", ""));
                        appInfo.appName = array[array.length - 1];
                        if (appInfo.appName.contains(":")) {
                            appInfo.appName = appInfo.appName.split(":")[0];
                        }
                        // With isFilter, rows for this app's own package and for the top command
                        // itself are left out, so the measurement does not count its own cost.
                        if (isFilter && (appInfo.appName.equals(ApplicationEx.getInstance().getPackageName()) || appInfo.appName.equals("top"))) {
                            continue;
                        }
                        cpuUsageList.add(appInfo);
                    }
                }
                process.destroy();
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return cpuUsageList;
    }

}
