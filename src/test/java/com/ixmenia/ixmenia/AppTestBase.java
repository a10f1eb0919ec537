package com.ixmenia.ixmenia;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.StubBackend;

/** Each test runs the app against its own freshly seeded stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubBackend backend;

    @Before
    public void startBackend() {
        backend = StubBackend.start();
        AppHarness.pointAt(backend);
    }

    @After
    public void stopBackend() {
        AppHarness.closeAll();
        backend.stop();
    }
}
