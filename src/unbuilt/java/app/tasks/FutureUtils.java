/*
 * Static helpers for futures: attaching success and failure callbacks, wrapping plain values as
 * already-complete futures, and reading results from finished futures. addCallback registers a
 * kind-0 TaskRunner as the future's listener. When the future completes, that runner calls
 * getDone, which checks completion and then delegates to getUninterruptibly. addCallbackOptionally
 * builds on addCallback and can also hook a CompletionRunnable into the completer's notifier slot.
 */
package app.tasks;

import app.futures.PendingFuture;

import app.callbacks.CallbackAdapter;

import app.adapters.ProviderFactoryA;

import app.exec.CallbackExecutor;

import app.completer.CompleterCallback;
import app.completer.ListenerSlot;

import app.ops.ContactOperations;

import app.mapping.ContactMapper;

import app.splitcompat.CompletionRunnable;

import app.pool.ThreadPool;

import androidx.core.util.Preconditions;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public abstract class FutureUtils {

    /**
     * Ten is passed to the ThreadPool constructor; within this class the pool is only checked for
     * null in addCallbackOptionally.
     */
    public static final ThreadPool sharedPool = new ThreadPool(10);
    /**
     * When the future completes, the runner executes on executor and hands either the value or the
     * failure cause to task.onSuccess or task.fail.
     */
    public static void addCallback(final PendingFuture future, final ErrorReplyTask task, final Executor executor) {
        Preconditions.checkNotNull(task);
        future.addListener(new TaskRunner(0, future, task), executor);
    }

    public static ImmediateFuture immediateFuture(Object value) {
        // Every null value shares the single ImmediateFuture.NULL instance rather than allocating
        // a new one.
        if (value == null) {
            return ImmediateFuture.NULL;
        }
        return new ImmediateFuture(value, 0);
    }

    public static PendingFuture nonCancellationPropagating(PendingFuture future) {
        Preconditions.checkNotNull(future);
        // A finished future is returned unchanged; only a pending one gets wrapped in a
        // CallbackAdapter (mode 1) by ContactOperations.wrap.
        if (future.isDone()) {
            return future;
        }
        return ContactOperations.wrap(new CallbackAdapter(future, 1));
    }

    public static void addCallbackOptionally(boolean attachNotifier, final PendingFuture future, final CompleterCallback completer, CallbackExecutor executor) {
        Preconditions.checkNotNull(future);
        Preconditions.checkNotNull(sharedPool);
        Preconditions.checkNotNull(completer);
        Preconditions.checkNotNull(executor);
        addCallback(future, new ProviderFactoryA(completer, 4), executor);
        // The result callback is always attached; the notifier task is added only when requested,
        // and is silently skipped when the completer has no notifier slot.
        if (attachNotifier) {
            CompletionRunnable task = new CompletionRunnable(future, 4);
            CallbackExecutor notifierExecutor = ContactMapper.defaultExecutor();
            ListenerSlot slot = completer.notifier;
            if (slot != null) {
                slot.attach(task, notifierExecutor);
            }
        }
    }

    public static VpnStatusListener transform(PendingFuture pendingFuture, AsyncFunction asyncFunction, Executor executor) {
        // The same VpnStatusListener object is both registered as the listener on executor and
        // returned to the caller.
        VpnStatusListener result = new VpnStatusListener(asyncFunction, pendingFuture);
        pendingFuture.addListener(result, executor);
        return result;
    }

    public static Object getDone(Future future) throws ExecutionException {
        boolean done = future.isDone();
        StringBuilder sb = new StringBuilder("Future was expected to be done, ");
        sb.append(future);
        // The message is built before the check, so the future's toString runs on every call, even
        // when the future is done.
        Preconditions.checkState(done, sb.toString());
        return getUninterruptibly(future);
    }

    public static Object getUninterruptibly(Future future) throws ExecutionException {
        boolean interrupted = false;
        // get() is retried after each interrupt and the interrupt flag is re-set before returning
        // or throwing; for example, one interrupt followed by a value returns that value with the
        // thread marked interrupted.
        while (true) {
            try {
                Object value = future.get();
                if (!interrupted) {
                    return value;
                }
                Thread.currentThread().interrupt();
                return value;
            } catch (InterruptedException e) {
                interrupted = true;
            } catch (Throwable t) {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                // ExecutionException and unchecked failures such as CancellationException are
                // rethrown unchanged once the interrupt flag is restored.
                throw t;
            }
        }
    }
}
