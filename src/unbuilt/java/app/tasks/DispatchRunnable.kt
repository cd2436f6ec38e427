/*
 * Packs many unrelated deferred actions into one Runnable: [payload], [extra] and [target] hold
 * the arguments, and run picks the action by [id] and casts each field to the type that action
 * needs. Method channel work spans two ids: id 2 calls a handler and, if it throws, posts an id 3
 * task to the handler's main handler, which reports the failure on the same result. Other ids
 * start activities, request permissions, apply camera settings or forward to static helpers. A
 * field whose type does not match the chosen id throws ClassCastException when run executes.
 */
package app.tasks

import android.app.Activity
import android.content.Intent
import android.hardware.camera2.CameraCaptureSession
import android.net.Uri
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.fragment.app.H0_2
import androidx.fragment.app.f_2
import androidx.fragment.app.o_2
import androidx.fragment.app.v0_2
import app.channel.ChannelHandler
import app.channel.TaskRunnable
import app.permissions.ActivityLaunchHandler
import app.permissions.PermissionRequest
import app.reply.ResetSuccessReply
import app.requests.ActivityRequest
import app.requests.EditRequest
import camera.CameraSurfaceSession
import camera.RotatableSurface
import camera2.SessionCallbackForwarder
import camera2.StateCallbackCompat
import capture.RequestSettings
import com.galvafen.galvafen.MainActivity
import concurrent.SequentialRunner
import futures.CompleterCallback
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.sentry.IScope
import io.sentry.ReplayRecording
import io.sentry.SentryOptions
import io.sentry.SpanContext
import io.sentry.android.replay.ReplayCache
import io.sentry.android.replay.screenshot.PixelCopyStrategy
import io.sentry.android.replay.util.ExecutorsKt
import io.sentry.android.replay.util.PersistableLinkedList
import io.sentry.android.replay.viewhierarchy.ViewHierarchyNode
import io.sentry.cache.PersistingScopeObserver
import provider.ProviderCombiner
import java.io.Serializable

/** Runs one of several deferred actions, selected by [id]. */
class ChannelTask(val payload: Any?, val extra: Any?, val target: Any?, val id: Int) : Runnable {

    /**
     * Reorders the arguments so the call becomes payload, the error becomes extra and the result
     * becomes target, which is the layout id 3 reads.
     */
    constructor(result: MethodChannel.Result, call: Any?, error: Serializable?, id: Int) : this(call, error, result, id)

    override fun run() {
        when (id) {
            // The success reply with null is sent only after startActivity returns.
            0 -> {
                val handler: ChannelHandler = payload as OpenIntentHandler
                val intent = extra as Intent
                val result = target as MethodChannel.Result
                handler.context.startActivity(intent)
                handler.sendSuccess(result, null)
            }
            // Same steps as id 0, with a ResetSuccessReply as the handler.
            1 -> {
                val handler: ChannelHandler = payload as ResetSuccessReply
                val intent = extra as Intent
                val result = target as MethodChannel.Result
                handler.context.startActivity(intent)
                handler.sendSuccess(result, null)
            }
            // runCatching catches any Throwable from the handler, errors included. On success
            // nothing is sent here, so any reply comes from the handler's own invoke.
            2 -> {
                val handler = payload as ChannelHandler
                val call = extra as MethodCall
                val result = target as MethodChannel.Result
                val error = runCatching { handler.invoke(call, result) }.exceptionOrNull()
                if (error != null) {
                    // The failure report is posted to the main handler rather than sent from the
                    // current thread, using the secondary constructor to build an id 3 task.
                    handler.mainHandler.post(ChannelTask(result, call, error, 3))
                }
            }
            3 -> {
                val result = target as MethodChannel.Result
                val call = payload as MethodCall
                val error = extra as Throwable
                // Example: method "getAccounts" failing with message "denied" yields "Failed to
                // handle getAccounts: denied". A null message prints as "null".
                result.error("flutter_contacts_error", "Failed to handle ${call.method}: ${error.message}", null)
            }
            4 -> {
                val session = payload as CameraSurfaceSession
                val first = extra as Runnable
                val fallback = target as Runnable
                // Exactly one of the two runnables runs, chosen by the session's enabled flag at
                // the moment this task runs.
                if (session.enabled) {
                    first.run()
                } else {
                    fallback.run()
                }
            }
            5 -> {
                val session = payload as CameraSurfaceSession
                val settings = extra as RequestSettings
                val completer = target as CompleterCallback
                // Only a RuntimeException becomes a failed completer. Other throwables propagate
                // out of run and leave the completer unsettled.
                try {
                    session.delegate.applySettings(settings)
                    completer.complete(null)
                } catch (e: RuntimeException) {
                    completer.fail(e)
                }
            }
            6 -> (payload as ProviderCombiner).combine(extra as RotatableSurface, target as Map.Entry<*, *>)
            7 -> (payload as Activity).startActivityForResult(extra as Intent, (target as ActivityRequest).requestCode)
            8 -> {
                val activity = payload as Activity
                val uri = extra as Uri?
                val request = target as EditRequest
                // Builds an EDIT intent whose data is the URI, which may be null, and starts it
                // with the request's code so the result returns to this activity under that code.
                activity.startActivityForResult(Intent("android.intent.action.EDIT", uri), request.requestCode)
            }
            9 -> {
                // Same steps as id 0, with an ActivityLaunchHandler as the handler.
                val handler: ChannelHandler = payload as ActivityLaunchHandler
                val intent = extra as Intent
                val result = target as MethodChannel.Result
                handler.context.startActivity(intent)
                handler.sendSuccess(result, null)
            }
            // Requests the permission names held in extra, tagged with the request code so the
            // activity's permission result can be matched to it.
            10 -> ActivityCompat.requestPermissions(
                payload as Activity,
                extra as Array<String>,
                (target as PermissionRequest).requestCode
            )
            11 -> {
                val runner = payload as SequentialRunner
                val future = extra as PendingSurfaceFuture
                val completer = target as CompleterCallback
                // Wraps the future and completer in a TaskRunnable with id 9 and hands it to the
                // sequential runner instead of running it here.
                runner.execute(TaskRunnable(9, future, completer))
            }
            12 -> {
                val group = payload as ViewGroup
                val view = extra as View
                val effect = target as f_2
                // The view transition on the group is ended before the call on effect.
                group.endViewTransition(view)
                effect.c.a.c(effect)
            }
            13 -> {
                val first = payload as H0_2
                val second = extra as H0_2
                val controller = target as o_2
                v0_2.a(first.c, second.c, controller.o, controller.n, false)
            }
            // The argument order differs from the field order: the result comes from target, the
            // exception from payload and the string from extra.
            14 -> MainActivity.sendError(target as MethodChannel.Result, payload as Exception, extra as String)
            15 -> PixelCopyStrategy.a(payload as PixelCopyStrategy, extra as ViewHierarchyNode, target as View)
            16 -> PixelCopyStrategy.c(payload as PixelCopyStrategy, extra as View, target as List<*>)
            17 -> ExecutorsKt.a(payload as Runnable, extra as SentryOptions, target as String)
            18 -> PersistableLinkedList.a(payload as PersistableLinkedList<*>, extra as ReplayRecording, target as ReplayCache)
            19 -> PersistingScopeObserver.b(payload as PersistingScopeObserver, extra as SpanContext, target as IScope)
            else -> {
                val forwarder = payload as SessionCallbackForwarder
                val session = extra as CameraCaptureSession
                val surface = target as Surface
                // This branch catches every id not listed above and forwards the surface-prepared
                // event to the forwarder's callback.
                StateCallbackCompat.onSurfacePrepared(forwarder.callback, session, surface)
            }
        }
    }
}
