/*
 * Boots one activity under Robolectric from the command line and reports what it drew. start()
 * first runs each listed class's static main. It then builds an ACTION_MAIN intent whose extras
 * putExtra types from text, sets the activity up and lets the main looper and other threads run
 * for about three seconds. Next it lays out and draws the decor view into a bitmap saved as PNG,
 * and finally walks the view tree with printTexts. The servers' main calls happen before the
 * activity is built, so they are running during its setup.
 */
package yo.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * README's start command: opens the activity named by -Dactivity with the extras of -Dextras
 * (key=value,... ; true/false, whole and decimal numbers are typed, key:s=value keeps a string),
 * after calling main() of each class in -Dservers (stand-in servers); writes a PNG of its window to -Dpng
 * and prints the texts it shows. Run apart from the tests: mvn -o -q test -Pstart -Dactivity=...
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {
    @Test
    public void start() throws Exception {
        // An unset or empty property splits into one empty string, which the trim check skips; a
        // listed class without a main(String[]) makes getMethod throw and fails the run, and an
        // instance main fails at invoke because the target is null.
        for (String server : System.getProperty("servers", "").split(",")) {
            if (!server.trim().isEmpty()) {
                // The array is cast to Object so it is passed as the single String[] argument
                // instead of being spread as the varargs array.
                Class.forName(server.trim()).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
            }
        }
        // Defaults to the plain Activity class; a name that is not an Activity subclass fails here
        // with ClassCastException.
        Class<? extends Activity> cls = Class.forName(System.getProperty("activity", "android.app.Activity")).asSubclass(Activity.class);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        for (String pair : System.getProperty("extras", "").split(",")) {
            int eq = pair.indexOf('=');
            // eq > 0 skips pairs with no '=' and pairs with an empty key such as '=x'; only the
            // first '=' splits, so 'a=b=c' gives key a and value 'b=c'.
            if (eq > 0) {
                putExtra(intent, pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Thirty rounds advance the paused main looper by 3 s of clock time in 100 ms steps, while
        // the real sleeps give other threads the same time to finish their work.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        // 720 by 1280 pixels is the configured 360dp by 640dp screen at xhdpi's density of 2.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // isFinishing is true when the activity called finish() during setup, so a blank PNG can
        // be told apart from a finished screen.
        System.out.println("Started " + cls.getName() + (activity.isFinishing() ? " (finished)" : "") + ", window written to " + png);
        printTexts(root);
    }

    /**
     * Tries the types in a fixed order: ':s' suffix, boolean, int, double, then string. Examples:
     * 'id:s=42' puts String "42" under id; 'n=42' puts int 42; 'n=1234567890' has ten digits,
     * fails both number patterns and stays a String; 'x=1.5' puts double 1.5; 'x=.5' and 'x=1e3'
     * stay Strings; only lowercase true and false become booleans.
     */
    private static void putExtra(Intent intent, String key, String value) {
        if (key.endsWith(":s")) {
            intent.putExtra(key.substring(0, key.length() - 2), value);
        } else if (value.equals("true") || value.equals("false")) {
            intent.putExtra(key, Boolean.parseBoolean(value));
        } else if (value.matches("-?\\d{1,9}")) {
            intent.putExtra(key, Integer.parseInt(value));
        } else if (value.matches("-?\\d+\\.\\d+")) {
            intent.putExtra(key, Double.parseDouble(value));
        } else {
            intent.putExtra(key, value);
        }
    }

    /**
     * Depth first in child order; a view that is INVISIBLE or GONE hides its whole subtree.
     * Buttons and edit texts are TextViews, so their labels and contents print too.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
