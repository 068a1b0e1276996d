/*
 * Tests the update step by calling UpdateApp.doInBackground directly on the test thread and
 * searching what it logged. With the server's data as given, the APK is downloaded to Downloads
 * but not installed. With apkVersionCode set to 1, nothing is downloaded.
 */
package com.quanozo.zarag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppTest {

    private Device device;
    private final File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "quanozo.apk");

    @Before
    public void setUp() throws Exception {
        device = new Device();
        // The APK is deleted first, so the file checks see only this test's download.
        apk.delete();
    }

    @After
    public void tearDown() {
        device.server.stop();
    }

    private String update() {
        UpdateApp u = new UpdateApp();
        // setContext comes before doInBackground. The logged messages are then joined one per line
        // so the tests can search them.
        u.setContext(RuntimeEnvironment.getApplication());
        u.doInBackground();
        StringBuilder b = new StringBuilder();
        ShadowLog.getLogs().forEach(l -> b.append(l.msg).append('\n'));
        return b.toString();
    }

    @Test
    public void newerVersionIsDownloadedButUnsignedPackageNotInstalled() throws Exception {
        String log = update();
        assertEquals("not a signed package\n", new String(Files.readAllBytes(apk.toPath())));
        assertTrue(log, log.contains("Update package does not match the installed application"));
        assertTrue(log, log.contains("nu fost reinoit"));
    }

    @Test
    public void sameVersionDownloadsNothing() throws Exception {
        device.server.data.put("apkVersionCode", 1);
        assertTrue(update().contains("No updates found!"));
        assertFalse(apk.exists());
    }
}
