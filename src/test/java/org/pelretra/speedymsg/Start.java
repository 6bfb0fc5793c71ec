/*
 * Runs as a JUnit test under Robolectric, and main also lets it run as a plain program whose exit
 * status is 0 only when the test passes. The single test passes control from ActivityLauncher to
 * whatever activity that launcher started, and runs the main looper after each step so that posted
 * work has finished. It then reads the resulting window's decor view twice: as text, through the
 * recursive print, and as pixels. Native graphics mode lets drawing the decor view produce real
 * pixels for the PNG.
 */
package org.pelretra.speedymsg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part for the app. It starts the manifest's launcher screen on the real
 * App, lets the main looper run, starts the screen the launcher asked for, prints that screen's title
 * and texts and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Activity launcher = Robolectric.setupActivity(ActivityLauncher.class);
        // Runs what the launcher posted to the main looper during setup, so that a start request
        // made from a posted task is recorded before it is read below.
        shadowOf(getMainLooper()).idle();
        // Takes the next recorded startActivity intent. Null means the launcher started nothing,
        // and the launcher itself is then the screen.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // Loads the started class from the intent's component name and builds it with that same
        // intent, so getIntent in the new screen returns what the launcher sent.
        Activity screen = next == null ? launcher
                : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // The second idle lets work the new screen posted, such as delivered results, run before
        // the screen is read.
        shadowOf(getMainLooper()).idle();
        // An ActivityBase screen shows its title in the support action bar, so the title is read
        // there; any other activity falls back to its own title.
        System.out.println("Screen: " + screen.getClass().getSimpleName() + ", title: "
                + (screen instanceof ActivityBase ? ((ActivityBase) screen).getSupportActionBar().getTitle() : screen.getTitle()));
        View root = screen.getWindow().getDecorView();
        print(root);
        // The bitmap matches the decor view's laid-out size; a zero width or height here would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, because FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field also prints its hint in brackets. For example, an empty EditText with
            // the hint Name prints as "EditText: [Name]".
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getText().length() == 0 && text.getHint() != null ? "[" + text.getHint() + "]" : ""));
        }
        if (view instanceof ViewGroup) {
            // Walks depth first in child order, so lines appear in the same order as the layout.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
