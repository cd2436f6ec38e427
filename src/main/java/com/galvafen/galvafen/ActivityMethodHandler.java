package com.galvafen.galvafen;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Kind 0 sends calls to the primary channel handler and any other value to the secondary one. Both
 * get the same activity.
 */
public final class ActivityMethodHandler implements MethodChannel.MethodCallHandler {

    public final int kind;

    public final MainActivity activity;

    public ActivityMethodHandler(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (this.kind) {
            case 0:
                MainActivity.onPrimaryChannelCall(this.activity, methodCall, result);
                return;
            default:
                MainActivity.onSecondaryChannelCall(this.activity, methodCall, result);
                return;
        }
    }
}
