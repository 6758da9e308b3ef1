// Stand-in for anko-commons' doAsync and runOnUiThread (org.jetbrains.anko, not served): only the
// calls that the gateway library makes.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

private val executor: ExecutorService = Executors.newCachedThreadPool()

/** Runs [task] on a background thread; what it throws is logged. */
fun <T> T.doAsync(task: () -> Unit): Future<*> = executor.submit {
    try {
        task()
    } catch (e: Throwable) {
        Log.e("doAsync", "task failed", e)
    }
}

/** Runs [f] on the main thread: at once when called there, else posted to it. */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}
