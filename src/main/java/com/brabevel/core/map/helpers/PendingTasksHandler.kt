package com.brabevel.core.map.helpers

import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds operations until runPendingOperations is called, then runs later ones immediately.
 */
internal class PendingTasksHandler {

    private val tasks: Queue<() -> Any?> = ConcurrentLinkedQueue<() -> Any?>()
    private var started = AtomicBoolean(false)
    private var cancelled = AtomicBoolean(false)

    fun runPendingOperations() {
        started.set(true)
        // A new run clears an earlier cancel.
        cancelled.set(false)
        // Cancelled is checked before each task, so a cancel stops the drain between tasks.
        while (!tasks.isEmpty() && !cancelled.get()) {
            tasks.poll()?.invoke()
        }
    }

    fun cancelOperations() {
        cancelled.set(true)
        tasks.clear()
    }

    // Runs the operation right away once started, otherwise queues it until runPendingOperations
    fun <T> handle(op: () -> T): T? {
        return when {
            // After a cancel (the view is gone), operations wait again for the next run.
            started.get() && !cancelled.get() -> op()
            else -> {
                tasks.offer(op)
                // A run that started and drained between the check above and this offer would
                // leave op queued for good, so it is drained here.
                if (started.get() && !cancelled.get()) runPendingOperations()
                null
            }
        }
    }
}
