/*
 * Sets up process-wide state: the application records itself in a static field and exposes lazily
 * fetched system services. In onCreate it gives libbox the context and locale. It then creates the
 * base, working and temp directories on an IO coroutine, passes them to Libbox.setup and redirects
 * stderr into a log file.
 */
package com.galvafen.galvafen

import android.app.NotificationManager
import android.net.ConnectivityManager
import android.os.PowerManager
import androidx.core.content.getSystemService
import go.Seq
import io.flutter.app.FlutterApplication
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MainApplication : FlutterApplication() {
    companion object {
        /**
         * Assigned in attachBaseContext, before onCreate, so the lazy services below can read it;
         * reading it earlier throws.
         */
        lateinit var application: MainApplication
            private set
        
        /**
         * Each service is fetched once, on first access; !! throws if the system returns none.
         */
        val notification by lazy {
            application.getSystemService<NotificationManager>()!!
        }
        
        val connectivity by lazy {
            application.getSystemService<ConnectivityManager>()!!
        }
        
        val powerManager by lazy {
            application.getSystemService<PowerManager>()!!
        }
    }
    
    override fun attachBaseContext(base: android.content.Context) {
        super.attachBaseContext(base)
        application = this
    }
    
    override fun onCreate() {
        super.onCreate()
        
        // 初始化 libbox
        Seq.setContext(this)
        
        // 设置系统语言
        val languageTag = Locale.getDefault().toLanguageTag().replace("-", "_")
        // The locale tag's hyphens become underscores before it reaches libbox, so en-US becomes
        // en_US.
        Libbox.setLocale(languageTag)
        
        // 异步初始化
        GlobalScope.launch(Dispatchers.IO) {
            initializeLibbox()
        }
    }
    
    private fun initializeLibbox() {
        val baseDir = filesDir
        baseDir.mkdirs()
        
        // Without an external files directory the function returns here, and Libbox.setup is never
        // called.
        val workingDir = getExternalFilesDir(null) ?: return
        workingDir.mkdirs()
        
        val tempDir = cacheDir
        tempDir.mkdirs()
        
        val setupOptions = SetupOptions().apply {
            this.basePath = baseDir.path
            this.workingPath = workingDir.path
            this.tempPath = tempDir.path
        }
        
        // Setup runs after all three directories exist; stderr is then redirected to stderr.log in
        // the working directory.
        Libbox.setup(setupOptions)
        Libbox.redirectStderr(File(workingDir, "stderr.log").path)
    }
}
