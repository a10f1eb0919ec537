package com.ixmenia.ixmenia;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.solbetec.util.DisplayUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The manifest and resources that aapt packs are the ones the app runs with. */
@RunWith(RobolectricTestRunner.class)
public class BuildPipelineTest {
    @Test
    public void appRunsWithItsOwnManifest() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.ixmenia.ixmenia", context.getPackageName());
        assertEquals("1.0", DisplayUtils.getAppVersionName(context));
    }
}
