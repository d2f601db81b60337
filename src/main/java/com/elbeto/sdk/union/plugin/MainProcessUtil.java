/*
 * Decides whether the calling process is the app's main process: it finds this pid among the
 * running app processes and compares that entry's process name with the package name.
 */
package com.elbeto.sdk.union.plugin;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public class MainProcessUtil {

    // 当前进程名与包名相同即为主进程
    public static boolean isMainProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return context.getPackageName().equals(info.processName);
                }
            }
        }
        // Also reached when the system gives no process list or lists no entry with this pid.
        return false;
    }
}
