/*
 * Carries one boolean into a deferred step on one of three targets, chosen by kind. Kind 0 replies
 * through MainActivity.replyWithResult. Kind 1 stores the flag in t_2.e0 and may call F(false).
 * Any other kind updates the a flag of a y.c_2 and reacts only when that flag changes.
 */
package com.galvafen.galvafen;

import O.i_2;

import V0.x;

import io.flutter.plugin.common.MethodChannel;

import s.e_2;
import s.j_2;
import s.q_2;
import s.t_2;

/** Runnable applying a boolean to a result or camera component, selected by {@link #kind}. */
public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.replyWithResult((MethodChannel.Result) this.target, this.flag);
                return;
            case 1:
                t_2 camera = (t_2) this.target;
                boolean enabled = this.flag;
                camera.e0 = enabled;
                // Only an enable while K is PENDING_OPEN calls F(false). A disable just records
                // the flag.
                if (enabled && camera.K == q_2.PENDING_OPEN) {
                    camera.F(false);
                    return;
                }
                return;
            default:
                y.c_2 control = (y.c_2) this.target;
                boolean active = this.flag;
                // Passing the current value again does nothing, so each side effect below runs
                // once per real transition.
                if (control.a != active) {
                    control.a = active;
                    // On a switch to false, any pending g receives an x error and is cleared, so
                    // it cannot be completed a second time.
                    if (!active) {
                        i_2 completer = control.g;
                        if (completer != null) {
                            completer.b(new x("The camera control has became inactive."));
                            control.g = null;
                            return;
                        }
                        return;
                    }
                    // On a switch to true, work flagged by b is queued as an e_2 on the y executor
                    // of c. Clearing b keeps it from being queued again.
                    if (control.b) {
                        j_2 owner = control.c;
                        owner.y.execute(new e_2(owner, 0));
                        control.b = false;
                        return;
                    }
                    return;
                }
                return;
        }
    }

    public DeferredAction(Object target, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }
}
