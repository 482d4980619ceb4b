/*
 * Static helpers read strings, colors, dimensions, drawables, theme attributes and assets through
 * one shared context, appContext. An initialize overload must run before nearly every other call,
 * because most methods use appContext without a null check. Color, attribute, context and
 * screen-height lookups first try the current activity held by BaseLifeCycleHandler and fall back
 * to appContext. Several lookups catch failures and return a neutral value such as 0 or
 * INVALID_INT instead of throwing, some after reporting the error through NetworkConfigHolder's
 * network communicator.
 */
package com.zomato.commons.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.zomato.commons.R;
import com.zomato.commons.network.NetworkConfigHolder;

import org.checkerframework.checker.nullness.qual.Nullable;

public class ResourceUtils {
    /**
     * Shared by every static method here; it stays null until an initialize overload runs, and
     * each later call replaces it.
     */
    public static Context appContext;
    public static final String DRAWABLE = "drawable";

    /**
     * Wrapping the context in themeId makes theme-attribute lookups here resolve against that
     * theme rather than the context's own, such as getDrawableTypedValue and the appContext path
     * of getColorFromAttr.
     */
    public static void initialize(Context c, int themeId) {
        appContext = new ContextThemeWrapper(c, themeId);
    }

    public static void initialize(Context c) {
        appContext = c;
    }

    /**
     * Returned by getIdentifier only when the lookup throws; Resources.getIdentifier itself
     * reports an unknown name as 0.
     */
    public static final int INVALID_INT = -1;


    public static String getString(int stringId) {
        return appContext.getResources().getString(stringId);
    }

    /**
     * @deprecated Use getDrawable(Context c, int id) or getDrawable(int id)
     * with current activity context instead to load a Vector.
     */
    @Deprecated
    public static Drawable getDrawable(int drawableId) {
        return appContext.getDrawable(drawableId);
    }

    /**
     * Call this method with the current activity's context for loading Vectors
     */
    public static Drawable getDrawable(Context c, int drawableId) {
        return ContextCompat.getDrawable(c, drawableId);
    }

    /**
     * Resolves attrId and follows references, so an attribute that points to a resource yields
     * that resource's final value; if resolution throws, the error is logged and an unfilled
     * TypedValue is returned.
     */
    public static TypedValue getDrawableTypedValue(int attrId) {
        TypedValue typedValue = new TypedValue();
        try {
            appContext.getTheme().resolveAttribute(attrId, typedValue, true);
        } catch (Exception e) {
            NetworkConfigHolder.getNetworkCommunicator().logAndPrintException(e);
        }
        return typedValue;
    }

    public static String getString(int stringId, int data) {
        return appContext.getResources().getString(stringId, data);
    }

    public static String getString(int stringId, Object... args) {
        return appContext.getResources().getString(stringId, args);
    }

    public static Integer getInteger(int integerId) {
        return appContext.getResources().getInteger(integerId);
    }

    public static String getQuantityString(int textId, int quantity, Object... args) {
        return appContext.getResources().getQuantityString(textId, quantity, args);
    }

    public static boolean getBoolean(int booleanId) {
        return appContext.getResources().getBoolean(booleanId);
    }

    /**
     * @deprecated Use getColor(@NonNull Context c, int colorId)
     * with current activity context instead.
     */
    @Deprecated
    public static int getColor(int colorId) {
        // Returns 0 only when neither context exists; if the activity reference exists but is
        // cleared and appContext is null, the failure is caught below and also gives 0.
        if (appContext == null && BaseLifeCycleHandler.currentActivityContext == null) {
            return 0;
        }

        try {
            // The reference's get() can be null, so both checks are needed before the activity's
            // resources are used.
            if (BaseLifeCycleHandler.currentActivityContext != null && BaseLifeCycleHandler.currentActivityContext.get() != null) {
                return BaseLifeCycleHandler.currentActivityContext.get().getResources().getColor(colorId);
            }

            return appContext.getResources().getColor(colorId);
        } catch (Throwable t) {
            NetworkConfigHolder.getNetworkCommunicator().logAndPrintException(t);
            return 0;
        }
    }

    public static int getColor(@Nullable Context c, int colorId) {
        try {
            // A null context, or any exception from ContextCompat, routes to the deprecated
            // overload, which tries the current activity, then appContext, and returns 0 when both
            // fail.
            return null != c ? ContextCompat.getColor(c, colorId) : getColor(colorId);
        } catch (Exception e) {
            return getColor(colorId);
        }
    }

    /**
     * A utility method to fetch the complex color attributes from theme.
     */
    @Deprecated
    public static int getColorFromAttr(int attributeId) {
        // obtainStyledAttributes takes an attribute array, so index 0 of the result corresponds to
        // attributeId.
        int[] attrs = {attributeId};
        TypedArray array;
        try {
            if (BaseLifeCycleHandler.currentActivityContext != null && BaseLifeCycleHandler.currentActivityContext.get() != null) {
                array = BaseLifeCycleHandler.currentActivityContext.get().obtainStyledAttributes(attrs);
            } else {
                array = appContext.obtainStyledAttributes(attrs);
            }
        } catch (Throwable t) {
            // If the activity path throws, the lookup is retried on appContext, and an exception
            // from that retry is not caught.
            NetworkConfigHolder.getNetworkCommunicator().logAndPrintException(t);
            array = appContext.obtainStyledAttributes(attrs);
        }

        // Black, read through getColor(int), is the default when the theme lacks the attribute;
        // recycle returns the pooled TypedArray, which must not be read afterwards.
        int color = array.getColor(0, getColor(android.R.color.black));
        array.recycle();
        return color;
    }

    public static ColorStateList getColorStateList(int colorId) {
        return appContext.getResources().getColorStateList(colorId);
    }

    /**
     * The name is trimmed and lower-cased first, so " Red " matches "red"; an unknown name gets
     * the same color as "dark-blue", while a null or empty name or a missing appContext gives 0.
     */
    public static int getColor(String colorName) {
        if (!TextUtils.isEmpty(colorName) && appContext != null) {
            switch (colorName.trim().toLowerCase()) {
                case "dark-blue":
                    return appContext.getResources().getColor(R.color.z_text_color);
                // "dark-grey" and "light-grey" map to the same resource.
                case "dark-grey":
                    return appContext.getResources().getColor(R.color.z_color_divider);
                case "teal-500":
                    return appContext.getResources().getColor(R.color.network_teal_500);
                case "orange":
                    return appContext.getResources().getColor(R.color.runnr_orange);
                case "blue-500":
                    return appContext.getResources().getColor(R.color.network_blue_500);
                case "light-blue":
                    return appContext.getResources().getColor(R.color.blue_light_gradient);
                case "light-gold":
                    return appContext.getResources().getColor(R.color.z_gold_color);
                case "light-grey":
                    return appContext.getResources().getColor(R.color.z_color_divider);
                case "light-orange":
                    return appContext.getResources().getColor(R.color.color_light_orange);
                case "red":
                    return appContext.getResources().getColor(R.color.z_color_error_red);
                case "blue":
                    return appContext.getResources().getColor(R.color.z_color_blue);
                case "gold":
                    return appContext.getResources().getColor(R.color.z_color_gold_type);
                case "grey":
                    return appContext.getResources().getColor(R.color.z_color_grey);
                case "pink":
                    return appContext.getResources().getColor(R.color.color_pink_separator);
                case "black":
                    return appContext.getResources().getColor(R.color.sushi_color_black);
                case "green":
                    return appContext.getResources().getColor(R.color.z_color_green);
                case "white":
                    return appContext.getResources().getColor(R.color.color_white);
                case "light-red":
                    return appContext.getResources().getColor(R.color.color_light_red);
                case "red-500":
                    return appContext.getResources().getColor(R.color.network_red_500);
                case "dark-red":
                    return appContext.getResources().getColor(R.color.color_red_dark);
                case "green-500":
                    return appContext.getResources().getColor(R.color.network_green_500);
                default:
                    return appContext.getResources().getColor(R.color.z_text_color);
            }
        }

        return 0;

    }

    /**
     * The cast truncates like getDimensionPixelOffset: a 10.7px dimension gives 10, whereas
     * getDimensionPixelSize rounds it to 11.
     */
    public static int getDimensionAsInt(int dimensionId) {
        return (int) appContext.getResources().getDimension(dimensionId);
    }

    /**
     * alpha is a 0..1 fraction scaled to the 0..255 alpha byte and truncated, so 0.5 gives 127; a
     * value outside 0..1 falls outside that range, which setAlphaComponent rejects with an
     * exception.
     */
    public static int getColorWithAlpha(int colorId, float alpha) {
        int color = appContext.getResources().getColor(colorId);
        color = ColorUtils.setAlphaComponent(color, (int) (alpha * 255.0f));
        return color;
    }

    public static int getDimensionPixelOffset(int dimensionId) {
        return appContext.getResources().getDimensionPixelOffset(dimensionId);
    }

    public static int getDimensionPixelSize(int dimensionId) {
        return appContext.getResources().getDimensionPixelSize(dimensionId);
    }

    public static DisplayMetrics getDisplayMetrics() {
        return appContext.getResources().getDisplayMetrics();
    }

    public static float getDimension(int dimensionId) {
        return appContext.getResources().getDimension(dimensionId);
    }

    public static int getIdentifier(String name, String defType, String packageName) {
        try {
            return appContext.getResources().getIdentifier(name, defType, packageName);
        } catch (Exception e) {
            return INVALID_INT;
        }
    }

    /**
     * Uses the given context's theme and display metrics rather than appContext's, converting the
     * resolved dimension to whole pixels by truncation; any failure is logged and yields 0.
     */
    public static int getDimensionPixelOffsetFromAttr(Context c, int attrId) {
        try {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = c.getTheme();
            theme.resolveAttribute(attrId, typedValue, true);
            return TypedValue.complexToDimensionPixelOffset(typedValue.data, c.getResources().getDisplayMetrics());
        } catch (Throwable t) {
            NetworkConfigHolder.getNetworkCommunicator().logAndPrintException(t);
        }

        return 0;
    }

    public static Resources getResource() {
        return appContext.getResources();
    }

    public static String[] getStringArray(int arrayId) {
        return appContext.getResources().getStringArray(arrayId);
    }

    public static AssetManager getAssetManager(){
        return appContext.getAssets();
    }

    public static ImageSpan getImageSpan(Bitmap bitmap){
        return new ImageSpan(appContext, bitmap, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    /**
     * getFloat reads the resolved value's data bits as a float, so resId has to name a float-typed
     * value to give a meaningful result.
     */
    public static float getFloatValue(int resId) {
        TypedValue typedValue = new TypedValue();
        appContext.getResources().getValue(resId, typedValue, true);
        return typedValue.getFloat();
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Falls back to appContext when no activity is tracked or its reference has been cleared, so
     * the result is null only if appContext is also null.
     */
    public static Context getCurrentActivityContext() {
        if (BaseLifeCycleHandler.currentActivityContext != null && BaseLifeCycleHandler.currentActivityContext.get() != null) {
            return BaseLifeCycleHandler.currentActivityContext.get();
        }
        return appContext;
    }

    public static void showShortToast(String message) {
        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
    }

    @Deprecated
    public static int getScreenHeight() {
        // The current activity's display metrics are used when available, otherwise appContext's
        // through getDisplayMetrics.
        if(BaseLifeCycleHandler.getCurrentActivityResources() != null && BaseLifeCycleHandler.getCurrentActivityResources().getDisplayMetrics() != null){
            return BaseLifeCycleHandler.getCurrentActivityResources().getDisplayMetrics().heightPixels;
        }

        return getDisplayMetrics().heightPixels;
    }
}
