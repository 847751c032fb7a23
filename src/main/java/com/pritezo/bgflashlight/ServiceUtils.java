/*
 * Reports whether a service with serviceClass's full name is among those listed by
 * ActivityManager.getRunningServices, stopping at the first match.
 */
package com.pritezo.bgflashlight;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ServiceUtils {

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String serviceClassName = serviceClass.getName();
        // Integer.MAX_VALUE asks for the whole list, so the limit cuts no entry off.
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (serviceClassName.equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }

        return false;
    }
}
