// Stand-in for KeyboardWatcher (not served by any registry this build uses): the members this app calls.
package com.azimolabs.keyboardwatcher;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;

/**
 * Tells its listener when the soft keyboard of the activity's window opens (with its height in
 * pixels) and closes. It watches the layouts of the window's decor view: the keyboard is taken as
 * open when the window reports an input-method inset, or (before API 30, or with no insets) when
 * the visible part of the window is more than 100dp shorter than the window.
 */
public class KeyboardWatcher {

    private static final int MIN_KEYBOARD_DP = 100;

    private View decorView;
    private OnKeyboardToggleListener listener;
    private boolean keyboardShown;
    private int keyboardHeight;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::checkKeyboard;

    public KeyboardWatcher(Activity activity) {
        this.decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void setListener(OnKeyboardToggleListener listener) {
        this.listener = listener;
    }

    /** Stops watching; the listener is told nothing more. */
    public void destroy() {
        if (decorView != null) {
            ViewTreeObserver observer = decorView.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnGlobalLayoutListener(layoutListener);
            }
        }
        decorView = null;
        listener = null;
    }

    private void checkKeyboard() {
        if (decorView == null) return;
        int height = measureKeyboard();
        boolean shown = height > 0;
        if (shown == keyboardShown && (!shown || height == keyboardHeight)) return;
        keyboardShown = shown;
        keyboardHeight = height;
        if (listener == null) return;
        if (shown) {
            listener.onKeyboardShown(height);
        } else {
            listener.onKeyboardClosed();
        }
    }

    /** The keyboard's height in pixels, 0 when it is closed. */
    private int measureKeyboard() {
        int threshold = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MIN_KEYBOARD_DP,
                decorView.getResources().getDisplayMetrics()));
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsets insets = decorView.getRootWindowInsets();
            if (insets != null) {
                if (!insets.isVisible(WindowInsets.Type.ime())) return 0;
                int ime = insets.getInsets(WindowInsets.Type.ime()).bottom
                        - insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
                return Math.max(ime, 0);
            }
        }
        Rect visible = new Rect();
        decorView.getWindowVisibleDisplayFrame(visible);
        int hidden = decorView.getRootView().getHeight() - visible.bottom;
        return hidden > threshold ? hidden : 0;
    }

    public interface OnKeyboardToggleListener {
        void onKeyboardShown(int keyboardSize);

        void onKeyboardClosed();
    }
}
