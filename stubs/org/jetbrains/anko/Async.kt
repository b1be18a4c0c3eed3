/*
 * Replaces the background-work helpers of org.jetbrains.anko (Anko, not served here), only the
 * members activities/main/MainActivity calls: doAsync { ... uiThread { } }. The task runs on a
 * new background thread; uiThread hands its block to the main thread through a Handler, unless
 * the receiver (e.g. the activity) has been collected or is finishing by then.
 */
package org.jetbrains.anko

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Thread {
    val context = AnkoAsyncContext(WeakReference(this))
    return Thread {
        try {
            context.task()
        } catch (e: Throwable) {
            Log.e("Anko", "doAsync task failed", e)
        }
    }.apply { start() }
}

fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit) {
    mainHandler.post {
        val receiver = weakRef.get() ?: return@post
        if (receiver is Activity && receiver.isFinishing) return@post
        f(receiver)
    }
}
