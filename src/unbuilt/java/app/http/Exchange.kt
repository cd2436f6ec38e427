/*
 * Serves two roles chosen by constructor. With no arguments it is a task whose outcome is set once
 * and then flushed through a TaskQueue. With a call, finder and codec it wraps one HTTP exchange,
 * reading response headers, reporting body completion to the call and recording failures on the
 * connection. The fields hold different types in each role, so each method casts them to one
 * role's types and fails with a cast exception on an instance built for the other.
 */
package app.http

import codec.ExchangeCodec
import connection.Call
import connection.Connection
import connection.ExchangeFinder
import messages.Response
import streams.ConnectionShutdownException
import streams.ErrorCode
import streams.StreamResetException
import tasks.TaskQueue
import java.io.IOException

class Exchange {
    /**
     * Set by setResult or setException in the task form, and by trackFailure in the exchange form.
     */
    var completed = false

    // Monitor for the task form; the owning call for the exchange form.
    val lock: Any

    // Listener queue for the task form; the exchange codec for the exchange form.
    val codec: Any

    // Task result for the task form; the exchange finder for the exchange form.
    var finder: Any? = null

    // Task failure for the task form; the connection for the exchange form.
    var exception: Any? = null

    constructor() {
        lock = Any()
        codec = TaskQueue()
    }

    constructor(call: Call, finder: ExchangeFinder, codec: ExchangeCodec) {
        lock = call
        this.finder = finder
        this.codec = codec
        exception = codec.connection
    }

    /**
     * Records any I/O failure first, then returns whatever the owning call's messageDone returns.
     */
    fun bodyComplete(responseDone: Boolean, requestDone: Boolean, e: IOException?): IOException? {
        if (e != null) {
            trackFailure(e)
        }
        return (lock as Call).messageDone(this, requestDone, responseDone, e)
    }

    /**
     * Throws until completed; a stored failure is rethrown wrapped in ErrorReplyTask, otherwise
     * the stored result is returned.
     */
    fun getResult(): Any? {
        synchronized(lock) {
            if (!completed) throw IllegalStateException("Task is not yet complete")
            val e = exception as Exception?
            if (e != null) throw ErrorReplyTask(e)
            return finder
        }
    }

    fun isSuccessful(): Boolean {
        synchronized(lock) { return completed && exception == null }
    }

    @Throws(IOException::class)
    fun readResponseHeaders(expectContinue: Boolean): Response? {
        try {
            val response = (codec as ExchangeCodec).readResponseHeaders(expectContinue)
            // Links the response back to this exchange; a null response is returned unchanged.
            if (response != null) response.exchange = this
            return response
        } catch (e: IOException) {
            trackFailure(e)
            throw e
        }
    }

    fun trackFailure(e: IOException) {
        completed = true
        (finder as ExchangeFinder).trackFailure(e)
        val connection = (codec as ExchangeCodec).connection
        val call = lock as Call
        // Connection counters and flags change only under the connection's own monitor.
        synchronized(connection) {
            if (e is StreamResetException) {
                val errorCode = e.errorCode
                // One refused stream is tolerated. Example: refusedStreamCount goes from 0 to 1
                // with no other change, but from 1 to 2 it sets noNewExchanges and counts a route
                // failure.
                if (errorCode == ErrorCode.REFUSED_STREAM) {
                    val refusedCount = connection.refusedStreamCount + 1
                    connection.refusedStreamCount = refusedCount
                    if (refusedCount > 1) {
                        connection.noNewExchanges = true
                        connection.routeFailureCount++
                    }
                } else {
                    // Any other reset marks the connection, except a CANCEL reset on a call that
                    // was itself canceled.
                    if (errorCode != ErrorCode.CANCEL || !call.canceled) {
                        connection.noNewExchanges = true
                        connection.routeFailureCount++
                    }
                }
            } else {
                // A non-reset failure marks a connection that has no HTTP/2 session or has shut
                // down; connectFailed and the route failure count run only if that connection
                // never succeeded.
                if (connection.http2Connection == null || e is ConnectionShutdownException) {
                    connection.noNewExchanges = true
                    if (connection.successCount == 0) {
                        Connection.connectFailed(call.client, connection.route, e)
                        connection.routeFailureCount++
                    }
                }
            }
        }
    }

    fun setException(e: Exception) {
        synchronized(lock) {
            // A second completion throws; the flush below runs only after the lock is released.
            if (completed) throw IllegalStateException("Task is already complete")
            completed = true
            exception = e
        }
        (codec as TaskQueue).flush(this)
    }

    fun setResult(result: Any?) {
        synchronized(lock) {
            if (completed) throw IllegalStateException("Task is already complete")
            completed = true
            finder = result
        }
        (codec as TaskQueue).flush(this)
    }

    /**
     * Flushes again only for a completed task and does nothing otherwise.
     */
    fun notifyIfDone() {
        synchronized(lock) {
            if (!completed) {
                return
            }
        }
        (codec as TaskQueue).flush(this)
    }
}
