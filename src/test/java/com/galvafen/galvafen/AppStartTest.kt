/*
 * Checks that starting MainActivity brings up MainApplication and the launch theme. It also checks
 * libbox's setup: the files, external files and cache directories, and the en_US locale. Setup is
 * waited for by looking for stderr.log in the external files directory, since creating that file
 * ends setup.
 */
package com.galvafen.galvafen

import io.nekohasekai.libbox.Libbox
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startSetsUpLibboxAndOpensMainActivityWithItsTheme() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertTrue(activity.application is MainApplication)
        val theme = activity.packageManager.getActivityInfo(activity.componentName, 0).theme
        assertEquals(R.style.LaunchTheme, theme)
        assertEquals("LaunchTheme", activity.resources.getResourceEntryName(theme))

        // Setup runs off the main thread and ends with the stderr redirect.
        val workingDir = activity.getExternalFilesDir(null)!!
        val stderrLog = File(workingDir, "stderr.log")
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 10 ms. The assert after the loop fails if the file has not appeared within
        // ten seconds.
        while (!stderrLog.exists() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertTrue(stderrLog.exists())
        val options = Libbox.getSetupOptions()
        assertEquals("en_US", Libbox.getLocale())
        assertEquals(activity.filesDir.path, options.basePath)
        assertEquals(workingDir.path, options.workingPath)
        assertEquals(activity.cacheDir.path, options.tempPath)
        controller.destroy()
    }
}
