/*
 * Starts the login screen under Robolectric with a Device created first, prints "== " and the
 * title, then the text of each visible text view in its window, and stops the device's server.
 * print walks the view tree depth first, so lines come out in layout order.
 */
package com.quanozo.zarag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: launches LoginActivity as Android does, with the device's part played, and prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void start() throws Exception {
        Device device = new Device();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Device.waitFor(() -> true);
        System.out.println("== " + login.getTitle());
        print(login.getWindow().getDecorView());
        device.server.stop();
    }

    private static void print(View view) {
        // A view that is not VISIBLE ends the walk for its whole subtree, so children of a hidden
        // layout are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // Button and EditText extend TextView, so they print here: a clickable view is wrapped
            // in brackets and a non-null hint follows in parentheses.
            System.out.println((tv.isClickable() ? "[" : "") + tv.getText() + (tv.getHint() != null ? " (" + tv.getHint() + ")" : "") + (tv.isClickable() ? "]" : ""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
