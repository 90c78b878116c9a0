/*
 * Launches the app as a launcher would, under Robolectric with a Host supplying services and
 * media, opens one station and records what each screen shows. The launcher activity is resolved
 * from the package's MAIN/LAUNCHER intent, the station row is found by its manifest label, and the
 * station activity is built from the intent that the row click records. save() draws each window
 * into a PNG and writes its visible texts, and both screens go to target/start.
 */
package com.galravik.unitedstatesradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The README's start command: starts the app under Robolectric from the manifest's launcher
 * activity, with the station server of stubs/ running, opens a station (-Dstation=RadioNNNNN,
 * the first one by default) and leaves screenshots and the screens' texts in target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        File out = new File(System.getProperty("user.dir"), "target/start");
        // mkdirs() leaves an existing folder as it is, so repeated runs overwrite the same files.
        out.mkdirs();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(host.app.getPackageName());
        // Asks the package manager which activity answers the launcher intent, so the test names
        // no launcher class.
        String launcherClass = host.app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
        Activity launcher = Robolectric.buildActivity(Class.forName(launcherClass).asSubclass(Activity.class),
            main).setup().get();
        // Runs the work the launcher started, such as tasks and services, before its screenshot.
        host.settle();
        try (PrintWriter texts = new PrintWriter(new File(out, "screen.txt"), "UTF-8")) {
            save(launcher, new File(out, "launcher.png"), texts);
            ListView list = launcher.findViewById(android.R.id.list);
            // With no station property the position stays 0, the first row.
            String wanted = System.getProperty("station", "");
            int position = 0;
            if (!wanted.isEmpty()) {
                // The manifest label of the named station activity is what the list shows, so each
                // row's toString() is compared with it until one matches.
                CharSequence label = host.app.getPackageManager().getActivityInfo(new ComponentName(host.app,
                    getClass().getPackage().getName() + "." + wanted), 0).loadLabel(host.app.getPackageManager());
                while (!list.getItemAtPosition(position).toString().equals(label.toString())) {
                    ++position;
                }
            }
            shadowOf(list).performItemClick(position);
            // The click only records the intent; the station activity is built from it here, with
            // the extras it carries.
            Intent open = shadowOf(launcher).getNextStartedActivity();
            Activity station = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName())
                .asSubclass(Activity.class), open).setup().get();
            // Three seconds of simulated time let the station load and play before its screenshot.
            host.advance(3000);
            save(station, new File(out, "station.png"), texts);
        }
        host.close();
        System.out.println("Screenshots and texts in " + out);
    }

    private static void save(Activity activity, File png, PrintWriter texts) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view's size after setup() sets the bitmap size; a zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode on the class lets this draw real pixels.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        // Each screen's block in screen.txt starts with its title and image name.
        texts.println("== " + activity.getTitle() + " (" + png.getName() + ")");
        collect(root, texts);
    }

    /**
     * Depth-first walk: a view that is not VISIBLE is skipped along with its children, and each
     * non-empty TextView, buttons included, adds one line.
     */
    private static void collect(View view, PrintWriter texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if ((view instanceof TextView) && (((TextView)view).getText().length() > 0)) {
            texts.println(((TextView)view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup)view).getChildCount(); ++index) {
                collect(((ViewGroup)view).getChildAt(index), texts);
            }
        }
    }
}
