package com.plugin.android_fs

/** The kinds of queued notification tasks (NotificationQueueManager's keys). */
enum class NotificationEventType {
    Progress,
    ProgressFinish,
}
