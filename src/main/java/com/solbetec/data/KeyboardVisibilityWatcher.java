/*
 * Detects the soft keyboard by comparing the window's visible frame with the root view's height on
 * every global layout, and tells registered listeners when it appears or disappears. install
 * creates the shared instance and registers it with the view tree observer; getInstance returns
 * null until install has run, and each later install replaces the instance. The first layout's
 * height difference becomes the baseline, so the keyboard is taken to be hidden at that point.
 */
package com.solbetec.data;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

public class KeyboardVisibilityWatcher implements ViewTreeObserver.OnGlobalLayoutListener
{
    public interface KeyboardListener {
        void onKeyboardShown(int keyboardHeight);
        void onKeyboardHidden();
    }

    private int keyboardHeight;
    private static KeyboardVisibilityWatcher instance = null;
    private final List<KeyboardListener> listeners = new LinkedList<>();
    private final View rootView;
    /**
     * Sentinel meaning that no layout has been measured yet.
     */
    private int baseHeight = Integer.MIN_VALUE;
    private boolean keyboardShown;

    private KeyboardVisibilityWatcher(View rootView, boolean keyboardShown) {
        this.rootView = rootView;
        this.keyboardShown = keyboardShown;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public static KeyboardVisibilityWatcher getInstance()
    {
        return instance;
    }

    public static KeyboardVisibilityWatcher install(View rootView)
    {
        instance = new KeyboardVisibilityWatcher(rootView, false);
        return instance;
    }

    private void notifyKeyboardShown(int keyboardHeight)
    {
        this.keyboardHeight = keyboardHeight;
        // Listeners must not add or remove listeners from inside a callback, because the for-each
        // iterator over the LinkedList would throw ConcurrentModificationException. Null entries
        // are skipped, and a listener added twice is notified twice.
        for (KeyboardListener listener : listeners) {
            if (listener != null) listener.onKeyboardShown(keyboardHeight);
        }
    }

    private void notifyKeyboardHidden()
    {
        for (KeyboardListener listener : listeners) {
            if (listener != null) listener.onKeyboardHidden();
        }
    }


    public void addListener(KeyboardListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(KeyboardListener listener)
    {
        listeners.remove(listener);
    }

    public boolean isKeyboardShown()
    {
        return keyboardShown;
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        int screenHeight = rootView.getRootView().getHeight();
        // heightDiff is the part of the root view's height outside the visible frame; e.g. a root
        // of 1920 with a visible frame of 63..1920 gives 63.
        int heightDiff = screenHeight - (r.bottom - r.top);
        if (baseHeight == Integer.MIN_VALUE) baseHeight = heightDiff;
        // The threshold is 100 px above the baseline: with baseline 63, a diff of 900 reports
        // shown with height 837, and a diff of exactly baseline+100 changes nothing either way.
        if (!keyboardShown && heightDiff > baseHeight + 100) {
            keyboardShown = true;
            notifyKeyboardShown(heightDiff - baseHeight);
        } else if (keyboardShown && heightDiff < baseHeight + 100) {
            keyboardShown = false;
            notifyKeyboardHidden();
        }
    }
}
