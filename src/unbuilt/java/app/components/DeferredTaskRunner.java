/*
 * Runs one of three binder calls to the Play install services for an owner object chosen by kind,
 * and reports failures through a CompletionSource. Kind 0 casts the owner to SessionManager and
 * sends module bundles to the split-install service. Kind 1 and every other kind cast it to
 * SplitInstallManager and call the download service. Each branch writes the request into a Parcel
 * in a fixed order and passes a callback binder holding resultSource. The owner and argument types
 * must match the kind, or the casts throw ClassCastException.
 */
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
import playcore.RemoteServiceCaller;
import playcore.SafeTask;
import playcore.SplitInstallServiceInterface;
import playcore.SplitInstallServiceProxy;

public final class DeferredTaskRunner extends SafeTask {
    public final int kind;
    public final Object owner;
    public final Object argument;
    /**
     * Separate from the CompletionSource passed to the superclass; this one goes to the callback
     * binders and receives any RemoteException, wrapped in a RuntimeException.
     */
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
                    // The bound service is read from the manager's connection only when the task
                    // runs, and it is then cast to a split-install proxy, so the connection must
                    // hold one by that time.
                    SplitInstallServiceInterface splitInstallServiceInterface = (SplitInstallServiceInterface) sessionManager.connection.service;
                    String packageName = sessionManager.packageName;
                    ArrayList moduleBundles = SessionManager.moduleBundles(modules);
                    Bundle options = new Bundle();
                    options.putInt("playcore_version_code", 11003);
                    SessionCallback sessionCallback = new SessionCallback(sessionManager, resultSource, 0);
                    RemoteServiceCaller caller = (SplitInstallServiceProxy) splitInstallServiceInterface;
                    // The write order below must match what the remote side reads: package name,
                    // typed list, the int 1, the options Bundle, then the callback binder. The 1
                    // marks the Bundle as present, the way AIDL-generated code flags a non-null
                    // parcelable.
                    Parcel data = caller.obtainData();
                    data.writeString(packageName);
                    data.writeTypedList(moduleBundles);
                    data.writeInt(1);
                    options.writeToParcel(data, 0);
                    data.writeStrongBinder(sessionCallback);
                    caller.callRemote(7, data);
                } catch (RemoteException e) {
                    SessionManager.LOGGER.logException(e, "deferredUninstall(%s)", modules);
                    resultSource.setException(new RuntimeException(e));
                }
                return;
            }
            case 1: {
                SplitInstallManager splitInstallManager = (SplitInstallManager) owner;
                Collection moduleNames = (List) argument;
                // Each name becomes its own Bundle keyed module_name; an empty name list still
                // sends an empty typed list.
                ArrayList moduleBundles = new ArrayList<>(moduleNames.size());
                for (String moduleName : (Collection<String>) moduleNames) {
                    BaseBundle bundle = new Bundle();
                    bundle.putString("module_name", moduleName);
                    moduleBundles.add(bundle);
                }
                try {
                    DownloadServiceInterface downloadServiceInterface = (DownloadServiceInterface) splitInstallManager.connection.service;
                    String packageName = splitInstallManager.packageName;
                    Bundle options = SplitInstallManager.defaultOptions();
                    InstallCallback installCallback = new InstallCallback(splitInstallManager, resultSource, 0);
                    RemoteServiceCaller caller = (DownloadServiceProxy) downloadServiceInterface;
                    Parcel data = caller.obtainData();
                    data.writeString(packageName);
                    data.writeTypedList(moduleBundles);
                    data.writeInt(1);
                    options.writeToParcel(data, 0);
                    data.writeStrongBinder(installCallback);
                    caller.callRemote(14, data);
                } catch (RemoteException e) {
                    SplitInstallManager.LOGGER.logException(e, "cancelDownloads(%s)", moduleNames);
                }
                return;
            }
            default: {
                SplitInstallManager splitInstallManager = (SplitInstallManager) owner;
                try {
                    DownloadServiceInterface downloadServiceInterface = (DownloadServiceInterface) splitInstallManager.connection.service;
                    String packageName = splitInstallManager.packageName;
                    // Unlike the other branches, no typed list is written here: the Parcel holds
                    // only the package name, the presence flag, the options built from the map,
                    // and the callback.
                    Bundle options = SplitInstallManager.bundleFor((HashMap) argument);
                    SyncCallback syncCallback = new SyncCallback(splitInstallManager, resultSource, 0);
                    RemoteServiceCaller caller = (DownloadServiceProxy) downloadServiceInterface;
                    Parcel data = caller.obtainData();
                    data.writeString(packageName);
                    data.writeInt(1);
                    options.writeToParcel(data, 0);
                    data.writeStrongBinder(syncCallback);
                    caller.callRemote(5, data);
                } catch (RemoteException e) {
                    SplitInstallManager.LOGGER.logException(e, "syncPacks");
                    // The RemoteException is wrapped, so resultSource sees a RuntimeException
                    // carrying it as the cause.
                    resultSource.setException(new RuntimeException(e));
                }
                return;
            }
        }
    }
}
