/*
 * Runs StartApp against the shared test set-up and checks the screen sequence and the saved
 * screenshots.
 */
package com.obroro.mingyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obroro.mingyao.controller.GuideActivity;
import com.obroro.mingyao.controller.WelcomeActivity;
import com.obroro.mingyao.controller.main.MainActivity_;

import org.junit.Test;
import java.io.File;

public class StartAppTest extends AppTestSupport {
    @Test
    public void launchShowsGuideOnceThenTheMainScreenWithItsMap() throws Exception {
        StartApp start = new StartApp();
        start.start();
        // The first launch passes through welcome, guide and main; the second goes from welcome
        // straight to main, which gives five screens.
        assertEquals(5, start.screens.size());
        Class<?>[] expected = {WelcomeActivity.class, GuideActivity.class, MainActivity_.class, WelcomeActivity.class, MainActivity_.class};
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], start.screens.get(i).getClass());
        // The final main screen must contain the map view.
        assertTrue(start.screens.get(4).findViewById(R.id.map) != null);
        // Screenshots are named by their position and class, so this is the second launch's main
        // screen; a non-zero length shows it was drawn and saved.
        assertTrue(new File("target/screens/5-MainActivity_.png").length() > 0);
    }
}
