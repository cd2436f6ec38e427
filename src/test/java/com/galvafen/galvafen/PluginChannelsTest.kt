/*
 * Calls the device_info, app_list and phone_info channels through Dart and checks each answer
 * against what the shadows were set to. Every test starts from a fresh activity. Installed apps
 * come from packages that have a launcher activity, and each package is listed once, including the
 * app's own. Phone info falls back to empty values when phone-state permission is withheld.
 */
package com.galvafen.galvafen

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class PluginChannelsTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val app = controller.get().application
    private val dart = Dart(controller.get().flutterEngine!!.dartExecutor.binaryMessenger)

    @After
    fun tearDown() {
        controller.destroy()
    }

    @Test
    fun deviceIdIsAndroidIdOrEmpty() {
        // Before ANDROID_ID is set, the channel answers with an empty string rather than null or
        // an error.
        assertEquals("", dart.call("device_info", "getDeviceId").value)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        assertEquals("a1b2c3", dart.call("device_info", "getDeviceId").value)
    }

    /**
     * Each activity gets a MAIN/LAUNCHER filter, so a package with two activities has two launcher
     * entries that must fold into one. The 4x4 bitmap gives the package an icon to encode.
     */
    private fun installLauncherApp(packageName: String, label: String, vararg activities: String) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
            }
        })
        for (activity in activities) {
            val component = ComponentName(packageName, activity)
            pm.addActivityIfNotPresent(component)
            pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        pm.setApplicationIcon(packageName, BitmapDrawable(app.resources, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun installedAppsAreLauncherPackagesOncePerPackageSortedByName() {
        installLauncherApp("com.example.zebra", "Zebra", "com.example.zebra.Main")
        // apple has two launcher activities but must appear only once.
        installLauncherApp("com.example.apple", "apple", "com.example.apple.Main", "com.example.apple.Second")

        val apps = dart.call("app_list", "getInstalledApps", mapOf("skipIcons" to false)).value as List<*>
        val names = apps.map { (it as Map<*, *>)["appName"] }
        // Case-sensitive order: capitals first.
        assertEquals(listOf("Zebra", "apple", "galvafen"), names)
        assertEquals("com.example.apple", (apps[1] as Map<*, *>)["packageName"])
        for (entry in apps) {
            // iconPath carries Base64 PNG data, not a path. Bytes 1 to 3 of a PNG file read PNG.
            val png = Base64.decode((entry as Map<*, *>)["iconPath"] as String, Base64.NO_WRAP)
            assertEquals("PNG", String(png, 1, 3))
        }

        val withoutIcons = dart.call("app_list", "getInstalledApps", mapOf("skipIcons" to true)).value as List<*>
        assertEquals(names, withoutIcons.map { (it as Map<*, *>)["appName"] })
        // skipIcons keeps the names and their order the same, and puts an empty string in
        // iconPath.
        assertTrue(withoutIcons.all { (it as Map<*, *>)["iconPath"] == "" })
    }

    @Test
    fun packageQueryPermissionIsReportedButNeverRequested() {
        assertEquals(false, dart.call("app_list", "hasPermission").value)
        shadowOf(app).grantPermissions(Manifest.permission.QUERY_ALL_PACKAGES)
        assertEquals(true, dart.call("app_list", "hasPermission").value)
        // requestPermission answers false even when the permission is granted, so asking never
        // opens a request.
        assertEquals(false, dart.call("app_list", "requestPermission").value)
    }

    @Test
    fun phoneInfoListsLineNumberAndSimCards() {
        val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        val subscriptions = shadowOf(app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager)
        telephony.setLine1Number("+15550100")
        // The second SIM sets only its id and slot, to show that a missing carrier, country, name
        // and number come back as empty strings.
        subscriptions.setActiveSubscriptionInfoList(listOf(
            SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierName("Carrier A")
                .setDisplayName("Work").setCountryIso("us").setNumber("+15550100").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo(),
        ))

        assertEquals(
            mapOf(
                "mobile_number" to "+15550100",
                "sim_cards" to listOf(
                    mapOf("carrier_name" to "Carrier A", "country_iso" to "us", "display_name" to "Work",
                        "number" to "+15550100", "slot_index" to 0, "subscription_id" to 1),
                    mapOf("carrier_name" to "", "country_iso" to "", "display_name" to "",
                        "number" to "", "slot_index" to 1, "subscription_id" to 2),
                ),
            ),
            dart.call("phone_info", "getPhoneInfo").value,
        )

        // Without phone-state permission, both the number and the SIM list come back empty rather
        // than as an error.
        telephony.setReadPhoneStatePermission(false)
        subscriptions.setReadPhoneStatePermission(false)
        assertEquals(mapOf("mobile_number" to "", "sim_cards" to emptyList<Any>()), dart.call("phone_info", "getPhoneInfo").value)
    }

    @Test
    fun unknownMethodsAreNotImplementedOnEveryChannel() {
        // vpn and control_plane are checked here too, so every channel handler must fall through
        // to notImplemented for a method name it does not know.
        for (channel in listOf("vpn", "control_plane", "device_info", "app_list", "phone_info")) {
            assertTrue(channel, dart.call(channel, "noSuchMethod").notImplemented)
        }
    }
}
