package com.calrovio.narutokonohafreeringtone;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The label of the activity at this index of activity_000_classes, or the app's label when
     * the index is outside the array.
     */
    public static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();
        if (index >= 0 && index < classNames.length) {
            try {
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return packageManager.getActivityInfo(name, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the app's label below.
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
