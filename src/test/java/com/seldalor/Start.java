/*
 * Calls backend.Backend.start() before building any activity. It then runs the splash activity
 * through AppTest.next and takes the fragment that AppTest.screen reports as shown. Last, it walks
 * the window's view tree depth first, adding each shown text to one buffer that is printed once at
 * the end.
 */
package com.seldalor;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dormedor.aam.activity.LIFragment;
import com.seldalor.activity.ExpertSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app (ExpertSplashActivity) under Robolectric and prints the screen it reaches: the
 * view name and its visible texts. Not part of the test run (run it with -Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        backend.Backend.start();
        FragmentActivity activity = AppTest.next(Robolectric.buildActivity(ExpertSplashActivity.class).setup().get());
        Fragment screen = AppTest.screen(activity);
        // An LIFragment that has a view definition is named by that definition. Any other screen,
        // or an LIFragment without one, gets String.valueOf, which also gives "null" when screen
        // is null.
        String name = screen instanceof LIFragment && ((LIFragment) screen).getViewDefinition() != null
                ? ((LIFragment) screen).getViewDefinition().getName() : String.valueOf(screen);
        StringBuilder out = new StringBuilder("Screen: " + name + "\n");
        // The walk starts at the decor view, so texts in the window's decor are collected as well
        // as the fragment's.
        texts(activity.getWindow().getDecorView(), out);
        System.out.print(out);
    }

    private static void texts(View view, StringBuilder out) {
        // A hidden view ends the walk for its whole subtree. isShown is false for every descendant
        // of a view that is not shown, so nothing below it could be printed anyway.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines become spaces so that each text stays on one indented output line.
            out.append("  ").append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
