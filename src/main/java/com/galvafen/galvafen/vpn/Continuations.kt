package com.galvafen.galvafen.vpn

import kotlin.coroutines.Continuation

/**
 * Resumes this [Continuation] with [value], ignoring the [IllegalStateException]
 * thrown when it has already been resumed.
 */
fun <T> Continuation<T>.tryResume(value: T) {
    // The first resume wins and later results are dropped, so competing success and failure
    // callbacks can both call this.
    try {
        resumeWith(Result.success(value))
    } catch (e: IllegalStateException) {
    }
}

/**
 * Resumes this [Continuation] with [exception], ignoring the [IllegalStateException]
 * thrown when it has already been resumed.
 */
fun <T> Continuation<T>.tryResumeWithException(exception: Throwable) {
    try {
        resumeWith(Result.failure(exception))
    } catch (e: IllegalStateException) {
    }
}
