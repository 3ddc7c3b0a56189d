package com.alrotix.discocakmad;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityLabels {

    private ActivityLabels() {
    }

    /**
     * The label the manifest gives the activity at this index of activity_000_classes, or the
     * app's label when there is no such activity.
     */
    public static String getLabel(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // An index outside the array, negative included, gets the app's label rather than an
        // exception.
        if ((index >= 0) && (index < classes.length)) {
            try {
                // Array entries are class names relative to the package: "Foo" becomes
                // "com.alrotix.discocakmad.Foo".
                ComponentName name = new ComponentName(context,
                    context.getPackageName() + "." + classes[index]);
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            }
            catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
