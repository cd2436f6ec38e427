package com.galvafen.galvafen;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Kind 0 sends calls to the vpn channel handler and any other value to the control_plane one. Both
 * get the same activity.
 */
public final class ActivityMethodHandler implements MethodChannel.MethodCallHandler {

    public final int kind;

    public final MainActivity activity;

    public ActivityMethodHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (this.kind) {
            case 0:
                MainActivity.onVpnChannelCall(this.activity, methodCall, result);
                return;
            default:
                MainActivity.onControlPlaneChannelCall(this.activity, methodCall, result);
                return;
        }
    }
}
