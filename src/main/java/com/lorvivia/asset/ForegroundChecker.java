/*
 * Reports whether a running process named exactly like the app's package has foreground
 * importance, returning false when the system gives no process list or nothing matches.
 */
package com.lorvivia.asset;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ForegroundChecker {
    public static boolean isAppInForeground(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = ctx.getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        if (appProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // A process with a suffixed name such as "pkg:remote" does not count.
                if (appProcess.processName.equals(packageName) &&
                        appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }
}
