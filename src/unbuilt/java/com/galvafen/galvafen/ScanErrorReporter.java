/*
 * Wraps a Flutter method-call result and an exception in a Runnable. When run, it either hands
 * both to MainActivity.replyResetError or answers the call with the MobileScanner error code and a
 * message chosen by the exception's type. The kind field is fixed by whichever constructor was
 * used, and it alone picks the path.
 */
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
    public ScanErrorReporter(MethodChannel.Result result, Exception error) {
        this.kind = 0;
        this.result = result;
        this.error = error;
    }

    @Override
    public final void run() {
        // Only the two constructors set kind, so it is always 0 or 1; anything other than 0 takes
        // the scanner path.
        switch (this.kind) {
            case 0:
                MainActivity.replyResetError(this.result, this.error);
                return;
            default:
                // The checks run in order and the first matching instanceof wins. An exception of
                // none of the three types, or a null error, falls through to the unknown-error
                // reply.
                if (this.error instanceof AlreadyStartedException) {
                    this.result.error("MobileScanner", "Called start() while already started", null);
                    return;
                } else if (this.error instanceof CameraSetupException) {
                    this.result.error("MobileScanner", "Error occurred when setting up camera!", null);
                    return;
                } else if (this.error instanceof NoCameraException) {
                    this.result.error("MobileScanner", "No camera found or failed to open camera!", null);
                    return;
                } else {
                    this.result.error("MobileScanner", "Unknown error occurred.", null);
                    return;
                }
        }
    }

    /**
     * The reversed parameter order is what selects kind 1. Both constructors store the given
     * references as they are, without checks.
     */
    public ScanErrorReporter(Exception error, MethodChannel.Result result) {
        this.kind = 1;
        this.error = error;
        this.result = result;
    }
}
