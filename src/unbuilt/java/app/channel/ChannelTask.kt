/*
 * Packs many small deferred actions into one Runnable: kind picks a branch, and owner and arg are
 * cast to whatever that branch needs. A mismatch between kind and argument types therefore fails
 * with ClassCastException only when run() executes, not at construction. Kinds 0 and 1 deliver
 * method-channel replies posted by ChannelHandler, kinds 2 to 4 wire camera surfaces to a session,
 * and kinds 5 and 6 report file-hash changes for a ChangeTracker. From kind 7 on, branches start
 * pickers, handle surface timeouts or forward to helpers on other classes.
 */
package app.channel

import app.components.ContactLookup
import app.listeners.ConsumerAdapter
import app.tasks.PendingSurfaceFuture
import app.camera.CameraSurfaceSession
import app.camera.SurfaceFrameListener
import app.camera.SurfaceProvider
import app.camera.SurfaceRegistry
import app.futures.CompleterCallback
import app.changes.ChangeTracker
import app.changes.ChangeType
import app.changes.FileChange
import app.snapshot.HashSnapshot
import app.callbacks.ChangeCallback
import app.picker.PickRequest
import app.surface.FrameEvent
import app.surface.OutputSurface

import android.app.Activity
import android.content.Intent
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.view.Surface

import androidx.camera.core.impl.DeferrableSurface
import androidx.core.content.res.ResourcesCompat
import androidx.core.util.Consumer
import androidx.fragment.app.N_2

import app.lifecycle.CombinerObserver
import app.lifecycle.ProviderCombiner2

import com.google.crypto.tink.shaded.protobuf.u0_2
import com.galvafen.galvafen.MainActivity
import com.galvafen.galvafen.StatusPoster
import com.galvafen.galvafen.vpn.VpnStatus

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.sentry.Breadcrumb
import io.sentry.ILogger
import io.sentry.SentryLevel
import io.sentry.SpanContext
import io.sentry.android.core.anr.AnrProfileManager
import io.sentry.android.core.anr.AnrProfilingIntegration
import io.sentry.android.core.internal.util.SentryFrameMetricsCollector
import io.sentry.android.ndk.NdkScopeObserver
import io.sentry.android.replay.capture.BufferCaptureStrategy
import io.sentry.android.replay.util.ReplayExecutorService
import io.sentry.cache.PersistingScopeObserver
import io.sentry.protocol.Contexts
import io.sentry.protocol.Request
import io.sentry.protocol.SentryId
import io.sentry.protocol.User

import java.io.File
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference

// Runs one of several deferred actions, chosen by kind.
class ChannelTask(
    private val kind: Int,
    private val owner: Any,
    private val arg: Any?
) : Runnable {
    override fun run() {
        when (kind) {
            // Kind 0: arg, possibly null, is passed unchanged as the success value;
            // ChannelHandler.sendSuccess posts this kind.
            0 -> {
                (owner as MethodChannel.Result).success(arg)
            }
            // Kind 1: arg is the message; the error code is fixed and details are always null.
            1 -> {
                val result = owner as MethodChannel.Result
                val msg = arg as String
                result.error("flutter_contacts_error", msg, null)
            }
            // Kind 2 attaches a SurfaceProvider to a camera session, storing the session config
            // and a kind 1 ConsumerAdapter that closes the provider and releases its surface when
            // invoked.
            2 -> {
                val session = owner as CameraSurfaceSession
                val provider = arg as SurfaceProvider
                val config = session.config
                val listener = ConsumerAdapter(1, session, provider)

                var needsNotify = false
                // needsNotify is read while holding provider.lock, but notifyReady runs after the
                // lock is released.
                synchronized(provider.lock) {
                    provider.pendingConfig = config
                    provider.frameListener = listener
                    needsNotify = provider.isReady
                }

                if (needsNotify) {
                    provider.notifyReady()
                }

                val surface = provider.surface
                session.surfaceRegistry.setActive(true)
                session.surfaceRegistry.flush()
                val map = session.surfaceRegistry.surfaceMap
                // A placeholder is added only when the surface is absent, so an existing registry
                // entry for the same surface is kept.
                if (!map.containsKey(surface)) {
                    map[surface] = SurfaceRegistry.PLACEHOLDER
                }

                // ConsumerAdapter kind 1 later removes this provider-to-surface mapping to find
                // which surface to release.
                session.surfaces[provider] = surface
            }
            // Kind 3 builds a fresh SurfaceTexture on the registry's texture id, sized to the
            // output, wraps it in a Surface and hands that to the output with a listener;
            // frame-available callbacks reach the session on its frameHandler.
            3 -> {
                val session = owner as CameraSurfaceSession
                val output = arg as OutputSurface
                session.frameCount++
                session.surfaceRegistry.setActive(true)
                session.surfaceRegistry.flush()
                val texId = session.surfaceRegistry.textureId
                val st = SurfaceTexture(texId)
                st.setDefaultBufferSize(output.size.width, output.size.height)
                val surface = Surface(st)
                val listener = SurfaceFrameListener(session, st, surface)
                output.provideTo(surface, session.config, listener)
                st.setOnFrameAvailableListener(session, session.frameHandler)
            }
            // Kind 4 reads the consumer from the AtomicReference when it runs, so a consumer
            // swapped in after posting is the one that receives the FrameEvent.
            4 -> {
                val provider = owner as SurfaceProvider
                @Suppress("UNCHECKED_CAST")
                val callbackRef = arg as AtomicReference<Consumer<FrameEvent>>
                callbackRef.get().accept(FrameEvent(provider))
            }
            // Kind 5 diffs the tracker's current hash snapshot against oldHashes, then stores that
            // snapshot as lastHashes.
            5 -> {
                val tracker = owner as ChangeTracker
                @Suppress("UNCHECKED_CAST")
                val oldHashes = arg as Map<String, Int>
                val observable = tracker.state
                val newSnapshot = (observable.getValue() as HashSnapshot).snapshot()
                val change = ChangeCallback(tracker, 1)
                val changes = ContactLookup.createList()

                // With old {a:1, b:2, d:5} and new {a:1, b:3, c:4}, this loop adds UPDATED b and
                // ADDED c; the loops below then append REMOVED d, and a is not reported.
                for ((filename, hash) in newSnapshot) {
                    if (!oldHashes.containsKey(filename)) {
                        changes.add(FileChange(ChangeType.ADDED, filename))
                    } else {
                        val oldHash = oldHashes[filename]
                        // containsKey was already true here, so a null means oldHashes stored null
                        // for that name, which counts as a change.
                        if (oldHash == null || oldHash != hash) {
                            changes.add(FileChange(ChangeType.UPDATED, filename))
                        }
                    }
                }

                // Removals are gathered separately and appended after every addition and update,
                // so they come last in the list handed to the filter.
                val removedFiles = ArrayList<String>()
                for (key in oldHashes.keys) {
                    if (!newSnapshot.containsKey(key)) {
                        removedFiles.add(key)
                    }
                }

                for (file in removedFiles) {
                    changes.add(FileChange(ChangeType.REMOVED, file))
                }

                // The callback runs only when filtering leaves at least one change; lastHashes is
                // replaced either way, so the next diff starts from this snapshot.
                val filtered = ContactLookup.filter(changes)
                val result = if (filtered.isEmpty()) null else filtered
                if (result != null) {
                    change.invoke(result)
                }

                tracker.lastHashes = newSnapshot
            }
            // Kind 6: when no listener is attached the sink is null and the message is dropped.
            6 -> {
                val tracker = owner as ChangeTracker
                val msg = arg as String
                val sink = tracker.eventSink
                if (sink != null) {
                    sink.success(msg)
                }
            }
            // Kind 7 opens the system contact picker; the result comes back to the activity's
            // onActivityResult under request.requestCode.
            7 -> {
                val activity = owner as Activity
                val request = arg as PickRequest
                val intent = Intent("android.intent.action.PICK").setType("vnd.android.cursor.dir/contact")
                activity.startActivityForResult(intent, request.requestCode)
            }
            // Kind 8 calls ref.e.get() and then ref.e; if either throws, arg is logged as the
            // stack trace and the failure is rethrown as IllegalArgumentException with the
            // original exception as its cause.
            8 -> {
                val ref = owner as DeferrableSurface
                val oldState = arg as String
                try {
                    ref.e.get()
                    ref.e(DeferrableSurface.n.decrementAndGet(), DeferrableSurface.m.get(), "Surface terminated")
                } catch (e: Exception) {
                    u0_2.h("DeferrableSurface", "Unexpected surface termination for $ref\nStack Trace:\n$oldState")
                    synchronized(ref.a_3) {
                        throw IllegalArgumentException(
                            String.format(
                                "DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.",
                                ref,
                                ref.c,
                                ref.b
                            ),
                            e
                        )
                    }
                }
            }
            // Kind 9 checks for a timeout: an unfinished future makes the completer fail with
            // TimeoutException and is then cancelled, while a finished one is left alone.
            9 -> {
                val future = owner as PendingSurfaceFuture
                val rCompleter = arg as CompleterCallback
                if (!future.isDone()) {
                    rCompleter.fail(TimeoutException("Cannot complete surfaceList within 5000"))
                    future.cancel(true)
                }
            }
            10 -> {
                val fontCallback = owner as ResourcesCompat.FontCallback
                val typeface = arg as Typeface
                ResourcesCompat.FontCallback.a(fontCallback, typeface)
            }
            11 -> {
                val fragment = owner as N_2
                val combiner = arg as ProviderCombiner2
                fragment.getLifecycle().a(CombinerObserver(combiner, fragment))
            }
            // From kind 12 on, each branch only casts both values and passes them to one static
            // helper on another class, where the actual work happens.
            12 -> {
                val result = owner as MethodChannel.Result
                val map = arg as Map<*, *>
                MainActivity.replyMap(result, map)
            }
            13 -> {
                val activity = owner as MainActivity
                val status = arg as VpnStatus
                StatusPoster.postStatus(activity, status)
            }
            14 -> {
                val integration = owner as AnrProfilingIntegration
                val profileManager = arg as AnrProfileManager
                AnrProfilingIntegration.c(integration, profileManager)
            }
            15 -> {
                val collector = owner as SentryFrameMetricsCollector
                val logger = arg as ILogger
                SentryFrameMetricsCollector.a(collector, logger)
            }
            16 -> {
                val observer = owner as NdkScopeObserver
                val frame = arg as SpanContext
                NdkScopeObserver.e(observer, frame)
            }
            17 -> {
                val observer = owner as NdkScopeObserver
                val frame = arg as Breadcrumb
                NdkScopeObserver.d(observer, frame)
            }
            18 -> {
                val observer = owner as NdkScopeObserver
                val frame = arg as User
                NdkScopeObserver.a(observer, frame)
            }
            19 -> {
                val lastSegment = owner as File
                val oldStrategy = arg as BufferCaptureStrategy
                BufferCaptureStrategy.b(lastSegment, oldStrategy)
            }
            20 -> {
                val task = owner as Runnable
                val service = arg as ReplayExecutorService
                ReplayExecutorService.b(task, service)
            }
            // Kinds 21 to 28 and the default branch all take a PersistingScopeObserver and choose
            // the helper by the type of arg.
            21 -> {
                val observer = owner as PersistingScopeObserver
                val frame = arg as SentryId
                PersistingScopeObserver.f(observer, frame)
            }
            22 -> {
                val observer = owner as PersistingScopeObserver
                val frame = arg as Contexts
                PersistingScopeObserver.m(observer, frame)
            }
            23 -> {
                val observer = owner as PersistingScopeObserver
                val frame = arg as String
                PersistingScopeObserver.h(observer, frame)
            }
            24 -> {
                val observer = owner as PersistingScopeObserver
                val frame = arg as User
                PersistingScopeObserver.c(observer, frame)
            }
            25 -> {
                val observer = owner as PersistingScopeObserver
                val frame = arg as SentryLevel
                PersistingScopeObserver.k(observer, frame)
            }
            26 -> {
                val observer = owner as PersistingScopeObserver
                val frame = arg as Runnable
                PersistingScopeObserver.l(observer, frame)
            }
            27 -> {
                val observer = owner as PersistingScopeObserver
                val frame = arg as Request
                PersistingScopeObserver.i(observer, frame)
            }
            28 -> {
                val observer = owner as PersistingScopeObserver
                val frame = arg as Collection<*>
                PersistingScopeObserver.d(observer, frame)
            }
            else -> {
                // Every kind not listed above, negatives included, lands here, so an unexpected
                // kind fails unless owner is a PersistingScopeObserver and arg a Breadcrumb.
                val observer = owner as PersistingScopeObserver
                val frame = arg as Breadcrumb
                PersistingScopeObserver.n(observer, frame)
            }
        }
    }
}
