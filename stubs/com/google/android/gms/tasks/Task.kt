// Stand-in for Google Play services' tasks (com.google.android.gms.tasks): a task, here always
// already complete with its result, and the listener of its completion.
package com.google.android.gms.tasks

class Task<T> internal constructor(val result: T) {
    val isSuccessful = true

    /** Always null: no stand-in task fails. */
    val exception: Exception? = null

    /** The task is complete, so [listener] runs at once. */
    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
