/*
 * Implements a dozen unrelated callback, provider and forwarding interfaces in one class whose
 * integer variant picks a role. Each constructor stores a role-specific object in target, and each
 * interface method casts target to the type it needs. A method called on a delegate built for a
 * different role fails with ClassCastException. A few methods (attachCompleter, onSuccess,
 * onError, provide) also branch on variant, while the rest serve one role whatever the variant.
 * The companion object adds two standalone helpers, one that labels network transports and one
 * that counts wrapped rows.
 */
package app.media

import analysis.AnalyzeTask
import analysis.AnalyzedImage
import analysis.AnalyzerCore

import backend.BackendContextFactory

import cache.CacheProvider
import cache.FileCache
import cache.ProvidedValue

import callback.Completer
import callback.Resolver

import camera.FrameProxy

import clock.ClockSource

import common.SaveTracker
import common.UnmatchedStateException

import flow.StateHolder

import futures.ChainedFuture
import futures.CombinedFuture
import futures.ResultCallback

import holder.Ref

import install.InstallException
import install.InstallRequest
import install.InstallStateListener
import install.SessionState
import install.SessionStateData

import listeners.FailureListener
import listeners.SuccessListener

import logging.Logger

import profile.ProfileCallback

import provision.Factory
import provision.InstanceFactory

import scanner.ScannerClient
import scanner.ScannerModules

import sentinel.Sentinels

import splits.SessionStateFunction
import splits.SplitDefaults

import state.FinalState
import state.InitialState
import state.ProgressState
import state.ResettableState
import state.ViewState

import storage.FileSaveListener
import storage.SaveTask

import support.DigestSource
import support.LazySource
import support.LazyValue

import threads.WorkerThreadFactory

import values.FixedValue

import android.content.Context
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import android.util.SparseIntArray
import android.view.Surface

import androidx.camera.core.impl.A_2
import androidx.camera.core.impl.J_2
import androidx.camera.core.impl.K_2
import androidx.camera.core.impl.S_2
import androidx.camera.core.impl.o_2
import androidx.core.util.Preconditions
import androidx.lifecycle.D_2
import androidx.profileinstaller.ProfileInstallReceiver

import com.google.android.gms.internal.mlkit_vision_barcode.zzpi
import com.google.android.gms.internal.mlkit_vision_barcode.zzpj
import com.google.android.gms.internal.mlkit_vision_barcode.zzpl
import com.google.android.gms.internal.mlkit_vision_barcode.zzqa
import com.google.android.gms.internal.mlkit_vision_barcode.zztm
import com.google.android.gms.internal.mlkit_vision_barcode.zztw
import com.google.android.gms.internal.mlkit_vision_barcode.zzua
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.io.File
import java.nio.Buffer
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Every method reads the single target field, so one instance fills exactly one of these roles:
 * the one its constructor prepared.
 */
class VariantDelegate : K_2, Resolver, ResultCallback, Factory, zztw,
    SuccessContinuation<Any?, Any?>, DigestSource, SuccessListener, LazySource, FileSaveListener, SessionStateFunction,
    o_2, FailureListener, ProfileCallback {
    /**
     * Set once by a constructor. It is read only by the methods that switch on it, so two
     * delegates holding the same kind of target can still act differently.
     */
    val variant: Int
    /**
     * Its runtime type depends on how the delegate was built. Every access is an unchecked cast,
     * so a mismatched role shows up only as a ClassCastException at call time.
     */
    var target: Any?

    constructor(variant: Int) {
        this.variant = variant
        // Variant 19 leaves target null. Any variant not listed here, 0 for example, gets an empty
        // LinkedHashSet.
        target = when (variant) {
            12 -> AtomicInteger(0)
            13 -> StateHolder(InitialState.INSTANCE)
            18 -> HashSet<Any>()
            19 -> null
            24 -> {
                val lock = Any()
                androidx.camera.core.impl.d_2(lock)
            }
            25 -> {
                val data = D_2()
                HashMap<Any, Any>()
                data
            }
            27 -> CountDownLatch(1)
            29 -> SparseIntArray()
            else -> LinkedHashSet<Any>()
        }
    }

    /**
     * p1 and p2 are not stored. Only the scanner is kept, under variant 8.
     */
    constructor(scanner: ScannerClient, p1: Int, p2: Int) {
        variant = 8
        this.target = scanner
    }

    constructor(buffer: ByteBuffer) {
        variant = 20
        // slice() shares the caller's bytes but has its own position and limit, starting at zero.
        // So feedDigests can move those indices without disturbing the caller's buffer.
        this.target = buffer.slice()
    }

    constructor(state: Boolean) {
        variant = 17
        this.target = AtomicBoolean(state)
    }

    /**
     * The caller chooses the variant, and monitor is stored as given, null included.
     */
    constructor(monitor: Any?, variant: Int) {
        this.variant = variant
        this.target = monitor
    }

    constructor(threadFactory: WorkerThreadFactory) {
        variant = 6
        // No core threads and an effectively unbounded maximum. Idle threads end after 60 seconds,
        // and the SynchronousQueue hands each task straight to a thread, so a new thread starts
        // whenever none is idle.
        this.target = ThreadPoolExecutor(
            0,
            Int.MAX_VALUE,
            60L,
            TimeUnit.SECONDS,
            SynchronousQueue<Runnable>(),
            threadFactory
        )
    }

    fun getState(): ViewState {
        return (target as StateHolder).current() as ViewState
    }

    /**
     * Lock-free: each pass computes the successor from a fresh read and retries if another thread
     * changed the holder in between. Example: current progress level 2 with new level 3 stores the
     * new state, while new level 1 writes the current one back. A null or unrecognised current
     * state throws UnmatchedStateException.
     */
    fun updateState(newState: ViewState) {
        var old: Any?
        var res: Any?
        val s = target as StateHolder
        // Retry until the holder accepts the update; final states are never replaced,
        // progress states only by a higher level.
        do {
            old = s.current()
            val currState = old as ViewState?
            res = when {
                currState is ResettableState || currState == InitialState.INSTANCE -> {
                    newState
                }
                currState is ProgressState -> {
                    if (newState.level > currState.level) newState else currState
                }
                currState is FinalState -> {
                    currState
                }
                else -> throw UnmatchedStateException()
            }
            // Nulls are handed to compareAndSet as Sentinels.NULL rather than as null.
            val nullMarker = Sentinels.NULL
            if (old == null) {
                old = nullMarker
            }
            if (res == null) {
                res = nullMarker
            }
        } while (!s.compareAndSet(old, res))
    }

    /**
     * Builds a map from each client id to the experiment ids whose experiment names appear in the
     * given collection. Example: target {"a": {"x":"1","y":"2"}} with names ["x"] gives {"a":
     * {"1"}}. Inner sets are unmodifiable and can contain null ids; the outer map is a new mutable
     * HashMap.
     */
    fun filterByKeys(remoteExperimentClientNames: Collection<String>): HashMap<String, Set<String?>> {
        val allClientExperiments = HashMap<String, Set<String?>>()
        val target = this.target as Map<String, Map<String, String?>>
        val clientIds: Iterator<*> = target.keys.iterator()
        while (clientIds.hasNext()) {
            val clientId = clientIds.next() as String
            var filteredExperiments: Set<String?>
            if (!target.containsKey(clientId)) {
                filteredExperiments = Collections.EMPTY_SET as Set<String?>
            } else {
                val matchingExperiments = HashSet<String?>()
                val clientExperiments = target[clientId]
                val entries: Iterator<*> = clientExperiments!!.entries.iterator()
                while (entries.hasNext()) {
                    val entry = entries.next() as Map.Entry<*, *>
                    val experimentName = entry.key as String
                    val experimentId = entry.value as String?
                    if (remoteExperimentClientNames.contains(experimentName)) {
                        matchingExperiments.add(experimentId)
                    }
                }
                filteredExperiments = Collections.unmodifiableSet(matchingExperiments)
            }
            allClientExperiments[clientId] = filteredExperiments
        }
        return allClientExperiments
    }

    /**
     * Holds this delegate's monitor while iterating. Listeners run on the caller's thread, in
     * HashSet iteration order, which has no defined sequence.
     */
    @Synchronized
    fun notifyStateUpdate(purchaseDetails: Any?) {
        val listeners = (this.target as HashSet<*>).iterator()
        while (listeners.hasNext()) {
            val listener = listeners.next() as InstallStateListener
            listener.onStateUpdate(purchaseDetails)
        }
    }

    override fun acquireLatestImage(): FrameProxy? {
        val future = (target as ForwardingImageReader).acquireLatestImage()
        if (future != null) {
            return future
        }
        return null
    }

    override fun close() {
        (target as ForwardingImageReader).close()
    }

    /**
     * Records every reported file. One save with afterSave false clears allSaved, and nothing here
     * sets it back to true.
     */
    override fun onFileSaved(task: SaveTask?, file: File?, afterSave: Boolean) {
        val saveToFileTracker = target as SaveTracker
        (saveToFileTracker.files as HashSet<File?>).add(file)
        if (!afterSave) {
            (saveToFileTracker.allSaved as AtomicBoolean).set(false)
        }
    }

    /**
     * Builds a new BackendContextFactory on every call, with the factory's Context and two fresh
     * ClockSource instances.
     */
    override fun get(): Any {
        return BackendContextFactory(
            (target as InstanceFactory).instance as Context?,
            ClockSource(21),
            ClockSource(20)
        )
    }

    override fun getHeight(): Int {
        return (target as ForwardingImageReader).getHeight()
    }

    override fun getSurface(): Surface? {
        return (target as ForwardingImageReader).getSurface()
    }

    override fun getWidth(): Int {
        return (target as ForwardingImageReader).getWidth()
    }

    override fun j(): Int {
        return (target as ForwardingImageReader).j()
    }

    override fun k(): A_2 {
        return S_2.J
    }

    override fun m() {
        (target as ForwardingImageReader).m()
    }

    override fun onProfileCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Links the completer to the held future. Variant 1 expects a ChainedFuture; every other
     * variant expects a CombinedFuture. checkState throws IllegalStateException if a completer is
     * already attached, so each future accepts one. The returned string is only a label.
     */
    override fun attachCompleter(completer: Completer?): Any? {
        val newObj: Any?
        when (variant) {
            1 -> {
                val future = this.target as ChainedFuture
                Preconditions.checkState(future.completer == null, "The result can only set once!")
                future.completer = completer
                newObj = "FutureChain[$future]"
            }
            else -> {
                val lf = this.target as CombinedFuture
                Preconditions.checkState(lf.completer == null, "The result can only set once!")
                lf.completer = completer
                newObj = "ListFuture[$this]"
            }
        }
        return newObj
    }

    /**
     * Releases the latch whatever the variant, so a waiter on a variant-27 latch of count 1 wakes
     * on failure as well as on success.
     */
    override fun onFailure(e: Exception?) {
        (target as CountDownLatch).countDown()
    }

    override fun onSuccess(value: Any?) {
        when (variant) {
            2 -> {
                val publisher = this.target as Completer
                // If set itself throws, the throwable is passed to setException instead of
                // reaching the caller.
                try {
                    publisher.set(value)
                } catch (t: Throwable) {
                    publisher.setException(t)
                }
            }
            4 -> {
                val image = value as AnalyzedImage
                Preconditions.checkNotNull(image)
                val analyzer = (target as Ref).value as AnalyzerCore
                // A closed analyzer never receives the frame, and closing the image here releases
                // it. Otherwise the image goes into both the AnalyzeTask and the CloseAction given
                // to dispatch.
                if (analyzer.closed.get()) {
                    image.close()
                } else {
                    val applyToRotationDegrees = AnalyzeTask(
                        0, analyzer, image
                    )
                    analyzer.dispatch(applyToRotationDegrees, CloseAction(image, 1))
                }
            }
            15 -> {
                val result = target as FileCache
                val fileNamesToKeep = value as List<String>
                val currentVersion = result.versions.current()
                // A file whose name is in the keep list survives whatever its version. An unlisted
                // file survives only if its version equals the current one.
                for (file in result.listFiles() as ArrayList<File>) {
                    // Delete files that are not kept and whose version differs from the current one.
                    if (!fileNamesToKeep.contains(file.name) && FileCache.readVersion(file, true) != currentVersion) {
                        FileCache.deleteFile(file)
                    }
                }
            }
            else -> (target as CountDownLatch).countDown()
        }
    }

    /**
     * Maps an install result code to its name, logs it, then stores the code on the receiver.
     * Codes 6, 7 and 8 log as errors with arg as the cause, so arg must be a Throwable or null
     * there. Code 9 and unknown codes log without a name.
     */
    override fun onResultReceived(code: Int, arg: Any?) {
        var name = ""
        when (code) {
            1 -> name = "RESULT_INSTALL_SUCCESS"
            2 -> name = "RESULT_ALREADY_INSTALLED"
            3 -> name = "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> name = "RESULT_NOT_WRITABLE"
            5 -> name = "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> name = "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> name = "RESULT_IO_EXCEPTION"
            8 -> name = "RESULT_PARSE_EXCEPTION"
            10 -> name = "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> name = "RESULT_DELETE_SKIP_FILE_SUCCESS"
        }
        if (code == 6 || code == 7 || code == 8) {
            Log.e("ProfileInstaller", name, arg as Throwable?)
        } else {
            Log.d("ProfileInstaller", name)
        }

        // Forward the result code to the receiver.
        (target as ProfileInstallReceiver).setResultCode(code)

    }

    /**
     * Wraps the incoming list, null included, in an already-completed Task. Any non-List result
     * fails the cast.
     */
    override fun then(result: Any?): Task<Any?> {
        val list = result as List<*>?
        return Tasks.forResult(list)
    }

    /**
     * Feeds the byte range from firstChunkSize up to firstChunkSize + secondChunkSize into every
     * digest. Example: 100 and 50 set the limit to 150 and the position to 100, so each digest
     * sees 50 bytes. Locking the buffer stops concurrent calls from mixing each other's limit and
     * position. Both bounds must fit in the buffer's capacity once firstChunkSize is converted
     * with toInt.
     */
    override fun feedDigests(digest: Array<MessageDigest?>, firstChunkSize: Long, secondChunkSize: Int) {
        val copy: ByteBuffer
        val buffer = target as ByteBuffer
        synchronized(buffer) {
            // The limit is set first, so a position past the previous call's limit is accepted.
            (buffer as Buffer).limit(firstChunkSize.toInt() + secondChunkSize)
            (buffer as Buffer).position(firstChunkSize.toInt())
            // The slice fixes the chosen range, so the shared buffer's indices can change after
            // the lock is released.
            copy = buffer.slice()
        }
        // update consumes the slice, so it is rewound to position 0 before each digest reads the
        // same bytes.
        for (messageDigest in digest) {
            (copy as Buffer).position(0)
            messageDigest!!.update(copy)
        }
    }

    /**
     * Variant 2 fails its completer. Every other variant only logs the throwable.
     */
    override fun onError(t: Throwable?) {
        when (variant) {
            2 -> (target as Completer).setException(t)
            else -> Logger.error("SurfaceProcessorNode", "Downstream node failed to provide Surface.", t)
        }
    }

    /**
     * The session id starts at 1 and goes up by one from the previous state, so previous id 4 with
     * status 5 gives 5. A previous status of 0, 5, 6 or 7 is accepted; any other status throws
     * InstallException(-1) before a state is built.
     */
    override fun nextState(d: SessionState?): SessionStateData {
        val request = target as InstallRequest
        val defaultMode = SplitDefaults.MODE
        val outputFrameId = if (d == null) {
            1
        } else {
            (d as SessionStateData).sessionId + 1
        }
        if (d != null) {
            when ((d as SessionStateData).status) {
                0, 5, 6, 7 -> {}
                1, 2, 3, 4 -> throw InstallException(-1)
                else -> throw InstallException(-1)
            }
        }
        // The new state carries the request's module names and an empty list.
        return SessionState.create(
            outputFrameId,
            1,
            0,
            0,
            0,
            request.moduleNames,
            ArrayList()
        )
    }

    override fun x(): Int {
        return (target as ForwardingImageReader).x()
    }

    override fun y(): FrameProxy? {
        val future = (target as ForwardingImageReader).y()
        if (future != null) {
            return future
        }
        return null
    }

    /**
     * Wraps the listener in a ListenerRelay that holds this delegate before registering it with
     * the reader on the given executor.
     */
    override fun z(listener: J_2, executor: Executor) {
        (this.target as ForwardingImageReader).z(ListenerRelay(this, listener, 0), executor)
    }

    /**
     * Builds a record from the held model, typed thick or thin according to what
     * ScannerModules.isThickModel() reports at call time.
     */
    override fun zza(): zztm {
        val model = this.target as zzpj?
        val builder = zzpl()
        builder.zze(if (ScannerModules.isThickModel()) zzpi.TYPE_THICK else zzpi.TYPE_THIN)
        val modelType = zzqa()
        modelType.zzb(model)
        builder.zzh(modelType.zzc())
        return zzua.zzf(builder)
    }

    /**
     * This is the capacity of the slice taken at construction, which equals the bytes that
     * remained in the original buffer then.
     */
    override fun size(): Long {
        return (target as ByteBuffer).capacity().toLong()
    }

    /**
     * Variant 14 wraps the held CacheProvider in a LazyValue inside a ProvidedValue. Every other
     * variant returns the value of a FixedValue.
     */
    override fun provide(): Any? {
        return when (variant) {
            14 -> {
                val lazyValue = LazyValue.of(target as CacheProvider?)
                ProvidedValue(lazyValue)
            }
            else -> (target as FixedValue).value
        }
    }

    companion object {
        @JvmStatic
        fun getTransportTypes(capabilities: NetworkCapabilities?): ArrayList<String?> {
            val transportTypes = ArrayList<String?>()
            if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                transportTypes.add("none")
                return transportTypes
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
            ) {
                transportTypes.add("wifi")
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                transportTypes.add("ethernet")
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                transportTypes.add("vpn")
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                transportTypes.add("mobile")
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                transportTypes.add("bluetooth")
            }
            if (Build.VERSION.SDK_INT >= 35 && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_SATELLITE)) {
                transportTypes.add("satellite")
            }
            if (transportTypes.isEmpty() && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                transportTypes.add("other")
            }
            if (transportTypes.isEmpty()) {
                transportTypes.add("none")
            }
            return transportTypes
        }

        @JvmStatic
        fun countWrappedRows(diskSizeLength: Int, maxWidth: Int): Int {
            var currentLineWidth = 0
            var rows = 0
            for (i in 0 until diskSizeLength) {
                if (++currentLineWidth == maxWidth) {
                    // Next element will wrap the line
                    rows++
                    currentLineWidth = 0
                } else if (currentLineWidth > maxWidth) {
                    // Element takes two lines
                    rows++
                    currentLineWidth = 1
                }
            }

            // An extra row to account for the currentLineWidth
            if (currentLineWidth + 1 > maxWidth) rows++
            return rows
        }
    }
}
