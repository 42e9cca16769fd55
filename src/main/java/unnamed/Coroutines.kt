package unnamed

import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

typealias TaskScope = CoroutineScope

object ContextRunner {
    suspend fun runOn(context: CoroutineContext, block: suspend CoroutineScope.() -> Any?): Any? = withContext(context, block)
}

object ScopeHelpers {
    suspend fun runScoped(block: suspend CoroutineScope.() -> Any?): Any? = coroutineScope(block)

    fun cancelScope(scope: CoroutineScope) = scope.cancel()
}

object JobLauncher {
    fun startAsync(scope: CoroutineScope, block: suspend CoroutineScope.() -> Any?): Deferred<Any?> = scope.async(block = block)

    fun startJob(scope: CoroutineScope, block: suspend CoroutineScope.() -> Any?): Job = scope.launch { block() }
}

object JobAwaiter {
    /** [jobs] holds the Deferreds of [JobLauncher.startAsync]. */
    suspend fun awaitAllJobs(jobs: List<Any?>): List<Any?> = jobs.map { it as Deferred<*> }.awaitAll()
}

object Delays {
    suspend fun delayFor(ms: Long) = delay(ms)
}

object Suspensions {
    suspend fun awaitCancel(): Nothing = awaitCancellation()
}

object DefaultContexts {
    fun empty(): CoroutineContext = EmptyCoroutineContext
}

class CompletionSignal {
    private val deferred = CompletableDeferred<Unit>()

    suspend fun awaitSignal() = deferred.await()

    fun complete() = deferred.complete(Unit)
}

suspend fun Flow<*>.collectWith(collector: FlowCollector<Any?>) = collect(collector)

object DiscardingCollector {
    val shared = FlowCollector<Any?> { }
}

class FlowEndedException : IllegalStateException("Flow ended unexpectedly")

object Checks {
    fun failUnexpected(message: String, value: Any?): Nothing = throw IllegalStateException(message + value)
}

object Failures {
    fun noBranchMatched(): Nothing = throw NoWhenBranchMatchedException()

    fun unsupportedCloseable(): Nothing = throw IllegalArgumentException("Executor is neither AutoCloseable nor ExecutorService")
}

/** A scope bound to [context] that resumes [continuation] when its work ends. */
class ScopeContinuation(context: CoroutineContext, continuation: Continuation<Any?>) :
    Continuation<Any?> by continuation, CoroutineScope {
    override val coroutineContext: CoroutineContext = context
}

object UndispatchedStart {
    /** Starts [block] in the caller's thread: its value, or COROUTINE_SUSPENDED. A throw reaches the caller. */
    fun startOrReturn(completion: Continuation<Any?>, alwaysRethrow: Boolean, receiver: CoroutineScope, block: suspend CoroutineScope.() -> Any?): Any? =
        block.startCoroutineUninterceptedOrReturn(receiver, completion)
}

object FlowWrappers {
    fun wrap(flow: Flow<*>): Flow<Any?> = flow.distinctUntilChanged()
}

/** The [flows] one after another, or merged when [concurrent], collected in [context]. */
class CombinedFlow(flows: List<Flow<Any?>>, concurrent: Boolean, context: CoroutineContext) :
    Flow<Any?> by (if (concurrent) flows.merge() else flow { flows.forEach { emitAll(it) } }).flowOn(context)

object FlowCollectors {
    suspend fun gather(flow: Flow<Any?>): List<Any?> = flow.toList()
}
