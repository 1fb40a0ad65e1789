/*
 * start() opens the launcher activity and shoots it. Then, for each click name, it drains the
 * started-activity queue, finds and clicks the view, opens what the click started and shoots
 * again. find and shoot both call windows(), so each lookup and each picture sees the app after
 * its queued and background work has run. The run's state lives in Robolectric's application, main
 * looper and window list, not in fields.
 */
package com.gallatec.testdriller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendStub;

/**
 * The app's start, with Robolectric as its host (not a test: surefire's default includes skip it).
 * Starts the backend stand-in, launches the launcher activity, saves target/screens/0.png and
 * prints the texts shown; -Dclick=a,b,... then clicks, in order, the views named by id or text,
 * saving 1.png, 2.png, ... after each. Run as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        BackendStub backend = BackendStub.start(BackendStub.PORT);
        // Every media source gets a default MediaInfo, so ShadowMediaPlayer accepts whatever the
        // app plays rather than failing on it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        try {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            open(main.setClassName(app, app.getPackageManager().resolveActivity(main, 0).activityInfo.name));
            shoot(0);
            int n = 0;
            // An unset property gives one empty name, which is skipped below. n counts only real
            // names, so k.png shows the screen after the k-th click.
            for (String name : System.getProperty("click", "").split(",")) {
                if (name.isEmpty()) continue;
                while (shadowOf(app).getNextStartedActivity() != null) continue; // what earlier screens started
                click(find(name.trim()));
                // Only the first activity the click started is opened; any others stay queued and
                // are drained before the next click. If nothing started, the same screen is shot
                // again.
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null) open(next);
                shoot(++n);
            }
        } finally {
            // Runs even when find() throws, so the port is freed.
            backend.stop();
        }
    }

    /**
     * An intent without a component is only printed. Otherwise its class is loaded and setup()
     * takes the activity through create, start and resume.
     */
    private void open(Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null) {
            System.out.println("started outside the app: " + intent);
            return;
        }
        Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    /** Lets background work and the main thread's queue run for a while, then lists the windows shown. */
    private List<View> windows() throws InterruptedException {
        // Sleeping gives real background threads time, and idle() runs what they posted to the
        // main thread; this comes to about a second in all.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Then the looper clock moves on 2 s, so posts delayed by up to that much run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<View> windows = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            // A window of at least 720×1280 px fills the whole 360×640 dp xhdpi screen and hides
            // those listed before it, so the list restarts there. A smaller dialog on top of it is
            // kept.
            if (root.getWidth() >= 720 && root.getHeight() >= 1280) windows.clear();
            if (root.isShown()) windows.add(root);
        }
        return windows;
    }

    private View find(String name) throws InterruptedException {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        List<View> windows = windows();
        // Windows are tried from the top one down, by id first and then by text. getIdentifier
        // gives 0 for an unknown name, so then only text is tried.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = id != 0 ? windows.get(i).findViewById(id) : null;
            if (view == null) view = findText(windows.get(i), name);
            if (view != null) return view;
        }
        throw new IllegalArgumentException("nothing shown is named " + name);
    }

    /**
     * Searches depth first in child order, skipping hidden subtrees. The whole text or content
     * description must equal the name, ignoring case, so part of a label does not match.
     */
    private View findText(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) return view;
        if (view.getContentDescription() != null && text.equalsIgnoreCase(view.getContentDescription().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view, or the nearest ancestor that takes the click, or its row in a list. */
    private void click(View view) {
        // Example: a label in a list row has no listener, so continue climbs to the row, whose
        // parent ListView then gets an item click at the row's position.
        for (View v = view; ; v = (View) v.getParent()) {
            ViewParent parent = v.getParent();
            if (v.hasOnClickListeners()) {
                v.performClick();
            } else if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
            } else if (parent instanceof View) {
                continue;
            } else {
                // No ancestor takes the click, so the found view is clicked itself.
                view.performClick();
            }
            return;
        }
    }

    private void shoot(int n) throws Exception {
        Bitmap screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        System.out.println("== screen " + n);
        for (View root : windows()) {
            // A window narrower than the screen, such as a dialog, first dims what was drawn below
            // it.
            if (root.getWidth() < 720) canvas.drawColor(0x99000000);
            canvas.save();
            // Each window is centred: a 600×400 window is moved by (60, 440), and restore() undoes
            // the move before the next window.
            canvas.translate((720 - root.getWidth()) / 2f, (1280 - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
            printTexts(root);
        }
        File file = new File("target/screens/" + n + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    private void printTexts(View view) {
        if (!view.isShown()) return;
        // Buttons and input boxes print too, being TextViews; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
