package com.teldafen.teldafen_sp8100;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldafen.teldafen_sp8100.misc.UIController;

import java.util.function.BooleanSupplier;

/** Small helpers for tests that look at the running screen's rows. */
public class Rows {
    /** The row object of field i (the app's signalArray slot). */
    @SuppressWarnings("unchecked")
    public static <T> T row(int i) {
        return (T) UIController.getInstance().signalArray.get(i);
    }

    /** The texts that the view and its children show, joined with '|'. */
    public static String texts(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText().toString();
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty())
                    s.append(s.length() > 0 ? "|" : "").append(t);
            }
        return s.toString();
    }

    /** The first view of the given class in the tree, depth first. */
    public static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v))
            return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null)
                    return t;
            }
        return null;
    }

    public static void await(String what, BooleanSupplier condition) {
        assertTrue(what, AppHarness.waitFor(condition, 15000));
    }

    /** A finger put down on (or lifted from) the view at x, y in its own coordinates. */
    public static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
