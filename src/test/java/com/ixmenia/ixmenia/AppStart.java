package com.ixmenia.ixmenia;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stub.server.StubBackend;

/**
 * The README's start command: starts the stand-in backend, points the app at it, launches the
 * launcher activity through the manifest, saves the screen as target/screen.png and prints the
 * texts on screen. Not a test (surefire runs it only when named with -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // before the backend or the app start anything in the background
        AppHarness.loadNativeGraphics();
        StubBackend backend = StubBackend.start();
        try {
            AppHarness.pointAt(backend);
            Activity activity = AppHarness.launch().get();
            AppHarness.settle(1000);
            File screen = new File("target/screen.png");
            AppHarness.savePng(activity, screen);
            System.out.println("Started " + activity.getClass().getName() + " against " + backend.baseUrl());
            System.out.println("Screen saved as " + screen.getPath() + "; texts on screen:");
            for (String text : AppHarness.texts(activity.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        } finally {
            backend.stop();
        }
    }
}
