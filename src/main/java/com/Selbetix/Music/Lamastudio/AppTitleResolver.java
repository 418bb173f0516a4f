/*
 * Turns an index into the activity_000_classes array into a display label by asking the
 * PackageManager for the label of the activity whose class name, relative to the package, sits at
 * that index.
 */
package com.Selbetix.Music.Lamastudio;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class AppTitleResolver {

    private AppTitleResolver() {
    }

    /**
     * The label of the activity at index in activity_000_classes, or the app's label when the
     * index is not in the list or the activity is unknown.
     */
    static String getTitle(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        // A negative or too-large index skips the lookup and goes straight to the app's label.
        if (index >= 0 && index < classNames.length) {
            try {
                // Entries are relative to the package, so an entry Foo names the activity
                // <package>.Foo.
                ComponentName component = new ComponentName(context,
                        context.getPackageName() + "." + classNames[index]);
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the app's label.
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
