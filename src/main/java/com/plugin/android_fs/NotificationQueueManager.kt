/*
 * Throttles notification posting. add stores the newest task for each (id, type) key and queues
 * the key only when it is new. A coroutine launched on the given scope drains the queue, runs the
 * stored task for each key, and pauses after each run. A mutex guards the task map, which add, the
 * cancel methods and the drain loop all share.
 */
package com.plugin.android_fs

import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// A class to suppress post notifications from occurring within too short time.
private class NotificationQueueManager(scope: CoroutineScope) {
    private val queue = Channel<Pair<Int, NotificationEventType>>(Channel.UNLIMITED)
    private val jobs = HashMap<Pair<Int, NotificationEventType>, () -> Unit>()
    private val lock = Mutex()

    init {
        scope.launch {
            for (item in queue) {
                // Ignore exception
                try {
                    val job = lock.withLock {
                        var value = jobs.remove(item)

                        // If a Progress key comes up while a ProgressFinish task for the same id
                        // is pending, the finish task runs instead and is removed. Its own queued
                        // key later finds nothing and is skipped.
                        if (value != null && item.second == NotificationEventType.Progress) {
                            val finishItem = Pair(item.first, NotificationEventType.ProgressFinish)
                            value = jobs.remove(finishItem) ?: value
                        }

                        value
                    } ?: continue

                    job()
                }
                catch (_: Exception) { }

                // The pause follows only a run attempt, including one that threw; keys with no
                // task reach continue and skip it.
                delay(1000)
            }
        }
    }

    suspend fun add(
        notificationId: Int,
        notificationType: NotificationEventType,
        notificationTask: () -> Unit
    ) {
        lock.withLock {
            val item = Pair(notificationId, notificationType)
            // A repeated key replaces the stored task without queueing again, so only the latest
            // task for that key runs.
            if (this.jobs.put(item, notificationTask) == null) {
                this.queue.send(item)
            }
        }
    }

    suspend fun cancelAll() {
        lock.withLock {
            // Cleared keys stay in the channel; the loop finds no task for them and skips them.
            jobs.clear()
        }
    }

    suspend fun cancel(id: Int) {
        lock.withLock {
            for (type in NotificationEventType.values()) {
                jobs.remove(Pair(id, type))
            }
        }
    }
}
