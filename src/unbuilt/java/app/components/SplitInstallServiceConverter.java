/*
 * Turns a service IBinder into a split-install service interface. A null binder stays null, and a
 * local object that implements the interface is returned directly. Otherwise a new proxy wraps the
 * binder, using the same descriptor string as the local lookup.
 */
package app.components;

import android.os.IBinder;
import android.os.IInterface;

import playcore.BinderConverter;
import playcore.InstallConstants;
import playcore.SplitInstallServiceInterface;
import playcore.SplitInstallServiceProxy;

public final class SplitInstallServiceConverter implements BinderConverter {
    /**
     * Holds no state, so one shared instance serves all callers.
     */
    public static final SplitInstallServiceConverter INSTANCE = new SplitInstallServiceConverter();

    @Override
    public final Object asInterface(IBinder iBinder) {
        int code = InstallConstants.CODE;
        if (iBinder == null) {
            return null;
        }
        IInterface queryInterface = iBinder.queryLocalInterface("com.google.android.play.core.splitinstall.protocol.ISplitInstallService");
        if (queryInterface instanceof SplitInstallServiceInterface) {
            return (SplitInstallServiceInterface) queryInterface;
        }
        return new SplitInstallServiceProxy(iBinder, "com.google.android.play.core.splitinstall.protocol.ISplitInstallService");
    }
}
