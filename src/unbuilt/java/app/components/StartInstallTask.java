/*
 * Sends one request to the split-install service that asks for a set of modules together with a
 * set of languages, and reports a RemoteException to resultSource. The request list holds the
 * module bundles first, followed by one Bundle per language. It is written into the Parcel with
 * the package name, an options Bundle and a SessionCallback holding resultSource.
 */
package app.components;

import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;

import app.http.CompletionSource;
import playcore.RemoteServiceCaller;
import playcore.SafeTask;
import playcore.SplitInstallServiceInterface;
import playcore.SplitInstallServiceProxy;

public final class StartInstallTask extends SafeTask {
    public final SessionManager sessionManager;
    public final Collection modules;
    public final ArrayList languages;
    public final CompletionSource resultSource;

    public StartInstallTask(SessionManager sessionManager, CompletionSource completionSource, ArrayList modules, ArrayList languages, CompletionSource resultSource) {
        super(completionSource);
        this.sessionManager = sessionManager;
        this.modules = modules;
        this.languages = languages;
        this.resultSource = resultSource;
    }

    @Override
    public final void run() {
        CompletionSource resultSource = this.resultSource;
        SessionManager sessionManager = this.sessionManager;
        Collection modules = this.modules;
        // The returned module bundle list also serves as the combined request list, so the
        // language bundles are appended after the modules instead of being kept separate.
        ArrayList requests = SessionManager.moduleBundles(modules);
        ArrayList languages = this.languages;
        ArrayList languageBundles = new ArrayList<>(languages.size());
        for (String language : (ArrayList<String>) languages) {
            BaseBundle bundle = new Bundle();
            bundle.putString("language", language);
            languageBundles.add(bundle);
        }
        requests.addAll(languageBundles);
        try {
            SplitInstallServiceInterface splitInstallServiceInterface = (SplitInstallServiceInterface) sessionManager.connection.service;
            String packageName = sessionManager.packageName;
            Bundle options = new Bundle();
            options.putInt("playcore_version_code", 11003);
            // This request passes kind 1 to the callback, while the deferred branch of
            // DeferredTaskRunner passes 0.
            SessionCallback callback = new SessionCallback(sessionManager, resultSource, 1);
            RemoteServiceCaller caller = (SplitInstallServiceProxy) splitInstallServiceInterface;
            Parcel data = caller.obtainData();
            data.writeString(packageName);
            data.writeTypedList(requests);
            // The 1 flags the options Bundle as present before it is written.
            data.writeInt(1);
            options.writeToParcel(data, 0);
            data.writeStrongBinder(callback);
            caller.callRemote(2, data);
        } catch (RemoteException e) {
            // The failure is logged with both input lists, then passed to resultSource as a
            // RuntimeException wrapping the remote failure.
            SessionManager.LOGGER.logException(e, "startInstall(%s,%s)", modules, languages);
            resultSource.setException(new RuntimeException(e));
        }
    }
}
