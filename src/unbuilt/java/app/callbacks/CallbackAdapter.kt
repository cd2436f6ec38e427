/*
 * Adapts one object to many unrelated callback interfaces: each override casts [target] to the
 * type that callback needs and forwards the call, so one class serves camera, task, Sentry, input
 * and view callbacks. Only some overrides branch on [id]; the others ignore it. If the target's
 * type does not match the callback or id that is invoked, the cast throws ClassCastException, so
 * callers must pair each id with a matching target.
 */
package app.callbacks

import android.content.Context
import android.graphics.RectF
import android.os.Bundle
import android.os.CancellationSignal
import android.view.View
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import camera.OutputTarget
import camera.RotatableSurface
import camera.SettableResult
import camera.SurfaceOutputHandle
import capture.CameraConfigSet
import capture.Closable
import capture.FrameListener
import capture.ImageFrame
import capture.RotationInfo
import closing.ClosableClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import concurrent.Closeables
import deferred.DeferredValue
import dispatch.DirectExecutors
import futures.CompleterCallback
import futures.CompleterResolver
import geometry.TransformHelper
import handlers.MessageCallback
import io.flutter.util.ViewUtils
import io.nekohasekai.libbox.Func
import io.sentry.ILogger
import io.sentry.IScope
import io.sentry.PropagationContext
import io.sentry.Scope
import io.sentry.ScopeCallback
import io.sentry.android.core.internal.gestures.SentryGestureListener
import io.sentry.android.replay.capture.BufferCaptureStrategy
import io.sentry.android.replay.capture.SessionCaptureStrategy
import io.sentry.flutter.SentryFlutterReplayRecorder
import io.sentry.util.HintUtils
import io.sentry.util.TracingUtils
import listeners.SuccessCallback
import mapping.Mapper
import app.tasks.FutureUtils
import registry.ProviderRegistry
import results.ResultCallback
import session.CaptureSessionController
import waiting.RepeatingRequestWaiter

/** Forwards a callback of one of several kinds to [target]; [id] selects the variant. */
class CallbackAdapter(val target: Any?, val id: Int) : ViewUtils.ViewVisitor, CompleterResolver, Mapper,
    InputConnectionCompat.OnCommitContentListener, Func, ScopeCallback, HintUtils.SentryHintFallback,
    Scope.IWithPropagationContext, OnCompleteListener<Any?>, OnSuccessListener<Any?>, OnFailureListener,
    FrameListener {

    override fun onFrame(frame: ImageFrame) {
        (target as FrameListener).onFrame(frame)
    }

    /**
     * The propagation context goes to TracingUtils.b together with the target scope, and the id is
     * not consulted.
     */
    override fun accept(propagationContext: PropagationContext) {
        TracingUtils.b(target as IScope, propagationContext)
    }

    /**
     * Stores the incoming config set on the shared ProviderRegistry instance, then initializes
     * Closeables with the target context, and returns that same registry, so each call replaces
     * the config set from earlier calls.
     */
    override fun apply(input: Any?): Any? {
        val context = target as Context
        val configs = input as CameraConfigSet
        val registry = ProviderRegistry.instance
        registry.config = configs
        Closeables.initialize(context)
        return registry
    }

    /**
     * For each output target in the map, the rotation is the device degrees minus that target's
     * offset, negated when the target is mirrored. Example: degrees 90 with offset 270, not
     * mirrored, gives -180, which normalizes to 180. Degrees 0 with offset 90, mirrored, gives 90.
     */
    fun updateRotation(info: RotationInfo) {
        for (entry in (target as Map<*, *>).entries) {
            var rotation = info.degrees - (entry.key as OutputTarget).rotationOffset
            if ((entry.key as OutputTarget).mirrored) {
                rotation = -rotation
            }
            val rect: RectF = TransformHelper.unitRect
            // Normalize into [0, 360)
            val normalized = (rotation % 360 + 360) % 360
            (entry.value as RotatableSurface).setRotation(normalized, -1)
        }
    }

    override fun invoke() {
        (target as CancellationSignal).cancel()
    }

    override fun onCommitContent(
        inputContentInfo: InputContentInfoCompat,
        flags: Int,
        opts: Bundle?
    ): Boolean {
        return InputConnectionCompat.a(target as View, inputContentInfo, flags, opts)
    }

    /**
     * The task's outcome is not read, so the target is closed once the task completes, whether it
     * succeeded or failed.
     */
    override fun onComplete(task: Task<Any?>) {
        when (id) {
            // Id 22 closes a ClosableClient, and every other id treats the target as an ImageFrame
            // and closes it through its Closable type.
            22 -> {
                val client = target as ClosableClient
                client.close()
            }
            else -> {
                val closable: Closable = target as ImageFrame
                closable.close()
            }
        }
    }

    override fun onFailure(error: Exception) {
        val callback = target as MessageCallback
        // The localized message is preferred. When it is null the exception's toString is sent
        // instead, so the callback always receives a non-null string.
        val localizedMessage = error.localizedMessage
        callback.invoke(localizedMessage ?: error.toString())
    }

    override fun onSuccess(value: Any?) {
        // Id 23 hands the possibly null value to a ResultCallback, and any other id hands it to a
        // SuccessCallback.
        when (id) {
            23 -> (target as ResultCallback).invoke(value)
            else -> (target as SuccessCallback).invoke(value)
        }
    }

    /**
     * Each branch keeps or passes on the completer so the future can be settled later, and returns
     * a label string that describes that future.
     */
    override fun resolve(completer: CompleterCallback): Any? {
        return when (id) {
            1 -> {
                val future = target as DeferredValue
                // The deferred value and the completer are linked through FutureUtils.propagate
                // with a false flag and a direct executor.
                FutureUtils.propagate(false, future, completer, DirectExecutors.direct())
                "nonCancellationPropagating[$future]"
            }
            2 -> {
                val result = target as SettableResult
                // The completer is stored on the result object, and the hash code in the label
                // identifies that object.
                result.completer = completer
                "SettableFuture hashCode: ${result.hashCode()}"
            }
            3 -> {
                (target as SurfaceOutputHandle).closeCompleter = completer
                "SurfaceOutputImpl close future complete"
            }
            18 -> {
                val controller = target as CaptureSessionController
                // The completer is passed into a runnable submitted to the controller's executor
                // instead of being settled on the calling thread.
                controller.executor.execute(io.sentry.flutter.b_2(1, controller, completer))
                "updateSessionConfigAsync"
            }
            else -> {
                // Every id not listed above lands here, so an unexpected id paired with another
                // target type fails at this cast.
                val waiter = target as RepeatingRequestWaiter
                waiter.completer = completer
                "WaitForRepeatingRequestStart[$waiter]"
            }
        }
    }

    /**
     * Ids 10 to 13 each forward the scope to a static helper on the target's class. Any other id
     * treats the target as a PropagationContext and passes the scope first.
     */
    override fun run(scope: IScope) {
        when (id) {
            10 -> SentryGestureListener.c(target as SentryGestureListener, scope)
            11 -> BufferCaptureStrategy.c(target as BufferCaptureStrategy, scope)
            12 -> SessionCaptureStrategy.d(target as SessionCaptureStrategy, scope)
            13 -> SentryFlutterReplayRecorder.b(target as kotlin.jvm.internal.o_2, scope)
            else -> TracingUtils.c(scope, target as PropagationContext)
        }
    }

    /**
     * Id 14 passes the value and its class to HintUtils.a with the target logger, and any other id
     * uses the target as a nullable consumer.
     */
    override fun accept(value: Any?, type: Class<*>) {
        when (id) {
            14 -> HintUtils.a(target as ILogger, value, type)
            else -> HintUtils.b(target as HintUtils.SentryNullableConsumer<Any?>, value, type)
        }
    }

    /**
     * Forwards the target class array and the visited view to ViewUtils.b and returns its Boolean
     * unchanged.
     */
    override fun run(view: View): Boolean {
        return ViewUtils.b(target as Array<Class<*>>, view)
    }
}
