package com.galvafen.galvafen;

import io.flutter.plugin.common.MethodChannel;

import scanner.AlreadyStartedException;
import scanner.CameraSetupException;
import scanner.NoCameraException;

/**
 * Kind 0 reports a reset error. Kind 1 maps a scanner start failure to a MobileScanner error
 * message.
 */
public final class ScanErrorReporter implements Runnable {

    public final int kind;

    public final MethodChannel.Result result;

    public final Exception error;

    /**
     * Argument order alone picks the kind: result first gives 0, exception first gives 1.
     */
    public ScanErrorReporter(MethodChannel.Result result, Exception exc) {
        this.kind = 0;
        this.result = result;
        this.error = exc;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.replyResetError(this.result, this.error);
                return;
            default:
                Exception exc = this.error;
                if (exc instanceof AlreadyStartedException) {
                    MethodChannel.Result result = this.result;
                    result.error("MobileScanner", "Called start() while already started", null);
                    return;
                } else if (exc instanceof CameraSetupException) {
                    MethodChannel.Result result2 = this.result;
                    result2.error("MobileScanner", "Error occurred when setting up camera!", null);
                    return;
                } else if (exc instanceof NoCameraException) {
                    MethodChannel.Result result3 = this.result;
                    result3.error("MobileScanner", "No camera found or failed to open camera!", null);
                    return;
                } else {
                    MethodChannel.Result result4 = this.result;
                    result4.error("MobileScanner", "Unknown error occurred.", null);
                    return;
                }
        }
    }

    public ScanErrorReporter(Exception exc, MethodChannel.Result result) {
        this.kind = 1;
        this.error = exc;
        this.result = result;
    }
}
