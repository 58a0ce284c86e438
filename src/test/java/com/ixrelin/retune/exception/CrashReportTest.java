/*
 * Plants ten old report files in the app's crashReports folder, each with a rising modification
 * time. It then hands an exception to ACRA's error reporter and polls the folder until a file with
 * the exception's message appears. Finally it checks that the new report holds a stack trace and
 * that the folder is trimmed back to ten files by dropping the oldest.
 */
package com.ixrelin.retune.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void handledCrashIsWrittenAndOnlyTenReportsAreKept() throws Exception {
        // ACRA keeps the first application of this JVM; start this test's app as a new process would
        ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
        Application app = RuntimeEnvironment.getApplication();
        // onCreate runs after the static reset so the application's start-up runs again against
        // the cleared ACRA state.
        app.onCreate();
        File folder = new File(app.getFilesDir(), "crashReports");
        folder.mkdirs();
        for (int x = 0; x < 10; x++) {
            File old = new File(folder, "old" + x + ".crashData");
            old.createNewFile();
            // Times grow with x, from 1,000,000 ms for old0 to 10,000,000 ms for old9, so old0 is
            // the oldest file and the one that should go.
            old.setLastModified(1000000L * (x + 1));
        }

        ACRA.getErrorReporter().handleException(new IllegalStateException("crash under test"));

        // The folder is polled every 50 ms for up to 20 seconds instead of read once, so a report
        // written after handleException returns is still found.
        long end = System.currentTimeMillis() + 20000;
        String report = "";
        while (!report.contains("crash under test") && System.currentTimeMillis() < end) {
            for (File file : folder.listFiles()) {
                String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
                if (text.contains("crash under test")) report = text;
            }
            Thread.sleep(50);
        }
        assertTrue(report.contains("STACK_TRACE"));
        assertTrue(report.contains("crash under test"));
        // Ten old files plus the new report would make eleven, so exactly one was deleted; the
        // next two checks show it was the oldest.
        assertEquals(10, folder.listFiles().length);
        assertFalse(new File(folder, "old0.crashData").exists());
        assertTrue(new File(folder, "old9.crashData").exists());
    }
}
