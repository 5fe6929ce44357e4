/*
 * Takes the launch intent from the package manager, loads the launcher class named in it and runs
 * it, then builds MainActivity from the intent the launcher started. print walks the main screen's
 * view tree depth-first in child order and prints every TextView's text, which includes buttons
 * since they extend TextView.
 */
package com.obroza.xm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The app's start with Robolectric as its host: the launcher runs until it hands over, then the main screen's texts are printed.
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.obroza.xm");
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        Intent next = shadowOf(Robolectric.buildActivity(launcher.asSubclass(android.app.Activity.class), launch).setup().get()).getNextStartedActivity();
        print(Robolectric.buildActivity(MainActivity.class, next).setup().get().getWindow().getDecorView());
    }

    /**
     * A view that is neither a TextView nor a ViewGroup prints nothing.
     */
    private static void print(View view) {
        if (view instanceof TextView) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
