/*
 * Resolves the string resource id for an activity's title by asking the package manager for the
 * activity's manifest entry, then turns an id into text.
 */
package com.mivorio.dev459376.app973202;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * A screen's label: the string resource that the manifest gives it, else the app's.
 */
public final class AppLabel {

    private AppLabel() {
    }

    public static int getLabelId(Activity activity) {
        try {
            int labelId = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).labelRes;
            // A labelRes of 0 means the activity entry sets no label of its own, so the
            // application's label is used.
            if (labelId != 0) return labelId;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to the app's label.
        }
        return activity.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelId) {
        return context.getString(labelId);
    }
}
