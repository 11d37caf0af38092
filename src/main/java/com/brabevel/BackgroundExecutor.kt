package com.brabevel

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process

class BackgroundExecutor(
    private val handlerThreadName: String,
    private val threadPriority: Int = Process.THREAD_PRIORITY_BACKGROUND
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null

    /**
     * Synchronized so concurrent posts create and start at most one thread, and a post and a quit
     * do not interleave.
     */
    @Synchronized
    private fun ensureThreadStarted() {
        if (handlerThread == null) {
            val h = HandlerThread(handlerThreadName, threadPriority)
            handlerThread = h
            h.start()
            handler = Handler(h.looper)
        }
    }

    companion object

    @Synchronized
    fun quitThread() {
        handlerThread?.let { thread ->
            if (thread.isAlive) {
                thread.interrupt()
                // quitSafely lets messages already due finish and drops delayed ones.
                thread.quitSafely()
            }
        }
        // Cleared so the next post or postDelayed starts a fresh thread.
        handlerThread = null
        handler?.removeCallbacksAndMessages(null)
        handler = null
    }

    @Synchronized
    fun post(job: Runnable) {
        ensureThreadStarted()
        handler?.post(job)
    }

    @Synchronized
    fun postDelayed(delayMillis: Long, job: Runnable) {
        ensureThreadStarted()
        handler?.postDelayed(job, delayMillis)
    }

    fun postToMainThread(job: Runnable) {
        // Uses the main looper, so this works without starting the background thread.
        mainHandler.post(job)
    }

    /**
     * Runs the job at once when called on the main thread, otherwise posts it there.
     */
    fun runOnUiThread(job: Runnable) {
        if (ThreadUtils.isMainThread()) job.run() else mainHandler.post(job)
    }
}
