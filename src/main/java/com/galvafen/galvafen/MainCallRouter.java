package com.galvafen.galvafen;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Routes method channel calls to one of the activity's handlers, selected by {@link #kind}. */
public final class MainCallRouter implements MethodChannel.MethodCallHandler {
    public final int kind;
    public final MainActivity activity;

    @Override
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // Only kind 0 reaches the vpn handler. Every other value goes to the control_plane one.
        switch (this.kind) {
            case 0:
                MainActivity.onVpnChannelCall(this.activity, methodCall, result);
                break;
            default:
                MainActivity.onControlPlaneChannelCall(this.activity, methodCall, result);
                break;
        }
    }

    public MainCallRouter(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
