/*
 * Declares the small holders and callbacks that SuspendTaskLambda selectors take as their captured
 * object. Each wraps one flow, job, executor pair, deferred or suspend call.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.ExecutorService

/** Keeps the last of its [updates] in [current]. */
class StateWatcher(val updates: Flow<*>) {
    /**
     * Stays null until the first update is collected. StateCollector branch 2 writes every value
     * here, so it ends up holding the last one.
     */
    var current: Any? = null
}

fun interface CancellationHook {
    fun release()
}

typealias EventSource = Flow<*>

/**
 * Either executor may be null, and TasksTest expects every non-null one to be shut down.
 */
class ShutdownPair(val primary: ExecutorService?, val secondary: ExecutorService?)

class DeferredStarter(val job: Job) {
    companion object {
        fun start(starter: DeferredStarter) {
            // Job.start begins a lazy job, and does nothing on a job that has already started or
            // finished.
            starter.job.start()
        }
    }
}

fun interface ScopeHost {
    suspend fun runIn(scope: CoroutineScope): Any?
}

fun interface ValueLoader {
    suspend fun load(): Any?
}

class AwaitableResult(val deferred: Deferred<*>) {
    /**
     * Suspends until the deferred completes, then rethrows its exception if it failed.
     */
    suspend fun awaitValue(): Any? = deferred.await()
}

fun interface FlowSource {
    fun source(): Flow<*>
}
