/*
 * Static helpers show, hide or toggle the soft keyboard and report its current language, catching
 * and logging failures in some of them. An instance pairs a root decor view with a TreeObserver
 * listener: enable registers the listener on the root's view tree. On each layout pass the
 * listener sets the content view's bottom padding to the gap between the screen height and the
 * bottom of the visible window frame, so content stays above the keyboard. disable unregisters it
 * and clears both fields for good.
 */
package com.zomato.commons.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.zomato.commons.common.NetworkCommunicator;
import com.zomato.commons.network.NetworkConfigHolder;
import com.zomato.commons.network.NetworkKitInitializer;

import java.lang.ref.WeakReference;

public class KeyboardUtil {
    /**
     * The view whose tree observer the listener is added to; null after disable.
     */
    public View rootView;
    /**
     * Null after disable, which makes a later enable do nothing.
     */
    public TreeObserver layoutListener;

    /**
     * Uses the activity window's decor view as both the listened-to root and the frame source.
     */
    public KeyboardUtil(Activity act, View contentView) {
        this(act.getWindow().getDecorView(), contentView);
    }

    public KeyboardUtil(View decor, View contentView) {
        this.rootView = decor;
        this.layoutListener = new TreeObserver();
        // Weak references keep the registered listener from holding the views alive;
        // onGlobalLayout does nothing once either reference is cleared.
        this.layoutListener.paddedView = new WeakReference<View>(contentView);
        this.layoutListener.decorView = new WeakReference<View>(decor);
    }

    /**
     * Hides only when an input method is accepting text and the focused view has a window token.
     */
    public static void hideKeyboard(final Activity activity) {
        if (activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm.isAcceptingText() && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }

    }

    /**
     * toggleSoftInput flips the keyboard state, so if it is already showing this hides it; it acts
     * only when some view has focus.
     */
    public static void showKeyboard(Activity activity) {
        if (activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.toggleSoftInput(0, 0);
        }

    }

    public static void showKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }

    }

    /**
     * restartInput makes the input method reload the view's input state before the keyboard is
     * shown for that view.
     */
    public static void restartInputAndShowKeyboard(Activity activity, View etCurrent) {
        if (activity != null && etCurrent != null) {
            InputMethodManager mgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (mgr != null) {
                mgr.restartInput(etCurrent);
            }

            showKeyboard(etCurrent);
        }

    }

    /**
     * The communicator is only checked for null; the language comes from the application context's
     * input method subtype, a tag such as "en-US" from API 24 on and a locale string such as
     * "en_US" before. The result is empty when no subtype is set or anything throws, and
     * exceptions are logged through the communicator NetworkConfigHolder holds.
     */
    public static String getKeyboardLanguage(NetworkCommunicator communicator) {
        if(communicator == null){
            return "";
        }
        try {
            InputMethodManager systemService = (InputMethodManager) NetworkKitInitializer.INSTANCE.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (systemService.getCurrentInputMethodSubtype() != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    return systemService.getCurrentInputMethodSubtype().getLanguageTag();
                }
                return systemService.getCurrentInputMethodSubtype().getLocale();
            } else {
                return "";
            }
        } catch (Exception ex) {
            NetworkConfigHolder.getNetworkCommunicator().logAndPrintException(ex);
            return "";
        }
    }

    /**
     * Hides using the token of the view's root window; a null context or view ends in the catch
     * and is only logged.
     */
    public static void hideKeyBoard(Context context, View view) {
        try {
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getRootView().getWindowToken(), 0);

        } catch (Exception ex) {
            NetworkConfigHolder.getNetworkCommunicator().logAndPrintException(ex);
        }
    }

    /**
     * Removing before adding keeps repeated enable calls from registering the listener twice.
     */
    public void enable() {
        if (this.rootView != null) {
            this.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this.layoutListener);
        }

        if (this.rootView != null && this.layoutListener != null) {
            this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
        }

    }

    /**
     * Clearing both fields means a later enable has nothing to attach, so a new instance is
     * needed.
     */
    public void disable() {
        if (this.rootView != null) {
            this.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this.layoutListener);
        }

        this.rootView = null;
        this.layoutListener = null;
    }

    public static class TreeObserver implements ViewTreeObserver.OnGlobalLayoutListener {
        public WeakReference<View> paddedView;
        public WeakReference<View> decorView;

        // Pads the content view at the bottom by the height the soft keyboard covers
        public void onGlobalLayout() {
            if (this.paddedView != null && this.paddedView.get() != null && this.decorView != null && this.decorView.get() != null) {
                Rect r = new Rect();
                this.decorView.get().getWindowVisibleDisplayFrame(r);
                DisplayMetrics dm = this.decorView.get().getContext().getResources().getDisplayMetrics();
                // Example: with heightPixels 2340 and a visible frame ending at 1500, heightDiff
                // is 840 and the content view gets 840 px bottom padding; once the keyboard closes
                // and the frame bottom returns to 2340, padding goes back to 0.
                int heightDiff = dm.heightPixels - r.bottom;
                if (heightDiff != 0) {
                    if (this.paddedView.get().getPaddingBottom() != heightDiff) {
                        // setPadding also sets left, top and right padding to 0, replacing any the
                        // view had; the check above skips the call when the bottom padding already
                        // matches.
                        this.paddedView.get().setPadding(0, 0, 0, heightDiff);
                    }
                } else if (this.paddedView.get().getPaddingBottom() != 0) {
                    this.paddedView.get().setPadding(0, 0, 0, 0);
                }
            }

        }
    }
}
