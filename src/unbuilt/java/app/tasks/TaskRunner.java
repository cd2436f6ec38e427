/*
 * Bundles many unrelated small actions into one Runnable, selected by an integer kind. The
 * constructor stores kind, target and payload, and run() casts the last two to the types the
 * chosen branch expects. The actions include delivering future outcomes to callbacks, building and
 * delivering session state, serial draining of executors, reference cleanup, ML Kit task
 * completion, popup and typeface updates, and the extraction task loop. target is mutable because
 * the serial-executor branch moves it to the next queued runnable between runs.
 */
package app.tasks;

import app.components.PlayCoreHelper;
import app.components.SessionInfo;
import app.components.SessionManager;
import app.components.SessionRequest;

import app.http.CallbackHolder;
import app.http.Exchange;
import app.http.FailureCallback;
import app.http.SuccessCallback;

import app.listeners.SerialRunner;

import app.events.ListenerHub;

import app.providers.Absent;
import app.providers.DeferredProvider;
import app.providers.PendingCallbacks;
import app.providers.ProviderSlot;

import app.work.PendingWork;

import app.suppliers.ResultSupplier;

import app.barcode.BarcodeOptions;
import app.barcode.BarcodeScanner;

import app.splitcompat.SplitStorage;

import app.futures.PendingFuture;

import app.completer.CompleterCallback;

import app.runtime.ConfigLogger;
import app.runtime.SerialExecutor;

import app.executors.ExecutorQueue;
import app.executors.ProviderCombiner2;

import app.logging.LogTags;

import app.refs.CleanupRef;

import app.mlkit.MlKitException;

import app.widget.FontTarget;
import app.widget.PopupAnchor;
import app.widget.PopupHost;

import app.extraction.ArgDispatch;
import app.extraction.ClusterTask;
import app.extraction.ExtractionAction;
import app.extraction.ExtractionException;
import app.extraction.ExtractionExecutor;
import app.extraction.ExtractionSession;
import app.extraction.Extractor;
import app.extraction.FileTask;
import app.extraction.IntentDispatch;
import app.extraction.MetadataTask;
import app.extraction.ResponseDispatch;
import app.extraction.SeekTask;
import app.extraction.StoreWriter;
import app.extraction.TrackTask;
import app.extraction.ChunkTask;

import app.extractiontasks.ExtractionTask;

import app.store.Providers;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.mlkit_common.zzpj;
import com.google.android.gms.internal.mlkit_vision_barcode.zzpi;
import com.google.android.gms.internal.mlkit_vision_barcode.zzpk;
import com.google.android.gms.internal.mlkit_vision_barcode.zzpl;
import com.google.android.gms.internal.mlkit_vision_barcode.zzpx;
import com.google.android.gms.internal.mlkit_vision_barcode.zztx;
import com.google.android.gms.internal.mlkit_vision_barcode.zzua;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.play.core.assetpacks.zzbn;

import android.app.job.JobParameters;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class TaskRunner implements Runnable {
    /**
     * Kinds 0 to 20 each have their own branch in run(); any other value falls through to the
     * ArgDispatch default branch.
     */
    public final int kind;
    /**
     * Not final: kind 9 overwrites it with each polled runnable, so a rescheduled runner resumes
     * with the task it was holding.
     */
    public Object target;
    public final Object payload;

    public TaskRunner(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Stores the same three fields as the other constructor; the boolean is ignored and only
     * changes the parameter order.
     */
    public TaskRunner(Object payload, Object target, int kind, boolean unused) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }

    @Override
    public String toString() {
        // Only kind 0 gets a descriptive string, the class name plus the callback; every other
        // kind uses Object's identity string.
        switch (kind) {
            case 0:
                String name = String.valueOf((ErrorReplyTask) payload);
                return TaskRunner.class.getSimpleName() + "," + name;
            default:
                return super.toString();
        }
    }

    @Override
    public void run() {
        // Counts the consecutive tasks run in the kind 9 loop; no other branch reads it.
        int i = 0;
        switch (kind) {
            case 0:
                // Kind 0: getDone throws IllegalStateException if the future is not finished, and
                // that is routed to fail like any other RuntimeException.
                ErrorReplyTask errorReplyTask = (ErrorReplyTask) payload;
                Object done;
                try {
                    done = FutureUtils.getDone((Future) target);
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    // The unwrapped cause is preferred; the ExecutionException itself is passed on
                    // only when it carries no cause.
                    if (cause == null) {
                        errorReplyTask.fail(e);
                        return;
                    } else {
                        errorReplyTask.fail(cause);
                        return;
                    }
                } catch (RuntimeException | Error e) {
                    errorReplyTask.fail(e);
                    return;
                }
                // onSuccess is outside the try, so an exception it throws propagates to the
                // executor instead of being turned into a fail call.
                errorReplyTask.onSuccess(done);
                return;
            case 1:
                // Kind 1: a failure to remove the already-installed splits is logged and
                // swallowed.
                try {
                    ((SplitStorage) payload).removeInstalled((HashSet) target);
                    return;
                } catch (Exception e) {
                    Log.e("SplitCompat", "Failed to remove from splitcompat storage split that is already installed", e);
                    return;
                }
            case 2:
                // Kind 2: builds a session state with id 0, status 5, error code 0 and zero byte
                // counts for the requested modules and languages.
                SessionManager sessionManager = (SessionManager) payload;
                SessionRequest request = (SessionRequest) target;
                ArrayList list = request.moduleNames;
                ArrayList languages = SessionManager.languageNames(request.languageSource);
                Bundle bundle = new Bundle();
                bundle.putInt("session_id", 0);
                bundle.putInt("status", 5);
                bundle.putInt("error_code", 0);
                // Empty lists leave their keys absent from the bundle rather than storing empty
                // lists; non-empty ones are copied so the bundle does not share the request's
                // list.
                if (!list.isEmpty()) {
                    bundle.putStringArrayList("module_names", new ArrayList<>(list));
                }
                if (!languages.isEmpty()) {
                    bundle.putStringArrayList("languages", new ArrayList<>(languages));
                }
                bundle.putLong("total_bytes_to_download", 0);
                bundle.putLong("bytes_downloaded", 0);
                SessionInfo info = SessionInfo.fromBundle(bundle);
                PlayCoreHelper playCoreHelper = sessionManager.helper;
                // The bundle is turned into a SessionInfo first, so the helper receives the same
                // form as any other session update.
                playCoreHelper.deliver(info);
                return;
            case 3:
                // Kind 3: a value completes the completer, cancellation cancels the payload
                // without interrupting, and an execution failure passes its cause; nothing is
                // delivered when the completer is null.
                try {
                    Object value = FutureUtils.getUninterruptibly((PendingFuture) target);
                    CompleterCallback completerCallback = ((VpnStatusListener) payload).completer;
                    if (completerCallback != null) {
                        completerCallback.succeed(value);
                    }
                } catch (CancellationException e) {
                    ((VpnStatusListener) payload).cancel(false);
                } catch (ExecutionException e) {
                    CompleterCallback completerCallback = ((VpnStatusListener) payload).completer;
                    if (completerCallback != null) {
                        completerCallback.fail(e.getCause());
                    }
                } finally {
                    ((VpnStatusListener) payload).pendingFuture = null;
                }
                return;
            case 4:
                // Kind 4: the session is removed from both collections of the hub, whichever one
                // holds it.
                ListenerHub listenerHub = (ListenerHub) target;
                SessionInfo sessionInfo = (SessionInfo) payload;
                listenerHub.first.remove(sessionInfo);
                listenerHub.second.remove(sessionInfo);
                return;
            case 5:
                // Kinds 5 and 6 hold the holder's monitor while calling the callback, so
                // deliveries through one holder never overlap; the exception itself is read under
                // the exchange's own lock.
                synchronized (((CallbackHolder) payload).monitor) {
                    Exchange exchange = (Exchange) target;
                    Exception exception;
                    synchronized (exchange.lock) {
                        exception = (Exception) exchange.exception;
                    }
                    ((FailureCallback) ((CallbackHolder) payload).callback).onFailure(exception);
                }
                return;
            case 6:
                synchronized (((CallbackHolder) payload).monitor) {
                    // Kind 6 reads the value through getResult, not by touching the exchange
                    // fields directly.
                    Object result = ((Exchange) target).getResult();
                    ((SuccessCallback) ((CallbackHolder) payload).callback).onSuccess(result);
                }
                return;
            case 7:
                DeferredProvider deferredProvider = (DeferredProvider) target;
                ResultSupplier resultSupplier = (ResultSupplier) payload;
                // Kind 7: a one-shot provide. A second call fails before taking any lock, because
                // supplier is no longer UNSET.
                if (deferredProvider.supplier != Absent.UNSET) {
                    throw new IllegalStateException("provide() can be called only once.");
                }
                ProviderSlot slot;
                synchronized (deferredProvider) {
                    slot = deferredProvider.slot;
                    // The slot is taken and cleared and the supplier is installed in one
                    // synchronized step; getClass then throws NullPointerException if there was no
                    // slot.
                    deferredProvider.slot = null;
                    deferredProvider.supplier = resultSupplier;
                }
                slot.getClass();
                return;
            case 8:
                PendingCallbacks pendingCallbacks = (PendingCallbacks) target;
                ResultSupplier resultSupplier2 = (ResultSupplier) payload;
                synchronized (pendingCallbacks) {
                    // Kind 8: while value is null the supplier is queued for later; otherwise its
                    // result is computed at once, still under the lock, and added.
                    if (pendingCallbacks.value == null) {
                        pendingCallbacks.queued.add(resultSupplier2);
                    } else {
                        pendingCallbacks.value.add(resultSupplier2.get());
                    }
                }
                return;
            case 9:
                // Kind 9: runs the target and then keeps polling the serial executor, so one
                // worker drains the queue; a task's throwable is reported and does not stop the
                // loop.
                SerialExecutor serialExecutor = (SerialExecutor) payload;
                ExecutorQueue executorQueue = serialExecutor.queue;
                while (true) {
                    try {
                        ((Runnable) target).run();
                    } catch (Throwable t) {
                        ProviderCombiner2.report(LogTags.tag, t);
                    }
                    // A null poll means the queue is empty and this worker ends.
                    Runnable runnable = serialExecutor.poll();
                    if (runnable == null) {
                        return;
                    }
                    target = (Runnable) runnable;
                    // The counter reaches 16 after the sixteenth task has run, with the
                    // seventeenth already held in target; if the queue refuses, the loop keeps
                    // going and retries the handoff after every further task.
                    int next = i + 1;
                    // After 16 tasks in a row, hand this worker back to the queue when it allows it
                    if (next < 16 || !executorQueue.tryAcquire(serialExecutor)) {
                        i = next;
                    } else {
                        executorQueue.schedule(serialExecutor, this);
                        return;
                    }
                }
            case 10:
                // Kind 10: blocks on the reference queue until the set is empty; the emptiness
                // check happens only between removals.
                ReferenceQueue referenceQueue = (ReferenceQueue) target;
                Set set = (Set) payload;
                while (!set.isEmpty()) {
                    try {
                        CleanupRef cleanupRef = (CleanupRef) referenceQueue.remove();
                        // References already gone from their registry are skipped; otherwise the
                        // reference is cleared, and getClass throws NullPointerException if the
                        // owner is null.
                        if (!cleanupRef.registry.remove(cleanupRef)) {
                            continue;
                        }
                        cleanupRef.clear();
                        cleanupRef.owner.getClass();
                    } catch (InterruptedException e) {
                    }
                }
                return;
            case 11:
                // Kind 11: an MlKitException passes through unchanged; any other Exception is
                // wrapped with a generic message. Errors are not caught here.
                Callable callable = (Callable) target;
                TaskCompletionSource taskCompletionSource = (TaskCompletionSource) payload;
                Object callResult;
                try {
                    callResult = callable.call();
                } catch (MlKitException e) {
                    taskCompletionSource.setException(e);
                    return;
                } catch (Exception e) {
                    taskCompletionSource.setException(new MlKitException("Internal error has occurred when executing ML Kit tasks", e));
                    return;
                }
                taskCompletionSource.setResult(callResult);
                return;
            case 12:
                PendingWork pendingWork = (PendingWork) target;
                TaskCompletionSource taskCompletionSource2 = (TaskCompletionSource) payload;
                // Kind 12: each call uses one unit of the atomic counter, and checkState fails if
                // more calls arrive than were counted.
                int left = ((AtomicInteger) pendingWork.remaining).decrementAndGet();
                Preconditions.checkState(left >= 0);
                // Only the call that brings the count to zero closes the scanner. Under its lock
                // it finishes the session, sets the static closed flag for all instances, and
                // sends a close record built from the thick or thin type and the options; busy is
                // then cleared.
                if (left == 0) {
                    BarcodeScanner barcodeScanner = (BarcodeScanner) pendingWork;
                    synchronized (barcodeScanner) {
                        barcodeScanner.session.zzb();
                        BarcodeScanner.closed = true;
                        zztx sink = barcodeScanner.sink;
                        zzpl zzplVar = new zzpl();
                        zzplVar.zze(barcodeScanner.thick ? zzpi.TYPE_THICK : zzpi.TYPE_THIN);
                        zzpx zzpxVar = new zzpx();
                        zzpxVar.zzi(BarcodeOptions.build(barcodeScanner.options));
                        zzplVar.zzg(zzpxVar.zzj());
                        sink.zzd(zzua.zzf(zzplVar), zzpk.ON_DEVICE_BARCODE_CLOSE);
                    }
                    ((AtomicBoolean) pendingWork.busy).set(false);
                }
                zzpj.zza();
                // Every call completes its own source with null, including calls that did not
                // close the scanner.
                taskCompletionSource2.setResult(null);
                return;
            case 13:
                SerialRunner serialRunner = (SerialRunner) target;
                Runnable runnable2 = (Runnable) payload;
                // Kind 13: the runner is claimed by storing the current thread; checkState fails
                // if another thread already owned it.
                boolean free = ((AtomicReference) serialRunner.owner).getAndSet(Thread.currentThread()) == null;
                Preconditions.checkState(free);
                try {
                    runnable2.run();
                } catch (Throwable t) {
                    try {
                        ((AtomicReference) serialRunner.owner).set(null);
                        serialRunner.drain();
                    } catch (Throwable suppressed) {
                        try {
                            // addSuppressed is looked up reflectively
                            Throwable.class.getDeclaredMethod("addSuppressed", new Class[]{Throwable.class}).invoke(t, new Object[]{suppressed});
                        } catch (Exception ignored) {
                        }
                    }
                    throw t;
                }
                ((AtomicReference) serialRunner.owner).set(null);
                serialRunner.drain();
                return;
            case 14:
                PopupAnchor popupAnchor = (PopupAnchor) target;
                PopupHost popupHost = (PopupHost) payload;
                View view = popupHost.anchorView;
                // Kind 14: anything happens only while the anchor view is attached to a window,
                // which means it has a window token.
                if (view != null && view.getWindowToken() != null) {
                    // An anchor that is not ready is shown at offset 0,0 and recorded, but only if
                    // it has an anchor; a ready one is recorded as it is.
                    if (!popupAnchor.isReady()) {
                        if (popupAnchor.anchor != null) {
                            popupAnchor.show(0, 0, false, false);
                            popupHost.pending = popupAnchor;
                        }
                    } else {
                        popupHost.pending = popupAnchor;
                    }
                }
                // Cleared on every path, so the host can post a new task.
                popupHost.pendingTask = null;
                return;
            case 15:
                // Kind 15: the weak reference means a collected target is skipped; the typeface is
                // applied and remembered only while the target is enabled.
                FontTarget fontTarget = (FontTarget) ((WeakReference) target).get();
                if (fontTarget != null) {
                    Typeface typeface = (Typeface) payload;
                    if (fontTarget.enabled) {
                        fontTarget.view.setTypeface(typeface);
                        fontTarget.currentTypeface = typeface;
                    }
                }
                return;
            case 16:
                JobInfoSchedulerService jobInfoSchedulerService = (JobInfoSchedulerService) target;
                JobParameters jobParameters = (JobParameters) payload;
                // Kind 16: false tells the JobScheduler the job is finished and should not be
                // rescheduled.
                jobInfoSchedulerService.jobFinished(jobParameters, false);
                return;
            case 17:
                ExtractionSession extractionSession = (ExtractionSession) target;
                Bundle bundle2 = (Bundle) payload;
                ExtractionExecutor executor = extractionSession.executor;
                // Kind 17: getClass throws if there is no executor; the loop runs only when the
                // submitted action returns true.
                executor.getClass();
                if ((Boolean) executor.submit(new ExtractionAction(executor, bundle2, 1))) {
                    Extractor extractor = extractionSession.extractor;
                    Providers storeProvider = extractor.storeProvider;
                    ConfigLogger logger = Extractor.logger;
                    logger.info("Run extractor loop");
                    AtomicBoolean looping = extractor.looping;
                    // compareAndSet lets only one loop run at a time; a concurrent call logs a
                    // warning and returns.
                    if (looping.compareAndSet(false, true)) {
                        while (true) {
                            ExtractionTask task;
                            try {
                                task = extractor.taskQueue.next();
                            } catch (ExtractionException e) {
                                Object[] args = new Object[1];
                                int sessionId = e.sessionId;
                                args[0] = e.getMessage();
                                logger.error("Error while getting next extraction task: %s", args);
                                // A failure to fetch the next task marks its session failed only
                                // when it carries a session id of 0 or more; either way task
                                // becomes null and the loop ends.
                                if (sessionId >= 0) {
                                    ((StoreWriter) storeProvider.provide()).markFailed(sessionId);
                                    extractor.handleFailure(sessionId, e);
                                }
                                task = null;
                            }
                            if (task == null) {
                                break;
                            }
                            try {
                                // Each task goes to the handler for its concrete type, and
                                // continue moves on to the next task.
                                if (task instanceof ChunkTask) {
                                    extractor.chunkHandler.process((ChunkTask) task);
                                    continue;
                                }
                                if (task instanceof TrackTask) {
                                    extractor.trackHandler.process((TrackTask) task);
                                    continue;
                                }
                                if (task instanceof MetadataTask) {
                                    extractor.metadataHandler.process((MetadataTask) task);
                                    continue;
                                }
                                if (task instanceof FileTask) {
                                    extractor.fileHandler.process((FileTask) task);
                                    continue;
                                }
                                if (task instanceof SeekTask) {
                                    extractor.seekHandler.process((SeekTask) task);
                                    continue;
                                }
                                if (task instanceof ClusterTask) {
                                    extractor.clusterHandler.process((ClusterTask) task);
                                    continue;
                                }
                                // A task of unknown type is only logged, and the loop carries on.
                                logger.error("Unknown task type: %s", task.getClass().getName());
                            } catch (Exception e) {
                                // A handler failure marks that task's session failed and notifies
                                // the extractor, but does not stop the loop.
                                logger.error("Error during extraction task: %s", e.getMessage());
                                ((StoreWriter) storeProvider.provide()).markFailed(task.sessionId);
                                extractor.handleFailure(task.sessionId, e);
                            }
                        }
                        looping.set(false);
                        return;
                    }
                    logger.warn("runLoop already looping; return");
                }
                return;
            case 18:
                ((ExtractionSession) target).handlePack((zzbn) payload);
                return;
            case 19:
                IntentDispatch intentDispatch = (IntentDispatch) target;
                Intent intent = (Intent) payload;
                // Kind 19: the handler receives the target stored with the dispatch together with
                // the intent.
                intentDispatch.handler.dispatch(intentDispatch.target, intent);
                return;
            case 20:
                ResponseDispatch responseDispatch = (ResponseDispatch) target;
                FileTask fileTask = (FileTask) payload;
                // Kind 20 and the default branch both pass name (cast to String), value and extra
                // to their handler.
                responseDispatch.handler.handle((String) fileTask.name, fileTask.value, fileTask.extra);
                return;
            default:
                ArgDispatch argDispatch = (ArgDispatch) target;
                ClusterTask clusterTask = (ClusterTask) payload;
                argDispatch.handler.handle((String) clusterTask.name, clusterTask.value, clusterTask.extra);
                return;
        }
    }
}
