package com.teldafen.teldafen_sp8100;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would, with Robolectric as the host and the stand-in SP8100 paired:
 * the launcher activity, the user's pick of the stand-in on the settings screen, the connection
 * and a few seconds of polling. Prints the running screen and saves a screenshot of it. The field
 * file is the system property sp8100.fields (default: the example file).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartExample {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartExample.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppHarness h = AppHarness.withStandIn(System.getProperty("sp8100.fields", AppHarness.EXAMPLE_FIELDS.toString()));
        ActivityCCSEZBlue running = h.startAndConnect();
        AppHarness.idleFor(3000);

        System.out.println("Title:    " + running.getSupportActionBar().getTitle());
        System.out.println("Subtitle: " + running.getSupportActionBar().getSubtitle());
        ViewGroup rows = (ViewGroup) running.findViewById(R.id.in);
        for (int i = 0; i < rows.getChildCount(); i++) {
            StringBuilder line = new StringBuilder();
            describe(rows.getChildAt(i), line);
            System.out.println("Row " + (i + 1) + ":" + line);
        }

        // The window's top (action bar) and then every row, scrolled or not
        View screen = running.getWindow().getDecorView();
        View scroller = (View) rows.getParent();
        int[] at = new int[2];
        scroller.getLocationInWindow(at);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), at[1] + rows.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        canvas.translate(at[0], at[1]);
        rows.draw(canvas);
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
        h.stop();
    }

    /** The texts, slider positions and spinner choices of a row, in order. */
    private static void describe(View view, StringBuilder line) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            line.append(" [").append(((TextView) view).getText()).append(']');
        else if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate())
            line.append(" [").append(((ProgressBar) view).getProgress()).append('/').append(((ProgressBar) view).getMax()).append(']');
        else if (view instanceof AbsSpinner && ((AbsSpinner) view).getSelectedItem() != null)
            line.append(" [").append(((AbsSpinner) view).getSelectedItem()).append(']');
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), line);
        else if (!(view instanceof TextView))
            line.append(" <").append(view.getClass().getSimpleName()).append('>');
    }
}
