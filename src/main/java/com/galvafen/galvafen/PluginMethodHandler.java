/*
 * Routes each Flutter method channel call to one of three plugin handlers, chosen by the kind
 * fixed at construction. The stored context, the call and the result are passed on unchanged.
 */
package com.galvafen.galvafen;

import android.content.Context;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class PluginMethodHandler implements MethodChannel.MethodCallHandler {

    // 0 = app list, 1 = device info, otherwise phone info
    public final int kind;

    public final Context context;

    public PluginMethodHandler(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (this.kind) {
            case 0:
                AppListPlugin.handleMethodCall(this.context, methodCall, result);
                return;
            case 1:
                DeviceInfoPlugin.handleMethodCall(this.context, methodCall, result);
                return;
            // Any kind other than 0 or 1, including negative values, falls through to the phone
            // info handler.
            default:
                PhoneInfoPlugin.handleMethodCall(this.context, methodCall, result);
                return;
        }
    }
}
