/*
 * Null-tolerant view helpers: clicks and visibility changes do nothing on a null view, visibility
 * switches between VISIBLE and GONE, and soft-keyboard calls use the view's InputMethodManager
 * with every exception swallowed.
 */
package com.zomato.commons.helpers;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

@SuppressWarnings("unused")
public class Views {
    public static boolean performSafeClick(View view) {
        // performClick returns true only when an attached click listener was called.
        return view != null && view.performClick();
    }

    public static boolean performSafeChildClick(View view, int id) {
        // Returns false when either the parent or the child with that id is missing.
        return view != null && performSafeClick(view.findViewById(id));
    }

    public static void setVisibilityBasedOn(boolean visible, View view) {
        setViewVisibility(view, visible ? View.VISIBLE : View.GONE);
    }

    public static void setViewVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public static boolean isOnMainThread() {
        // A thread without a Looper gets null from myLooper, so it reports false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void showKeyboard(View view) {
        try {
            if (null != view && null != view.getContext()) {
                InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(view, 0);
            }
        } catch (Exception e) {
        }
    }

    public static void hideKeyboard(View view) {
        try {
            if (null != view && null != view.getContext()) {
                InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
    }
}
