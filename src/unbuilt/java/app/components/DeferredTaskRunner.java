package app.components;

import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import app.http.CompletionSource;
import assetpacks.InstallCallback;
import assetpacks.SplitInstallManager;
import assetpacks.SyncCallback;
import playcore.DownloadServiceInterface;
import playcore.DownloadServiceProxy;
import playcore.PlayCoreVersion;
import playcore.RemoteServiceCaller;
import playcore.SafeTask;
import playcore.SplitInstallServiceInterface;
import playcore.SplitInstallServiceProxy;

/**
 * Makes one remote call per kind against the owner's bound service. Kind 0 is a deferred uninstall
 * on the split install service. Kind 1 cancels downloads, and any other kind syncs packs, both on
 * the download service. Owner and argument types depend on kind and are cast without checks.
 */
public final class DeferredTaskRunner extends SafeTask {
    public final int kind;
    public final Object owner;
    public final Object argument;
    public final CompletionSource resultSource;

    public DeferredTaskRunner(Object owner, CompletionSource completionSource, Object argument, CompletionSource resultSource, int kind) {
        super(completionSource);
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
        this.resultSource = resultSource;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object argument = this.argument;
        Object owner = this.owner;
        CompletionSource resultSource = this.resultSource;
        switch (kind) {
            case 0: {
                ArrayList modules = (ArrayList) argument;
                SessionManager sessionManager = (SessionManager) owner;
                try {
                    SplitInstallServiceInterface splitInstallServiceInterface = (SplitInstallServiceInterface) sessionManager.connection.service;
                    String str = sessionManager.packageName;
                    ArrayList arrayList = SessionManager.moduleBundles(modules);
                    Bundle options = new Bundle();
                    options.putInt("playcore_version_code", 11003);
                    SessionCallback sessionCallback = new SessionCallback(sessionManager, resultSource, 0);
                    RemoteServiceCaller caller = (SplitInstallServiceProxy) splitInstallServiceInterface;
                    // Same layout as the other requests: package name, module list, the 1 marker
                    // for a present Bundle, options, then the callback binder.
                    Parcel g = caller.obtainData();
                    g.writeString(str);
                    g.writeTypedList(arrayList);
                    int i2 = PlayCoreVersion.VALUE;
                    g.writeInt(1);
                    options.writeToParcel(g, 0);
                    g.writeStrongBinder(sessionCallback);
                    caller.callRemote(7, g);
                } catch (RemoteException e) {
                    SessionManager.LOGGER.logException(e, "deferredUninstall(%s)", modules);
                    resultSource.setException(new RuntimeException(e));
                }
                return;
            }
            case 1: {
                SplitInstallManager splitInstallManager2 = (SplitInstallManager) owner;
                // Only module names are sent, each as a bundle under "module_name".
                Collection moduleNames = (List) argument;
                ArrayList arrayList2 = new ArrayList<>(moduleNames.size());
                for (String str3 : (Collection<String>) moduleNames) {
                    BaseBundle bundle = new Bundle();
                    bundle.putString("module_name", str3);
                    arrayList2.add(bundle);
                }
                try {
                    DownloadServiceInterface downloadServiceInterface2 = (DownloadServiceInterface) splitInstallManager2.connection.service;
                    String str4 = splitInstallManager2.packageName;
                    Bundle g3 = SplitInstallManager.defaultOptions();
                    InstallCallback installCallback = new InstallCallback(splitInstallManager2, resultSource, 0);
                    RemoteServiceCaller caller = (DownloadServiceProxy) downloadServiceInterface2;
                    Parcel g4 = caller.obtainData();
                    g4.writeString(str4);
                    g4.writeTypedList(arrayList2);
                    int i5 = PlayCoreVersion.VALUE;
                    g4.writeInt(1);
                    g3.writeToParcel(g4, 0);
                    g4.writeStrongBinder(installCallback);
                    caller.callRemote(14, g4);
                } catch (RemoteException e) {
                    // In this kind a RemoteException is only logged, and resultSource is not
                    // completed here.
                    SplitInstallManager.LOGGER.logException(e, "cancelDownloads(%s)", moduleNames);
                }
                return;
            }
            default: {
                SplitInstallManager splitInstallManager = (SplitInstallManager) owner;
                try {
                    DownloadServiceInterface downloadServiceInterface = (DownloadServiceInterface) splitInstallManager.connection.service;
                    String str2 = splitInstallManager.packageName;
                    // The HashMap becomes the options bundle. This request carries no module list,
                    // only the package name, the bundle and the callback.
                    Bundle i3 = SplitInstallManager.bundleFor((HashMap) argument);
                    SyncCallback syncCallback = new SyncCallback(splitInstallManager, resultSource, 0);
                    RemoteServiceCaller caller = (DownloadServiceProxy) downloadServiceInterface;
                    Parcel g2 = caller.obtainData();
                    g2.writeString(str2);
                    int i4 = PlayCoreVersion.VALUE;
                    g2.writeInt(1);
                    i3.writeToParcel(g2, 0);
                    g2.writeStrongBinder(syncCallback);
                    caller.callRemote(5, g2);
                } catch (RemoteException e) {
                    SplitInstallManager.LOGGER.logException(e, "syncPacks");
                    // The RemoteException is wrapped, so callers see a RuntimeException.
                    resultSource.setException(new RuntimeException(e));
                }
                return;
            }
        }
    }
}
