package com.obroro.mingyao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obroro.mingyao.controller.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: does the launcher's part and no more. Launches WelcomeActivity, lets the splash pass,
 * and for each screen reached prints its texts and saves a PNG under target/screens/. Run it with
 * `mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false` while the server stand-in runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /** The screens reached, in order. */
    public final List<Activity> screens = new ArrayList<>();

    @Test
    public void start() throws Exception {
        Activity guide = launch();                     // first run: splash, then the guide
        guide.findViewById(R.id.btn_start).performClick();
        show(Robolectric.buildActivity(classOf(shadowOf(guide).getNextStartedActivity()),
                shadowOf(guide).getNextStartedActivity()).setup().get());
        launch();                                      // second launch: straight to the main screen
    }

    private Activity launch() throws Exception {
        Activity welcome = show(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
        AppTestSupport.idleFor(3000);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        return show(Robolectric.buildActivity(classOf(next), next).setup().get());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent i) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
    }

    private Activity show(Activity a) throws Exception {
        AppTestSupport.idleFor(500);
        screens.add(a);
        View root = a.getWindow().getDecorView();
        String name = screens.size() + "-" + a.getClass().getSimpleName();
        System.out.println("[screen " + name + "] " + AppTestSupport.texts(root));
        Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return a;
    }
}
