/*
 * Static helpers that each make a single framework call with fixed arguments. Several of the
 * wrapped APIs, such as the flag builders, ImageReader.Builder, SyncFence and
 * OnBackInvokedDispatcher, exist only on newer Android releases, so calling these methods on older
 * releases fails at run time.
 */
package com.galvafen.galvafen.vpn;

import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class ApiCompat {
    public static PackageManager.ApplicationInfoFlags applicationInfoFlags() {
        // GET_META_DATA asks the package manager to fill in each ApplicationInfo's metaData
        // bundle.
        return PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA);
    }

    public static PackageManager.PackageInfoFlags packageInfoFlags() {
        // A flag value of 0 requests no optional package details.
        return PackageManager.PackageInfoFlags.of(0L);
    }

    public static PackageManager.ResolveInfoFlags resolveInfoFlags() {
        // MATCH_DEFAULT_ONLY limits intent resolution to activities that declare CATEGORY_DEFAULT.
        return PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY);
    }

    public static ImageReader.Builder newImageReaderBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static void noOp() {
    }

    /**
     * The PackageInfo is discarded. The useful effect is the NameNotFoundException thrown when the
     * package is not installed.
     */
    public static void loadPackageInfo(PackageManager manager, String packageName, PackageManager.PackageInfoFlags flags)
            throws PackageManager.NameNotFoundException {
        manager.getPackageInfo(packageName, flags);
    }

    public static void awaitFence(SyncFence syncFence) {
        // Blocks the calling thread with no timeout until the fence signals.
        syncFence.awaitForever();
    }

    public static void setMaxImagesSeven(ImageReader.Builder builder) {
        // Caps how many images can be acquired from the reader at once, here seven, compared with
        // four in setMaxImagesFour.
        builder.setMaxImages(7);
    }

    public static void showSurface(SurfaceControl.Builder builder) {
        builder.setHidden(false);
    }

    public static void disableHandwriting(View view) {
        view.setAutoHandwritingEnabled(false);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    public static void setPrivateImageFormat(ImageReader.Builder builder) {
        // PRIVATE images carry no CPU-readable planes, so their buffers can only be passed on, for
        // example to the GPU.
        builder.setImageFormat(ImageFormat.PRIVATE);
    }

    public static void setGpuSampledUsage(ImageReader.Builder builder) {
        builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static void setMaxImagesFour(ImageReader.Builder builder) {
        builder.setMaxImages(4);
    }
}
