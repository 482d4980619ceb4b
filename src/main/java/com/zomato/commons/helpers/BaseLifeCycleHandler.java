/*
 * Static state shared across the app: a weak reference to a current activity context and a
 * suspended flag. getCurrentActivityResources returns that context's Resources, or null when no
 * reference is set or its context has been collected.
 */
package com.zomato.commons.helpers;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import java.lang.ref.WeakReference;

public abstract class BaseLifeCycleHandler implements Application.ActivityLifecycleCallbacks {
    public static WeakReference<Context> currentActivityContext = null;
    public static boolean isAppSuspendedDestroyed = false;

    public static Resources getCurrentActivityResources() {
        if (currentActivityContext == null) return null;
        return currentActivityContext.get() != null && currentActivityContext.get().getResources() != null ?
                currentActivityContext.get().getResources() : null;
    }
}
