/*
 * Answers Flutter method-channel requests for the list of user-visible apps and for a
 * package-visibility permission status. register keeps the application context, replaces any
 * earlier single-thread executor and installs the channel handler. unregister detaches the handler
 * and stops the executor, so "getInstalledApps" only runs between the two calls. App listing runs
 * on that worker thread and builds one map per app with package name, label and an optional Base64
 * PNG icon. It sorts the maps by label and hands the reply back to the main thread through
 * mainHandler, while the permission methods answer at once on the calling thread.
 */
package com.galvafen.galvafen

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 应用列表原生插件
 */
object AppListPlugin {
    private const val CHANNEL = "com.galvafen.galvafen/app_list"
    private var methodChannel: MethodChannel? = null
    private var backgroundExecutor: ExecutorService? = null
    /**
     * Created on first use; background work replies only through this main-looper handler because
     * Flutter expects channel results on the platform thread.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private fun postSuccess(result: MethodChannel.Result, value: Any) {
        mainHandler.post { result.success(value) }
    }
    private fun postError(result: MethodChannel.Result, code: String, message: String) {
        mainHandler.post { result.error(code, message, null) }
    }
    fun register(flutterEngine: FlutterEngine, context: Context) {
        // Keeping the application context stops the long-lived handler from holding on to an
        // Activity that may be destroyed.
        val context = context.applicationContext
        // A second register call stops the previous worker before creating a new one, so at most
        // one worker thread belongs to this object.
        backgroundExecutor?.shutdownNow()
        backgroundExecutor = Executors.newSingleThreadExecutor()
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(PluginCallRouter(context, 0))
        methodChannel = channel
    }
    fun unregister() {
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
        backgroundExecutor?.shutdownNow()
        backgroundExecutor = null
    }
    @JvmStatic
    fun handleMethodCall(context: Context, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getInstalledApps" -> {
                val skipIcons = call.argument<Boolean>("skipIcons") ?: false
                // Without an executor, that is before register or after unregister, the call is
                // answered at once with an error instead of being queued.
                val bg = backgroundExecutor ?: run {
                    result.error("GET_APPS_ERROR", "应用列表后台线程未初始化", null)
                    return
                }
                // Runs off the calling thread; the result object travels along and is completed
                // later through postSuccess or postError.
                bg.execute { getInstalledApps(context, skipIcons, result) }
            }
            "hasPermission" -> hasPermission(context, result)
            "requestPermission" -> requestPermission(context, result)
            else -> result.notImplemented()
        }
    }
    private fun getInstalledApps(context: Context, skipIcons: Boolean = false, result: MethodChannel.Result) {
        try {
            Log.d("AppListPlugin", "开始获取应用列表，skipIcons=$skipIcons")
            val packageManager = context.packageManager
            // This check only logs; the listing below runs whether or not the permission is
            // granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val hasAllPackages =
                    context.checkSelfPermission(android.Manifest.permission.QUERY_ALL_PACKAGES) ==
                        PackageManager.PERMISSION_GRANTED
                Log.d("AppListPlugin", "Android 11+ 权限检查: $hasAllPackages")
                if (!hasAllPackages) {
                    Log.w("AppListPlugin", "缺少 QUERY_ALL_PACKAGES 权限")
                }
            }
            // On Android 11 and later only apps with a launcher entry are listed; older versions
            // list every installed application.
            val applications: List<ApplicationInfo> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // 查询 LAUNCHER 图标呈现的应用，并按包名去重
                try {
                    val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    // Android 13 added the ResolveInfoFlags overload; the int-flag form serves
                    // Android 11 and 12.
                    val launcherApps = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        packageManager.queryIntentActivities(launcherIntent, PackageManager.ResolveInfoFlags.of(0L))
                    } else {
                        @Suppress("DEPRECATION")
                        packageManager.queryIntentActivities(launcherIntent, 0)
                    }
                    Log.d("AppListPlugin", "queryIntentActivities(LAUNCHER) 返回 ${launcherApps.size} 个")
                    val results = mutableListOf<ApplicationInfo>()
                    // A package with several launcher activities yields one ResolveInfo per
                    // activity, for example two entries with the same package name here.
                    for (resolveInfo in launcherApps) {
                        try {
                            val info = packageManager.getApplicationInfo(
                                resolveInfo.activityInfo.packageName,
                                PackageManager.GET_META_DATA
                            )
                            results.add(info)
                        } catch (_: PackageManager.NameNotFoundException) {
                            // 跳过找不到的包
                        }
                    }

                    // 去重
                    val seen = HashSet<String>()
                    val uniqueApps = mutableListOf<ApplicationInfo>()
                    for (app in results) {
                        if (seen.add(app.packageName)) {
                            uniqueApps.add(app)
                        }
                    }
                    uniqueApps
                } catch (e: Exception) {
                    // A failure of the whole launcher query becomes an empty list, so Dart
                    // receives a successful empty result rather than an error.
                    Log.e("AppListPlugin", "queryIntentActivities 异常: ${e.message}")
                    emptyList()
                }
            } else {
                try {
                    @Suppress("DEPRECATION")
                    packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
                } catch (e: SecurityException) {
                    // Below Android 11 a SecurityException also becomes an empty list, whereas any
                    // other exception ends the call with GET_APPS_ERROR.
                    Log.e("AppListPlugin", "获取应用列表时权限异常: ${e.message}")
                    emptyList()
                } catch (e: Exception) {
                    Log.e("AppListPlugin", "获取应用列表异常: ${e.message}")
                    postError(result, "GET_APPS_ERROR", "获取应用列表失败: ${e.message}")
                    return
                }
            }
            Log.d("AppListPlugin", "最终应用数量: ${applications.size}")
            Log.d("AppListPlugin", "获取到 ${applications.size} 个应用")
            // mapNotNull drops any app whose processing threw, so one bad package does not fail
            // the whole list.
            val appList = applications.mapNotNull { appInfo ->
                try {
                    val appName = try {
                        packageManager.getApplicationLabel(appInfo).toString()
                    } catch (e: Exception) {
                        // 降级为包名
                        appInfo.packageName
                    }
                    val packageName = appInfo.packageName
                    // With skipIcons, or when loading or encoding the icon fails, iconPath is sent
                    // as an empty string rather than null.
                    val base64Icon = if (!skipIcons) {
                        try {
                            val d = packageManager.getApplicationIcon(appInfo)
                            drawableToBase64(d)
                        } catch (e: Exception) {
                            Log.w("AppListPlugin", "获取应用图标失败: $packageName, ${e.message}")
                            null
                        }
                    } else null
                    mapOf(
                        "packageName" to packageName,
                        "appName" to appName,
                        "iconPath" to (base64Icon ?: "")
                    )
                } catch (e: Exception) {
                    // 单个应用失败降级跳过
                    Log.w("AppListPlugin", "处理应用信息失败: ${appInfo.packageName}, ${e.message}")
                    null
                }
            }
            Log.d("AppListPlugin", "成功处理 ${appList.size} 个应用")
            // 按应用名称排序
            val sortedList = if (appList.size > 1) {
                appList.sortedBy { it["appName"] }
            } else {
                appList
            }
            postSuccess(result, sortedList)
        } catch (e: Exception) {
            // Catches anything not handled above and reports it as GET_APPS_ERROR on the main
            // thread.
            Log.e("AppListPlugin", "获取应用列表失败: ${e.message}", e)
            postError(result, "GET_APPS_ERROR", "获取应用列表失败: ${e.message}")
        }
    }
    /**
     * On Android 11 and later reports whether QUERY_ALL_PACKAGES is granted; earlier versions
     * always report true.
     */
    private fun hasPermission(context: Context, result: MethodChannel.Result) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val hasPermission = context.checkSelfPermission(
                android.Manifest.permission.QUERY_ALL_PACKAGES
            ) == PackageManager.PERMISSION_GRANTED
            result.success(hasPermission)
        } else {
            result.success(true)
        }
    }
    /**
     * Replies immediately without showing any system dialog or changing any permission; context is
     * not used.
     */
    private fun requestPermission(context: Context, result: MethodChannel.Result) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 返回 false 表示当前未授权
            result.success(false)
        } else {
            result.success(true)
        }
    }
    /**
     * A BitmapDrawable's bitmap is encoded as is; any other drawable is drawn into a new ARGB_8888
     * bitmap at its intrinsic size. Drawables without an intrinsic size report -1, which makes
     * createBitmap throw, so this returns null and the caller falls back to an empty icon string.
     */
    private fun drawableToBase64(drawable: Drawable): String? {
        return try {
            val bitmap = if (drawable is BitmapDrawable) {
                drawable.bitmap
            } else {
                val bitmap = Bitmap.createBitmap(
                    drawable.intrinsicWidth,
                    drawable.intrinsicHeight,
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                bitmap
            }
            val outputStream = ByteArrayOutputStream()
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            val byteArray = outputStream.toByteArray()
            // NO_WRAP yields a single line with no line breaks, which keeps the string intact as
            // one map value.
            Base64.encodeToString(byteArray, Base64.NO_WRAP)
        } catch (_: Exception) {
            null
        }
    }
}
