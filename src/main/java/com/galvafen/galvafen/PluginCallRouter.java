/*
 * Sends each Flutter method channel call, with the stored Context, to one of three plugin
 * handlers. The kind given at construction picks the handler, and it never changes afterwards, so
 * each router instance always answers with the same plugin.
 */
package com.galvafen.galvafen;

import android.content.Context;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Routes method channel calls to one of the plugins, selected by {@link #kind}. */
public final class PluginCallRouter implements MethodChannel.MethodCallHandler {
    public final int kind;
    public final Context context;

    @Override
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (this.kind) {
            case 0:
                AppListPlugin.handleMethodCall(this.context, methodCall, result);
                break;
            case 1:
                DeviceInfoPlugin.handleMethodCall(this.context, methodCall, result);
                break;
            // Any kind other than 0 or 1 lands here, including negative values.
            default:
                PhoneInfoPlugin.handleMethodCall(this.context, methodCall, result);
                break;
        }
    }

    public PluginCallRouter(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }
}
