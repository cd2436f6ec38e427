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

        val deadline = System.currentTimeMillis() + 10_000
        while (Libbox.getSetupOptions() == null && System.currentTimeMillis() < deadline) Thread.sleep(10)
        val options = Libbox.getSetupOptions()
        val workingDir = activity.getExternalFilesDir(null)!!
        assertEquals("en_US", Libbox.getLocale())
        assertEquals(activity.filesDir.path, options.basePath)
        assertEquals(workingDir.path, options.workingPath)
        assertEquals(activity.cacheDir.path, options.tempPath)
        val deadline2 = System.currentTimeMillis() + 10_000
        while (!File(workingDir, "stderr.log").exists() && System.currentTimeMillis() < deadline2) Thread.sleep(10)
        assertTrue(File(workingDir, "stderr.log").exists())
        controller.destroy()
    }
}
