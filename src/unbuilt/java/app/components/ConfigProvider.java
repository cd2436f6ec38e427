/*
 * Supplies one of three objects derived from the owning discoverer's context, chosen by kind: a
 * local testing directory, a new SessionManager for the app's own package, or a new
 * AppInfoProvider.
 */
package app.components;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.BaseBundle;

import java.io.File;

import playcore.Provider;

public final class ConfigProvider implements Provider {
    /**
     * Values 0 and 1 select the first two branches; every other value, negatives included, falls
     * to the default.
     */
    public final int kind;
    public final ContextProvider parent;

    public ConfigProvider(ContextProvider parentProvider, int kindParam) {
        this.kind = kindParam;
        this.parent = parentProvider;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            // Without GET_META_DATA, metaData stays null. Returns null when the package is not
            // found, the app has no metadata, or "local_testing_dir" is absent.
            case 0: { // Local testing directory
                ComponentDiscoverer componentDiscoverer = this.parent.owner;
                Context context = componentDiscoverer.context;
                File file = null;
                BaseBundle metaData;

                try {
                    // This calls the Package Manager to get app metadata
                    metaData = context.getPackageManager()
                            .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                    if (metaData == null) {
                        return file;
                    }
                } catch (PackageManager.NameNotFoundException unused) {
                    return file;
                }
                String testingDir = metaData.getString("local_testing_dir");
                // The directory name is resolved under the app's external files directory; if
                // getExternalFilesDir returns null, java.io.File treats the name as a path on its
                // own.
                if (testingDir != null) {
                    file = new File(context.getExternalFilesDir(null), testingDir);
                }
                return file;
            }

            case 1: {
                Context context = this.parent.owner.context;
                // Each call builds a new session manager; nothing is cached in this provider.
                return new SessionManager(context, context.getPackageName());
            }

            default: {
                return new AppInfoProvider(this.parent.owner.context);
            }
        }
    }
}
